/*
 * Runs one scenario across RASRActivity and FilesActivity against StandInServer. A
 * SpeechAudioSource feeds ShadowAudioRecord, and the switch button starts and stops recording. The
 * test then checks the recognised text, the wave view's redraws and the three saved files. The
 * same activity edits and saves the text and leaves through the back dialog, and its share button
 * starts FilesActivity, built from that intent to list, share and delete. click runs the main
 * looper after each click so posted work finishes before the next assertion.
 */
package com.rentedex.changting.rasr;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.mlsdk.speechrtt.SpeechAudioSource;
import com.rentedex.changting.FilesActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.common.Util;
import com.rentedex.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * RASRActivity records with live text and the wave view, the text is edited and saved, the
 * .txt/.wav/.pcm are kept; FilesActivity lists them, shares one through the FileProvider and
 * deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class RASRActivityTest {

    @After
    public void tearDown() {
        Rasr_New_Service.getInstance().stopRasrNotSaveFiles();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordEditSaveThenListShareDelete() throws Exception {
        StandInServer.start();
        // Util's paths were fixed when the sandbox first loaded it: put them on this test's storage.
        Util.recordSaveFilePath = Environment.getExternalStorageDirectory().getPath() + "/changting/record/";
        RASRActivity.saveFilePath = Util.recordSaveFilePath;
        // Recording needs RECORD_AUDIO granted before the switch is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new SpeechAudioSource(1000, 500));
        RASRActivity rasr = Robolectric.buildActivity(RASRActivity.class).setup().get();
        final TextView text = rasr.findViewById(R.id.tv_stream_msg);
        View wave = rasr.findViewById(R.id.wave_view);
        // Clears the flag so the later check shows the wave view was redrawn during recording, not
        // during setup.
        shadowOf(wave).clearWasInvalidated();

        click(rasr.findViewById(R.id.switchbtn));
        assertEquals("录音中...", ((TextView) rasr.findViewById(R.id.status)).getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getText().toString().equals("第1句 1.0秒");
            }
        });
        assertEquals("第1句 1.0秒", text.getText().toString());
        assertTrue("wave view drawn from the audio", shadowOf(wave).wasInvalidated());

        click(rasr.findViewById(R.id.switchbtn));
        assertEquals("停止录音", ((TextView) rasr.findViewById(R.id.status)).getText().toString());
        File[] saved = new File(Util.recordSaveFilePath).listFiles();
        // Exactly the .txt, .wav and .pcm of one recording, so the directory must hold nothing
        // else beforehand.
        assertEquals(3, saved.length);
        // The shared name stem is taken from whichever file is listed first, up to its first dot.
        String stem = saved[0].getName().substring(0, saved[0].getName().indexOf('.'));
        File txt = new File(Util.recordSaveFilePath + stem + ".txt");
        File wav = new File(Util.recordSaveFilePath + stem + ".wav");
        // The .pcm's 48000 bytes plus the 44-byte WAV header.
        assertEquals(32000 + 16000 + 44, wav.length());
        assertEquals(32000 + 16000, new File(Util.recordSaveFilePath + stem + ".pcm").length());

        // Edit: the panel starts from the text shown; 保存 shows and writes the edited text.
        click(rasr.findViewById(R.id.play));
        assertEquals(View.VISIBLE, rasr.findViewById(R.id.edit_layout).getVisibility());
        EditText edit = rasr.findViewById(R.id.rasr_edit);
        assertEquals("第1句 1.0秒", edit.getText().toString());
        edit.setText("会议记录：第1句");
        click(rasr.findViewById(R.id.rasr_edit_save));
        assertEquals("会议记录：第1句", text.getText().toString());
        // Compared as UTF-8, the encoding the saved Chinese text must use.
        assertEquals("会议记录：第1句", new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));

        // Back with text asks; 保存 keeps the files.
        rasr.onBackPressed();
        // find locates the dialog's button by its label; 保存 saves and finishes the activity.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存"));
        assertTrue(rasr.isFinishing());
        assertTrue(wav.exists() && txt.exists());

        // The share button opens FilesActivity: one audio row, one document row; other files are left out.
        assertTrue(new File(Util.recordSaveFilePath, "说明.txt").createNewFile());
        assertTrue(new File(Util.recordSaveFilePath, "notes").createNewFile());
        click(rasr.findViewById(R.id.share));
        // FilesActivity is not started here; the test takes the recorded intent and builds the
        // activity from it.
        Intent files = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());
        FilesActivity list = Robolectric.buildActivity(FilesActivity.class, files).setup().get();
        LinearLayout audio = list.findViewById(R.id.tab1);
        LinearLayout docs = list.findViewById(R.id.tab2);
        assertEquals(1, audio.getChildCount());
        assertEquals(1, docs.getChildCount());

        // 分享 sends the .wav through the FileProvider.
        click(find(audio, "分享"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is a chooser, and its EXTRA_INTENT holds the actual ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority, not a plain file path.
        assertEquals("com.rentedex.changting.provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(stem + ".wav"));

        // 删除 with 确定 removes the .txt and rebuilds the list.
        click(find(docs, "删除"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The file is removed only after 确定 in the confirmation dialog.
        click(find(dialog.getWindow().getDecorView(), "确定"));
        assertFalse(txt.exists());
        // The document tab is rebuilt empty while the audio row stays.
        assertEquals(0, docs.getChildCount());
        assertEquals(1, audio.getChildCount());
    }

    /**
     * Fails on a missing view, then idles the main looper so work posted by the click has run
     * before the caller asserts.
     */
    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

}
