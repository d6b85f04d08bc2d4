/*
 * Sends sign-language synthesis requests and streams the replies to the SynthesisListener.
 * SynthesisTask.run skips an id for which isAllowed is true, then builds the JSON request and
 * sends it through HttpUtils. It reads the octet-stream reply segment by segment with
 * ResponseStreamReader, handing data segments to sendSynthesisRequest and error segments to
 * sendErrorResult. stopSynthesis puts every running id in allowList. The tasks map, locked on
 * itself, decides whether the task or stopSynthesis sends each end notification.
 */
package com.huawei.hms.signpal.synthesis;

import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.network.NetworkKit;
import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.signpal.common.agc.SignPalApplication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synthesis Engine Implement.<br>
 */
public class OnlineSynthesisEngine extends SynthesisEngine {

    /**
     * Stores tasks.<br>
     */
    public final Map<String, HttpClient> tasks;

    /**
     * Constructor.
     */
    public OnlineSynthesisEngine() {
        // Guarded by synchronizing on the map itself. Only the path that still finds a task id in
        // the map sends onDispatchSynthesisEnd for it, so stopSynthesis and the task never both
        // notify.
        tasks = new HashMap<>();
    }

    @Override
    public void stopSynthesis() {
        // Each running id is added to allowList before the map is cleared. After the clear,
        // finishing tasks skip their own end notification. evictAllConnections acts on NetworkKit
        // as a whole, once per non-null client.
        LogUtil.logInfo("SynthesisEngine", "stopSignSynthesis taskRecording:" + tasks.size());
        // Holding the tasks lock across the loop and the clear means a task's cleanup block runs
        // either wholly before this, removing its id so no end event is sent here, or wholly
        // after, finding its id gone.
        synchronized (tasks) {
            for (Map.Entry<String, HttpClient> entry : tasks.entrySet()) {
                allowList.add(entry.getKey());
                if (entry.getValue() != null) {
                    NetworkKit.getInstance().evictAllConnections();
                }
                if (listener != null) {
                    // Listener callbacks run while the tasks lock is held, so a listener must not
                    // wait on another thread that needs that lock.
                    listener.onDispatchSynthesisEnd(entry.getKey());
                }
            }
            // Cleared inside the lock after the loop, so no task can remove an entry while the map
            // is being iterated.
            tasks.clear();
        }
    }

    public final void sendErrorResult(String traceId, int errorCode, String errorMessage) {
        // The listener is read once into a local, so a concurrent clear between the check and the
        // call cannot throw. Errors for ids where isAllowed is true are dropped.
        final SynthesisListener listener = super.listener;
        if (listener == null) {
            LogUtil.logWarn("SynthesisEngine", "sendErrorResult listener has been clear");
            return;
        }
        if (isAllowed(traceId)) {
            return;
        }
        listener.onEngineError(traceId, errorCode, errorMessage);
    }

    /**
     * Runnable bound to one queued request; taskId is taken from the request at construction and
     * is the key looked up in tasks.
     */
    public class SynthesisTask implements Runnable {

        public HttpClient client;

        public QueuedTask request;

        public String taskId;

        public SynthesisInput input;

        /**
         * Constructor.
         */
        public SynthesisTask(HttpClient client, QueuedTask request, SynthesisInput input) {
            this.client = client;
            this.request = request;
            this.taskId = request.getTaskId();
            this.input = input;
        }

        @Override
        public void run() {
            // A task whose id is already allowed is skipped before any JSON or request is built.
            if (isAllowed(taskId)) {
                return;
            }
            // The request runs to completion, including all stream reading and error reporting,
            // before the map is checked.
            OnlineSynthesisEngine.this.run(client, request, input);
            // Cleanup runs only if the id is still present. If stopSynthesis removed it, the end
            // event was already sent there.
            synchronized (tasks) {
                if (tasks.containsKey(taskId)) {
                    if (listener != null) {
                        listener.onDispatchSynthesisEnd(taskId);
                    }
                    // A task id mapped to a null client skips the connection eviction but still
                    // gets its end event and removal.
                    if (tasks.get(taskId) != null) {
                        NetworkKit.getInstance().evictAllConnections();
                    }
                    tasks.remove(taskId);
                }
            }
        }
    }

