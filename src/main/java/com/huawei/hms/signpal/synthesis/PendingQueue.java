/*
 * Holds a FIFO LinkedBlockingQueue of QueuedTask items, created empty at construction.
 */
package com.huawei.hms.signpal.synthesis;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class PendingQueue {

    public volatile Queue<QueuedTask> queue;

    public PendingQueue() {
        this.queue = new LinkedBlockingQueue<>();
    }
}
