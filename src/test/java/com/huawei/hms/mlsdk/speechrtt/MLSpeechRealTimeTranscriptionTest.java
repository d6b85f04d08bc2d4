/*
 * Drives the real-time transcription singleton against a local server started by StandInServer,
 * with microphone input supplied by SpeechAudioSource through ShadowAudioRecord. Listener
 * callbacks become text entries in log, and waitFor polls that log until an expected entry
 * appears. setUp starts the server and installs the listener before each test; tearDown destroys
 * the session, removes the audio source and restores the recognition URL.
 */
package com.huawei.hms.mlsdk.speechrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.rentedex.changting.common.Util;
import com.rentedex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ML real-time transcription records the microphone and streams it to the app websocket
 * stand-in, which answers per utterance "第N句 x.x秒" (partial every 0.5 s, then final).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MLSpeechRealTimeTranscriptionTest {
    /**
     * Synchronized because the test thread reads it while the listener may be writing to it from
     * another thread.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger voiceBytes = new AtomicInteger();
    /**
     * Saved copy of Util.mlAsrUrl, so tearDown can undo the change made by the refusal test.
     */
    private final String mlAsrUrl = Util.mlAsrUrl;

    @Before
    public void setUp() {
        StandInServer.start();
        MLSpeechRealTimeTranscription.getInstance().setRealTimeTranscriptionListener(new MLSpeechRealTimeTranscriptionListener() {
            @Override
            public void onStartListening() {
            }

            @Override
            public void onStartingOfSpeech() {
                log.add("speech");
            }

            @Override
            public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {
                voiceBytes.addAndGet(data.length);
            }

            @Override
            public void onRecognizingResults(Bundle results) {
                // Only bundles carrying recognizing text are logged, as the final flag followed by
                // the text; in the expected sequence false marks partial results and true the
                // final one.
                if (results.containsKey("results_recognizing")) {
                    log.add(results.getBoolean("RESULTS_PARTIALFINAL") + " " + results.getString("results_recognizing"));
                }
            }

            @Override
            public void onError(int error, String errorMessage) {
                // Code and message are joined with no separator, so an expected error entry has
                // the code followed directly by the message.
                log.add("error " + error + errorMessage);
            }

            @Override
            public void onState(int state, Bundle params) {
            }
        });
    }

    @After
    public void tearDown() {
        MLSpeechRealTimeTranscription.getInstance().destroy();
        ShadowAudioRecord.clearSource();
        Util.mlAsrUrl = mlAsrUrl;
    }

    @Test
    public void toneThenSilenceGivesVoiceDataAndPartialThenFinalResults() throws Exception {
        // 1000 ms of tone and 1000 ms of silence: 32000 samples, or 64000 bytes.
        SpeechAudioSource source = new SpeechAudioSource(1000, 1000);
        ShadowAudioRecord.setSource(source);
        MLSpeechRealTimeTranscription.getInstance().startRecognizing(new MLSpeechRealTimeTranscriptionConfig.Factory().create());
        waitFor("true 第1句 1.0秒");
        assertEquals(Arrays.asList("speech", "false 第1句 0.5秒", "false 第1句 1.0秒", "true 第1句 1.0秒"), log);
        // Every byte the source produced must have reached onVoiceDataReceived, here 64000.
        assertEquals(source.length(), voiceBytes.get());
    }

    @Test
    public void serverRefusingTheSessionReachesOnError() throws Exception {
        // The SignPal stand-in is an HTTP server: it answers the websocket upgrade with 404.
        Util.mlAsrUrl = Util.signPalUrl.replaceFirst("^http", "ws") + "/";
        // 100 ms of tone with no silence, 3200 bytes in all.
        ShadowAudioRecord.setSource(new SpeechAudioSource(100, 0));
        // A null config is passed, and the refusal is still expected to arrive through onError.
        MLSpeechRealTimeTranscription.getInstance().startRecognizing(null);
        waitFor("error 13203,subError code: 404,errorMessage: Service unavailable: HTTP 404");
    }

    private void waitFor(String entry) throws InterruptedException {
        // Polls every 20 ms for at most 500 rounds, about 10 seconds, after which the assertion
        // below fails with the whole log in its message.
        for (int i = 0; i < 500 && !log.contains(entry); i++) {
            Thread.sleep(20);
        }
        assertTrue(log + " lacks " + entry, log.contains(entry));
    }
}