    /**
     * Each failure is reported once, through sendErrorResult or the direct 401 call, and ends the
     * method; onEvent is sent only for a successful octet-stream reply.
     */
    private void run(HttpClient client, QueuedTask request, SynthesisInput input) {
        // traceKey identifies this request in every listener call, while SynthesisTask.taskId is
        // the key in the tasks map.
        String traceId = request.traceKey;
        String requestJson;
        try {
            JSONObject json = new JSONObject();
            String text = input.text;
            // A null text is sent as an empty string.
            json.put("text", text == null ? "" : text);
            // Language, risk-detection flag and face data type are passed through as given;
            // JSONObject.put with a null value removes the key instead of storing it.
            json.put("language", input.language);
            json.put("enableRiskDetect", input.enableRiskDetect);
            json.put("faceDataType", input.faceDataType);
            requestJson = json.toString();
            LogUtil.logInfo("SynthesisEngine", "requestJson:" + requestJson);
        } catch (JSONException e) {
            // Error 103 goes through sendErrorResult, so it is dropped for an allowed id.
            sendErrorResult(traceId, 103, "get Json string wrong");
            return;
        }
        if (TextUtils.isEmpty(requestJson)) {
            LogUtil.logError("SynthesisEngine", "RequestJson is empty");
            sendErrorResult(traceId, 103, "input is empty");
            return;
        }
        // startTime is taken before the token check, so the logged duration covers that check as
        // well as the request.
        long startTime = System.currentTimeMillis();
        try {
            // Called only to detect a missing token before any network work. The 401 goes straight
            // to the listener and bypasses the isAllowed check in sendErrorResult.
            SignPalApplication.getInstance().getAuthorizationToken();
        } catch (NullPointerException e) {
            if (listener != null) {
                listener.onEngineError(request.traceKey, 401, "AuthorizationToken is null");
            }
            return;
        }
        SynthesisResult res;
        // With allowParallel, several requests from the same engine can be in flight at once.
        if (request.allowParallel) {
            res = HttpUtils.HttpUtilsHolder.INSTANCE.sendRequest(client, "/v1/signpal/translate", requestJson, traceId);
        } else {
            // Without allowParallel, requests are serialized on this engine instance.
            synchronized (this) {
                // The lock is the engine itself, not tasks, so a serialized request in progress
                // never blocks stopSynthesis.
                res = HttpUtils.HttpUtilsHolder.INSTANCE.sendRequest(client, "/v1/signpal/translate", requestJson,
                    traceId);
            }
        }
        LogUtil.logInfo("SynthesisEngine", "Network request duration:" + (System.currentTimeMillis() - startTime));
        Response response = res.response;
        // Codes 1, 2, 4 and 5 become 198 and 3 becomes 104. Anything else becomes 105, including
        // the 0 left by an empty URL list or by a SocketException on the first URL.
        if (response == null) {
            LogUtil.logError("SynthesisEngine", "Sign synthesis request failed!");
            switch (res.errorCode) {
                case 1:
                    // Only case 1 includes res.errorMessage in the report; the other cases send
                    // fixed text.
                    sendErrorResult(
                        traceId,
                        198,
                        "Failed to receive streams." + "Reason: " + res.errorMessage);
                    break;
                case 2:
                    sendErrorResult(
                        traceId,
                        198,
                        "the call has already been executed");
                    break;
                case 3:
                    sendErrorResult(traceId, 104, "The network is unavailable.");
                    break;
                case 4:
                    sendErrorResult(
                        traceId,
                        198,
                        "Socket connection timed out.");
                    break;
                case 5:
                    sendErrorResult(
                        traceId,
                        198,
                        "No network state permission.");
                    break;
                default:
                    sendErrorResult(traceId, 105, "network no response");
                    break;
            }
        } else {
            if (response.isSuccessful()) {
                // The reader wraps the response for header access and segment reads; its source is
                // also read directly for error payloads below.
                final ResponseStreamReader reader = new ResponseStreamReader(response);
                Map<String, List<String>> headers = reader.response.getHeaders();
                String mediaType = "";
                try {
                    // A missing Content-Type header yields "", which ends in error 199.
                    mediaType = Objects.requireNonNull(headers.get("Content-Type")).get(0);
                } catch (NullPointerException e) {
                    mediaType = "";
                }
                // Only the first listed value is checked, and contains() lets parameters such as a
                // charset follow the media type.
                if (mediaType.contains("application/octet-stream")) {
                    // Starts true so an IOException mid-stream is reported as interrupted.
                    boolean isInterrupted = true;
                    try {
                        boolean hasMoreSegment = true;
                        // Starts at -1 so the first increment makes it 0, which triggers the start
                        // event exactly once.
                        int sequenceNum = -1;
                        // Event 0 is sent once, before the first segment is read. The loop also
                        // exits when the trace becomes allowed between segments.
                        while (hasMoreSegment && !isAllowed(traceId)) {
                            sequenceNum++;
                            if (sequenceNum == 0) {
                                Bundle bundle = new Bundle();
                                if (listener == null) {
                                    LogUtil.logWarn("SynthesisEngine", "Listener has been clear");
                                } else {
                                    listener.onEvent(traceId, 0, bundle);
                                }
                            }
                            // Each pass reads one header, and isAllowed is checked only in the
                            // loop condition, so a stop takes effect between segments, never in
                            // the middle of one.
                            SegmentHeader header = reader.readSegment();
                            // readSegment leaves an error segment's payload unread. Its dataLength
                            // bytes are consumed here as a UTF-8 message, keeping the stream
                            // aligned for the next header.
                            if (header.errorCode != 0) {
                                LogUtil.logError(
                                    "SynthesisEngine",
                                    "Error happened during processing this request: getErrCode=" + header.errorCode);
                                int dataLength = header.dataLength;
                                byte[] messageBytes = reader.source.readByteArray(dataLength);
                                String message = new String(messageBytes, StandardCharsets.UTF_8);
                                // The segment's own errorCode is reported unchanged, with the
                                // server's text as the message; the loop goes on unless this
                                // segment was the last.
                                sendErrorResult(traceId, header.errorCode, message);
                            } else {
                                // The header and reader are passed on, and the next readSegment
                                // continues from wherever that call leaves the stream.
                                sendSynthesisRequest(request, header, reader);
                            }
                            // Only a flag of exactly 1 ends the stream.
                            hasMoreSegment = (header.lastSegmentFlag != 1);
                        }
                        // True only when isAllowed stopped the loop before the last segment.
                        isInterrupted = isAllowed(traceId) && hasMoreSegment;
                    } catch (IOException e) {
                        // Failed to get whole response body, package the Exception
                        LogUtil.logError(
                            "SynthesisEngine",
                            "while getting the buffer, catch an exception: "
                                + e.getClass().getSimpleName()
                                + " "
                                + e.getMessage());
                        // Error 100 goes through sendErrorResult, so it is suppressed for an
                        // allowed trace, but the ending event below is still sent.
                        sendErrorResult(
                            traceId,
                            100,
                            "An I/O exception occurred when parsing signmotion streams.");
                    }
                    // Event 1 is sent after every octet-stream response, including after an I/O
                    // error.
                    Bundle ending = new Bundle();
                    // For three segments flagged 0, 0, 1, a stop seen after the second leaves
                    // hasMoreSegment true, so true is sent; a stop seen only after the third sends
                    // false.
                    ending.putBoolean("interrupted", isInterrupted);
                    if (listener == null) {
                        LogUtil.logWarn("SynthesisEngine", "Listener has been clear");
                    } else {
                        listener.onEvent(traceId, 1, ending);
                    }
                } else {
                    // A successful reply with any other content type is never read; the response
                    // is still closed below.
                    sendErrorResult(request.traceKey, 199, "Unknown Error.");
                }
            } else {
                LogUtil.logError("SynthesisEngine", "HTTP ERROR:" + response.getCode());
                // The HTTP status itself becomes the error code, so a 500 reply reports error 500.
                sendErrorResult(request.traceKey, response.getCode(), "http error.");
            }
            // Reached for both successful and HTTP-error responses, so the response is closed
            // either way.
            try {
                response.close();
            } catch (IOException e) {
                // A close failure is only logged; the outcome already sent to the listener stands.
                LogUtil.logError("SynthesisEngine", "response close failed!");
            }
        }
    }
}
