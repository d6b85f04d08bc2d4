package com.rentedex.changting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentedex.changting.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** J13's form: the time, scene and province/city/area pickers fill the booking fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderActivityPickersTest {
    private OrderActivity activity;

    @Before
    public void start() {
        Util.translationTypeList = new ArrayList<>();
        for (String name : new String[]{"医疗问诊", "银行金融"}) {
            Map<String, String> type = new HashMap<>();
            type.put("id", String.valueOf(Util.translationTypeList.size() + 1));
            type.put("name", name);
            Util.translationTypeList.add(type);
        }
        Util.dialectList = new ArrayList<>(Arrays.asList("普通话", "粤语"));
        activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
    }

    private TextView field(int id) {
        return (TextView) activity.findViewById(id);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private void confirmLatestPicker() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        find(d.getWindow().getDecorView(), "确定").performClick();
    }

    @Test
    public void pickersFillTheFields() throws Exception {
        field(R.id.order_start_time).performClick();
        confirmLatestPicker();
        assertTrue(field(R.id.order_start_time).getText().toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        field(R.id.order_scene_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        assertEquals("医疗问诊", field(R.id.order_scene_select).getText().toString());

        long end = System.currentTimeMillis() + 5000;
        Dialog before = ShadowDialog.getLatestDialog();
        while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            field(R.id.order_location).performClick();
        }
        confirmLatestPicker();
        assertTrue(field(R.id.order_location).getText().toString().matches("\\S+  \\S+  \\S+"));
    }
}
