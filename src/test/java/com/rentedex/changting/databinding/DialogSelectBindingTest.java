/*
 * Inflates the dialog_select layout through DialogSelectBinding into a FrameLayout. It then checks
 * that the root became the parent's first child, that the binding's fields are the same objects
 * findViewById returns, and that two text views keep their layout text. Finally it checks that
 * bind on the root returns the existing binding, not a new one.
 */
package com.rentedex.changting.databinding;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.rentedex.changting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The generated binding of dialog_select, through the data-binding runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogSelectBindingTest {
    @Test
    public void inflateBindsTheLayoutsViews() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Passing true attaches the inflated root to parent, which is why parent.getChildAt(0) can
        // be compared with getRoot below.
        DialogSelectBinding binding = DialogSelectBinding.inflate(inflater, parent, true);

        assertSame(binding.getRoot(), parent.getChildAt(0));
        assertSame(binding.getRoot().findViewById(R.id.tv_title), binding.tvTitle);
        assertSame(binding.getRoot().findViewById(R.id.rl_english), binding.rlEnglish);
        assertSame(binding.getRoot().findViewById(R.id.iv_chinese), binding.ivChinese);
        assertEquals("English", binding.tvSelect2.getText().toString());
        assertEquals("取消", binding.tvCancel.getText().toString());
        // binding the same view again gives the same binding
        assertSame(binding, DialogSelectBinding.bind(binding.getRoot()));
    }
}
