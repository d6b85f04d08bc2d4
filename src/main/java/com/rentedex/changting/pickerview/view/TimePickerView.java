/*
 * Builds six unit-labelled NumberPickers with fixed ranges and keeps the day wheel's range in step
 * with the chosen year and month. Every wheel turn refits the days and reports the new date to the
 * change listener. Confirm reports the date to the select listener. The wheel values are read back
 * into a cleared Calendar to make the Date.
 */
package com.rentedex.changting.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.rentedex.changting.pickerview.configure.PickerOptions;

import java.util.Calendar;
import java.util.Date;

/**
 * Wheels for year, month, day, hour, minute and second; setType chooses which show. Hidden
 * wheels keep the value of the date last set (now by default).
 */
public class TimePickerView extends BasePickerView {
    private static final String[] UNITS = {"年", "月", "日", "时", "分", "秒"};
    /**
     * An index into these arrays is both the wheel index and the index into options.type.
     */
    private static final int[] MIN = {1900, 1, 1, 0, 0, 0};
    private static final int[] MAX = {2100, 12, 31, 23, 59, 59};
    private final NumberPicker[] wheels = new NumberPicker[6];

    public TimePickerView(PickerOptions options) {
        super(options);
        for (int i = 0; i < 6; i++) {
            wheels[i] = wheel();
            wheels[i].setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            // Every wheel starts with its full range; setDate below cuts the day wheel to the
            // month.
            range(i, MAX[i]);
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker p, int oldValue, int newValue) {
                    changed();
                }
            });
        }
        setDate(Calendar.getInstance());
    }

    private void range(int i, int max) {
        String[] texts = new String[max - MIN[i] + 1];
        // For example, the month wheel (i=1, max 12) gets the 12 texts "1月" to "12月" for the
        // values 1..12.
        for (int k = 0; k < texts.length; k++) texts[k] = (MIN[i] + k) + UNITS[i];
        setValues(wheels[i], MIN[i], texts);
    }

    /** Fits the day wheel to the chosen month. */
    private void fitDays() {
        Calendar c = Calendar.getInstance();
        // clear() drops every field of now, so only the chosen year and month decide the month's
        // length.
        c.clear();
        // Calendar months count from 0 and the wheel from 1, hence the -1. In a leap year, wheel
        // month 2 gives 29 days, so the day wheel becomes 1..29 and a day of 31 is clamped to 29.
        c.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Refilled only when the length differs, and setValues keeps the day where it still fits.
        if (wheels[2].getMaxValue() != days) range(2, days);
    }

    private void changed() {
        fitDays();
        if (options.timeSelectChangeListener != null) options.timeSelectChangeListener.onTimeSelectChanged(getDate());
    }

    public void setDate(Calendar date) {
        int[] v = {date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND)};
        // Year and month come first, and fitDays runs before the day is set. A day like 31 is
        // therefore not clamped by the previous month's shorter range. With the wrap turned off, a
        // year outside 1900..2100 lands on the nearest bound.
        wheels[0].setValue(v[0]);
        wheels[1].setValue(v[1]);
        fitDays();
        for (int i = 2; i < 6; i++) wheels[i].setValue(v[i]);
    }

    private Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // The Calendar was cleared first, so the milliseconds are 0 and no field of the current
        // time is left over.
        c.set(wheels[0].getValue(), wheels[1].getValue() - 1, wheels[2].getValue(),
                wheels[3].getValue(), wheels[4].getValue(), wheels[5].getValue());
        return c.getTime();
    }

    @Override
    public void returnData() {
        if (options.timeSelectListener != null) options.timeSelectListener.onTimeSelect(getDate(), getView());
    }
}
