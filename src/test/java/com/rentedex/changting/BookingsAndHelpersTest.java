package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.post;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.rentedex.changting.common.Util;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;

/** Orders of clients and interpreters, volunteer application, tutorials, helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookingsAndHelpersTest {
    /**
     * The interpreter account that BackendSession.loginInterpreter logs in and that accept names
     * as the one taking the order.
     */
    private static final String INTERPRETER = "13900000001";

    @AfterClass
    public static void stop() {
        // Runs once after all tests, not after each.
        StandInServer.stop();
    }

    /** Books as the logged-in client for next year; the order number. */
    private static String book(String subscribeType) throws Exception {
        // Using next year keeps the one-hour slot on 1 March in the future whenever the test runs.
        int year = LocalDateTime.now().getYear() + 1;
        // The answer's message is the new order number. subscribeType is passed through as given:
        // "0" or "1".
        return post("/front/subscribeTranslation/applySubscribe", "clientPhone", Util.loginedUsername,
                "translationTypeId", "2", "startServiceTime", year + "-03-01 09:00:00",
                "endServiceTime", year + "-03-01 10:00:00", "dialect", "中国手语", "location", "北京市  北京市  海淀区",
                "detailedAddress", "", "extendContact", "", "remark", "", "subscribeType", subscribeType)
                .getString("message");
    }

    private static void accept(String orderNumber) throws Exception {
        // Posts the interpreter's phone with whatever session the helpers currently hold, and
        // asserts the server accepted the order.
        assertTrue(post("/front/subscribeTranslation/acceptSubscribe", "phoneNum", INTERPRETER,
                "orderNumber", orderNumber).getBoolean("result"));
    }

    /** Waits for the card of the order in the list and clicks its button, then confirms. */
    private static View card(final ViewGroup list, final String orderNumber) throws Exception {
        // The one-element array lets the polling Callable hand the row back. If several rows
        // match, the last one wins.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++)
                    if (find(list.getChildAt(i), "单号：" + orderNumber) != null) found[0] = list.getChildAt(i);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void clickAndConfirm(View card, int button, final String toast) throws Exception {
        // Toasts are reset so that toastShown can only match a toast raised by this click.
        ShadowToast.reset();
        card.findViewById(button).performClick();
        // The confirmation is found by its "确定" text in the newest dialog. A null toast means the
        // caller checks the outcome itself.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        if (toast != null) toastShown(toast);
    }

    private static void toastShown(final String toast) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so an earlier toast with the same text does
                // not count.
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static MainActivity mainOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after the click lets the tab's list start loading before the caller looks at it.
        main.findViewById(tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void clientRevokesCancelsEndsAndRates() throws Exception {
        BackendSession.registerClient("13700001401");
        // One order to revoke and two to cancel and end. The latter two are accepted by the
        // interpreter first.
        String revoke = book("0");
        String cancel = book("1");
        String end = book("1");
        accept(cancel);
        accept(end);
        final MainActivity main = mainOnTab(R.id.order_tab);
        ViewGroup tab1 = main.findViewById(R.id.order_tab1);
        clickAndConfirm(card(tab1, revoke), R.id.rescind_subscribe, "修改成功!");
        assertEquals("5", AppBackendStandIn.order(revoke).serviceStatus);
        clickAndConfirm(card(tab1, cancel), R.id.cancel_subscribe, "修改成功!");
        assertEquals("3", AppBackendStandIn.order(cancel).serviceStatus);
        // Ending shows no toast; it opens EvaluateActivity instead, which the loop below waits
        // for.
        clickAndConfirm(card(tab1, end), R.id.end_subscribe, null);
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each call takes one intent off the queue. The loop goes on until an
                // EvaluateActivity intent turns up.
                next[0] = shadowOf(main.getApplication()).getNextStartedActivity();
                return next[0] != null && next[0].getComponent().getClassName().equals(EvaluateActivity.class.getName());
            }
        });
        assertEquals("2", AppBackendStandIn.order(end).serviceStatus);

        final EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class, next[0]).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The interpreter's name is filled in after an answer from the server, so the
                // rating is only set once it shows.
                return "SY0001".equals(((TextView) evaluate.findViewById(R.id.evaluate_name)).getText().toString());
            }
        });
        ((RatingBar) evaluate.findViewById(R.id.evaluate_rating)).setRating(4);
        evaluate.findViewById(R.id.submit).performClick();
        toastShown("评价完成!");
        assertTrue(evaluate.isFinishing());
        assertEquals(Integer.valueOf(4), AppBackendStandIn.order(end).evaluateRating);

        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
        // The ended order moves to the second tab, shown as finished with its four stars.
        View done = card((ViewGroup) main.findViewById(R.id.order_tab2), end);
        assertEquals("完成", ((TextView) done.findViewById(R.id.order_tab1_service_status)).getText().toString());
        assertEquals(4f, ((RatingBar) done.findViewById(R.id.order_tab1_stars)).getRating(), 0f);
    }

    /** Releases a finger at the bottom of the list's scroll view. */
    private static void release(android.widget.ScrollView scroll) {
        // Scrolls to the content height minus the view height, clamped at 0. With content 1500 px
        // tall and a view 800 px tall the scroll goes to 700.
        scroll.scrollTo(0, Math.max(0, scroll.getChildAt(0).getHeight() - scroll.getHeight()));
        // A lone ACTION_UP at (0, 0) stands for the finger leaving the screen at the bottom, which
        // is what triggers loading the next page.
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void waitForCount(final ViewGroup list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == count;
            }
        });
    }

    /**
     * Pages a tab to its end with two quick releases (no row twice), returns to the screen and
     * pages it again.
     */
    private static void pagesAgainAfterResume(org.robolectric.android.controller.ActivityController<MainActivity> main,
                                              int scrollId, int listId, final String bottomToast) throws Exception {
        final android.widget.ScrollView scroll = main.get().findViewById(scrollId);
        final ViewGroup list = main.get().findViewById(listId);
        // A page is 10 rows. Two quick releases must still load it only once, which the duplicate
        // check below confirms.
        waitForCount(list, 10);
        release(scroll);
        release(scroll);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 10;
            }
        });
        // A pause of 500 ms lets the first load settle before releasing again until the list's
        // bottom toast appears.
        Thread.sleep(500);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                release(scroll);
                return bottomToast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        java.util.Set<String> numbers = new java.util.HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[]{R.id.order_tab1_order_no, R.id.translator_tab1_order_no})
                if (list.getChildAt(i).findViewById(id) != null)
                    numbers.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        // Each row's order number is collected from either the client or the interpreter view id;
        // the set being as large as the list means no row came twice.
        assertEquals(list.getChildCount(), numbers.size());
        final int all = list.getChildCount();

        // Pausing and resuming reloads the list to its first 10 rows. One release must then page
        // on again, to min(all, 20) rows; with 11 orders that is 11.
        main.pause().resume();
        waitForCount(list, 10);
        ShadowToast.reset();
        release(scroll);
        waitForCount(list, Math.min(all, 20));
    }

    @Test
    public void listsPageOnAfterReturningToTheScreen() throws Exception {
        BackendSession.registerClient("13700001701");
        // Eleven orders are one more than a page of 10, so paging has something to load.
        for (int i = 0; i < 11; i++) book("1");
        org.robolectric.android.controller.ActivityController<MainActivity> client = Robolectric.buildActivity(MainActivity.class).setup();
        client.get().findViewById(R.id.order_tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pagesAgainAfterResume(client, R.id.order_tab1_scroll, R.id.order_tab1, "已经到底了！");

        BackendSession.loginInterpreter(INTERPRETER, "sy0001");
        org.robolectric.android.controller.ActivityController<MainActivity> staff = Robolectric.buildActivity(MainActivity.class).setup();
        staff.get().findViewById(R.id.contact_tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The interpreter's bottom toast ends in "!" where the client's ends in "！".
        pagesAgainAfterResume(staff, R.id.translator_tab1_scroll, R.id.translator_tab1, "已经到底了!");
    }

    @Test
    public void interpreterAcceptsAndCancels() throws Exception {
        BackendSession.registerClient("13700001501");
        String order = book("0");
        BackendSession.loginInterpreter(INTERPRETER, "sy0001");
        MainActivity main = mainOnTab(R.id.contact_tab);
        // The contact tab is shown for the logged-in interpreter.
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_tab).getVisibility());
        clickAndConfirm(card((ViewGroup) main.findViewById(R.id.translator_tab1), order), R.id.want_to_translate, "接单成功");
        // Accepting sets the order to status "1" and records the interpreter's phone on it.
        assertEquals("1", AppBackendStandIn.order(order).serviceStatus);
        assertEquals(INTERPRETER, AppBackendStandIn.order(order).serviceStuffPhone);
        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
        clickAndConfirm(card((ViewGroup) main.findViewById(R.id.translator_tab2), order), R.id.want_to_cancel, "取消成功");
        // The interpreter cancelling from the second tab sets status "4".
        assertEquals("4", AppBackendStandIn.order(order).serviceStatus);
    }
    @Test
    public void volunteerApplicationStatusAndSubmit() throws Exception {
        final String phone = "13700001601";
        BackendSession.registerClient(phone);
        final ApplyActivity form = Robolectric.buildActivity(ApplyActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.apply_submit).getVisibility() == View.VISIBLE;
            }
        });
        // Submitting before a scene is chosen is refused with a toast.
        form.findViewById(R.id.apply_submit).performClick();
        toastShown("请选择使用场景!");
        form.findViewById(R.id.apply_scene_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        final android.app.Dialog before = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The location click is repeated until it opens a dialog other than the scene
                // dialog captured just before.
                form.findViewById(R.id.apply_location).performClick();
                return ShadowDialog.getLatestDialog() != before;
            }
        });
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        ((TextView) form.findViewById(R.id.apply_training)).setText("手语培训两年");
        form.findViewById(R.id.apply_submit).performClick();
        toastShown("提交成功!");
        assertTrue(form.isFinishing());
        // A submitted application leaves Util's authentication status at "1".
        assertEquals("1", Util.serviceStuffIdentityAuthenticationStatus);

        ApplyActivity waiting = Robolectric.buildActivity(ApplyActivity.class).setup().get();
        // A pending application hides the form and shows the check text.
        waitForVisible(waiting, R.id.apply_check);
        assertEquals(View.GONE, waiting.findViewById(R.id.apply_from_scroll).getVisibility());
        AppBackendStandIn.reviewApplication(phone, false);
        ApplyActivity refused = Robolectric.buildActivity(ApplyActivity.class).setup().get();
        waitForVisible(refused, R.id.apply_check_show);
        assertEquals("你的手语翻译志愿者资料未通过", ((TextView) refused.findViewById(R.id.apply_check)).getText().toString());
    }

    private static void waitForVisible(final android.app.Activity a, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The video page StudyVideoActivity loads when started with the intent. */
    private static String videoPage(Intent intent) throws Exception {
        assertEquals(StudyVideoActivity.class.getName(), intent.getComponent().getClassName());
        StudyVideoActivity video = Robolectric.buildActivity(StudyVideoActivity.class, intent).setup().get();
        // The page address is read from the WebView's shadow, which remembers the last URL loaded.
        final org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) video.findViewById(R.id.study_web_view));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return web.getLastLoadedUrl() != null;
            }
        });
        return web.getLastLoadedUrl();
    }

    @Test
    public void tutorialPagesBySubtype() throws Exception {
        StandInServer.start();
        StudyActivity study = Robolectric.buildActivity(StudyActivity.class).setup().get();
        study.findViewById(R.id.study_rasr).performClick();
        Intent intent = shadowOf(study).getNextStartedActivity();
        // This button passes subtype "4", which leads to the page for videoId 203.
        assertEquals("4", intent.getStringExtra("subtype"));
        String page = videoPage(intent);
        assertEquals(Util.serverUrl + "/front/videos/toSingleVideoPage?videoId=203", page);
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(page).build()).execute();
        assertTrue(r.body().string().contains("<video"));

        TranslationActivity sign = Robolectric.buildActivity(TranslationActivity.class).setup().get();
        sign.findViewById(R.id.translation_iv_first_frame).performClick();
        assertTrue(videoPage(shadowOf(sign).getNextStartedActivity()).contains("videoId="));
        // without the overlay permission the service switch does not stay on
        android.widget.Switch incoming = sign.findViewById(R.id.translation_switch_btn);
        incoming.performClick();
        // Clicking the switch leaves it unchecked because no overlay permission was granted.
        assertFalse(incoming.isChecked());
    }

    @Test
    public void helpersGiveAddressNotificationAndOpenScreens() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
        // The network provider is enabled and given a last known position, so the getter has a
        // location to report.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.99);
        here.setLongitude(116.31);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        com.rentedex.changting.common.LocationGetterUtil util = new com.rentedex.changting.common.LocationGetterUtil();
        util.createLocationGetter(app);
        android.location.Address address = new android.location.Address(java.util.Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("海淀区");
        // The Geocoder shadow answers with this address. sLocationInfo joins country, province,
        // city and district with "-" inside brackets.
        shadowOf(com.rentedex.changting.common.LocationGetter.mGeoCode).setFromLocation(java.util.Collections.singletonList(address));
        util.startLocationGetter();
        assertEquals("[中国-北京市-北京市-海淀区]", com.rentedex.changting.common.LocationGetter.sLocationInfo);
        // Two getters share the manager: once one releases, the other and the helper answer failure.
        com.rentedex.changting.common.LocationGetter other = new com.rentedex.changting.common.LocationGetter(app);
        // 1 is the success code and -1 the failure code in the calls below.
        assertEquals(1, other.beginRequestLocationUpdates());
        assertEquals(1, util.releaseLocationGetter());
        assertEquals(-1, other.stopRequestLocationUpdates());
        assertEquals("NULL", com.rentedex.changting.common.LocationGetter.getLocationInfo(app));
        assertEquals(-1, util.stopRequestLocationUpdates());
        assertEquals(-1, util.beginResquestLocationUpdates());
        assertEquals(-1, util.initTheLocationGetterListener(null));

        com.rentedex.changting.common.NotificationHelper.show(app);
        // The helper posts its notification with id 1.
        android.app.Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        assertNotNull(n);
        assertEquals("通知栏标题", n.extras.getString(android.app.Notification.EXTRA_TITLE));

        // The activity's Wi-Fi check must agree with what ConnectivityManager reports for the
        // Wi-Fi network.
        assertTrue(IsWifiConnect.isWifiConnected(Robolectric.buildActivity(IsWifiConnect.class).setup().get())
                == app.getSystemService(android.net.ConnectivityManager.class).getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI).isConnected());
        // MessageActivity must stay open after setup rather than finish itself.
        assertTrue(!Robolectric.buildActivity(MessageActivity.class).setup().get().isFinishing());
    }
}
