/*
 * Runs the account flows through the app's real screens, with StandInServer and AppBackendStandIn
 * as the backend and Util's static fields as the logged-in state. setUp grants every permission,
 * clears Util's session fields and deletes the credentials file, so each test starts logged out.
 * saveCredentials writes the file in the same password, splitText, username format that a
 * successful login writes and SplashActivity's auto-login reads. launchSplash and nextStarted find
 * out which screen opened by polling Robolectric's queue of started activities.
 * BackendSession.waitFor idles the main looper while OkHttp answers arrive on other threads.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.awaitSceneList;
import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.Callable;

/**
 * Accounts, through the real screens and LoginOkHttp against the backend stand-in:
 * auto-login (both user types, refused, network failure), SMS login with its checks, enterprise
 * login, logout from a Business screen, kiosk boot. The launcher without saved credentials is SplashPrivacyTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Granted in setUp so that no screen stops at a permission check.
     */
    private static final String[] ALL_PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Application app;
    private File credentials;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ALL_PERMISSIONS);
        // a fresh process: nobody logged in
        Util.session = "";
        Util.loginedUsername = "";
        Util.isLogin = false;
        Util.translationTypeList = null;
        // The file path is Util's directory plus Util's file name. Deleting it means no test
        // starts with a login left by another.
        credentials = new File(Util.upfFileSaveFilePath + Util.usernamePasswordFileName);
        credentials.delete();
    }

    @Test
    public void j2AutoLoginOpensMainOrBusinessWithExpiryToast() throws Exception {
        // Arguments are password first, then username.
        saveCredentials("sy0001", "13900000001");
        // A saved interpreter login auto-logs in to MainActivity with user type "2" and a
        // non-empty session.
        assertEquals(MainActivity.class, launchSplash());
        assertTrue(Util.isLogin);
        assertEquals("2", Util.userType);
        assertFalse(Util.session.isEmpty());
        awaitSceneList();
        assertEquals("其他场景", Util.translationTypeList.get(5).get("name"));

        // Marking the enterprise account paid until two weeks from today makes its login show the
        // expiry toast.
        AppBackendStandIn.markPaid("qy0002", LocalDate.now().plusDays(14));
        // The session is emptied before each relaunch so the launch behaves like a fresh process.
        Util.session = "";
        saveCredentials("qy654321", "qy0002");
        assertEquals(BusinessActivity.class, launchSplash());
        assertEquals("4", Util.userType);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("您的会员到期时间还有十五天，请提前续费!");
            }
        });

        Util.session = "";
        // The server refuses a wrong saved password; the launcher then opens LoginActivity and the
        // app stays logged out.
        saveCredentials("wrong", "13900000001");
        assertEquals(LoginActivity.class, launchSplash());
        assertFalse(Util.isLogin);
    }

    @Test
    public void j2AutoLoginNetworkFailureOpensLogin() throws Exception {
        saveCredentials("sy0001", "13900000001");
        // baseUrl is a private static field of LoginOkHttp, replaced by reflection for this test
        // only.
        Field baseUrl = LoginOkHttp.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        Object served = baseUrl.get(null);
        // Binding port 0 gets a free port from the system. Closing the socket at once leaves
        // nothing listening there, so LoginOkHttp's request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        baseUrl.set(null, "http://127.0.0.1:" + closed.getLocalPort());
        try {
            assertEquals(LoginActivity.class, launchSplash());
        } finally {
            baseUrl.set(null, served);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("请求失败，请稍后重试！");
            }
        });
        assertFalse(Util.isLogin);
        assertEquals("", Util.loginedUsername);
    }

    @Test
    public void j3SmsLoginWritesCredentialsThatAutoLoginReads() throws Exception {
        // The phone and code fields are the layout's username and password views.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.username);
        EditText code = login.findViewById(R.id.password);
        TextView sendCode = login.findViewById(R.id.sendCode);

        // unticked agreement box: refused with a dialog, nothing sent
        phone.setText("13812345678");
        // Both send-code and login are refused while the agreement box is unticked.
        sendCode.performClick();
        idle();
        assertDialogSays("请先阅读并同意“畅听无碍”用户协议与隐私政策！");
        login.findViewById(R.id.login).performClick();
        idle();
        assertDialogSays("请先阅读并同意“畅听无碍”用户协议与隐私政策！");
        assertNull(AppBackendStandIn.smsCode("13812345678"));

        // the links open the agreement and the privacy pages
        login.findViewById(R.id.login_service).performClick();
        assertEquals("agreement", nextStarted(HtmlActivity.class).getStringExtra("type"));
        login.findViewById(R.id.login_agreement).performClick();
        assertEquals("privacy", nextStarted(HtmlActivity.class).getStringExtra("type"));

        // a phone that is not 11 digits
        login.findViewById(R.id.login_cb).performClick();
        // The box was ticked just above; a 10-digit number is now refused with a toast before any
        // request.
        phone.setText("1381234567");
        sendCode.performClick();
        idle();
        assertTrue(ShadowToast.showedToast("请输入正确的手机号码！"));

        // the code: sent by the stand-in, the button counts down 60 s
        final String number = "13812345678";
        phone.setText(number);
        sendCode.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("验证码已发送!");
            }
        });
        String sent = AppBackendStandIn.smsCode(number);
        assertNotNull(sent);
        // The countdown advances only with Robolectric's clock. It reads 60 at first and 50 after
        // 10 s of idling. After 51 s more, 61 s in all, the button text resets.
        assertEquals("60秒后重新获取", sendCode.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("50秒后重新获取", sendCode.getText().toString());
        // The button stays unclickable while the countdown runs.
        assertFalse(sendCode.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        assertEquals("重新获取验证码", sendCode.getText().toString());

        // a wrong code is refused by the server
        code.setText(sent.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogSays("验证码错误");
            }
        });
        // A wrong code shows the server's dialog and leaves the login screen open.
        assertFalse(login.isFinishing());

        // the right code logs in (registers the new phone), writes the file, opens the main screen
        code.setText(sent);
        login.findViewById(R.id.login).performClick();
        // nextStarted passes over the intents of other packages and asserts that the first app
        // screen opened is MainActivity.
        assertNotNull(nextStarted(MainActivity.class));
        awaitFinishing(login);
        assertEquals(number, Util.loginedUsername);
        String saved = new String(Files.readAllBytes(credentials.toPath()), StandardCharsets.UTF_8);
        // the saved password stays in the app's own storage, not in shared storage
        assertTrue(credentials.getPath().startsWith(app.getFilesDir().getPath()));
        assertEquals(AppBackendStandIn.state().user(number).pwd + Util.splitText + number, saved);
        // the scene list is loaded without a relaunch: booking opens
        awaitSceneList();
        // OrderActivity finishes itself without the scene list, so staying open shows the list was
        // loaded.
        assertFalse(Robolectric.buildActivity(OrderActivity.class).setup().get().isFinishing());

        // next start: auto-login reads that file
        Util.session = "";
        Util.loginedUsername = "";
        assertEquals(MainActivity.class, launchSplash());
        assertEquals(number, Util.loginedUsername);
        assertEquals("1", Util.userType);
    }

    @Test
    public void j4EnterpriseLoginOpensBusiness() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tzqy).performClick();
        nextStarted(TzqyActivity.class);
        TzqyActivity tzqy = Robolectric.buildActivity(TzqyActivity.class).setup().get();
        ((EditText) tzqy.findViewById(R.id.qyusername)).setText("qy0001");
        tzqy.findViewById(R.id.qylogin).performClick();
        idle();
        // With a username and no password the enterprise screen answers with a toast and sends
        // nothing.
        assertTrue(ShadowToast.showedToast("请输入密码！"));

        ((EditText) tzqy.findViewById(R.id.qypassword)).setText("qy000000");
        // A wrong password gets the server's error dialog.
        tzqy.findViewById(R.id.qylogin).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogSays("账号或密码错误");
            }
        });

        enterpriseLogin(tzqy);
        // The enterprise login writes the same password, splitText, username format as the SMS
        // login.
        assertEquals("qy123456" + Util.splitText + "qy0001",
                new String(Files.readAllBytes(credentials.toPath()), StandardCharsets.UTF_8));
        assertEquals("4", Util.userType);
        awaitSceneList();
    }

    @Test
    public void j5LogoutFromBusinessClearsSessionAndFile() throws Exception {
        enterpriseLogin(Robolectric.buildActivity(TzqyActivity.class).setup().get());
        // Kept so that the same cookie can be sent again after logout.
        String session = Util.session;
        assertFalse(session.isEmpty());

        BusinessActivity business = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        // Both clicks are needed before the logout confirmation appears.
        business.findViewById(R.id.dkgjt).performClick();
        business.findViewById(R.id.loginOuta).performClick();
        idle();
        assertDialogSays("确认退出？");
        // The dialog shows "确定"; pressing it clears Util's fields, deletes the credentials file
        // and opens LoginActivity.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertNotNull(nextStarted(LoginActivity.class));
        assertEquals("", Util.session);
        assertEquals("", Util.loginedUsername);
        assertFalse(Util.isLogin);
        assertFalse(credentials.exists());
        // the server ended that session: a second logout with its cookie is refused
        Util.session = session;
        // A one-element array lets the listener, which runs on OkHttp's thread, hand its answer to
        // the test thread. waitFor polls until it is set.
        final String[] answer = new String[1];
        LoginOkHttp out = new LoginOkHttp();
        out.registerListener(new com.rentedex.changting.common.OkHttpListener() {
            public void onResponse(okhttp3.Response response) {
                try {
                    answer[0] = response.body().string();
                } catch (java.io.IOException e) {
                    answer[0] = e.toString();
                }
            }

            public void onFailure() {
                answer[0] = "failure";
            }
        });
        out.loginOut();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        // The server answers the repeated logout with a result of false.
        assertTrue(answer[0], answer[0].contains("\"result\":false"));
    }

    @Test
    public void j6KioskBootOpensLoadingScreenWhichAutoLogsIn() throws Exception {
        // Saved credentials let the loading screen log in without any input.
        saveCredentials("qy123456", "qy0001");
        // For this model the boot broadcast starts no screen.
        ShadowBuild.setModel("SM-G9730");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // For this model the boot receiver starts JiaZaiActivity. FLAG_ACTIVITY_NEW_TASK is
        // required when an activity is started from outside an activity.
        ShadowBuild.setModel("rk3288");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent boot = nextStarted(JiaZaiActivity.class);
        assertTrue((boot.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // the camera is not yet allowed on the first ticks: the screen waits, then logs in once it is
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(JiaZaiActivity.class, boot).setup();
        // A real-time pause of 2.5 s, during which the screen must not log in while the camera is
        // still denied.
        Thread.sleep(2500);
        assertFalse(Util.isLogin);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once the camera is granted, the screen logs in and opens BusinessActivity.
        assertNotNull(nextStarted(BusinessActivity.class));
        assertTrue(Util.isLogin);
        assertEquals("qy0001", Util.loginedUsername);
    }

    // ---- helpers ----

    private void enterpriseLogin(final TzqyActivity tzqy) throws Exception {
        ((EditText) tzqy.findViewById(R.id.qyusername)).setText("qy0001");
        ((EditText) tzqy.findViewById(R.id.qypassword)).setText("qy123456");
        // Valid enterprise credentials open BusinessActivity, and the enterprise screen finishes
        // itself afterwards.
        tzqy.findViewById(R.id.qylogin).performClick();
        assertNotNull(nextStarted(BusinessActivity.class));
        awaitFinishing(tzqy);
        assertTrue(Util.isLogin);
        assertEquals("qy0001", Util.loginedUsername);
    }

    private void saveCredentials(String pwd, String username) throws Exception {
        // The directory may not exist yet in a fresh test; mkdirs does nothing if it does.
        credentials.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(credentials)) {
            out.write((pwd + Util.splitText + username).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Launches the launcher activity and returns the screen it opens. */
    private Class<?> launchSplash() throws Exception {
        // setup runs the launcher through its lifecycle. The screen it opens is read back from
        // Robolectric's started-activity queue as a class.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted(null);
        return Class.forName(next.getComponent().getClassName());
    }

    /** The next app screen started (permission requests skipped), of the given class if not null. */
    private Intent nextStarted(Class<? extends Activity> expected) throws Exception {
        // Gives up after 30 s of wall time, because the next screen may only open after an OkHttp
        // answer on another thread.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents for other packages, such as system permission screens, are taken off the
            // queue and skipped.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (expected != null) {
                    assertEquals(expected.getName(), next.getComponent().getClassName());
                }
                return next;
            }
            // The loop sleeps only when the queue is empty. A skipped intent is followed at once
            // by another look.
            if (next == null) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no screen opened");
    }

    /** The screen closes itself on the OkHttp thread right after opening the next one. */
    private static void awaitFinishing(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Runs everything already posted to the main looper without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogSays(String text) {
        // Only the newest dialog is checked. It must still be showing and hold a view whose text
        // is exactly the given text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    private static void assertDialogSays(String text) {
        // Dismissing afterwards keeps the same dialog from satisfying a later check, since
        // getLatestDialog keeps returning it but it no longer shows.
        assertTrue(text, dialogSays(text));
        ShadowDialog.getLatestDialog().dismiss();
    }

}
