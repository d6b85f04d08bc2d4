/*
 * Plain public fields with defaults, written directly with no getters or checks. Builder and view
 * hold the same instance, so the listener fields are read at the moment they fire.
 */
package com.rentedex.changting.pickerview.configure;

import android.content.Context;
import android.view.View;

import com.rentedex.changting.pickerview.listener.CustomListener;
import com.rentedex.changting.pickerview.listener.OnOptionsSelectListener;
import com.rentedex.changting.pickerview.listener.OnTimeSelectChangeListener;
import com.rentedex.changting.pickerview.listener.OnTimeSelectListener;

/**
 * What a builder collects and its picker view reads.
 */
public class PickerOptions {
    public Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public OnTimeSelectListener timeSelectListener;
    public OnTimeSelectChangeListener timeSelectChangeListener;
    public View.OnClickListener cancelListener;
    public String title = "";
    /**
     * 0 means the built-in bar; any other value is inflated as a layout resource.
     */
    public int layoutRes;
    public CustomListener customListener;
    public boolean isDialog;
    public boolean outSideCancelable = true;
    /**
     * 0 keeps the wheel's own colour; applied only on Android Q and later.
     */
    public int textColorCenter;
    /**
     * In sp; 0 or less keeps the wheel's own size.
     */
    public int textSize;
    // year, month, day, hour, minute, second
    public boolean[] type = {true, true, true, false, false, false};

    public PickerOptions(Context context) {
        this.context = context;
    }
}
