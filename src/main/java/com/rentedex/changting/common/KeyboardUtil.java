/*
 * Registers a global-layout listener on the activity's decor view when constructed. On each layout
 * pass it compares the hidden bottom strip of the window with a quarter of the root height, and it
 * calls the listener only when that shown or hidden state flips.
 */
package com.rentedex.changting.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's visible area and reports when the soft keyboard opens (with its height)
 * or closes.
 */
public class KeyboardUtil {

    private final View rootView;
    private KeyboardChangeListener listener;
    /**
     * Starts false, and changes only while a listener is set. Layout changes before
     * setOnKeyboardChangeListener are not recorded.
     */
    private boolean shown;

    public interface KeyboardChangeListener {
        void onKeyboardShow(int keyboardHeight);

        void onKeyboardHide();
    }

    public KeyboardUtil(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // Height hidden below the visible frame. With a root height of 2000 and r.bottom
                // of 1200, this gives 800, which is more than 500 and counts as shown.
                int height = rootView.getRootView().getHeight() - r.bottom;
                // 超过屏幕高度的1/4视为软键盘弹出
                boolean nowShown = height > rootView.getRootView().getHeight() / 4;
                // Repeated layouts in the same state are ignored, so each open or close is
                // reported once.
                if (nowShown == shown || listener == null) return;
                shown = nowShown;
                if (shown) {
                    listener.onKeyboardShow(height);
                } else {
                    listener.onKeyboardHide();
                }
            }
        });
    }

    /**
     * Can be set after construction because the layout listener reads this field on every pass.
     */
    public void setOnKeyboardChangeListener(KeyboardChangeListener listener) {
        this.listener = listener;
    }
}
