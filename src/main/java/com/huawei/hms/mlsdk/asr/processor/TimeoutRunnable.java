/*
 * When run, this tells the manager's session handler about a timeout if a handler is set, then
 * calls the manager's cleanup whether or not one exists.
 */
package com.huawei.hms.mlsdk.asr.processor;

public class TimeoutRunnable implements Runnable {
    public final WebSocketManager manager;

    public TimeoutRunnable(WebSocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (WebSocketManager.getSessionHandler(this.manager) != null)
            WebSocketManager.getSessionHandler(this.manager).onTimeout();
        WebSocketManager.cleanup(this.manager);
    }
}
