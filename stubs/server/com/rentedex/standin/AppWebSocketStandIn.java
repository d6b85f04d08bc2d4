package com.rentedex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's own websocket server, at the address of the system property
 * changting.websocketServerUrl (default ws://127.0.0.1:18081); the ML transcription engine
 * (changting.mlAsrUrl) speaks the same speech protocol to it.
 * Speech side: {"type":"command","data":"rasrStart",...} opens a session, {"type":"buffer","data":
 * base64 PCM} feeds it (plain base64: with the line breaks of Base64.DEFAULT it is not heard),
 * {"type":"command","data":"rasrEnd"} ends it. Answers per utterance (SpeechSplitter): {"isFinal":"false","text":...} then
 * {"isFinal":"true","text":...}; "volumeTooLow" after each 3 s of silence. Live subtitles (businessType
 * realtimeSubtitles) have SUBTITLE_CHANNELS channels: a rasrStart while they are all in use is answered
 * "error10800" (channels full) and gets no session.
 * Incoming-call side (IncomingWebSocketClientUtill, MainWorkService): {"type":"command","data":
 * "syfyzStart","username":phone} registers the socket as that user's and makes the user reachable
 * (CallsApi.presence "1"); "syfyzEnd" makes them unreachable ("0") and closes the socket (so the next switch-on
 * connects and registers anew), as does the socket closing;
 * "syfyzRest" shows them offline ("0") while the socket stays registered; {"data":"syfyzHangUp","username","roomNumber"}
 * ends the room's call and sends "hangUp" to the other side. CallsApi pushes
 * "callTeacher,room,phone,name,head" (and "hangUp") to a user's socket through CallsApi.pusher.
 * Every registered socket gets "heartbeat" every 25 s; a "heartbeat" from a client is answered so.
 */
final class AppWebSocketStandIn extends SpeechSocketStandIn {
    private static final int VOLUME_TOO_LOW_MS = 3000;
    private static final int HEARTBEAT_S = 25;

    private static final int SUBTITLE_CHANNELS = 1;

    private final Map<WebSocket, SpeechSplitter> speechSessions = new ConcurrentHashMap<>();
    private final Set<WebSocket> subtitleSessions = ConcurrentHashMap.newKeySet();

    private AppWebSocketStandIn(InetSocketAddress address) {
        super(address);
    }

    static AutoCloseable open() throws Exception {
        URI uri = URI.create(System.getProperty("changting.websocketServerUrl", "ws://127.0.0.1:18081"));
        final AppWebSocketStandIn server = new AppWebSocketStandIn(new InetSocketAddress(uri.getHost(), uri.getPort()));
        final AutoCloseable serving = server.serve();
        server.startCallSide();
        return new AutoCloseable() {
            @Override
            public void close() throws Exception {
                server.stopCallSide();
                serving.close();
            }
        };
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        speechSessions.remove(conn);
        onCallSocketClosed(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (onCallMessage(conn, message)) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            System.err.println("AppWebSocketStandIn: not JSON: " + message);
            return;
        }
        if (!onSpeechMessage(conn, json)) {
            System.err.println("AppWebSocketStandIn: not handled: " + message);
        }
    }

    // ---- speech side: rasrStart / buffer / rasrEnd ----

    /**
     * @return false when the message is not part of the speech protocol
     */
    private boolean onSpeechMessage(final WebSocket conn, JSONObject json) {
        String type = json.optString("type");
        String data = json.optString("data");
        if ("command".equals(type) && "rasrStart".equals(data)) {
            if ("realtimeSubtitles".equals(json.optString("businessType"))) {
                int busy = 0;
                for (WebSocket other : subtitleSessions) {
                    if (speechSessions.containsKey(other)) {
                        busy++;
                    } else {
                        subtitleSessions.remove(other);
                    }
                }
                if (busy >= SUBTITLE_CHANNELS) {
                    sendIfOpen(conn, "error10800");
                    return true;
                }
                subtitleSessions.add(conn);
            }
            speechSessions.put(conn, new SpeechSplitter(new SpeechSplitter.Listener() {
                @Override
                public void partial(String text) {
                    sendSpeechAnswer(conn, false, text);
                }

                @Override
                public void fin(String text) {
                    sendSpeechAnswer(conn, true, text);
                }

                @Override
                public void silence() {
                    sendIfOpen(conn, "volumeTooLow");
                }
            }, VOLUME_TOO_LOW_MS));
            return true;
        }
        if ("command".equals(type) && "rasrEnd".equals(data)) {
            SpeechSplitter session = speechSessions.remove(conn);
            if (session != null) {
                session.finish();
            }
            return true;
        }
        if ("buffer".equals(type)) {
            SpeechSplitter session = speechSessions.get(conn);
            if (session != null) {
                session.feed(Base64.getDecoder().decode(data));
            }
            return true;
        }
        return false;
    }

    private void sendSpeechAnswer(WebSocket conn, boolean isFinal, String text) {
        try {
            sendIfOpen(conn, new JSONObject().put("isFinal", String.valueOf(isFinal)).put("text", text).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendIfOpen(WebSocket conn, String text) {
        if (conn.isOpen()) {
            conn.send(text);
        }
    }

    // ---- incoming-call side: syfyzStart / syfyzEnd / syfyzRest / syfyzHangUp, heartbeat ----

    /** Phone of each registered incoming-call socket, and the socket of each phone. */
    private final Map<WebSocket, String> callPhones = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> callSockets = new ConcurrentHashMap<>();
    private ScheduledExecutorService heartbeat;

    private void startCallSide() {
        CallsApi.pusher = new CallsApi.Pusher() {
            @Override
            public boolean push(String phone, String text) {
                WebSocket conn = phone == null ? null : callSockets.get(phone);
                if (conn == null || !conn.isOpen()) {
                    return false;
                }
                conn.send(text);
                return true;
            }
        };
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (WebSocket conn : callPhones.keySet()) {
                    sendIfOpen(conn, "heartbeat");
                }
            }
        }, HEARTBEAT_S, HEARTBEAT_S, TimeUnit.SECONDS);
    }

    private void stopCallSide() {
        heartbeat.shutdownNow();
        CallsApi.pusher = null;
    }

    /**
     * @return false when the message is not part of the incoming-call protocol
     */
    private boolean onCallMessage(WebSocket conn, String message) {
        if ("heartbeat".equals(message.trim())) {
            sendIfOpen(conn, "heartbeat");
            return true;
        }
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            return false;
        }
        String data = json.optString("data");
        if (!"command".equals(json.optString("type")) || !data.startsWith("syfyz")) {
            return false;
        }
        String phone = callPhones.get(conn);
        switch (data) {
            case "syfyzStart":
                phone = json.optString("username");
                if (phone.isEmpty()) {
                    System.err.println("AppWebSocketStandIn: syfyzStart without username");
                    return true;
                }
                WebSocket old = callSockets.put(phone, conn);
                if (old != null && old != conn) {
                    callPhones.remove(old);
                }
                callPhones.put(conn, phone);
                CallsApi.presence(phone, "1");
                return true;
            case "syfyzEnd":
                if (phone != null) {
                    unregister(conn, phone);
                }
                conn.close();
                return true;
            case "syfyzRest":
                if (phone != null) {
                    CallsApi.presence(phone, "0");
                }
                return true;
            case "syfyzHangUp": {
                String other = CallsApi.hangUp(json.optString("roomNumber"), json.optString("username"));
                WebSocket otherConn = other == null ? null : callSockets.get(other);
                if (otherConn != null) {
                    sendIfOpen(otherConn, "hangUp");
                }
                return true;
            }
            default:
                System.err.println("AppWebSocketStandIn: unknown command: " + message);
                return true;
        }
    }

    private void onCallSocketClosed(WebSocket conn) {
        String phone = callPhones.get(conn);
        if (phone != null) {
            unregister(conn, phone);
        }
    }

    private void unregister(WebSocket conn, String phone) {
        callPhones.remove(conn);
        if (callSockets.remove(phone, conn)) {
            CallsApi.presence(phone, "0");
        }
    }
}
