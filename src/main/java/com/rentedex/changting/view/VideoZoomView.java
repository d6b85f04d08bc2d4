/*
 * Adds double-tap detection on top of the pinch handling inherited from ZoomView, using one
 * GestureDetector that is fed every touch event.
 */
package com.rentedex.changting.view;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ZoomView that also sends message 99 to its handler on a double tap.
 */
public abstract class VideoZoomView<V extends View> extends ZoomView<V> {
    /**
     * Left null here; subclasses assign it, and double taps do nothing while it is null.
     */
    protected Handler handler;
    private final GestureDetector taps;

    public VideoZoomView(V view) {
        super(view);
        taps = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (handler != null) handler.sendEmptyMessage(99);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector is fed first because ZoomView.onTouch returns early for single-finger
        // events, and a double tap is a single-finger gesture.
        taps.onTouchEvent(event);
        return super.onTouch(v, event);
    }
}
