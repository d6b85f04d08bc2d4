package com.rentedex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Baidu's realtime speech translation websocket (/ws/realtime_speech_trans), at the
 * address of the system property changting.baiduRtAsrUrl (default ws://127.0.0.1:18084), as
 * RtAsrClient speaks it: a START text frame ({"type":"START","from","to",...}), binary PCM frames,
 * a FINISH text frame. Answers per utterance (SpeechSplitter) {"code":0,"msg":"success","data":
 * {"result":"<JSON text>"}}, the result {"type":"MID","asr"} then {"type":"FIN","asr","sentence",
 * "sentence_trans"}; sentence_trans is the sentence marked with the target language. After each
 * 10 s of silence: {"code":20316,"msg":...}.
 */
final class BaiduRtAsrStandIn extends SpeechSocketStandIn {
    private static final int LONG_SILENCE_MS = 10000;

    private final Map<WebSocket, SpeechSplitter> sessions = new ConcurrentHashMap<>();

    private BaiduRtAsrStandIn(InetSocketAddress address) {
        super(address);
    }

    static AutoCloseable open() throws Exception {
        URI uri = URI.create(System.getProperty("changting.baiduRtAsrUrl", "ws://127.0.0.1:18084"));
        return new BaiduRtAsrStandIn(new InetSocketAddress(uri.getHost(), uri.getPort())).serve();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onMessage(final WebSocket conn, String message) {
        try {
            JSONObject frame = new JSONObject(message);
            if ("START".equals(frame.optString("type"))) {
                final String to = frame.optString("to", "zh");
                sessions.put(conn, new SpeechSplitter(new SpeechSplitter.Listener() {
                    @Override
                    public void partial(String text) {
                        answer(conn, 0, "success", "MID", text, null);
                    }

                    @Override
                    public void fin(String text) {
                        // The sentence_trans is only the recognised text with the target language
                        // code in brackets in front, so "hello" with to "en" gives "[en] hello".
                        // The Baidu service instead returns the sentence translated into that
                        // language.
                        answer(conn, 0, "success", "FIN", text, "[" + to + "] " + text);
                    }

                    @Override
                    public void silence() {
                        answer(conn, 20316, "no audio received for a long time", null, null, null);
                    }
                }, LONG_SILENCE_MS));
            } else if ("FINISH".equals(frame.optString("type"))) {
                SpeechSplitter session = sessions.remove(conn);
                if (session != null) {
                    session.finish();
                }
            }
        } catch (JSONException e) {
            System.err.println("BaiduRtAsrStandIn: not JSON: " + message);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        SpeechSplitter session = sessions.get(conn);
        if (session != null) {
            byte[] pcm = new byte[bytes.remaining()];
            bytes.get(pcm);
            session.feed(pcm);
        }
    }

    /**
     * A result of the given type ("MID" with asr, "FIN" with asr, sentence and its translation),
     * or none when type is null.
     */
    private static void answer(WebSocket conn, int code, String msg, String type, String text, String translation) {
        try {
            JSONObject answer = new JSONObject().put("code", code).put("msg", msg);
            if (type != null) {
                JSONObject result = new JSONObject().put("type", type).put("asr", text);
                if (translation != null) {
                    result.put("sentence", text).put("sentence_trans", translation);
                }
                answer.put("data", new JSONObject().put("result", result.toString()));
            }
            if (conn.isOpen()) {
                conn.send(answer.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
