/*
 * Shows CategoryDialog and InputEvaluationDialog over an activity built by Robolectric and records
 * their listener calls as strings in events. One test checks that picking a row reports its index
 * and closes the dialog. The other checks the evaluation input: the submit button follows the
 * text, closing after an edit asks for confirmation, and submitting hands the trimmed text to the
 * listener.
 */
package com.qiyukf.unicorn.ysfkit.unicorn.widget.dialog;

import static com.rentedex.changting.BackendSession.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qiyukf.unicorn.ysfkit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The qiyu category picker and evaluation input dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QiyuDialogsTest {
    private Activity activity;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }


    @Test
    public void categoryItemClickReachesListener() {
        CategoryDialog dialog = new CategoryDialog(activity, Gravity.CENTER);
        dialog.setTitle("选择问题类型");
        dialog.setItems(new String[]{"账号", "支付", "其他"});
        dialog.setOnClickListener(new UnicornDialog.OnClickListener() {
            @Override
            public void onClick(int which) {
                events.add("item " + which);
            }
        });
        dialog.show();
        ((View) find(dialog.getWindow().getDecorView(), "支付").getParent()).performClick(); // the row
        // The click and the dismiss may be posted to the main looper; idling runs them before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // "支付" is the second of the three items, so the listener gets index 1.
        assertEquals("[item 1]", events.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void evaluationReturnsTypedTextAndAsksBeforeDiscarding() {
        InputEvaluationDialog dialog = new InputEvaluationDialog(activity);
        dialog.setContent(null, "请输入评价");
        dialog.setOnCompleteListener(new InputEvaluationDialog.OnCompleteListener() {
            @Override
            public void onComplete(String content) {
                events.add("complete " + content);
            }

            @Override
            public void onCloseDialog() {
                events.add("close");
            }
        });
        dialog.show();
        View submit = dialog.findViewById(R.id.ysf_dialog_input_submit);
        // With no text typed, submit starts disabled.
        assertFalse(submit.isEnabled());
        ((EditText) dialog.findViewById(R.id.ysf_dialog_input_edit)).setText("  很满意  ");
        // Typing any text, here padded with spaces, enables submit.
        assertTrue(submit.isEnabled());

        // closing after an edit asks first; "取消" (1) keeps editing, "确定" (0) discards
        dialog.findViewById(R.id.ysf_dialog_input_close).performClick();
        // The newest dialog is the confirmation that the close button just opened, not the
        // evaluation dialog itself.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定放弃编辑吗？", ((TextView) confirm.findViewById(R.id.ysf_tv_dialog_message)).getText().toString());
        // Choosing "取消" leaves the evaluation dialog open and calls neither listener method.
        find(confirm.getWindow().getDecorView(), "取消").performClick();
        assertTrue(dialog.isShowing());
        assertTrue(events.isEmpty());

        submit.performClick();
        // The listener receives "很满意" without the surrounding spaces that were typed, and the
        // dialog closes.
        assertEquals("[complete 很满意]", events.toString());
        assertFalse(dialog.isShowing());
    }
}
