/*
 * Drives Rasr_New_Service end to end with a scripted audio source fed through ShadowAudioRecord,
 * and collects the messages the service posts to a main-looper handler. The test waits until both
 * a final result and one volume message have been handled, then checks their exact order and
 * count. It then sets the text result and stops recognition. Last, it reads back the three files
 * written under the temporary folder, named with the base name given to startRasr.
 */
package com.rentedex.changting.rasr;

import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hms.mlsdk.speechrtt.SpeechAudioSource;
import com.rentedex.standin.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Rasr_New_Service posts the screens' messages to their handler and, on stopRasr, saves the audio
 * and the text (RASRActivity's recording).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Rasr_New_ServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each what-0 message becomes the RESULTS_PARTIALFINAL value, a space, then
     * results_recognizing, so a partial result at half a second reads "false 第1句 0.5秒".
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Counts what-4 messages. It is written only on the main looper, and the waitFor condition
     * reads it.
     */
    private int volumeTooLow;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                results.add(msg.getData().get("RESULTS_PARTIALFINAL").toString() + " "
                        + msg.getData().get("results_recognizing").toString());
            } else if (msg.what == 4) {
                volumeTooLow++;
            }
        }
    };

    @After
    public void tearDown() {
        // Removes the scripted source so that AudioRecord in a later test does not read from it.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speechThenSilenceGivesPartialThenFinalThenVolumeTooLowAndStopRasrSavesFiles() throws Exception {
        StandInServer.start();
        // 1 s of tone, then 5.5 s of silence: the second 3 s stretch is too quiet.
        SpeechAudioSource source = new SpeechAudioSource(1000, 5500);
        ShadowAudioRecord.setSource(source);
        // The trailing slash matters because the files are looked up as dir + "rec.pcm", dir +
        // "rec.wav" and dir + "rec.txt".
        String dir = folder.getRoot().getPath() + "/";
        Rasr_New_Service service = Rasr_New_Service.getInstance();
        service.startRasr(handler, dir, "rec", true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait stops only once both the final result and a volume message have been
                // handled, so the exact-list assertions below see every message.
                return volumeTooLow != 0 && results.contains("true 第1句 1.0秒");
            }
        });
        assertEquals(Arrays.asList("false 第1句 0.5秒", "false 第1句 1.0秒", "true 第1句 1.0秒"), results);
        assertEquals(1, volumeTooLow);

        service.setRasrTextResult("第1句 1.0秒");
        service.stopRasr();
        // The .pcm holds exactly the source's bytes. The .wav adds a 44-byte header that starts
        // with RIFF, so a source of n bytes gives a file of n + 44 bytes.
        assertEquals(source.length(), new File(dir + "rec.pcm").length());
        byte[] wav = Files.readAllBytes(new File(dir + "rec.wav").toPath());
        assertEquals(44 + source.length(), wav.length);
        assertTrue(new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF"));
        assertEquals("第1句 1.0秒", new String(Files.readAllBytes(new File(dir + "rec.txt").toPath()), StandardCharsets.UTF_8));
    }
}
