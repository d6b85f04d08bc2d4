package com.rentedex.changting.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Receives the selected Date together with the triggering View.
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
