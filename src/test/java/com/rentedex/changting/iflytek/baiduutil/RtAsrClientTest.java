/*
 * Starts RtAsrClient with a handler that keeps only COMPLETEDRS messages and unwraps each answer's
 * data.result into the results list. It then waits until the last entry has type FIN. Audio comes
 * from SpeechAudioSource(1000, 1000) through ShadowAudioRecord. The first answer must be a MID
 * partial, and the FIN must carry the whole sentence and its translation.
 */
package com.rentedex.changting.iflytek.baiduutil;

import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.mlsdk.speechrtt.SpeechAudioSource;
import com.rentedex.changting.TalkActivity;
import com.rentedex.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * RtAsrClient sends the ML engine's microphone audio to the Baidu realtime translation stand-in
 * and hands its answers (what=5, "MessageNr") to the Talk screen's handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtAsrClientTest {
    private final List<JSONObject> results = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RtAsrClient.COMPLETEDRS) {
                // MessageNr holds JSON whose data.result is itself a JSON string, so the answer is
                // parsed twice.
                JSONObject answer = JSONObject.parseObject(msg.getData().getString("MessageNr"));
                results.add(JSONObject.parseObject(answer.getJSONObject("data").getString("result")));
            }
        }
    };

    @After
    public void tearDown() {
        // Stops the client and clears the audio source even when the test failed, so neither
        // carries into another test.
        RtAsrClient.stopRasrNotSaveFiles();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spokenEnglishComesBackAsSentenceAndTranslation() throws Exception {
        StandInServer.start();
        ShadowAudioRecord.setSource(new SpeechAudioSource(1000, 1000));
        TalkActivity.s_dialectc = "en";
        RtAsrClient.startRtAs(handler, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty() && "FIN".equals(results.get(results.size() - 1).getString("type"));
            }
        });
        JSONObject first = results.get(0);
        JSONObject fin = results.get(results.size() - 1);
        assertEquals("MID", first.getString("type"));
        assertEquals("第1句 0.5秒", first.getString("asr"));
        assertEquals("FIN", fin.getString("type"));
        assertEquals("第1句 1.0秒", fin.getString("sentence"));
        // The expected translation is the recognised sentence prefixed with "[zh] ".
        assertEquals("[zh] " + fin.getString("sentence"), fin.getString("sentence_trans"));
        // Called again with 2 once the checks have passed; tearDown still stops the client
        // afterwards.
        RtAsrClient.startRtAs(handler, 2);
    }
}
