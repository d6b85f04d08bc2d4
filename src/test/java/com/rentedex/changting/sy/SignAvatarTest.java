/*
 * Exercises the four avatar screens UnActicity, UnaActicity, UnbActicity and UndActicity. Typed
 * text and recognised speech become UnityPlayer messages, recorded in UnityPlayer.SENT as {object,
 * method, payload}. The tests also check the speed, subtitle, zoom and back controls. setUp starts
 * StandInServer, reports a connected Wi-Fi network, grants RECORD_AUDIO and empties SENT, so
 * counts and indexes start from zero. SENT is read under its own lock, so every read goes through
 * snapshot, and every wait uses waitMovingClock.
 */
package com.rentedex.changting.sy;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.waitMovingClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.hms.mlsdk.speechrtt.SpeechAudioSource;
import com.rentedex.changting.BusinessActivity;
import com.rentedex.changting.BusinessCPActivity;
import com.rentedex.changting.BusinessPBActivity;
import com.rentedex.changting.MainActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.rasr.Rasr_New_Service;
import com.rentedex.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The avatar screens sign typed text and final recognised speech with SignGenerator over the
 * SignPal stand-in (15 frames of 8 motion values per letter or digit) and hand each fragment to the
 * Unity player stand-in; back opens the matching Business screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignAvatarTest {
    @Before
    public void setUp() {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network to anything in the screens that queries
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // SENT is static, so messages left by an earlier test would otherwise shift the counts and
        // indexes asserted below.
        UnityPlayer.SENT.clear();
    }

    @After
    public void tearDown() {
        // Removes the scripted microphone source set by the speech test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void typedTextDrivesTheAvatarAndSpeedSubtitleZoomAndBackWork() throws Exception {
        UnaActicity una = Robolectric.buildActivity(UnaActicity.class).setup().get();
        // Each avatar screen keeps a task of its own: starting another one never destroys it.
        for (Class<?> screen : new Class<?>[]{UnActicity.class, UnaActicity.class, UnbActicity.class, UndActicity.class}) {
            assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, una.getPackageManager().getActivityInfo(new ComponentName(una, screen), 0).launchMode);
        }
        EditText edit = una.findViewById(R.id.editText);
        // The edit box starts out filled with 你好; sending must clear it.
        assertEquals("你好", edit.getText().toString());
        edit.setText("好1");
        click(una, "发送");
        assertEquals("", edit.getText().toString());
        // Two face-data messages mean two fragments have been sent in full; the method list below
        // depends on that count.
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return sent("GetFaceDataFromSDK").size() == 2;
            }
        });
        List<String> methods = new ArrayList<>();
        // Every message targets the Main Camera object. For Get… methods the payload is Base64
        // data, so only the method name is kept.
        for (String[] m : snapshot()) {
            assertEquals("Main Camera", m[0]);
            methods.add(m[1] + (m[1].startsWith("Get") ? "" : " " + m[2]));
        }
        // The first three calls happen once. After that, each fragment repeats the same four
        // calls: FPS limit, frame count, motion data and face data.
        assertEquals(Arrays.asList("ShowFps false", "SetScreenOrientation portrait", "Control play",
                "SetFPSLimit 60", "SetFrameCount 30", "GetMotionDataFromSDK", "GetFaceDataFromSDK",
                "SetFPSLimit 60", "SetFrameCount 30", "GetMotionDataFromSDK", "GetFaceDataFromSDK"), methods);
        // The stand-in's motion for a character cp, frame f, value j: 0.5 sin(0.01 cp (j+1) + pi f / 15).
        float[] motion = floats(sent("GetMotionDataFromSDK").get(1));
        // The second motion payload is for '1' alone: 15 frames of 8 values, stored frame by
        // frame.
        assertEquals(15 * 8, motion.length);
        for (int f = 0; f < 15; f++) {
            for (int j = 0; j < 8; j++) {
                // For example, at frame 0, value 0, '1' has code point 49, so the expected value
                // is 0.5 sin(0.49) ≈ 0.235. The 2e-3 tolerance allows for rounding in the payload.
                assertEquals(0.5 * Math.sin('1' * 0.01 * (j + 1) + Math.PI * f / 15), motion[f * 8 + j], 2e-3);
            }
        }
        // Face data carries 4 values per frame, again over 15 frames.
        assertEquals(15 * 4, floats(sent("GetFaceDataFromSDK").get(0)).length);

        TextView beisu = una.findViewById(R.id.beisu);
        beisu.performClick();
        // One click sets the speed label to 1.0. The next fragment, "a", is then sent with an FPS
        // limit of 45 and a frame count of 15.
        assertEquals("1.0\n倍速", beisu.getText().toString());
        edit.setText("a");
        click(una, "发送");
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return sent("SetFPSLimit").size() == 3;
            }
        });
        assertEquals(Arrays.asList("60", "60", "45"), sent("SetFPSLimit"));
        assertEquals("15", sent("SetFrameCount").get(2));

        TextView zimu = una.findViewById(R.id.zimu);
        View panel = una.findViewById(R.id.trtc_sv_controller);
        zimu.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("关闭\n字幕", zimu.getText().toString());
        // The panel height after a double tap is compared with a fifth of this height, using
        // integer division, so 470 gives 94.
        int height = una.getWindowManager().getDefaultDisplay().getHeight();
        View subtitle = una.findViewById(R.id.trtc_tv_zm);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart, sharing one down time, form a double tap on the subtitle
        // view.
        for (int i = 0; i < 2; i++) {
            subtitle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
            subtitle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Lets the main looper handle what the double tap posted before the panel's height is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(height / 5, panel.getLayoutParams().height);
        zimu.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        click(una, "返回");
        assertEquals(BusinessActivity.class.getName(), shadowOf(una).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedTextReachesTheErrorLogAndBackOpensBusinessCp() throws Exception {
        UndActicity und = Robolectric.buildActivity(UndActicity.class).setup().get();
        ((EditText) und.findViewById(R.id.editText)).setText("？！……");
        click(und, "发送");
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                // The refused text produces an errMsg entry under the screen's log tag instead of
                // any motion message.
                return ShadowLog.getLogsForTag("UndActicity").toString().contains("errMsg:");
            }
        });
        assertTrue(sent("GetMotionDataFromSDK").isEmpty());
        click(und, "返回");
        assertEquals(BusinessCPActivity.class.getName(), shadowOf(und).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finalSpeechIsSubtitledAndSignedAndBackOpensBusinessPb() throws Exception {
        // One second of tone followed by one second of silence yields one final sentence.
        ShadowAudioRecord.setSource(new SpeechAudioSource(1000, 1000));
        UnbActicity unb = Robolectric.buildActivity(UnbActicity.class).setup().get();
        // Clicking the microphone starts recognition; clicking it again stops it.
        unb.findViewById(R.id.talk_mica).performClick();
        final TextView subtitle = unb.findViewById(R.id.trtc_tv_zm);
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return sent("SetFrameCount").size() == 6;
            }
        });
        // "第1句 1.0秒": six letters or digits, 15 frames each.
        assertEquals("第1句 1.0秒\n", subtitle.getText().toString());
        assertEquals("90", sent("SetFrameCount").get(0));
        assertEquals("play", sent("Control").get(0));
        unb.findViewById(R.id.talk_mica).performClick();
        // Stops the shared singleton service without writing files, so it does not keep running
        // into later tests.
        Rasr_New_Service.getInstance().stopRasrNotSaveFiles();
        click(unb, "返回");
        // Back puts the subtitle view's instruction text back.
        assertEquals("实时字幕显示屏已开启，双击可放大字幕显示屏比例，支持手势缩放字体大小", subtitle.getText().toString());
        assertEquals(BusinessPBActivity.class.getName(), shadowOf(unb).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backKeyRunsEachScreensBackLogic() {
        assertEquals(MainActivity.class.getName(), pressBack(UnActicity.class));
        assertEquals(BusinessActivity.class.getName(), pressBack(UnaActicity.class));
        assertEquals(BusinessPBActivity.class.getName(), pressBack(UnbActicity.class));
        assertEquals(BusinessCPActivity.class.getName(), pressBack(UndActicity.class));
    }

    // The class name of the screen the Back key opens.
    private static String pressBack(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Clears the intents left by setup, so getNextStartedActivity returns the one Back starts,
        // or null if Back starts none.
        shadowOf(activity).clearNextStartedActivities();
        // A full down/up pair is dispatched, as a real key press would send.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs anything the back handling posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void click(Activity activity, String text) {
        // performClick returns false when no click listener is set, so this assertion also fails
        // for a label that is not clickable; its message names the text.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue(text, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Copies SENT while holding its lock, so callers iterate a copy that cannot change underneath
     * them.
     */
    private static List<String[]> snapshot() {
        synchronized (UnityPlayer.SENT) {
            return new ArrayList<>(UnityPlayer.SENT);
        }
    }

    /**
     * Returns the payloads (third field) of every message with this method name, in the order they
     * were sent.
     */
    private static List<String> sent(String method) {
        List<String> args = new ArrayList<>();
        for (String[] m : snapshot()) {
            if (m[1].equals(method)) args.add(m[2]);
        }
        return args;
    }

    /**
     * Decodes a Base64 payload into little-endian 32-bit floats. The order must be set before
     * asFloatBuffer, which takes the buffer's byte order. Any trailing bytes short of 4 are
     * dropped by the division.
     */
    private static float[] floats(String base64) {
        ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(base64, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
        float[] values = new float[bytes.remaining() / 4];
        bytes.asFloatBuffer().get(values);
        return values;
    }
}
