/*
 * Owns the network side of one session. The constructor builds a WebSocketManager, with the
 * configured maximum audio duration as its timeout and heartbeats off, and a WebsocketClient bound
 * to an AsrSessionHandler. start() connects, and the handler's onOpen calls sendStart(), which
 * sends the start command, flushes queued audio and sets running. Until then sendAudio() queues,
 * and after it sends at once. stop() and release() send the end command and leave
 * FinishTimeoutTask to close the socket; notifyError() closes it at once. shouldRetry() decides
 * whether a lost connection is reopened.
 */
package com.huawei.hms.mlsdk.asr.processor;

import android.os.Bundle;
import android.util.Base64;

import com.huawei.hms.mlsdk.asr.engine.AsrEngineConfig;
import com.huawei.hms.mlsdk.asr.engine.AsrError;
import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;
import com.rentedex.changting.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Streams one recognition session to the speech server at Util.mlAsrUrl: rasrStart, buffer frames
 * of base64 PCM (16 kHz, 16-bit, mono), rasrEnd, as MuteRasr_HUAWEI_Service speaks it. Answers reach
 * the listeners through the AsrSessionHandler. A long recognition (recognizer type 1) that loses
 * its connection reconnects up to MAX_RETRIES times.
 */
public class AsrProcessor implements ReconnectCallback {
    private static final String TAG = "AsrProcessor";

    private static final String BUSINESS_TYPE = "realtimeTranscription";

    private static final int MAX_RETRIES = 3;

    /**
     * 10 s of 16 kHz 16-bit mono.
     */
    private static final int MAX_PENDING_BYTES = 320000;

    /**
     * Public so FinishTimeoutTask can read it; half a second by default.
     */
    public long finishDelayMs = 500L;

    /**
     * compareAndSet guarantees at most one rasrEnd per processor, even when release() and another
     * stop(true) race.
     */
    public final AtomicBoolean finishSent = new AtomicBoolean(false);

    /**
     * A copy-on-write list lets socket-side threads iterate without a lock.
     */
    public final List<AsrResultListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Cleared before rasrEnd and set by the session handler on each text answer, so after a stop
     * it tells whether a later answer arrived.
     */
    public volatile boolean responseReceived;

    public final AtomicInteger closeCode = new AtomicInteger(0);

    public final AsrEngineConfig config;

    public volatile boolean isLongRecognition;

    public final WebsocketClient client;

    private final WebSocketManager manager;

    private volatile boolean running;

    private volatile boolean released;

    /**
     * Touched only inside the synchronized sendAudio() and sendStart(), so this object's monitor
     * guards it and pendingBytes.
     */
    private final List<byte[]> pending = new ArrayList<>();

    private int pendingBytes;

    public AsrProcessor(AsrEngineConfig config, AsrResultListener listener) {
        this.config = config;
        this.listeners.add(listener);
        this.manager = new WebSocketManager(Util.mlAsrUrl, config.getMaxAudioDuration(), false);
        this.client = new WebsocketClient(manager, new AsrSessionHandler(this));
        this.client.reconnectCallback = this;
    }

    public void start() {
        client.connect();
    }

    /**
     * Sent by the session handler once the socket is open; audio flows from then on.
     */
    synchronized void sendStart() {
        manager.send("{\"type\":\"command\",\"data\":\"rasrStart\",\"businessType\":\"" + BUSINESS_TYPE
                + "\",\"username\":\"" + Util.loginedUsername + "\",\"batchId\":\"\"}");
        // Flushed after the start command and before running is set; a concurrent sendAudio()
        // waits on the monitor, so frames leave in recording order.
        for (byte[] pcm : pending) {
            sendBuffer(pcm);
        }
        pending.clear();
        pendingBytes = 0;
        setRunning(true);
    }

    /**
     * Audio recorded while the socket is (re)connecting waits, up to MAX_PENDING_BYTES (the oldest
     * is dropped), so the start of the speech is not lost.
     */
    public synchronized void sendAudio(byte[] pcm) {
        // After release() nothing is sent or queued; the audio is dropped.
        if (running) {
            sendBuffer(pcm);
        } else if (!released) {
            pending.add(pcm);
            pendingBytes += pcm.length;
            // 2560-byte buffers: 125 fill exactly 320000 bytes, and the 126th raises the total to
            // 322560, so the oldest is removed and the total returns to 320000.
            while (pendingBytes > MAX_PENDING_BYTES) {
                pendingBytes -= pending.remove(0).length;
            }
        }
    }

    private void sendBuffer(byte[] pcm) {
        // NO_WRAP keeps the base64 on one line, and its alphabet needs no JSON escaping inside the
        // quotes.
        manager.send("{\"type\":\"buffer\",\"data\":\"" + Base64.encodeToString(pcm, Base64.NO_WRAP) + "\"}");
    }

    /**
     * Off after the session ended; once released, that also closes the socket.
     */
    public void setRunning(boolean running) {
        // The session handler turns this off when the time limit is reached; if the session was
        // already released, the socket closes then.
        this.running = running;
        if (!running && released) {
            WebSocketManager.cleanup(manager);
        }
    }

    /**
     * @param sendFinish true: send rasrEnd and keep the socket finishDelayMs for the last answer
     *                   (FinishTimeoutTask); false: close now
     */
    public void stop(boolean sendFinish) {
        // The end command is sent only when asked for, while a session runs and only once.
        // Otherwise, for example on a release during connecting, the socket closes at once.
        if (sendFinish && running && finishSent.compareAndSet(false, true)) {
            responseReceived = false;
            manager.send("{\"type\":\"command\",\"data\":\"rasrEnd\",\"businessType\":\"" + BUSINESS_TYPE + "\"}");
            // A separate thread, so release() returns without waiting for the finish delay.
            new Thread(new FinishTimeoutTask(this), "AsrFinish").start();
            return;
        }
        running = false;
        WebSocketManager.cleanup(manager);
    }

    /**
     * Ends the session for good: no reconnect, rasrEnd, socket closed after the finish delay.
     */
    public void release() {
        // released is set first, so sendAudio() stops queuing and shouldRetry() refuses.
        // Timer.cancel() discards any reconnect already scheduled.
        released = true;
        manager.release();
        client.cancel();
        stop(true);
    }

    public void notifyError(int code, String message, int subCode) {
        SmartLogger.e(TAG, "error " + code + " " + message);
        Bundle bundle = new Bundle();
        // Sub code 0 means none, and no key is put.
        if (subCode != 0) {
            bundle.putInt("subErrorCode", subCode);
        }
        running = false;
        // The cleanup detaches the session handler before listeners hear of the error, so no
        // result follows it.
        WebSocketManager.cleanup(manager);
        for (AsrResultListener listener : listeners) {
            listener.onError(new AsrError(code, message, bundle));
        }
    }

    /**
     * A lost connection is retried unless the session was released, the server closed normally
     * (1000) or refused the user (3001), or the retries are used up.
     */
    public static boolean shouldRetry(AsrProcessor processor, int code) {
        if (processor.released || code == 1000 || code == 3001) {
            return false;
        }
        // retry() increments the count before returning true, so with MAX_RETRIES 3 counts 0, 1
        // and 2 retry and the fourth loss ends the session. Only setRetryCount lowers it.
        if (WebSocketManager.getRetryCount(processor.manager) >= MAX_RETRIES) {
            return false;
        }
        // Only counts and flags; the reconnect itself is scheduled by the caller.
        WebSocketManager.retry(processor.manager);
        return true;
    }
}
