package com.rentedex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for iFlytek RTASR (realtime speech transcription), at changting.iflytekRtasrUrl
 * (default ws://127.0.0.1:18085), path /v1/ws, as IflytekRTASRWebsocketClient speaks it.
 * Handshake query appid, ts, signa = Base64(HmacSHA1(MD5(appid + ts), secret key)); a wrong
 * signature is answered {"action":"error","code":"10105"}, a connection beyond MAX_SESSIONS open ones
 * {"action":"error","code":"10800"} (channels full), both then closed; otherwise
 * {"action":"started","sid"}. Binary frames are 16 kHz 16-bit mono PCM until the binary text
 * {"end": true}. The PCM is split into utterances by energy (see Utterances); each gets partial
 * results (type "1") and a final one (type "0") as {"action":"result","data":"{cn:{st:{rt:[{ws:[{cw:
 * [{w}]}]}],type}}}"}, the text saying the utterance's number and its length in seconds.
 */
public final class IflytekRtasrStandIn extends SpeechSocketStandIn {
    static final int MAX_SESSIONS = 1;
    private static final Map<String, String> SECRET_KEYS = new HashMap<>();
    static {
        // This stub accepts only this one appid and secret key pair, and it refuses any other
        // appid with 10105 whatever its signature. The iFlytek service checks each request against
        // the key issued to that application.
        SECRET_KEYS.put("YOUR_APPID", "YOUR_SECRET_KEY");
    }
    private static final AtomicInteger END_MARKERS = new AtomicInteger();

    private final Map<WebSocket, Utterances> sessions = new ConcurrentHashMap<>();
    private static volatile IflytekRtasrStandIn running;

    static AutoCloseable open() throws Exception {
        URI uri = URI.create(System.getProperty("changting.iflytekRtasrUrl", "ws://127.0.0.1:18085"));
        running = new IflytekRtasrStandIn(new InetSocketAddress(uri.getHost(), uri.getPort()));
        return running.serve();
    }

    /** End markers ({"end": true}) received so far. */
    public static int endMarkers() {
        return END_MARKERS.get();
    }

    /** Sessions open now. */
    public static int openSessions() {
        return running == null ? 0 : running.sessions.size();
    }

    private IflytekRtasrStandIn(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        try {
            Map<String, String> query = query(handshake.getResourceDescriptor());
            String sid = "rta" + Long.toHexString(System.nanoTime());
            String key = SECRET_KEYS.get(query.get("appid"));
            String expected = key == null ? null : hmacSha1(md5(query.get("appid") + query.get("ts")), key);
            if (expected == null || !expected.equals(query.get("signa"))) {
                refuse(conn, "10105", "illegal access|invalid signa", sid);
            } else if (sessions.size() >= MAX_SESSIONS) {
                refuse(conn, "10800", "over max connect limit", sid);
            } else {
                final WebSocket socket = conn;
                final String session = sid;
                sessions.put(conn, new Utterances(new Utterances.Listener() {
                    @Override
                    public void result(int number, double seconds, boolean fin, boolean first) {
                        try {
                            if (socket.isOpen()) {
                                socket.send(resultJson(number, seconds, fin, session));
                            }
                        } catch (JSONException e) {
                            socket.close(1011);
                        }
                    }
                }));
                conn.send(new JSONObject().put("action", "started").put("code", "0").put("data", "")
                        .put("desc", "success").put("sid", sid).toString());
            }
        } catch (JSONException e) {
            conn.close(1011);
        }
    }

    private static void refuse(WebSocket conn, String code, String desc, String sid) throws JSONException {
        conn.send(new JSONObject().put("action", "error").put("code", code).put("data", "")
                .put("desc", desc).put("sid", sid).toString());
        conn.close(1000);
    }

    private static String resultJson(int number, double seconds, boolean fin, String sid) throws JSONException {
        // The word is text generated only from the utterance's number and length, not a
        // transcription of the audio as the iFlytek service returns. The word positions wb and we
        // are always zero here, where the service gives real offsets.
        JSONObject cw = new JSONObject().put("w", Utterances.text(number, seconds, fin)).put("wp", "n");
        JSONObject ws = new JSONObject().put("cw", new JSONArray().put(cw)).put("wb", 0).put("we", 0);
        JSONObject st = new JSONObject().put("rt", new JSONArray().put(new JSONObject().put("ws", new JSONArray().put(ws))))
                .put("bg", "0").put("ed", String.valueOf((long) (seconds * 1000))).put("type", fin ? "0" : "1");
        JSONObject data = new JSONObject().put("cn", new JSONObject().put("st", st)).put("seg_id", number).put("ls", false);
        return new JSONObject().put("action", "result").put("code", "0").put("data", data.toString())
                .put("desc", "success").put("sid", sid).toString();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Utterances utterances = sessions.get(conn);
        if (utterances == null) {
            return;
        }
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        String asText = new String(bytes, StandardCharsets.UTF_8).trim();
        if (bytes.length < 64 && asText.replace(" ", "").equals("{\"end\":true}")) {
            END_MARKERS.incrementAndGet();
            utterances.end();
        } else {
            utterances.feed(bytes);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.err.println("IflytekRtasrStandIn: text frame ignored: " + message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }
}
