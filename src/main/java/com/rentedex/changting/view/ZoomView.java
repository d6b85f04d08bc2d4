/*
 * Tracks the distance between the first two pointers and fires a zoom callback each time it moves
 * more than STEP from the last reference distance.
 */
package com.rentedex.changting.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pinch on the view: fingers apart call zoomOut(), together zoomIn(), once per STEP pixels.
 */
public abstract class ZoomView<V extends View> implements View.OnTouchListener {
    private static final float STEP = 10;
    protected V view;
    private float distance;

    public ZoomView(V view) {
        this.view = view;
        // Registers itself as the view's touch listener, replacing any listener set earlier.
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Single-touch events are consumed and ignored; returning true keeps the gesture stream
        // coming to this listener.
        if (event.getPointerCount() < 2) return true;
        float d = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A new finger resets the reference, so each pinch is measured from the spread at
            // which it began.
            distance = d;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The reference moves only when a step fires: from 100, moving to 109 does nothing,
            // while 111 calls zoomOut and makes 111 the new reference.
            if (d > distance + STEP) {
                zoomOut();
                distance = d;
            } else if (d < distance - STEP) {
                zoomIn();
                distance = d;
            }
        }
        return true;
    }

    protected abstract void zoomIn();

    protected abstract void zoomOut();
}
