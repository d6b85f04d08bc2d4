/*
 * Same pattern as the options builder: each setter writes one field of a shared PickerOptions, and
 * build() makes the TimePickerView from it. Three of the setters take a value and store nothing.
 */
package com.rentedex.changting.pickerview.builder;

import android.content.Context;
import android.view.View;

import com.rentedex.changting.pickerview.configure.PickerOptions;
import com.rentedex.changting.pickerview.listener.OnTimeSelectChangeListener;
import com.rentedex.changting.pickerview.listener.OnTimeSelectListener;
import com.rentedex.changting.pickerview.view.TimePickerView;

public class TimePickerBuilder {
    private final PickerOptions options;

    /**
     * The listener gets the chosen Date and the picker panel when 确定 is pressed.
     */
    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        options = new PickerOptions(context);
        options.timeSelectListener = listener;
    }

    /**
     * Called on every wheel turn, with the date the wheels show at that moment.
     */
    public TimePickerBuilder setTimeSelectChangeListener(OnTimeSelectChangeListener listener) {
        options.timeSelectChangeListener = listener;
        return this;
    }

    /** Which wheels show: year, month, day, hour, minute, second. */
    public TimePickerBuilder setType(boolean[] type) {
        // Needs six entries in that order. The view reads type[0] to type[5], so a shorter array
        // throws while the picker is built.
        options.type = type;
        return this;
    }

    public TimePickerBuilder isDialog(boolean isDialog) {
        options.isDialog = isDialog;
        return this;
    }

    /**
     * Runs before the dialog is dismissed when 取消 is pressed; only the built-in bar has that
     * button.
     */
    public TimePickerBuilder addOnCancelClickListener(View.OnClickListener listener) {
        options.cancelListener = listener;
        return this;
    }

    /** NumberPicker always shows three rows: accepted with no effect. */
    public TimePickerBuilder setItemVisibleCount(int count) {
        return this;
    }

    /** NumberPicker has no line spacing setting: accepted with no effect. */
    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) {
        return this;
    }

    /** NumberPicker fades its rows itself: accepted with no effect. */
    public TimePickerBuilder isAlphaGradient(boolean gradient) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(options);
    }
}
