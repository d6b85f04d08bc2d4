/*
 * Logs a fresh client in before each test, then drives MainActivity's tabs, the role change and
 * the interpreter list and detail under Robolectric against StandInServer. The login in the Before
 * method fills the static fields of Util the way the login screen does, and the screens read those
 * fields when they are built, so tests that change Util rebuild or resume a screen afterwards.
 * Server state is set through AppBackendStandIn or plain form posts, then observed through
 * dialogs, toasts, started Intents and the shadows of WebView and DownloadManager. Most steps wait
 * through BackendSession.waitFor because the app's requests answer on other threads.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.ShareDialog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;
import com.rentedex.changting.view.SignView;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.BackendState;
import com.rentedex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The main screen's tabs, home, video, settings, role change and the interpreter list and detail. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set in login and used by started and the permission calls, so it must be assigned before any
     * screen is built.
     */
    private Application app;
    /**
     * A phone number new to the server for each test, so no membership, order or role from another
     * test applies to it.
     */
    private String phone;

    @Before
    public void login() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens do not stop on a permission request;
        // interpreterListAndDetail withdraws CAMERA on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // Loads the translation types and dialects into Util before any screen needs them;
        // changeRole later reads Util.dialectList.
        Util.requestTranslationTypeAndDialectInfo();
        BackendSession.awaitSceneList();
        // A new client logs in by SMS code as LoginActivity does.
        phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
        // Clears the previous test's login so the wait below sees isLogin turned true by this
        // login only.
        Util.session = "";
        Util.isLogin = false;
        new LoginOkHttp().getCode(phone);
        // The code request is sent asynchronously, so the test waits until the server has recorded
        // a code for this phone.
        waitFor("sms code", new Callable<Boolean>() {
            public Boolean call() {
                return AppBackendStandIn.smsCode(phone) != null;
            }
        });
        LoginOkHttp login = new LoginOkHttp();
        login.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The user's fields sit under message in the response body, and each getString
                    // throws if a field is absent.
                    JSONObject m = new JSONObject(response.body().string()).getJSONObject("message");
                    Util.userType = m.getString("userType");
                    Util.userTypeName = m.getString("userTypeName");
                    Util.headerImageUrl = m.getString("headerImageUrl");
                    Util.serviceInfoShowType = m.getString("showType");
                    Util.invitationCode = m.getString("invitationCode");
                    Util.loginedUsername = phone;
                    Util.isLogin = true;
                } catch (Exception e) {
                    // A missing field throws before isLogin is set, so the login wait below never
                    // sees true.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onFailure() {
            }
        });
        // The code the server recorded is sent back, as a user would type it.
        login.requestLoginOrRegisterWithTestDevice(phone, AppBackendStandIn.smsCode(phone), app);
        waitFor("login", new Callable<Boolean>() {
            public Boolean call() {
                return Util.isLogin;
            }
        });
    }

    // Tabs, the translator tab only for types 2/3, back twice, the new-version download.
    @Test
    public void mainShell() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new client is not a translator, so the contact tab starts hidden; changeRole shows it
        // appearing after the change.
        assertEquals(View.GONE, main.findViewById(R.id.contact_tab).getVisibility());
        main.findViewById(R.id.record_tab).performClick();
        idle();
        assertNotNull(main.findViewById(R.id.fragment_container).findViewById(R.id.web_view1));
        main.findViewById(R.id.settings_tab).performClick();
        idle();
        assertNotNull(main.findViewById(R.id.fragment_container).findViewById(R.id.switch_roles));

        // MainActivity offers the update on its own at startup; confirming it queues exactly one
        // download.
        final Dialog update = dialogWith("“检查到新版本”是否更新!");
        find(update.getWindow().getDecorView(), "确定").performClick();
        idle();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        request = request != null ? request : shadowOf(dm).getRequest(1);
        // The download URL is built from Util.serverUrl and the apk path the server returns.
        assertEquals(Util.serverUrl + "/apk/files/changting-1.1.apk", shadowOf(request).getUri().toString());

        // The first back press is consumed and only shows the exit toast; the second one finishes
        // the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出", latestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    // Banners (one opens its page), three recommended interpreters, member-only tiles both ways.
    @Test
    public void homeTab() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout tj = main.findViewById(R.id.tj);
        // The recommended interpreters load asynchronously, so the test waits for exactly three
        // cards.
        waitFor("three interpreters", new Callable<Boolean>() {
            public Boolean call() {
                return tj.getChildCount() == 3;
            }
        });
        assertNotNull(find(tj, "王老师"));
        final AdapterViewFlipper flipper = main.findViewById(R.id.flipper);
        waitFor("banners", new Callable<Boolean>() {
            public Boolean call() {
                return flipper.getAdapter() != null && flipper.getAdapter().getCount() == 3;
            }
        });
        // The first banner's view is built from the adapter and clicked, which queues HtmlActivity
        // with the page URL as an extra.
        flipper.getAdapter().getView(0, null, flipper).performClick();
        Intent page = started(HtmlActivity.class);
        assertEquals(Util.serverUrl + "/appHtml/about.html", page.getStringExtra("url"));

        main.findViewById(R.id.sszm).performClick();
        dialogWith("该功能为会员功能！");
        // A non-member's click shows the dialog but queues no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // After marking the client paid, the wait clicks the tile repeatedly until a start is
        // queued, as the screen learns the new status asynchronously; peek leaves the Intent in
        // the queue for started to take.
        AppBackendStandIn.markPaid(phone, LocalDate.now().plusDays(30));
        main.findViewById(R.id.settings_tab).performClick();
        main.findViewById(R.id.today_tab).performClick();
        waitFor("membership", new Callable<Boolean>() {
            public Boolean call() {
                main.findViewById(R.id.sszm).performClick();
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        started(SubtitleActivity.class);
    }

    // The video tab's three lists and a full-screen video.
    @Test
    public void videoTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.record_tab).performClick();
        idle();
        // Each web view loads the list for videoType 1, 2 and 3 in order, so view i shows type i +
        // 1.
        int[] views = {R.id.web_view1, R.id.web_view2, R.id.web_view3};
        for (int i = 0; i < 3; i++) {
            WebView web = main.findViewById(views[i]);
            assertEquals(Util.serverUrl + "/front/videos/toVideoList?videoType=" + (i + 1),
                    shadowOf(web).getLastLoadedUrl());
        }
        WebChromeClient chrome = shadowOf((WebView) main.findViewById(R.id.web_view1)).getWebChromeClient();
        // Showing a custom view hides the tab bar and shows full_video; hiding it brings the tabs
        // back.
        chrome.onShowCustomView(new View(main), null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.full_video).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tabs_rg).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs_rg).getVisibility());
    }

    // Statistics from the kept orders, the invite page's share dialog (QR, WeChat), feedback.
    @Test
    public void settingsTab() throws Exception {
        // Tomorrow from 10:00 to 11:30, so the order lies in the future when it is applied for.
        String day = LocalDateTime.now().plusDays(1).toLocalDate().toString();
        // The order is applied for by the client, accepted by 13900000002 and ended by the client,
        // and the settings tab then counts it once as a call and once as a connection.
        String order = post("/front/subscribeTranslation/applySubscribe", "clientPhone", phone, "translationTypeId", "1",
                "startServiceTime", day + " 10:00:00", "endServiceTime", day + " 11:30:00", "subscribeType", "1",
                "dialect", "中国手语", "location", "北京市", "detailedAddress", "一号", "remark", "")
                .getString("message");
        post("/front/subscribeTranslation/acceptSubscribe", "phoneNum", "13900000002", "orderNumber", order);
        post("/front/subscribeTranslation/endSubscribe", "phoneNum", phone, "orderNumber", order);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_tab).performClick();
        waitFor("statistics", new Callable<Boolean>() {
            public Boolean call() {
                return "90".equals(text(main, R.id.translationPersonCount));
            }
        });
        assertEquals("1", text(main, R.id.callCount));
        assertEquals("1", text(main, R.id.connectCount));
        assertEquals("听障用户", text(main, R.id.current_Role));
        // A verified user's status label shows the done dialog, not the ID capture.
        Util.usersIdentityAuthenticationStatus = "2";
        MainActivity verified = Robolectric.buildActivity(MainActivity.class).setup().get();
        verified.findViewById(R.id.settings_tab).performClick();
        idle();
        verified.findViewById(R.id.ocr_ctr).performClick();
        Util.usersIdentityAuthenticationStatus = "0";
        dialogWith("实名认证已完成!");
        // The completed-verification dialog replaces the ID capture, so nothing is queued.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        main.findViewById(R.id.invite_friends).performClick();
        // The invite page opens in HtmlActivity, which is built from the queued Intent so its URL
        // extra is used.
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, started(HtmlActivity.class)).setup().get();
        WebView web = (WebView) findOfType(html.getWindow().getDecorView(), WebView.class);
        assertEquals(Util.serverUrl + "/event//jumpToInviteFriends?username=" + phone, shadowOf(web).getLastLoadedUrl());
        // The page's JavaScript bridge is registered under the name js. Its class is not known
        // here, so jumpActivity is called by reflection, and setAccessible allows the call even if
        // the class is not public.
        Object js = shadowOf(web).getJavascriptInterface("js");
        Method jump = js.getClass().getMethod("jumpActivity", int.class);
        jump.setAccessible(true);
        // Argument 1 makes the bridge show the share dialog, which the next lines check for.
        jump.invoke(js, 1);
        idle();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog);
        share.findViewById(R.id.share_mdm).performClick();
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_ll_showmdm).getVisibility());
        assertTrue(((ImageView) share.findViewById(R.id.share_iv_mdm)).getDrawable() instanceof BitmapDrawable);
        // With the background picture unreachable the share says so instead of crashing.
        String server = Util.serverUrl;
        // With the server unreachable the picture cannot be fetched, so the share must toast its
        // failure; the URL is restored before the real share below.
        Util.serverUrl = "http://127.0.0.1:1";
        share.findViewById(R.id.share_wx).performClick();
        waitFor("share failure", new Callable<Boolean>() {
            public Boolean call() {
                return "分享图片生成失败!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Util.serverUrl = server;
        // The picture goes to the media store, as on a device.
        shadowOf(html.getContentResolver()).setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        shadowOf(html.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), picture);
        share.findViewById(R.id.share_wx).performClick();
        waitFor("WeChat share", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent wechat = shadowOf(app).getNextStartedActivity();
        // The send Intent goes to the WeChat package with the stored picture as its stream, and
        // the stream shows that bytes were actually written.
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, wechat.getAction());
        assertNotNull(wechat.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(picture.size() > 0);

        main.findViewById(R.id.invite_yjjy).performClick();
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class, started(AdviceActivity.class)).setup().get();
        ((TextView) advice.findViewById(R.id.advice_edit)).setText("希望增加粤语手语");
        advice.findViewById(R.id.advice_send).performClick();
        dialogWith("提交成功，感谢您的支持");
        // The server keeps each feedback entry as the phone, a colon and a space, then the text.
        assertTrue(AppBackendStandIn.feedback().contains(phone + ": 希望增加粤语手语"));
    }

    // The role change with its checks for missing fields, on the server and in Util; the translator tab follows.
    @Test
    public void changeRole() throws Exception {
        // The controller is kept so the screen can be paused and resumed after the role change.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.settings_tab).performClick();
        idle();
        main.findViewById(R.id.switch_roles).performClick();
        Intent intent = started(UserRoleActivity.class);
        assertEquals("setting", intent.getStringExtra("from"));
        final UserRoleActivity role = Robolectric.buildActivity(UserRoleActivity.class, intent).setup().get();
        // The role list arrives asynchronously, so the picker is reopened until its wheel exists
        // and its maximum is 2, which is three roles at indexes 0 to 2.
        waitFor("roles", new Callable<Boolean>() {
            public Boolean call() {
                role.findViewById(R.id.user_role_select).performClick();
                return ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish) != null
                        && findOfType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class) != null
                        && ((NumberPicker) findOfType(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        NumberPicker.class)).getMaxValue() == 2;
            }
        });
        // Cancelling leaves no role selected, so the first submit below is refused.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).performClick();

        // Each submit checks the next missing field in turn: role, scene, dialect, location. Each
        // toast shows that the fields before it were accepted.
        submitExpecting(role, "请选择角色之后再点击提交!");
        pick(role, R.id.user_role_select, 1);
        assertEquals("手语翻译", text(role, R.id.user_role_select));
        assertEquals(View.VISIBLE, role.findViewById(R.id.user_role_scene_layout).getVisibility());
        submitExpecting(role, "请选择使用场景!");
        // Picking index 0 and then index 5 adds both scenes; the field joins them with a comma,
        // and the server stores them as ids 1 and 6, each index plus one.
        pick(role, R.id.user_role_scene_select, 0);
        pick(role, R.id.user_role_scene_select, 5);
        assertEquals("医疗问诊,其他场景", text(role, R.id.user_role_scene_select));
        submitExpecting(role, "请选择方言!");
        pick(role, R.id.user_role_dialect_select, 1);
        submitExpecting(role, "请选择所在地区!");
        // The location picker needs data first, so clicks repeat until a dialog other than the one
        // shown before appears.
        final Dialog before = ShadowDialog.getLatestDialog();
        waitFor("location picker", new Callable<Boolean>() {
            public Boolean call() {
                role.findViewById(R.id.user_role_location).performClick();
                return ShadowDialog.getLatestDialog() != before;
            }
        });
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        role.findViewById(R.id.user_role_submit).performClick();
        waitFor("role changed", new Callable<Boolean>() {
            public Boolean call() {
                return role.isFinishing();
            }
        });
        assertEquals("修改完成!", latestToast());
        // After the server accepts the change, Util holds the new role; the server record is
        // checked field by field below.
        assertEquals("2", Util.userType);
        assertEquals("手语翻译", Util.userTypeName);
        BackendState.User user = AppBackendStandIn.state().user(phone);
        assertEquals("2", user.userType);
        assertEquals(Arrays.asList("1", "6"), user.translationTypeList);
        assertEquals(Arrays.asList(Util.dialectList.get(1)), user.dialectList);
        assertEquals(text(role, R.id.user_role_location), user.location);

        // Pausing and resuming makes MainActivity read Util.userType again, which now shows the
        // translator tab.
        mainController.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_tab).getVisibility());
    }

    // The list with each presence, the detail page filled, the call from it and the prompt for a non-member.
    @Test
    public void interpreterListAndDetail() throws Exception {
        // Presence codes 1, 2 and 0 are given to three interpreters; the list must order them
        // online, busy, offline.
        AppBackendStandIn.setPresence("13900000001", "1");
        AppBackendStandIn.setPresence("13900000002", "2");
        AppBackendStandIn.setPresence("13900000003", "0");
        final SignListActivity list = Robolectric.buildActivity(SignListActivity.class).setup().get();
        final LinearLayout cards = list.findViewById(R.id.sign_list);
        waitFor("list", new Callable<Boolean>() {
            public Boolean call() {
                return cards.getChildCount() >= 3;
            }
        });
        // Online first, then busy, then offline.
        assertNotNull(find(cards.getChildAt(0), "王老师"));
        assertNotNull(find(cards.getChildAt(0), "立即呼叫"));
        assertNotNull(find(cards.getChildAt(1), "李老师"));
        assertNotNull(find(cards.getChildAt(1), "忙线中"));
        assertNotNull(find(cards.getChildAt(2), "张同学"));
        assertNotNull(find(cards.getChildAt(2), "已离线"));
        // The call button sits right of the text column, and without the camera asks for it first.
        View card = cards.getChildAt(0);
        // The card is measured at 720 px wide with free height and laid out, so the child
        // positions compared below are real.
        card.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, 720, card.getMeasuredHeight());
        // The name's parent is the text column; its right edge must not pass the call button's
        // left edge.
        assertTrue(((View) find(card, "王老师").getParent()).getRight() <= find(card, "立即呼叫").getLeft());
        // With CAMERA denied the call click shows no new dialog; the permission is granted again
        // before the next clicks.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Dialog before = ShadowDialog.getLatestDialog();
        find(card, "立即呼叫").performClick();
        idle();
        assertEquals(before, ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cards.getChildAt(1).performClick();
        dialogWith("当前手语翻译人员正在忙线!");
        // An online interpreter called by a non-member gives the membership prompt, held in
        // SignView's static dialog.
        cards.getChildAt(0).performClick();
        dialogWith("请办理会员后呼叫，是否跳转？");
        assertTrue(SignView.mDialog.isShowing());

        // The detail screen is opened for 13900000001 through the phoneNum extra, and its fields
        // fill asynchronously.
        final SignDetailActivity detail = Robolectric.buildActivity(SignDetailActivity.class,
                new Intent(app, SignDetailActivity.class).putExtra("phoneNum", "13900000001")).setup().get();
        waitFor("detail", new Callable<Boolean>() {
            public Boolean call() {
                return "王老师".equals(text(detail, R.id.sign_detail_xm));
            }
        });
        assertEquals("国家手语翻译员二级", text(detail, R.id.sign_detail_pxjl));
        assertEquals("北京市  北京市", text(detail, R.id.sign_detail_dz));
        assertNotNull(find(detail.findViewById(R.id.sign_detail_ly), "医疗问诊"));
        assertNotNull(find(detail.findViewById(R.id.sign_detail_fy), "中国手语 | 北京手语"));
        assertEquals("立即呼叫", text(detail, R.id.sign_detail_call));
        // Captures the server's log line for createService, so the form fields the call sent can
        // be checked.
        String sent = serverLogDuring(new Runnable() {
            public void run() {
                detail.findViewById(R.id.sign_detail_call).performClick();
            }
        }, "/front/signLanguage/createService");
        assertTrue(sent, sent.contains("serviceStuffPhoneNumber=13900000001"));
        assertTrue(sent, sent.contains("userName=" + phone));
        // The refusal's toast leaves no OkHttp thread behind.
        waitFor("refusal toast", new Callable<Boolean>() {
            public Boolean call() {
                return "当前手语翻译人员不在线!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The test ends only when no thread is still inside sendToastMsg, so no thread from this
        // test runs into the next one.
        waitFor("toast thread ends", new Callable<Boolean>() {
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                    for (StackTraceElement e : stack)
                        if (e.getMethodName().equals("sendToastMsg")) return false;
                return true;
            }
        });
    }

    // ---- helpers ----

    private void submitExpecting(UserRoleActivity role, String toast) {
        // Clicks submit, runs the main looper so the toast is posted, and checks its text.
        role.findViewById(R.id.user_role_submit).performClick();
        idle();
        assertEquals(toast, latestToast());
    }

    /** Opens the picker behind the field, turns its wheel to the index and confirms. */
    private void pick(UserRoleActivity role, int field, int index) {
        role.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) findOfType(picker.getWindow().getDecorView(), NumberPicker.class)).setValue(index);
        picker.findViewById(R.id.tv_finish).performClick();
        idle();
    }

    /** The stand-in's log line of the first call to the path made while the action runs. */
    private static String serverLogDuring(Runnable action, final String path) throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        System.setOut(new PrintStream(log, true, "UTF-8") {
            @Override
            public void println(String line) {
                super.println(line);
                console.println(line);
            }
        });
        try {
            action.run();
            waitFor(path, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return log.toString("UTF-8").contains(" " + path + " ");
                }
            });
        } finally {
            // The console is restored in finally, so a timeout in the wait does not leave
            // System.out redirected.
            System.setOut(console);
        }
        for (String line : log.toString("UTF-8").split("\n")) {
            if (line.contains(" " + path + " ")) {
                return line;
            }
        }
        throw new AssertionError(path);
    }

    /**
     * The form is given as key, value pairs, so an odd count fails on the missing value. The call
     * blocks, and any result other than true fails with the whole response in the message.
     */
    private static JSONObject post(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Response response = new OkHttpClient().newCall(new Request.Builder().url(Util.serverUrl + path)
                .post(body.build()).build()).execute();
        JSONObject json = new JSONObject(response.body().string());
        assertEquals(json.toString(), "true", json.get("result").toString());
        return json;
    }

    /**
     * Takes the next queued Intent and requires it to be for the given class; an Intent for
     * another class fails here instead of being skipped.
     */
    private Intent started(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("started " + activity.getSimpleName(), intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Scans every shown dialog still showing and keeps the last one whose view tree holds the
     * text.
     */
    private static Dialog dialogWith(final String text) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitFor("dialog " + text, new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Runs the main looper first so a toast posted by the last action exists; String.valueOf turns
     * no toast into the string null.
     */
    private static String latestToast() {
        idle();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first view of the type, checking the
     * given view itself first, or null if none.
     */
    private static View findOfType(View v, Class<? extends View> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findOfType(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }
}
