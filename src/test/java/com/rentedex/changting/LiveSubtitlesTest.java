/*
 * Runs the live-subtitle feature against a scripted audio source under Robolectric, with real
 * service binding and overlay permission switched on in setUp. Every AudioRecord read is served by
 * the source, which produces one second of 16 kHz tone followed by silence at real-time pace and
 * counts its calls in reads. The tests start a mode, wait for recognised text in the overlay view
 * found through the window manager shadow, then close it and check that reads stop growing. The
 * mute-mode test also swaps in PlaybackCapture and a DeviceProjection token, and two tests call
 * the recognizer services directly with a Handler that collects their answers.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.util.IflytekFileUtil;
import com.rentedex.changting.rasr.MuteRasr_HUAWEI_Service;
import com.rentedex.changting.service.IncomingRasrService;
import com.rentedex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Live subtitles: SubtitleActivity switches the FloatingService overlay on in its normal, VIP
 * and mute modes; the recognised text of one second of tone shows in the overlay, its buttons
 * resize, enlarge and close it, and closing stops the recognizer. MuteWebViewActivity and
 * IncomingRasrService complete the job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveSubtitlesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on every read from the audio source. assertReadsStop uses it to detect that
     * recording has ended, and the unreachable-websocket test uses it to show that no read
     * happened at all.
     */
    private final AtomicInteger reads = new AtomicInteger();

    @Before
    public void setUp() {
        StandInServer.start();
        // Android binds the service for real (onCreate, onBind; onUnbind, onDestroy).
        System.setProperty("robolectric.bindRealServices", "true");
        // Without the overlay permission the overlay window would not be added, and
        // awaitOverlayText would find nothing.
        ShadowSettings.setCanDrawOverlays(true);
        // Util keeps the first test's folder; each test has its own.
        new File(Util.recordTempFileSaveFilePath).mkdirs();
        // The file at the folder path with SY appended is deleted, so each test starts without it.
        new File(Util.recordTempFileSaveFilePath + "SY").delete();
        // The microphone (or the captured playback): 1 s of a 440 Hz tone, then silence, in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across calls, so the tone continues smoothly over read boundaries;
            // sample 16000 is the one-second mark at 16 kHz.
            private int position;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                reads.incrementAndGet();
                // Each 16-bit sample takes two bytes, low byte first, so a 4096-byte request fills
                // 2048 samples and advances position by 2048.
                for (int i = 0; i < size; i += 2, position++) {
                    // An amplitude of 8000 keeps the sine well inside the short range; from sample
                    // 16000 on, every sample is 0.
                    short s = position < 16000 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * position / 16000.0)) : 0;
                    audioData[offset + i] = (byte) s;
                    audioData[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // 16000 samples a second at two bytes each is 32000 bytes a second, or 32
                    // bytes per millisecond, so a 4096-byte read sleeps 128 ms, matching the time
                    // the audio would take to play.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread that called read can still see
                    // that it was interrupted.
                    Thread.currentThread().interrupt();
                }
                // The source always reports the full request as read, so callers never see a short
                // or failed read.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the source and the binding property so neither carries over into other test
        // classes run in the same JVM.
        ShadowAudioRecord.clearSource();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void normalModeShowsTextResizesAndCloses() throws Exception {
        ActivityController<SubtitleActivity> screen = Robolectric.buildActivity(SubtitleActivity.class).setup();
        screen.get().findViewById(R.id.subtitle_normal).performClick();
        // Waiting on the text also waits for the service to bind and the overlay to be added,
        // since overlay() returns null until then.
        View overlay = awaitOverlayText("第1句 1.0秒");
        assertTrue(Util.subtitleState);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int height = params.height;
        overlay.findViewById(R.id.popup_qp).performClick();
        // The expected height uses integer division, for example 301 becomes 1806 / 5 = 361, and
        // the delta of 1 allows the app's own rounding to land one pixel away.
        assertEquals(height * 6 / 5, params.height, 1);
        TextView text = overlay.findViewById(R.id.popup_window_bak);
        float size = text.getTextSize();
        overlay.findViewById(R.id.popup_dx).performClick();
        assertTrue(text.getTextSize() > size);

        closeAndAssertStopped(overlay, screen.get());
        assertFalse(Util.subtitleState);
    }

    @Test
    public void vipModeShowsTextCountsDownAndUsesOneTrial() throws Exception {
        ActivityController<SubtitleActivity> screen = Robolectric.buildActivity(SubtitleActivity.class).setup();
        screen.get().findViewById(R.id.subtitle_vip).performClick();
        // The VIP mode's text has different punctuation from the normal mode's, so the wait
        // matches it exactly.
        View overlay = awaitOverlayText("第1句，1.0秒。");
        TextView info = overlay.findViewById(R.id.pop_vip_info);
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("VIP体验剩余"));
        // After the 60 s trial the recognizer stops by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("VIP体验结束,停止语音转换!", info.getText().toString());
        assertReadsStop();

        closeAndAssertStopped(overlay, screen.get());
        assertFalse(Util.subtitleStateEx);
        assertEquals("4", IflytekFileUtil.getInfoFromFile());
        assertEquals("VIP今日剩余试用次数：4", ((TextView) screen.get().findViewById(R.id.subtitle_vip_count)).getText().toString());
    }

    @Test
    public void vipModeWithNoTrialLeftIsRefused() {
        // The trial count is written before the screen is built, so the screen reads no trials
        // left.
        IflytekFileUtil.writeFile("0");
        ActivityController<SubtitleActivity> screen = Robolectric.buildActivity(SubtitleActivity.class).setup();
        screen.get().findViewById(R.id.subtitle_vip).performClick();
        // Runs the click's posted work so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VIP今日试用次数已用完！", ShadowToast.getTextOfLatestToast());
        assertNull(overlay());
        assertFalse(Util.subtitleStateEx);
    }

    @Test
    @Config(shadows = PlaybackCapture.class)
    public void muteModeCapturesPlaybackShowsTextAndItsNotificationOpensMuteWebView() throws Exception {
        ActivityController<SubtitleActivity> screen = Robolectric.buildActivity(SubtitleActivity.class).setup();
        screen.get().findViewById(R.id.subtitle_mute).performClick();
        // The user allows the screen capture.
        Intent consent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        Bundle token = new Bundle();
        // The projection binder is put under the extra key the platform's consent result uses, so
        // the app can rebuild a MediaProjection from it.
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new DeviceProjection());
        shadowOf(screen.get()).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(token));
        View overlay = awaitOverlayText("第1句 1.0秒");
        assertTrue(Util.subtitleStateMute);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 11011 is the one the mute mode posts; its contentIntent is a PendingIntent
        // whose saved Intent names the screen it opens.
        Intent open = shadowOf(shadowOf(notifications).getNotification(11011).contentIntent).getSavedIntent();
        assertEquals(MuteWebViewActivity.class.getName(), open.getComponent().getClassName());

        closeAndAssertStopped(overlay, screen.get());
        assertFalse(Util.subtitleStateMute);
        // Closing the overlay must also cancel the notification, not only stop the audio.
        assertNull(shadowOf(notifications).getNotification(11011));
    }

    @Test
    public void muteWebViewLoadsItsPageAndATypedAddressWithHttpAdded() {
        MuteWebViewActivity screen = Robolectric.buildActivity(MuteWebViewActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.webView1);
        // Setup loads the page under Util.serverUrl before anything is typed.
        assertEquals(Util.serverUrl + "/appHtml/jyzm.html", shadowOf(web).getLastLoadedUrl());
        EditText address = screen.findViewById(R.id.mute_video_url);
        address.setText("127.0.0.1/video.html");
        screen.findViewById(R.id.mute_record_video_url_btn).performClick();
        assertEquals("http://127.0.0.1/video.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/video.html", address.getText().toString());
    }

    @Test
    public void incomingRasrServiceRecordsOverTheAppWebsocketAndSavesWavAndTxt() throws Exception {
        final StringBuilder answers = new StringBuilder();
        // The answers reach the StringBuilder only through the main-looper Handler, so each answer
        // is appended on the main thread.
        Handler handler = collectInto(answers);
        String dir = Util.recordTempFileSaveFilePath;
        IncomingRasrService service = IncomingRasrService.getInstance();
        service.startRecorder(handler, dir, "incoming", "realtimeSubtitles", false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The service is considered to have recognised something once an answer marked
                // final has arrived.
                return answers.toString().contains("\"isFinal\":\"true\"");
            }
        });
        // The text is set before stopRecorder so the txt file written on stop holds exactly this
        // string.
        service.setRasrTextResult("第1句 1.0秒");
        service.stopRecorder("realtimeSubtitles");
        long pcm = new File(dir + "incoming.pcm").length();
        // One second of tone is 16000 samples of 2 bytes, 32000 bytes, so a shorter pcm file means
        // recording stopped before the tone ended.
        assertTrue(pcm >= 32000);
        byte[] wav = Files.readAllBytes(new File(dir + "incoming.wav").toPath());
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // A RIFF header is 44 bytes, so the wav must hold at least the header plus the 32000 bytes
        // of tone.
        assertTrue(wav.length >= 44 + 32000);
        assertEquals("第1句 1.0秒", new String(Files.readAllBytes(new File(dir + "incoming.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void recordingOverAnUnreachableAppWebsocketIsReportedAsFailed() throws Exception {
        final StringBuilder answers = new StringBuilder();
        Handler handler = collectInto(answers);
        String url = Util.websocketServerUrl;
        // Port 1 refuses connections, so both services fail before any audio is read.
        Util.websocketServerUrl = "ws://127.0.0.1:1"; // nothing listens there
        try {
            IncomingRasrService.getInstance().startRecorder(handler, Util.recordTempFileSaveFilePath, "incoming", "realtimeSubtitles", false);
            // No capture is reached, so no projection is needed.
            MuteRasr_HUAWEI_Service.getInstance().startRecorder(handler, Util.recordTempFileSaveFilePath, "mute", "realtimeSubtitles", false, null);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Exactly two failure lines are expected, one from each service; an extra
                    // answer of any kind would make the equality fail, not just a missing one.
                    return answers.toString().equals("录取失败，请重新录入\n录取失败，请重新录入\n");
                }
            });
            // Zero reads shows that the failure comes before AudioRecord is ever read.
            assertEquals(0, reads.get());
        } finally {
            // The URL is a static field shared by every test, so it is restored even if an
            // assertion above fails.
            Util.websocketServerUrl = url;
        }
    }

    /**
     * Closes the overlay with its delete button and checks that the window is gone, the audio
     * stops and the screen's state label reads as off.
     */
    private void closeAndAssertStopped(View overlay, SubtitleActivity screen) throws Exception {
        overlay.findViewById(R.id.popup_del).performClick();
        // Runs the main-thread work the click posted, including removal of the overlay window.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
        assertReadsStop();
        assertTrue(((TextView) screen.findViewById(R.id.subtitle_state)).getText().toString().contains("未开启"));
    }

    /**
     * The first sleep lets any read already in progress finish; a 4096-byte read sleeps 128 ms.
     * Equal counts half a second apart then show that nothing reads any more.
     */
    private void assertReadsStop() throws Exception {
        Thread.sleep(500);
        int before = reads.get();
        Thread.sleep(500);
        assertEquals(before, reads.get());
    }

    /**
     * Scans the views the window manager shadow holds and returns the first containing
     * popup_window_bak, or null when no overlay is attached.
     */
    private View overlay() {
        WindowManagerImpl windows = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.popup_window_bak) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Returns the overlay once its text contains the given string; the second lookup after the
     * wait gets the view for the caller.
     */
    private View awaitOverlayText(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View overlay = overlay();
                return overlay != null && ((TextView) overlay.findViewById(R.id.popup_window_bak)).getText().toString().contains(text);
            }
        });
        View overlay = overlay();
        assertNotNull(overlay);
        return overlay;
    }

    /** The device's playback capture: what plays is read like the microphone (ShadowAudioRecord's source). */
    @Implements(AudioRecord.Builder.class)
    public static class PlaybackCapture {
        @Implementation
        protected AudioRecord buildAudioPlaybackCaptureRecord() {
            return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 4096);
        }
    }

    /** The projection token the system's capture consent hands back. */
    private static final class DeviceProjection extends Binder implements IMediaProjection {
        /**
         * attachInterface makes queryLocalInterface return this object for the IMediaProjection
         * descriptor, so the interface is resolved in-process without a proxy.
         */
        DeviceProjection() {
            attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * start, stop and the callback methods accept the app's calls and do nothing, as no system
         * capture session exists here.
         */
        @Override
        public void start(IMediaProjectionCallback callback) {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean canProjectAudio() {
            // The token reports that audio may be projected, which a playback capture setup can
            // check before it builds its recorder.
            return true;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            // Reports the token as valid, so a check on it never rejects the projection.
            return true;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }

    /** A main-thread handler that appends each answer's "result" to answers, one per line. */
    private static Handler collectInto(final StringBuilder answers) {
        // Every message is expected to carry a result string in its data; a message without one
        // appends the word null.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.append(msg.getData().getString("result")).append('\n');
            }
        };
    }
}
