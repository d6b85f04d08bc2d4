/*
 * Drives IflytekRasrService against servers started by StandInServer. setUp feeds a scripted PCM
 * buffer to ShadowAudioRecord, startRecorder reads and streams it, and every result message
 * reaches handler, which flattens it into "final|text" strings in results. The helpers then wait
 * on results, or on the end-marker counters of IflytekRtasrStandIn and TencentAsrStandIn. One test
 * fills the iFlytek side by opening another IflytekRTASRWebsocketClient first, one writes a zero
 * trial count before starting, and one stops StandInServer to check that both clients'
 * startConnect still return.
 */
package com.rentedex.changting.iflytek;

import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.util.IflytekFileUtil;
import com.rentedex.standin.IflytekRtasrStandIn;
import com.rentedex.standin.StandInServer;
import com.rentedex.standin.TencentAsrStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VIP subtitles: IflytekRasrService records the microphone (two spoken stretches of 1.0 s and 0.6 s),
 * streams it to iFlytek RTASR, or to Tencent ASR when iFlytek's channels are full, and hands partial
 * and final text to the caller's Handler as FloatingService's handler reads it; a stop sends the
 * end marker; with no trial left it refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IflytekRasrServiceTest {
    /**
     * Samples per second of the scripted audio; at 2 bytes per sample one second is 32000 bytes,
     * which both speech and the reader's sleep assume.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Copy-on-write, so iterating or printing it never throws even if a message is added at the
     * same time.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Counts every read the recorder makes from the audio source; noTrialLeftIsRefused expects 0,
     * showing the refusal comes before any recording.
     */
    private final AtomicInteger audioReads = new AtomicInteger();
    private final IflytekRasrService service = IflytekRasrService.getInstance();

    // Reads the message as FloatingService's handler does: "final|text".
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The Bundle carries whether the text is final and the text itself; joined with "|"
            // they give entries such as "true|第2句，0.6秒。", the form the assertions compare.
            results.add(msg.getData().get("RESULTS_PARTIALFINAL").toString() + "|"
                    + msg.getData().get("results_recognizing").toString());
            // Returning true marks the message handled, so the Handler's own handleMessage is not
            // called.
            return true;
        }
    });

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Waits until no RTASR session from an earlier test is still open, so a leftover session
        // cannot make the channels look full.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return IflytekRtasrStandIn.openSessions() == 0;
            }
        });
        // Removes the saved trial-count file so each test starts from a fresh count of 5; the
        // iFlytek test then expects 4 after one start.
        new File(Util.recordTempFileSaveFilePath + "SY").delete();
        // Tone and silence lengths 1.0, 0.6, 0.6 and 0.6 s give two spoken stretches, each
        // followed by 0.6 s of quiet: 32000 + 3 × 19200 = 89600 bytes.
        final byte[] script = speech(1.0, 0.6, 0.6, 0.6);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                audioReads.incrementAndGet();
                // Copies the next script bytes and pads with zeros once the script is used up, so
                // the recorder keeps getting silence after the last stretch.
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = position < script.length ? script[position++] : 0;
                }
                // Once the script is exhausted, each read sleeps for the real duration of the
                // bytes it returned, so the endless silence comes at real-time pace instead of
                // spinning. For example, 1280 bytes × 1000 / 32000 gives 40 ms.
                if (position >= script.length) {
                    try {
                        Thread.sleep(sizeInBytes * 1000L / (SAMPLE_RATE * 2));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Always reports the full requested size as read.
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void iflytekDeliversPartialAndFinalResultsAndStopSendsTheEndMarker() throws Exception {
        // Taken before starting; the stop is detected as an increase over this count rather than
        // as an exact value.
        int ends = IflytekRtasrStandIn.endMarkers();
        service.startRecorder(handler, Util.recordTempFileSaveFilePath, "floatTemp", "realtimeSubtitles", false, null, "");
        assertTwoUtterancesRecognised();
        // One started session uses one trial, so the count goes from 5 to 4, both in
        // Util.vipRemainingNumber and in the file.
        assertEquals(4, Util.vipRemainingNumber);
        assertEquals("4", IflytekFileUtil.getInfoFromFile());

        stopAndAwaitEndMarker(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return IflytekRtasrStandIn.endMarkers() > ends;
            }
        });
    }

    @Test
    public void tencentTakesOverWhenIflytekChannelsAreFull() throws Exception {
        // This extra RTASR connection is what fills iFlytek's channels here, so the service's own
        // attempt must fall back to Tencent ASR.
        IflytekRTASRWebsocketClient otherUser = new IflytekRTASRWebsocketClient();
        otherUser.startConnect(new Handler(Looper.getMainLooper()));
        int ends = TencentAsrStandIn.endMarkers();
        try {
            service.startRecorder(handler, Util.recordTempFileSaveFilePath, "floatTemp", "realtimeSubtitles", false, null, "");
            assertTwoUtterancesRecognised();
            stopAndAwaitEndMarker(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return TencentAsrStandIn.endMarkers() > ends;
                }
            });
        } finally {
            // Closes the extra connection even if an assertion failed, so later tests find the
            // channels free.
            otherUser.endConnect();
        }
    }

    @Test
    public void noTrialLeftIsRefused() throws Exception {
        // A stored count of zero must make startRecorder refuse.
        IflytekFileUtil.writeFile("0");
        service.startRecorder(handler, Util.recordTempFileSaveFilePath, "floatTemp", "realtimeSubtitles", false, null, "");
        // There is no event to wait for when nothing should happen, so the test sleeps briefly and
        // then runs the main looper's pending messages before checking.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one final message, the refusal text, and no recognised text.
        assertEquals("[true|VIP体验结束,停止语音转换!]", results.toString());
        assertEquals(0, audioReads.get());
        assertEquals("0", IflytekFileUtil.getInfoFromFile());
    }

    @Test
    public void startConnectReturnsWhenTheServerCannotBeReached() throws Exception {
        // With the server stopped, each startConnect must still return within 10 s instead of
        // blocking its thread.
        StandInServer.stop();
        try {
            assertReturns(new Runnable() {
                @Override
                public void run() {
                    new IflytekRTASRWebsocketClient().startConnect(handler);
                }
            });
            assertReturns(new Runnable() {
                @Override
                public void run() {
                    new TengxunWebsocketClient().startConnect(handler);
                }
            });
        } finally {
            // Restarted in finally so later tests find the server running.
            StandInServer.start();
        }
    }

    /**
     * Runs connect on a daemon thread and fails if it is still alive after 10 s; as a daemon, a
     * hung connect cannot keep the JVM running after the tests.
     */
    private static void assertReturns(Runnable connect) throws InterruptedException {
        Thread thread = new Thread(connect);
        thread.setDaemon(true);
        thread.start();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    /**
     * Waits for the second final, then checks three things: the only finals are the two sentences
     * in order, the first message is a partial of sentence 1, and a partial of sentence 2 arrives
     * after sentence 1's final.
     */
    private void assertTwoUtterancesRecognised() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.contains("true|第2句，0.6秒。");
            }
        });
        List<String> finals = new CopyOnWriteArrayList<>();
        for (String result : results) {
            if (result.startsWith("true|")) {
                finals.add(result);
            }
        }
        assertEquals("[true|第1句，1.0秒。, true|第2句，0.6秒。]", finals.toString());
        // The list text is the failure message, so a failure prints every result received.
        assertTrue(results.toString(), results.get(0).startsWith("false|第1句"));
        // indexOf gives -1 for a missing entry, so this also fails if that partial never arrived.
        assertTrue(results.toString(), results.indexOf("false|第2句0.4秒") > results.indexOf("true|第1句，1.0秒。"));
    }

    private void stopAndAwaitEndMarker(Callable<Boolean> endMarkerReceived) throws Exception {
        // Stops without saving files; the end marker goes to whichever server was used, so the
        // caller supplies the condition for that server.
        service.stopRecorderNotSaveFiles("realtimeSubtitles");
        waitFor(endMarkerReceived);
    }

    // 16-bit mono PCM: alternately a 440 Hz tone and silence, of the given lengths in seconds.
    private static byte[] speech(double... seconds) {
        int total = 0;
        for (double s : seconds) {
            // Rounds each length to whole samples before doubling, so total equals the bytes the
            // loop writes; 0.6 s gives 9600 samples, or 19200 bytes.
            total += (int) Math.round(s * SAMPLE_RATE) * 2;
        }
        byte[] pcm = new byte[total];
        int at = 0;
        for (int part = 0; part < seconds.length; part++) {
            int samples = (int) Math.round(seconds[part] * SAMPLE_RATE);
            for (int i = 0; i < samples; i++, at += 2) {
                // Even parts are tone and odd parts silence; amplitude 8000 keeps the sine well
                // inside a signed 16-bit sample.
                short v = part % 2 == 0 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)) : 0;
                // Low byte first, then the high byte (little-endian).
                pcm[at] = (byte) v;
                pcm[at + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }
}
