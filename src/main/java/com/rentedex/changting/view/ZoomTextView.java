/*
 * Wraps a TextView so that each zoom step changes its font size by a fixed number of pixels, kept
 * between the two limits below.
 */
package com.rentedex.changting.view;

import android.util.TypedValue;
import android.widget.TextView;

public class ZoomTextView extends ZoomView<TextView> {
    public final static float MAX_TEXT_SIZE=100;
    public final static float MIN_TEXT_SIZE=10;
    float scale;
    float textSize;
    public ZoomTextView(TextView view,float scale) {
        super(view);
        this.scale=scale;
        // getTextSize returns pixels, so both zoom methods set the size with COMPLEX_UNIT_PX to
        // keep the units the same.
        this.textSize=view.getTextSize();
    }

    @Override
    protected void zoomOut() {
        // Grows the size by scale and clamps it at 100, so 95 plus 10 gives 100.
        this.textSize+=scale;
        if(this.textSize>MAX_TEXT_SIZE)
            this.textSize=MAX_TEXT_SIZE;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
    }

    @Override
    protected void zoomIn() {
        this.textSize-=scale;
        if(this.textSize<MIN_TEXT_SIZE)
            this.textSize=MIN_TEXT_SIZE;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
    }
}
