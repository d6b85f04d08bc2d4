/*
 * Drives OrderActivity under Robolectric through its submit checks in order, so each missing or
 * inconsistent field is reported by a toast before the next field is filled. Before each test a
 * client is registered with BackendSession and a fresh activity is built. The helpers open a
 * dialog by clicking a field, find its wheels or confirm button in the latest dialog, then submit
 * and wait for the expected toast. After booking, the test reads the client's order list through
 * BackendSession.post and checks the stored order through AppBackendStandIn. StandInServer is
 * stopped once, after every test of the class.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.rentedex.changting.common.Util;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.BackendState;
import com.rentedex.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** Booking an interpreter in OrderActivity, its pickers and checks, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderActivityPickersTest {
    /**
     * Phone number registered before each test and used again after booking to list that client's
     * published orders.
     */
    private static final String CLIENT = "13700001301";
    private OrderActivity activity;

    @Before
    public void start() throws Exception {
        // Registration runs before the activity is built, once per test.
        BackendSession.registerClient(CLIENT);
        activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
    }

    @AfterClass
    public static void stop() {
        StandInServer.stop();
    }

    private TextView field(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * Presses 确定 in whichever dialog was shown last. It first asserts that dialog is still
     * showing, so a click never lands in a dismissed one.
     */
    private void confirmLatestPicker() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        find(d.getWindow().getDecorView(), "确定").performClick();
    }

    /** Opens a time picker, turns its year wheel yearsAhead years on and confirms. */
    private void pickTime(int id, int yearsAhead) {
        field(id).performClick();
        // The first NumberPicker found is one wheel of the time picker, and its parent holds all
        // the wheels. Child 0 is set as the year: the current year plus yearsAhead, so 1 gives
        // next year.
        ViewGroup wheels = (ViewGroup) findPicker(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getParent();
        ((NumberPicker) wheels.getChildAt(0)).setValue(Calendar.getInstance().get(Calendar.YEAR) + yearsAhead);
        confirmLatestPicker();
    }

    /**
     * Depth-first search returning the first NumberPicker in child order, or null when the tree
     * holds none.
     */
    private static View findPicker(View v) {
        if (v instanceof NumberPicker) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findPicker(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Clicks submit and waits until the latest toast equals the expected text. An earlier toast
     * with the same text would satisfy the wait at once, so each step below expects a different
     * message.
     */
    private void submitExpecting(String toast) throws Exception {
        field(R.id.order_submit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void checksThenPickersBookAnOrder() throws Exception {
        // With nothing filled in, the start-time check fires first.
        submitExpecting("请选择开始时间!");
        pickTime(R.id.order_start_time, 1);
        assertTrue(field(R.id.order_start_time).getText().toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        submitExpecting("请选择结束时间!");
        // The end time is in the current year while the start is next year, so the end comes first
        // and the order check fires. Two years ahead then passes it.
        pickTime(R.id.order_end_time, 0);
        submitExpecting("您选择的结束时间早于开始时间,请重新选择结束时间!");
        pickTime(R.id.order_end_time, 2);
        submitExpecting("请选择使用场景!");

        // Finishing the scene and dialect pickers without turning a wheel keeps their first
        // entries, which the asserts read back.
        field(R.id.order_scene_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        assertEquals("医疗问诊", field(R.id.order_scene_select).getText().toString());
        field(R.id.order_dialect_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        assertEquals(Util.dialectList.get(0), field(R.id.order_dialect_select).getText().toString());
        final Dialog before = ShadowDialog.getLatestDialog();
        // Clicks are repeated on every poll until a dialog other than the previously latest one
        // appears; a single click is not relied on to open the location picker.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                field(R.id.order_location).performClick();
                return ShadowDialog.getLatestDialog() != before;
            }
        });
        confirmLatestPicker();
        String location = field(R.id.order_location).getText().toString();
        // The confirmed location is three non-space parts, each joined by two spaces.
        assertTrue(location, location.matches("\\S+  \\S+  \\S+"));
        field(R.id.order_offline).performClick();
        field(R.id.order_location_detail).setText("人民医院门诊楼");

        submitExpecting("预约成功!");
        assertTrue(activity.isFinishing());
        // The order is found by listing the client's published orders and taking orderNumber from
        // the first entry of message.
        BackendState.Order order = AppBackendStandIn.order(BackendSession.post(
                "/front/subscribeTranslation/getClientPublishSubscribeList", "phoneNum", CLIENT, "total", "0")
                .getJSONArray("message").getJSONObject(0).getString("orderNumber"));
        // The scene chosen above is stored as type id 1. Location, detailed address and start time
        // must equal what the screen showed or had typed in.
        assertEquals("1", order.translationTypeId);
        assertEquals(location, order.location);
        assertEquals("人民医院门诊楼", order.detailedAddress);
        assertEquals("1", order.subscribeType);
        assertEquals(field(R.id.order_start_time).getText().toString(), order.startServiceTime);
        assertEquals("0", order.serviceStatus);

        // a second booking screen does not count this screen's city list as its own
        assertFalse(ReflectionHelpers.<Boolean>getField(Robolectric.buildActivity(OrderActivity.class).get(), "isLoaded"));
    }
}
