/*
 * Keeps a ring buffer of 100 samples and draws one vertical bar per slot, mirrored around the
 * middle line.
 */
package com.rentedex.changting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bars of the last samples fed by addData (from any thread), newest on the right.
 */
public class WaveView extends View {
    private final short[] data = new short[100];
    /**
     * Write index of the ring; it also points at the oldest sample, which is where onDraw starts.
     */
    private int next;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3F8EF0);
    }

    public void addData(short sample) {
        // Locks the array shared with onDraw; postInvalidate is used because this may run off the
        // UI thread.
        synchronized (data) {
            data[next] = sample;
            next = (next + 1) % data.length;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f, w = getWidth() / (float) data.length;
        synchronized (data) {
            for (int i = 0; i < data.length; i++) {
                // Scales the sample's magnitude against 32768 onto the half height, at least 1 px:
                // on a 200 px view a sample of 16384 gives 50, spanning 50 to 150.
                float h = Math.max(1, Math.abs(data[(next + i) % data.length]) / 32768f * mid);
                // Each bar fills 60% of its slot; a 500 px width gives 5 px slots and 3 px bars.
                canvas.drawRect(i * w, mid - h, i * w + w * 0.6f, mid + h, paint);
            }
        }
    }
}
