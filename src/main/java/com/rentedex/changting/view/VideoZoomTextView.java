/*
 * Changes a TextView's text size in fixed steps of scale pixels, keeping it between 10 and 100 px.
 */
package com.rentedex.changting.view;

import android.os.Handler;
import android.util.TypedValue;
import android.widget.TextView;

public class VideoZoomTextView extends VideoZoomView<TextView> {

    /**
     * Bounds are in pixels, matching COMPLEX_UNIT_PX below.
     */
    public static final float MAX_TEXT_SIZE = 100;
    public static final float MIN_TEXT_SIZE = 10;
    float textSize;
    float scale;

    public VideoZoomTextView(TextView textView, float scale, Handler handler){
        super(textView);
        this.scale = scale;
        // getTextSize returns pixels, so the size is later written back with COMPLEX_UNIT_PX.
        this.textSize=textView.getTextSize();
        this.handler = handler;
    }

    @Override
    protected void zoomOut(){
        // With size 95 and scale 10 the sum 105 is clamped to 100.
        textSize += scale;
        if(textSize > MAX_TEXT_SIZE){
            textSize = MAX_TEXT_SIZE;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void zoomIn() {
        // With size 15 and scale 10 the result 5 is raised to 10.
        textSize -= scale;
        if(textSize < MIN_TEXT_SIZE)
            textSize = MIN_TEXT_SIZE;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
