package com.rentedex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's own websocket server, at the address of the system property
 * changting.websocketServerUrl (default ws://127.0.0.1:18081); the ML transcription engine
 * (changting.mlAsrUrl) speaks the same speech protocol to it.
 * Speech side: {"type":"command","data":"rasrStart",...} opens a session, {"type":"buffer","data":
 * base64 PCM} feeds it (raw newlines of Base64.DEFAULT allowed), {"type":"command","data":"rasrEnd"}
 * ends it. Answers per utterance (SpeechSplitter): {"isFinal":"false","text":...} then
 * {"isFinal":"true","text":...}; "volumeTooLow" after each 3 s of silence. Live subtitles (businessType
 * realtimeSubtitles) have SUBTITLE_CHANNELS channels: a rasrStart while they are all in use is answered
 * "error10800" (channels full) and gets no session.
 */
final class AppWebSocketStandIn extends WebSocketServer {
    private static final int VOLUME_TOO_LOW_MS = 3000;

    private static final int SUBTITLE_CHANNELS = 1;

    private final Map<WebSocket, SpeechSplitter> speechSessions = new ConcurrentHashMap<>();
    private final Set<WebSocket> subtitleSessions = ConcurrentHashMap.newKeySet();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private AppWebSocketStandIn(InetSocketAddress address) {
        super(address);
    }

    static AutoCloseable open() throws Exception {
        URI uri = URI.create(System.getProperty("changting.websocketServerUrl", "ws://127.0.0.1:18081"));
        final AppWebSocketStandIn server = new AppWebSocketStandIn(new InetSocketAddress(uri.getHost(), uri.getPort()));
        server.setReuseAddr(true);
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        if (server.startError != null) {
            throw server.startError;
        }
        return new AutoCloseable() {
            @Override
            public void close() throws Exception {
                server.stop(1000);
            }
        };
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex instanceof BindException ? ex : new BindException(String.valueOf(ex));
            started.countDown();
        } else {
            System.err.println("AppWebSocketStandIn: " + ex);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        speechSessions.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject json;
        try {
            json = new JSONObject(message.replace("\n", "").replace("\r", ""));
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
}
