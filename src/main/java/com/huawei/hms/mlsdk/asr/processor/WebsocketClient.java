/*
 * Links the processor's session handler to its WebSocketManager. connect() opens the session, and
 * schedule() queues a ReconnectTask on one daemon Timer. cancel() stops that Timer for good; a
 * later schedule() then fails and is logged instead of reconnecting.
 */
package com.huawei.hms.mlsdk.asr.processor;

import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;

import java.util.Timer;

/**
 * Opens the processor's session on its WebSocketManager and reopens it after a lost connection
 * (ReconnectTask), waiting longer after each attempt.
 */
public class WebsocketClient {
    /**
     * Cap for computeDelay(): starting at 1000 ms, doubling gives 2000, 4000, 8000 and then 8000
     * again.
     */
    private static final long MAX_DELAY_MS = 8000L;

    public long reconnectDelay = 1000L;

    public ReconnectCallback reconnectCallback;

    private final WebSocketManager manager;

    private final AsrSessionHandler sessionHandler;

    /**
     * Daemon, so a pending reconnect never keeps the process alive; one thread runs every task in
     * turn.
     */
    private final Timer timer = new Timer("AsrReconnect", true);

    public WebsocketClient(WebSocketManager manager, AsrSessionHandler sessionHandler) {
        this.manager = manager;
        this.sessionHandler = sessionHandler;
    }

    public boolean isConnected() {
        return manager.getState() == 1;
    }

    /**
     * Returns the next delay without storing it; the caller must write reconnectDelay for the
     * doubling to progress.
     */
    public long computeDelay() {
        return Math.min(reconnectDelay * 2, MAX_DELAY_MS);
    }

    public void reconnect(ReconnectCallback callback) {
        SmartLogger.i("WebsocketClient", "reconnect for " + callback);
        // Only logs and sets the flag; the reconnect itself comes from schedule().
        WebSocketManager.setReconnecting(manager, true);
    }

    public void connect() {
        manager.open(sessionHandler);
    }

    /**
     * Reconnects after delayMillis unless connected by then.
     */
    public void schedule(long delayMillis) {
        try {
            timer.schedule(new ReconnectTask(this, delayMillis), delayMillis);
        } catch (IllegalStateException e) {
            SmartLogger.w("WebsocketClient", "released, no reconnect");
        }
    }

    public void cancel() {
        // Irreversible; queued tasks are discarded, though a task already running finishes.
        timer.cancel();
    }
}
