/*
 * A timer task that logs the delay it was scheduled with, then acts only if the client is not
 * connected: it recomputes the client's reconnect delay, re-registers any stored reconnect
 * callback, and starts a new connection.
 */
package com.huawei.hms.mlsdk.asr.processor;

import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;

import java.util.TimerTask;

public class ReconnectTask extends TimerTask {
    public final WebsocketClient client;

    /**
     * Used only in the log line, since the task itself does not wait.
     */
    public final long delayMillis;

    public ReconnectTask(WebsocketClient client, long delayMillis) {
        this.client = client;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        SmartLogger.i("WebsocketClient", LogMessageBuilder.create("reconnectServer after ").append(this.delayMillis).append(" millisecond").toString());
        if (!this.client.isConnected()) {
            this.client.reconnectDelay = this.client.computeDelay();
            if (this.client.reconnectCallback != null)
                this.client.reconnect(this.client.reconnectCallback);
            this.client.connect();
        }
    }
}
