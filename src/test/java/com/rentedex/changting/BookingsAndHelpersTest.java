package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.post;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;

/** J14-J17 and J30: orders of clients and interpreters, volunteer application, tutorials, helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BookingsAndHelpersTest.TabHostWithWidget.class)
public class BookingsAndHelpersTest {
    /** Robolectric's TabHost shadow finds the TabWidget only through an Activity; a fragment's
     *  TabHost (TranslatorFragment) is not in the Activity yet while its view is created. */
    @Implements(TabHost.class)
    public static class TabHostWithWidget extends ShadowTabHost {
        @RealObject
        private TabHost real;

        @Implementation
        @Override
        protected TabWidget getTabWidget() {
            return real.findViewById(android.R.id.tabs);
        }
    }

    private static final String INTERPRETER = "13900000001";

    @AfterClass
    public static void stop() {
        StandInServer.stop();
    }

    /** Books as the logged-in client for next year; the order number. */
    private static String book(String subscribeType) throws Exception {
        int year = LocalDateTime.now().getYear() + 1;
        return post("/front/subscribeTranslation/applySubscribe", "clientPhone", Util.loginedUsername,
                "translationTypeId", "2", "startServiceTime", year + "-03-01 09:00:00",
                "endServiceTime", year + "-03-01 10:00:00", "dialect", "中国手语", "location", "北京市  北京市  海淀区",
                "detailedAddress", "", "extendContact", "", "remark", "", "subscribeType", subscribeType)
                .getString("message");
    }

    private static void accept(String orderNumber) throws Exception {
        assertTrue(post("/front/subscribeTranslation/acceptSubscribe", "phoneNum", INTERPRETER,
                "orderNumber", orderNumber).getBoolean("result"));
    }

    /** Waits for the card of the order in the list and clicks its button, then confirms. */
    private static View card(final ViewGroup list, final String orderNumber) throws Exception {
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
        card.findViewById(button).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        if (toast != null) toastShown(toast);
    }

    private static void toastShown(final String toast) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static MainActivity mainOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void clientRevokesCancelsEndsAndRates() throws Exception {
        BackendSession.registerClient("13700001401");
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
        clickAndConfirm(card(tab1, end), R.id.end_subscribe, null);
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(main.getApplication()).getNextStartedActivity();
                return next[0] != null && next[0].getComponent().getClassName().equals(EvaluateActivity.class.getName());
            }
        });
        assertEquals("2", AppBackendStandIn.order(end).serviceStatus);

        final EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class, next[0]).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "SY0001".equals(((TextView) evaluate.findViewById(R.id.evaluate_name)).getText().toString());
            }
        });
        ((RatingBar) evaluate.findViewById(R.id.evaluate_rating)).setRating(4);
        evaluate.findViewById(R.id.submit).performClick();
        toastShown("评价完成!");
        assertTrue(evaluate.isFinishing());
        assertEquals(Integer.valueOf(4), AppBackendStandIn.order(end).evaluateRating);

        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
        View done = card((ViewGroup) main.findViewById(R.id.order_tab2), end);
        assertEquals("完成", ((TextView) done.findViewById(R.id.order_tab1_service_status)).getText().toString());
        assertEquals(4f, ((RatingBar) done.findViewById(R.id.order_tab1_stars)).getRating(), 0f);
    }

    @Test
    public void interpreterAcceptsAndCancels() throws Exception {
        BackendSession.registerClient("13700001501");
        String order = book("0");
        BackendSession.loginInterpreter(INTERPRETER, "sy0001");
        MainActivity main = mainOnTab(R.id.contact_tab);
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_tab).getVisibility());
        clickAndConfirm(card((ViewGroup) main.findViewById(R.id.translator_tab1), order), R.id.want_to_translate, "接单成功");
        assertEquals("1", AppBackendStandIn.order(order).serviceStatus);
        assertEquals(INTERPRETER, AppBackendStandIn.order(order).serviceStuffPhone);
        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
        clickAndConfirm(card((ViewGroup) main.findViewById(R.id.translator_tab2), order), R.id.want_to_cancel, "取消成功");
        assertEquals("4", AppBackendStandIn.order(order).serviceStatus);
    }
}
