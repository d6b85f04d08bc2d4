package com.rentedex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Tencent Cloud realtime ASR, at changting.tencentAsrUrl (default
 * ws://127.0.0.1:18086), path /asr/v2/&lt;appid&gt;, as TengxunWebsocketClient speaks it.
 * Handshake: the query's signature must be Base64(HmacSHA1(host + path without the leading "/" +
 * "?" + the other parameters sorted by name, secretid's key)) and expired in the future, else
 * {"code":4002,"message":"鉴权失败"} and close; then {"code":0,"message":"success","voice_id"}.
 * Binary frames are 16 kHz 16-bit mono PCM, ended by the text {"type":"end"}. The PCM is split into
 * utterances by energy (SpeechSocketStandIn.Utterances); each gets results {"code":0,"message":
 * "success","voice_id","message_id","result":{"slice_type","index","start_time","end_time",
 * "voice_text_str","word_size","word_list"},"final":0} with slice_type 0 at its start, 1 while it
 * goes on and 2 when it ends, the text saying its number and length in seconds. After the end
 * message: the last utterance's result, {"code":0,"message":"success","final":1} and close.
 */
public final class TencentAsrStandIn extends SpeechSocketStandIn {
    private static final Map<String, String> SECRET_KEYS = new HashMap<>();
    static {
        // Only a secretid listed in this map gets through the handshake, and it is checked against
        // its paired key. The real service instead checks the key pair of the Tencent Cloud
        // account that owns the appid in the path.
        SECRET_KEYS.put("YOUR_SECRET_ID", "YOUR_SECRET_KEY");
    }
    private static final AtomicInteger END_MARKERS = new AtomicInteger();

    private final Map<WebSocket, Utterances> sessions = new ConcurrentHashMap<>();

    static AutoCloseable open() throws Exception {
        URI uri = URI.create(System.getProperty("changting.tencentAsrUrl", "ws://127.0.0.1:18086"));
        return new TencentAsrStandIn(new InetSocketAddress(uri.getHost(), uri.getPort())).serve();
    }

    /** End messages ({"type":"end"}) received so far. */
    public static int endMarkers() {
        return END_MARKERS.get();
    }

    private TencentAsrStandIn(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        try {
            String resource = handshake.getResourceDescriptor();
            Map<String, String> query = query(resource);
            final String voiceId = query.get("voice_id");
            if (!signatureValid(handshake.getFieldValue("Host"), resource, query)) {
                conn.send(new JSONObject().put("code", 4002).put("message", "鉴权失败").put("voice_id", voiceId).toString());
                conn.close(1000);
                return;
            }
            final WebSocket socket = conn;
            sessions.put(conn, new Utterances(new Utterances.Listener() {
                private int messages = 0;

                @Override
                public void result(int number, double seconds, boolean fin, boolean first) {
                    try {
                        JSONObject result = new JSONObject().put("slice_type", fin ? 2 : first ? 0 : 1).put("index", number - 1)
                                .put("start_time", 0).put("end_time", (long) (seconds * 1000))
                                .put("voice_text_str", Utterances.text(number, seconds, fin))
                                .put("word_size", 0).put("word_list", new JSONArray());
                        if (socket.isOpen()) {
                            socket.send(new JSONObject().put("code", 0).put("message", "success").put("voice_id", voiceId)
                                    .put("message_id", voiceId + "_" + (++messages)).put("result", result).put("final", 0).toString());
                        }
                    } catch (JSONException e) {
                        socket.close(1011);
                    }
                }
            }));
            conn.send(new JSONObject().put("code", 0).put("message", "success").put("voice_id", voiceId).toString());
        } catch (JSONException e) {
            conn.close(1011);
        }
    }

    private static boolean signatureValid(String host, String resource, Map<String, String> query) {
        String key = SECRET_KEYS.get(query.get("secretid"));
        String expired = query.get("expired");
        if (key == null || query.get("signature") == null || expired == null
                || Long.parseLong(expired) < System.currentTimeMillis() / 1000) {
            return false;
        }
        StringBuilder signStr = new StringBuilder(host).append(resource, 0, resource.indexOf('?')).append('?');
        for (Map.Entry<String, String> param : new TreeMap<>(query).entrySet()) {
            if (!param.getKey().equals("signature")) {
                signStr.append(param.getKey()).append('=').append(param.getValue()).append('&');
            }
        }
        signStr.setLength(signStr.length() - 1);
        return query.get("signature").equals(hmacSha1(signStr.toString(), key));
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Utterances utterances = sessions.get(conn);
        if (utterances != null) {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            utterances.feed(bytes);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            Utterances utterances = sessions.get(conn);
            if (utterances != null && "end".equals(new JSONObject(message).optString("type"))) {
                END_MARKERS.incrementAndGet();
                utterances.end();
                if (conn.isOpen()) {
                    conn.send(new JSONObject().put("code", 0).put("message", "success").put("final", 1).toString());
                    conn.close(1000);
                }
            }
        } catch (JSONException e) {
            conn.close(1011);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }
}
