package com.rentedex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the SignPal cloud service (text to sign-language motion), at the address of the
 * system property changting.signPalUrl (default http://127.0.0.1:18082).
 * POST /v1/signpal/support/language: {"retCode":"0","retMsg":"success","data":[languages]}.
 * POST /v1/signpal/translate {"text","language",...}: an octet-stream of segments, each a 64-byte
 * big-endian header (2 unused, 4 errorCode, 4 dataLength, 1 last flag, 2 range start, 2 range end,
 * 4 total frame count, 45 reserved) and its payload. Every letter or digit of the text is signed in
 * one data segment of FRAMES_PER_CHAR frames, its payload TLVs (1-byte type, 4-byte big-endian
 * length): 1 motion and 3 blend shapes as little-endian half floats computed from the character,
 * 2 face data one byte per frame, 4 the SHA-256 of the motion. Refused, as one error segment with a
 * UTF-8 message: a language not served (2003) and a text with no letter or digit to sign (2050).
 */
final class SignPalStandIn implements HttpHandler {
    static final List<String> LANGUAGES = Collections.singletonList("CN_CSL");
    static final int FRAMES_PER_CHAR = 15;
    static final int MOTION_PER_FRAME = 8;
    static final int BLEND_SHAPES_PER_FRAME = 4;

    static AutoCloseable start() throws IOException {
        URI uri = URI.create(System.getProperty("changting.signPalUrl", "http://127.0.0.1:18082"));
        return StandInServer.serveHttp(uri, "/v1/signpal/", new SignPalStandIn());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.endsWith("/support/language")) {
                JSONObject answer = new JSONObject().put("retCode", "0").put("retMsg", "success")
                        .put("data", new JSONArray(LANGUAGES));
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/translate")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                send(exchange, 200, "application/octet-stream",
                        translate(request.optString("text"), request.optString("language")));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static byte[] translate(String text, String language) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!LANGUAGES.contains(language)) {
            segment(out, 2003, ("language not supported: " + language).getBytes(StandardCharsets.UTF_8), true, 0, 0, 0);
            return out.toByteArray();
        }
        int signs = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            signs += Character.isLetterOrDigit(text.codePointAt(i)) ? 1 : 0;
        }
        if (signs == 0) {
            segment(out, 2050, "the text has nothing to sign".getBytes(StandardCharsets.UTF_8), true, 0, 0, 0);
            return out.toByteArray();
        }
        int done = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int cp = text.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                done++;
                segment(out, 0, payload(cp), done == signs, i, i + Character.charCount(cp), signs * FRAMES_PER_CHAR);
            }
        }
        return out.toByteArray();
    }

    static byte[] payload(int cp) {
        ByteBuffer motion = ByteBuffer.allocate(FRAMES_PER_CHAR * MOTION_PER_FRAME * 2);
        ByteBuffer blend = ByteBuffer.allocate(FRAMES_PER_CHAR * BLEND_SHAPES_PER_FRAME * 2);
        byte[] face = new byte[FRAMES_PER_CHAR];
        for (int f = 0; f < FRAMES_PER_CHAR; f++) {
            double phase = Math.PI * f / FRAMES_PER_CHAR;
            for (int j = 0; j < MOTION_PER_FRAME; j++) {
                putHalf(motion, (float) (0.5 * Math.sin(cp * 0.01 * (j + 1) + phase)));
            }
            for (int k = 0; k < BLEND_SHAPES_PER_FRAME; k++) {
                putHalf(blend, (float) Math.abs(Math.sin(cp * 0.003 * (k + 1) + phase)));
            }
            face[f] = (byte) ((cp + f) % 40);
        }
        ByteBuffer out = ByteBuffer.allocate(4 * 5 + motion.capacity() + face.length + blend.capacity() + 32);
        tlv(out, 1, motion.array());
        tlv(out, 2, face);
        tlv(out, 3, blend.array());
        try {
            tlv(out, 4, MessageDigest.getInstance("SHA-256").digest(motion.array()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return out.array();
    }

    // Half-precision little-endian; values this small in magnitude round to zero.
    static void putHalf(ByteBuffer buffer, float value) {
        int bits = Float.floatToIntBits(value);
        int exponent = ((bits >>> 23) & 0xFF) - 112;
        int half = ((bits >>> 16) & 0x8000) | (exponent <= 0 ? 0 : exponent << 10 | (bits >>> 13) & 0x3FF);
        buffer.put((byte) half).put((byte) (half >>> 8));
    }

    static void tlv(ByteBuffer out, int type, byte[] data) {
        out.put((byte) type).putInt(data.length).put(data);
    }

    static void segment(ByteArrayOutputStream out, int errorCode, byte[] payload, boolean last, int start, int end,
            int totalFrames) {
        ByteBuffer header = ByteBuffer.allocate(64);
        header.putShort((short) 0).putInt(errorCode).putInt(payload.length).put((byte) (last ? 1 : 0))
                .putShort((short) start).putShort((short) end).putInt(totalFrames);
        out.write(header.array(), 0, 64);
        out.write(payload, 0, payload.length);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
