/*
 * Feeds synthetic touch streams to a plain TextView wrapped by VideoZoomTextView and checks the
 * two gestures it handles. A double tap posts what 99 to the given handler. A pinch changes the
 * text size in pixels, down to no less than MIN_TEXT_SIZE. The what of every handler message is
 * recorded, so the pinch test can also show that resizing posts nothing.
 */
package com.rentedex.changting.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The subtitle view of the sign screens: double tap asks for a bigger panel, pinch sizes the text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoZoomTextViewTest {
    private final TextView text = new TextView(RuntimeEnvironment.getApplication());
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));

    /**
     * Builds one event in which pointer i has id i, x = xs[i] and y = 10. The number of xs sets
     * the pointer count, so two values make a two-finger event.
     */
    private void touch(int action, long time, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 10;
        }
        // The down time is always 0, so every event in a test belongs to the same gesture.
        text.dispatchTouchEvent(MotionEvent.obtain(0, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void doubleTapSendsMessage99AndSingleTapNothing() {
        new VideoZoomTextView(text, 0.3f, handler);
        touch(MotionEvent.ACTION_DOWN, 0, 10);
        touch(MotionEvent.ACTION_UP, 50, 10);
        // A lone tap posts nothing, even after all queued messages have run.
        ShadowLooper.idleMainLooper();
        assertFalse(messages.contains(99));
        // The second tap starts 100 ms after the first ends, close enough to count as a double
        // tap.
        touch(MotionEvent.ACTION_DOWN, 1000, 10);
        touch(MotionEvent.ACTION_UP, 1050, 10);
        touch(MotionEvent.ACTION_DOWN, 1150, 10);
        touch(MotionEvent.ACTION_UP, 1200, 10);
        ShadowLooper.idleMainLooper();
        assertTrue(messages.contains(99));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pinchApartGrowsTextAndTogetherShrinksItDownToTheMinimum() {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        new VideoZoomTextView(text, 2f, handler);
        // Marks pointer index 1 in the action's index bits, so this is the second finger going
        // down.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(pointerDown, 0, 100, 200);
        // Spreading the fingers from 100 to 200 px apart grows the 10 px text to 12 px with factor
        // 2f.
        touch(MotionEvent.ACTION_MOVE, 10, 50, 250);
        float grown = text.getTextSize();
        assertEquals(12, grown, 0.01);
        touch(MotionEvent.ACTION_MOVE, 20, 100, 200);
        assertTrue(text.getTextSize() < grown);
        touch(MotionEvent.ACTION_MOVE, 30, 140, 160);
        // Closing the fingers to 20 px and then 2 px apart shrinks past the limit, so the size
        // stays clamped at MIN_TEXT_SIZE.
        touch(MotionEvent.ACTION_MOVE, 40, 149, 151);
        assertEquals(VideoZoomTextView.MIN_TEXT_SIZE, text.getTextSize(), 0.01);
        assertTrue(messages.isEmpty());
    }
}
