package com.rentedex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the websocket stand-ins share: starting on loopback (all of them: AppWebSocketStandIn,
 * BaiduRtAsrStandIn, IflytekRtasrStandIn, TencentAsrStandIn); for the last two also the handshake
 * query, HMAC-SHA1/MD5 signing, and splitting the received PCM into utterances by energy.
 */
abstract class SpeechSocketStandIn extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    SpeechSocketStandIn(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /** Starts listening and waits for it; a taken port gives BindException. */
    AutoCloseable serve() throws Exception {
        start();
        started.await(5, TimeUnit.SECONDS);
        if (startError instanceof BindException) {
            throw startError;
        }
        return new AutoCloseable() {
            @Override
            public void close() throws Exception {
                stop(1000);
            }
        };
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            System.err.println(getClass().getSimpleName() + ": " + ex);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** The query of a request line's resource as a map, values URL-decoded. */
    static Map<String, String> query(String resource) {
        Map<String, String> params = new HashMap<>();
        int q = resource.indexOf('?');
        if (q < 0) {
            return params;
        }
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    static String hmacSha1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    static String md5(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits 16 kHz 16-bit mono little-endian PCM into utterances: 40 ms frames whose RMS is at
     * least VOICE_RMS are voice; an utterance starts at a voiced frame and ends after SILENT_FRAMES
     * silent frames (or at end()). Each utterance gets a partial result at its first frame and every
     * PARTIAL_FRAMES frames after, and a final one with its voiced length.
     */
    static final class Utterances {
        interface Listener {
            void result(int number, double seconds, boolean fin, boolean first);
        }

        static final int FRAME_BYTES = 1280;
        static final double VOICE_RMS = 500;
        static final int SILENT_FRAMES = 8;
        static final int PARTIAL_FRAMES = 10;

        private final Listener listener;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private int number = 0;
        private int frames = 0;
        private int silentRun = 0;
        private boolean inUtterance = false;

        Utterances(Listener listener) {
            this.listener = listener;
        }

        static String text(int number, double seconds, boolean fin) {
            return fin ? String.format(Locale.ROOT, "第%d句，%.1f秒。", number, seconds)
                    : String.format(Locale.ROOT, "第%d句%.1f秒", number, seconds);
        }

        synchronized void feed(byte[] pcm) {
            pending.write(pcm, 0, pcm.length);
            byte[] all = pending.toByteArray();
            int whole = all.length / FRAME_BYTES * FRAME_BYTES;
            for (int off = 0; off < whole; off += FRAME_BYTES) {
                frame(rms(all, off));
            }
            pending.reset();
            pending.write(all, whole, all.length - whole);
        }

        synchronized void end() {
            if (inUtterance) {
                inUtterance = false;
                listener.result(number, (frames - silentRun) * 0.04, true, false);
            }
        }

        private void frame(double rms) {
            boolean voiced = rms >= VOICE_RMS;
            if (!inUtterance) {
                if (!voiced) {
                    return;
                }
                inUtterance = true;
                number++;
                frames = 0;
                silentRun = 0;
            }
            frames++;
            silentRun = voiced ? 0 : silentRun + 1;
            if (silentRun >= SILENT_FRAMES) {
                end();
            } else if (frames == 1 || frames % PARTIAL_FRAMES == 0) {
                listener.result(number, (frames - silentRun) * 0.04, false, frames == 1);
            }
        }

        private static double rms(byte[] pcm, int off) {
            ByteBuffer buffer = ByteBuffer.wrap(pcm, off, FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            for (int i = 0; i < FRAME_BYTES / 2; i++) {
                double s = buffer.getShort();
                sum += s * s;
            }
            return Math.sqrt(sum / (FRAME_BYTES / 2));
        }
    }
}
