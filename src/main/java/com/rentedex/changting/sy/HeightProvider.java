/*
 * Shows a zero-width, full-height popup over the activity whose window resizes for the keyboard.
 * On each layout pass it compares the visible frame's bottom with the largest bottom seen so far.
 * The difference is the keyboard height, reported only when it changes. Call init() after creating
 * it, and setHeightListener to receive the heights.
 */
package com.rentedex.changting.sy;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Reports the soft keyboard's height (0 when hidden). An invisible full-height popup that the
 * keyboard resizes measures it, whatever the activity's own soft input mode.
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity activity;
    private final View rootView;
    private HeightListener listener;
    /**
     * The largest visible bottom seen so far, taken as the bottom with no keyboard.
     */
    private int heightMax;
    private int height;

    public HeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        rootView = new View(activity);
        setContentView(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width 0, so the popup covers no part of the screen.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Keeps the popup under the keyboard, so ADJUST_RESIZE shrinks its window as the keyboard
        // opens.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /** Shows the measuring popup once the activity's window is up. */
    public HeightProvider init() {
        final View decor = activity.getWindow().getDecorView();
        // Posted so it runs after the decor view is attached. A null token means there is no
        // window yet, and the popup is then not shown.
        decor.post(new Runnable() {
            @Override
            public void run() {
                if (!isShowing() && decor.getWindowToken() != null) showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
            }
        });
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // For example, a first pass with bottom 2000 sets heightMax to 2000. The keyboard coming
        // up gives bottom 1200, a height of 800, and going down gives 0 again.
        if (rect.bottom > heightMax) heightMax = rect.bottom;
        int h = heightMax - rect.bottom;
        // Repeated layouts with an unchanged height send nothing.
        if (h != height) {
            height = h;
            if (listener != null) listener.onHeightChanged(h);
        }
    }

    public interface HeightListener {
        void onHeightChanged(int height);
    }
}
