/*
 * Receives OkHttp WebSocket events for one WebSocketManager and turns them into manager state
 * changes and session-handler calls. Opening sets state 1, clears the reconnect flag and retry
 * count, stores the socket, posts the manager's timeout task, and may start heartbeats. Closing
 * stops heartbeats and passes the close code to the ASR processor. That code leads either to a
 * scheduled retry or to listener errors. A failure sets state -1 and falls over to the next URL
 * when several are configured. Every callback reads the session handler through static accessors
 * and skips it when null.
 */
package com.huawei.hms.mlsdk.asr.processor;

import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.mlsdk.asr.engine.AsrError;
import com.huawei.hms.mlsdk.asr.engine.AsrResult;
import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClientListener extends WebSocketListener {
    /**
     * The manager whose state, socket, URLs and timers every callback reads or changes through
     * static accessors.
     */
    public final WebSocketManager manager;

    public WebSocketClientListener(WebSocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        WebSocketManager.stopHeartbeat(this.manager);
        Log.d("WebSocketManager", "onClosed: code: " + code + "reason: " + reason);
        if (WebSocketManager.getSessionHandler(this.manager) != null)
            WebSocketManager.getSessionHandler(this.manager).onClosed(code, reason);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // State 3 is set as soon as the server starts closing, before the handler check, so it is
        // set even with no session handler.
        this.manager.setState(3);
        Log.d("WebSocketManager", "onClosing: code: " + code + ", reason: " + reason);
        // Heartbeats are stopped here and again in onClosed, so whichever close callback arrives
        // ends them.
        WebSocketManager.stopHeartbeat(this.manager);
        if (WebSocketManager.getSessionHandler(this.manager) == null)
            return;
        AsrSessionHandler asrSessionHandler = WebSocketManager.getSessionHandler(this.manager);
        asrSessionHandler.processor.closeCode.set(code);
        SmartLogger.i("AsrProcessor", "closing:" + code + "," + reason);
        // In long-recognition sessions the processor is stopped, and then the code either
        // schedules a retry or reports to listeners. Short sessions only report a non-zero code.
        if (asrSessionHandler.processor.config.isRecognizerLong()) {
            asrSessionHandler.processor.isLongRecognition = true;
            asrSessionHandler.processor.stop(false);
            // When shouldRetry accepts the code, every listener gets result type 5 and status 42.
            // The client reconnect is then scheduled 1000 ms later, and the error reports below
            // are skipped.
            if (AsrProcessor.shouldRetry(asrSessionHandler.processor, code)) {
                for (AsrResultListener listener : asrSessionHandler.processor.listeners) {
                    AsrResult asrResult = new AsrResult(5, null, "", true);
                    listener.onResult(asrResult);
                    listener.onStatus(42);
                }
                asrSessionHandler.processor.client.schedule(1000L);
                return;
            }
            // Without a retry, every listener first receives result type 8, then an error whose
            // bundle carries a subErrorCode.
            for (AsrResultListener listener : asrSessionHandler.processor.listeners) {
                AsrResult asrResult = new AsrResult(8, null, "", true);
                listener.onResult(asrResult);
            }
            Bundle bundle = new Bundle();
            // Code 3001 maps to error 44, and any other code maps to error 40 with the raw code.
            // For example, code 1011 gives AsrError(40, reason, subErrorCode 1011).
            if (3001 == code) {
                bundle.putInt("subErrorCode", 3001);
                for (AsrResultListener listener : asrSessionHandler.processor.listeners) {
                    AsrError asrError = new AsrError(44, reason, bundle);
                    listener.onError(asrError);
                }
            } else {
                bundle.putInt("subErrorCode", code);
                for (AsrResultListener listener : asrSessionHandler.processor.listeners) {
                    AsrError asrError = new AsrError(40, reason, bundle);
                    listener.onError(asrError);
                }
            }
            return;
        }
        // A short session with code 0 ends silently. Code 3001 gets the authentication message,
        // and any other code gets the service message, both as error 40 with the raw code.
        if (code != 0) {
            String message;
            if (3001 == code) {
                message = "Authentication failed.";
            } else {
                message = "Service unavailable";
            }
            asrSessionHandler.processor.notifyError(40, message, code);
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
        this.manager.setState(-1);
        Log.d("WebSocketManager", "onFailure: " + throwable.getMessage());
        // Once the manager is released, no fallback is tried and the failure is reported at once.
        if (WebSocketManager.isReleased(this.manager)) {
            WebSocketManager.notifyError(this.manager, throwable, response);
            return;
        }
        // Fall back to the next configured server URL, if any remain.
        if (WebSocketManager.isMultiUrl(this.manager) &&
                WebSocketManager.getUrls(this.manager) != null) {
            // The index is advanced first. With URLs [a, b] and index 0, a failure on a connects
            // to b. A later failure on b raises the index to 2, which equals the size, so the
            // error is reported.
            WebSocketManager.incrementUrlIndex(this.manager);
            if (WebSocketManager.getUrlIndex(this.manager) >= WebSocketManager.getUrls(this.manager).size()) {
                WebSocketManager.notifyError(this.manager, throwable, response);
                return;
            }
            WebSocketManager.connect(this.manager,
                    WebSocketManager.getUrls(this.manager).get(WebSocketManager.getUrlIndex(this.manager)));
            WebSocketManager.retry(this.manager);
            return;
        }
        // A manager with a single URL, or with a null URL list, reports the failure with no
        // fallback.
        WebSocketManager.notifyError(this.manager, throwable, response);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.d("WebSocketManager", "onMessage: " + text);
        if (WebSocketManager.getSessionHandler(this.manager) != null)
            WebSocketManager.getSessionHandler(this.manager).onMessage(text);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        this.manager.setState(1);
        Log.d("WebSocketManager", "onOpen()");
        // A successful open ends any reconnect cycle, so a later failure counts retries from zero.
        WebSocketManager.setReconnecting(this.manager, false);
        WebSocketManager.setRetryCount(this.manager, 0);
        WebSocketManager.setSocket(this.manager, webSocket);
        WebSocketManager.onConnected(this.manager);
        if (WebSocketManager.getSessionHandler(this.manager) != null)
            WebSocketManager.getSessionHandler(this.manager).onOpen(response);
        // Each successful open posts the manager's timeout task on the main handler, delayed by
        // the manager's timeout in milliseconds.
        WebSocketManager.getMainHandler(this.manager).postDelayed(WebSocketManager.getTimeoutTask(this.manager),
                WebSocketManager.getTimeoutMillis(this.manager));
        if (WebSocketManager.isHeartbeatEnabled(this.manager))
            WebSocketManager.startHeartbeat(this.manager);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames go to the handler's ByteString overload without being logged, unlike text
        // frames.
        if (WebSocketManager.getSessionHandler(this.manager) != null)
            WebSocketManager.getSessionHandler(this.manager).onMessage(bytes);
    }
}
