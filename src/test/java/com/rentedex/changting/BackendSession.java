/*
 * Shared test helpers that log in over HTTP with their own OkHttp client instead of through the
 * screens, and fill Util's fields as a successful login would. login is the common path. It posts
 * a form and asserts that the result is true. It keeps the cookie's first part as Util.session,
 * copies the user fields from the message, then starts Util's scene and dialect load and waits for
 * it. call adds Util.session as the cookie header whenever it is set, so post after a login acts
 * as that user. The waiting helpers idle Robolectric's main looper while polling a condition, and
 * find searches a view tree by exact text.
 */
package com.rentedex.changting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentedex.changting.common.Util;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.StandInServer;

import org.json.JSONObject;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test helper shared by the test classes: logs in through the backend stand-in as
 * LoginActivity/LoginOkHttp do (Util's session and user fields), loads the translation types as
 * the app does, waits for the main looper, finds views by text.
 */
public final class BackendSession {
    /**
     * One client serves every call made by these helpers.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private BackendSession() {
    }

    /** A new client: SMS code, then /register with it. */
    public static void registerClient(String phone) throws Exception {
        StandInServer.start();
        post("/sms/getCode", "receiver", phone);
        login("/register", "username", phone, "checkCode", AppBackendStandIn.smsCode(phone));
    }

    /** A seed interpreter: /login with its password. */
    static void loginInterpreter(String phone, String pwd) throws Exception {
        StandInServer.start();
        login("/login", "username", phone, "password", pwd);
    }

    private static void login(String path, String... form) throws Exception {
        // Cleared first so that call sends no cookie left by a previous user.
        Util.session = "";
        try (Response r = call(path, form)) {
            String cookie = r.header("Set-Cookie");
            JSONObject json = new JSONObject(r.body().string());
            assertTrue(json.toString(), json.getBoolean("result"));
            JSONObject m = json.getJSONObject("message");
            // Keeps the cookie up to its first ";". For example "SESSION=abc; Path=/" becomes
            // "SESSION=abc".
            Util.session = cookie.substring(0, cookie.indexOf(";"));
            Util.isLogin = true;
            // Both login forms put "username" first, so form[1] is the phone.
            Util.loginedUsername = form[1];
            Util.userType = m.getString("userType");
            Util.userTypeName = m.getString("userTypeName");
            Util.serviceInfoShowType = m.getString("showType");
        }
        // Nulled before the load so that awaitSceneList waits for this user's list rather than one
        // that is already there.
        Util.translationTypeList = null;
        Util.requestTranslationTypeAndDialectInfo();
        awaitSceneList();
    }

    /** Waits until the scene (translation type) and dialect lists are loaded. */
    public static void awaitSceneList() throws Exception {
        waitFor("scene and dialect lists", new Callable<Boolean>() {
            public Boolean call() {
                return Util.translationTypeList != null && Util.dialectList != null;
            }
        });
    }

    /** A form POST as the logged-in user; the JSON answer. */
    static JSONObject post(String path, String... form) throws Exception {
        try (Response r = call(path, form)) {
            return new JSONObject(r.body().string());
        }
    }

    private static Response call(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // The form holds name, value pairs: names at even indexes and values at odd ones.
        // "receiver", phone becomes receiver=phone.
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request.Builder b = new Request.Builder().url(Util.serverUrl + path).post(body.build());
        if (!Util.session.isEmpty()) b.header("cookie", Util.session);
        return HTTP.newCall(b.build()).execute();
    }

    /** Runs the main looper until the condition holds (60 s at most: slow CI machines). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor("condition", condition);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling before each check lets answers that background threads posted to the main
            // looper run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Fails once 60 s of wall time have passed. The 20 ms sleep gives the other threads
            // time in between.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** As waitFor, moving Robolectric's clock too: delayed messages wait on it, and it moves only when a looper idles. */
    public static void waitMovingClock(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Unlike waitFor, this checks first and then idles for 20 ms of clock time. Messages
        // posted with a delay therefore come due as the wait goes on.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The first view under v whose text is exactly text, or null. */
    public static View find(View v, String text) {
        // contentEquals compares against any CharSequence the view holds. The search is
        // depth-first, so the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}
