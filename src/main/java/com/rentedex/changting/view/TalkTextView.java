/*
 * A text view that also carries a location string and a time string, read from its styleable
 * attributes when inflated from XML or set later through setters.
 */
package com.rentedex.changting.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.rentedex.changting.R;

public class TalkTextView extends AppCompatTextView {
    /**
     * Values meant for location; nothing in this class compares location with them.
     */
    public static String LOCATION_LEFT = "LEFT";
    public static String LOCATION_RIGHT = "RIGHT";
    private String location;
    private String time;

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }


    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public TalkTextView(Context context) {
        super(context);
    }

    public TalkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indexes 0 and 1 follow the order of the attributes in the TalkTextView styleable, first
        // location and then time.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TalkTextView);
        this.location = ta.getString(0);
        this.time = ta.getString(1);
    }

    /**
     * Reads no custom attributes, so location and time stay null until the setters are called.
     */
    public TalkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
