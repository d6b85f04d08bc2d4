/*
 * Runs TalkActivity, and also TalkActivitybf, under Robolectric with audio fed through
 * ShadowAudioRecord and a shadow TTS engine, then checks the bubbles added to talk_root. setUp
 * starts StandInServer, grants microphone permission, marks Chinese as available to TTS and sets a
 * logged-in username. tearDown stops both recognizers, clears the audio source and restores the
 * two URLs that tests redirect. Helpers read views on the main thread after idling its looper, and
 * each wait passes BackendSession.waitFor a condition that reads the bubbles afresh on every call.
 * Order matters throughout: whether a source is set before or after a click decides which
 * recognition session hears it.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.huawei.hms.mlsdk.speechrtt.SpeechAudioSource;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.baiduutil.RtAsrClient;
import com.rentedex.changting.rasr.Rasr_New_Service;
import com.rentedex.changting.view.TalkTextView;
import com.rentedex.standin.StandInServer;
import com.rentedex.standin.TalkApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Speech fed through the AudioRecord shadow becomes bubbles (Chinese over Rasr_New_Service,
 * English over RtAsrClient), translations fill their bubbles, typed text is spoken and recognition
 * restarts after it; the talk is saved, listed, reopened and deleted (RecordsActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {
    /**
     * Expected as the first spoken text and as bubble 0. That is why the saved and reopened counts
     * below skip one bubble.
     */
    private static final String GREETING = "您好!请对着我说话，我会将您的声音转换成文字。";
    /**
     * Captured when the test instance is created, so tearDown can put back whatever a test
     * changed.
     */
    private final String mlAsrUrl = Util.mlAsrUrl;
    private final String serverUrl = Util.serverUrl;

    @Before
    public void setUp() {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        Util.loginedUsername = "qy0001";
    }

    @After
    public void tearDown() {
        // Both recognizers are stopped without saving files, so no session outlives its test. The
        // source is then cleared and both URLs restored.
        Rasr_New_Service.getInstance().stopRasrNotSaveFiles();
        RtAsrClient.stopRasrNotSaveFiles();
        ShadowAudioRecord.clearSource();
        Util.mlAsrUrl = mlAsrUrl;
        Util.serverUrl = serverUrl;
    }

    @Test
    public void speechTranslationTypedTextSaveListReopenDelete() throws Exception {
        // Each expected bubble text tracks the source's first argument: 1200 here gives 第1句 1.2秒,
        // and 1500 later gives 1.5秒.
        ShadowAudioRecord.setSource(new SpeechAudioSource(1200, 500));
        ActivityController<TalkActivity> controller = Robolectric.buildActivity(TalkActivity.class).setup();
        final TalkActivity talk = controller.get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        initTts(tts);
        // The greeting is spoken; when it is done recognition starts (Chinese) and the tone becomes a bubble.
        assertEquals(GREETING, tts.getLastSpokenText());
        // Two bubbles so far: the greeting and the first recognised sentence.
        waitFor(talk, "第1句 1.2秒");
        assertEquals(2, bubbles(talk).size());

        // Target 英语: the final Chinese text goes to /textT/textTrans and fills the placeholder under it.
        pick(talk, R.id.order_dialect_selectb, "英语", new SpeechAudioSource(1500, 500));
        // waitFor matches by prefix, so the translation is found by its [en] start. Index 2 holds
        // the Chinese sentence that translation belongs to.
        waitFor(talk, "[en] 第1句 1.5秒");
        assertEquals("第1句 1.5秒", bubbles(talk).get(2));

        // A failed translation (backend gone) must not stop later speech from becoming bubbles.
        talk.findViewById(R.id.talk_mic).performClick();
        // The mic is turned off before serverUrl is pointed at a local address and turned on again
        // after. The next sentence is therefore recognised while its translation request fails.
        Util.serverUrl = "http://127.0.0.1:1";
        ShadowAudioRecord.setSource(new SpeechAudioSource(2200, 500));
        talk.findViewById(R.id.talk_mic).performClick();
        waitFor(talk, "第1句 2.2秒");
        // Idles the looper in 20 ms steps for about 1.5 seconds, so the failed request finishes
        // before the real serverUrl is put back.
        idle(1500);
        Util.serverUrl = serverUrl;
        ShadowAudioRecord.setSource(new SpeechAudioSource(1000, 500));
        // A second sentence, numbered 2, still gets its [en] translation after the failure.
        waitFor(talk, "[en] 第2句 1.0秒");

        // Swap: English to Chinese goes through RtAsrClient; Baidu's sentence_trans fills the placeholder.
        talk.findViewById(R.id.switchA).performClick();
        ShadowAudioRecord.setSource(new SpeechAudioSource(1300, 500));
        talk.findViewById(R.id.talk_mic).performClick();
        // The [zh] prefix shows translation now runs in the swapped direction.
        waitFor(talk, "[zh] 第1句 1.3秒");

        // Typed text is spoken; recognition stops for it and starts again when speech is done.
        ((EditText) talk.findViewById(R.id.editTalk)).setText("请再说一遍");
        // The new source is set only after the talk button is pressed, so only recognition that
        // restarts after speaking hears the 2.5-second speech.
        talk.findViewById(R.id.talkting).performClick();
        ShadowAudioRecord.setSource(new SpeechAudioSource(2500, 500));
        assertEquals("请再说一遍", tts.getLastSpokenText());
        BackendSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = bubbles(talk);
                // The typed text must be third from last, and the last bubble a [zh] translation
                // of a sentence numbered 1. That means one new sentence and its translation
                // followed the typed text.
                return texts.get(texts.size() - 1).startsWith("[zh] 第1句") && texts.indexOf("请再说一遍") == texts.size() - 3;
            }
        });

        // Back asks to save; 确定 saves the talk (the greeting is left out).
        List<String> shown = bubbles(talk);
        // Back is pressed only after the shown bubbles are captured, so later counts compare
        // against exactly what the screen held.
        talk.onBackPressed();
        click(ShadowDialog.getLatestDialog(), "确定");
        // ActivityKey identifies the saved conversation; the same value later returns as the fkId
        // extra of the reopen intent.
        final String key = talk.ActivityKey;
        BackendSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TalkApi.Conversation c = TalkApi.conversation(key);
                // Saving counts as done once the stored record count is one less than the captured
                // bubble count.
                return c != null && c.records.size() == shown.size() - 1;
            }
        });
        // The activity is destroyed and the looper idled before the conversation is read again, so
        // the checks below also cover the state after teardown.
        controller.pause().stop().destroy();
        idle(300);
        TalkApi.Conversation saved = TalkApi.conversation(key);
        assertEquals(shown.size() - 1, saved.records.size());
        // The last stored textContext equals the last bubble, so records keep their display order.
        assertEquals(shown.get(shown.size() - 1), saved.records.get(saved.records.size() - 1).getString("textContext"));

        // RecordsActivity lists it; a tap opens it read-only with its time as the title.
        final RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        final LinearLayout list = records.findViewById(R.id.talkRecords);
        BackendSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        View row = list.getChildAt(0);
        // A row's title is the first recognised sentence of the talk.
        assertEquals("第1句 1.2秒", ((TextView) row.findViewById(R.id.record_detail_tv_title)).getText().toString());
        String time = ((TextView) row.findViewById(R.id.record_detail_tv_time)).getText().toString();
        row.findViewById(R.id.record_detail).performClick();
        // The tap only records an intent to start TalkActivity with the key as fkId. The test
        // builds that intent into an activity itself.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(key, open.getStringExtra("fkId"));
        TalkActivity reopened = Robolectric.buildActivity(TalkActivity.class, open).setup().get();
        assertEquals(time, reopened.getTitle().toString());
        waitFor(reopened, shown.get(shown.size() - 1));
        // Every bubble except the greeting is shown again. An INVISIBLE talkView is the read-only
        // check.
        assertTrue(bubbles(reopened).containsAll(shown.subList(1, shown.size())));
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.talkView).getVisibility());

        // 删除 with 确定 deletes it on the server and the list reloads empty.
        row.findViewById(R.id.record_detail_btn_Del).performClick();
        click(ShadowDialog.getLatestDialog(), "确定");
        BackendSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the server has no conversation for the key and the list has no rows
                // left.
                return TalkApi.conversation(key) == null && list.getChildCount() == 0;
            }
        });
    }

    @Test
    public void droppedSpeechServerGivesNoBubblesAndTheMicStartsAgainOnceItIsBack() throws Exception {
        // Set before setup, so the first recognition session cannot reach its server. After 1.5
        // seconds only the greeting bubble is present.
        Util.mlAsrUrl = "ws://127.0.0.1:1";
        ShadowAudioRecord.setSource(new SpeechAudioSource(1000, 500));
        ActivityController<TalkActivity> controller = Robolectric.buildActivity(TalkActivity.class).setup();
        TalkActivity talk = controller.get();
        initTts(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()));
        idle(1500);
        assertEquals(1, bubbles(talk).size());

        // After restoring the address, the mic is clicked off, the source replaced and the mic
        // clicked on, so a new session hears the 1-second speech.
        Util.mlAsrUrl = mlAsrUrl;
        talk.findViewById(R.id.talk_mic).performClick();
        ShadowAudioRecord.setSource(new SpeechAudioSource(1000, 500));
        talk.findViewById(R.id.talk_mic).performClick();
        waitFor(talk, "第1句 1.0秒");

        // A pause while listening comes back listening; once the user turns the mic off, it stays off.
        ImageView mic = talk.findViewById(R.id.talk_mic);
        controller.pause().resume();
        // getCreatedFromResId gives the drawable resource the mic ImageView was last set from.
        assertEquals(R.drawable.ic_mic_black_24dp, shadowOf(mic.getDrawable()).getCreatedFromResId());
        mic.performClick();
        controller.pause().resume();
        assertEquals(R.drawable.ic_mic_off_black_24dp, shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void olderCopyTalkActivitybfTurnsSpeechIntoBubbles() throws Exception {
        // TalkActivitybf is checked through its view tree with text(), because bubbles() takes a
        // TalkActivity.
        ShadowAudioRecord.setSource(new SpeechAudioSource(1000, 500));
        TalkActivitybf talk = Robolectric.buildActivity(TalkActivitybf.class).setup().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        initTts(tts);
        assertEquals(GREETING, tts.getLastSpokenText());
        final LinearLayout root = talk.findViewById(R.id.talk_root);
        BackendSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "第1句 1.0秒".equals(text(root, 1));
            }
        });
        assertEquals("第1句 1.0秒", text(root, 1));
    }

    /**
     * Returns the text of the first child in row i of root, or null while root has fewer rows. A
     * row whose first child is not a TextView would throw here.
     */
    private static String text(LinearLayout root, int i) {
        return root.getChildCount() > i ? ((TextView) ((ViewGroup) root.getChildAt(i)).getChildAt(0)).getText().toString() : null;
    }

    /** The TTS engine reports ready; the greeting is spoken and its end posted. */
    private static void initTts(ShadowTextToSpeech tts) {
        // Calls the listener the activity passed to TextToSpeech, so the activity's own init
        // handling runs; idling then runs whatever that posted.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the label picker by its label, chooses the language and finishes (recognition restarts). */
    private static void pick(TalkActivity talk, int label, String language, SpeechAudioSource next) {
        talk.findViewById(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker wheel = findWheel(dialog.getWindow().getDecorView());
        String[] labels = wheel.getDisplayedValues();
        // Every label equal to the language is chosen, so with duplicates the last match wins.
        // With no match the wheel keeps its value and the label assert fails.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(language)) {
                wheel.setValue(i);
            }
        }
        dialog.findViewById(R.id.tv_finish).performClick();
        // The new speech comes once the language is set, so its bubble gets the translation placeholder.
        ShadowAudioRecord.setSource(next);
        // The label must now show the chosen language.
        assertEquals(language, ((TextView) talk.findViewById(label)).getText().toString());
    }

    private static NumberPicker findWheel(View v) {
        // Only visible pickers count, so hidden wheels in the dialog are passed over. The search
        // is depth-first and returns null when no picker is visible.
        if (v instanceof NumberPicker && v.getVisibility() == View.VISIBLE) return (NumberPicker) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker f = findWheel(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }


    /**
     * Clicks the view with the given text in the dialog, then idles the main looper so click
     * handlers and posted work run before the caller checks results.
     */
    static void click(Dialog dialog, String text) {
        assertNotNull(dialog);
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the talk's bubbles, in order. */
    private static List<String> bubbles(TalkActivity talk) {
        List<String> texts = new ArrayList<>();
        LinearLayout root = talk.findViewById(R.id.talk_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            // Child 0 of each row is the candidate bubble; rows whose first child is not a
            // TalkTextView are skipped.
            View bubble = ((ViewGroup) root.getChildAt(i)).getChildAt(0);
            if (bubble instanceof TalkTextView) texts.add(((TalkTextView) bubble).getText().toString());
        }
        return texts;
    }

    /** Waits for a bubble whose text starts with the given text. */
    private static void waitFor(final TalkActivity talk, final String bubble) throws Exception {
        // A bubble counts when its text starts with the expected text, so text appended after the
        // expected part still matches.
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String text : bubbles(talk)) {
                    if (text.startsWith(bubble)) return true;
                }
                return false;
            }
        };
        // The label names the bubble in the wait's description.
        BackendSession.waitFor("bubble " + bubble, shown);
    }

    /**
     * Sleeps and idles in 20 ms steps, so background threads can post results while the main
     * looper keeps running them. Any ms from 1 to 20 still runs one step, 0 runs none, and 1500
     * runs 75.
     */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
