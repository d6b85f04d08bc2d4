/*
 * Turns socket events into processor calls and listener reports. onOpen starts the audio flow
 * through sendStart(). Each text frame is parsed as JSON, and those with a text field become
 * retCode 5 results. Binary frames and closes are only logged, and the time limit ends the session
 * with a retCode 4 result. The manager detaches this handler on cleanup, so events from an ended
 * session no longer arrive here.
 */
package com.huawei.hms.mlsdk.asr.processor;

import com.huawei.hms.mlsdk.asr.engine.AsrResult;
import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import okio.ByteString;

/**
 * One speech session on the websocket, in the app websocket's speech protocol: rasrStart when
 * open, then the processor's buffer frames; the server answers {"isFinal","text"} per utterance
 * (partial, then final), and "heartbeat" or "volumeTooLow" texts that carry no result.
 */
public class AsrSessionHandler {
    private static final String TAG = "AsrProcessor";

    public final AsrProcessor processor;

    public AsrSessionHandler(AsrProcessor processor) {
        this.processor = processor;
    }

    public void onOpen(Response response) {
        processor.sendStart();
    }

    public void onMessage(String text) {
        JSONObject answer;
        try {
            answer = new JSONObject(text);
        } catch (JSONException e) {
            SmartLogger.d(TAG, "no result in: " + text);
            return;
        }
        // Checked before responseReceived is set, so frames without text do not count as an
        // answer.
        if (!answer.has("text")) {
            SmartLogger.d(TAG, "no text in: " + text);
            return;
        }
        processor.responseReceived = true;
        // optString turns a boolean true into "true", so both true and "true" count. A missing key
        // gives an empty string and therefore false.
        boolean isFinal = "true".equalsIgnoreCase(answer.optString("isFinal"));
        AsrResult result = new AsrResult(5, null, answer.optString("text"), isFinal);
        for (AsrResultListener listener : processor.listeners) {
            listener.onResult(result);
        }
    }

    public void onMessage(ByteString bytes) {
        SmartLogger.d(TAG, "binary message ignored, " + bytes.size() + " bytes");
    }

    public void onClosed(int code, String reason) {
        SmartLogger.i(TAG, "closed:" + code + "," + reason);
    }

    /**
     * The session reached the longest audio allowed: it ends like a stop, with the end signal.
     */
    public void onTimeout() {
        SmartLogger.i(TAG, "max audio duration reached");
        // Turned off before the listeners hear the end; on a released processor this also closes
        // the socket.
        processor.setRunning(false);
        for (AsrResultListener listener : processor.listeners) {
            listener.onResult(new AsrResult(4));
        }
    }
}
