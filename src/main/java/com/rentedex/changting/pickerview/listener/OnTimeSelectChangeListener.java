package com.rentedex.changting.pickerview.listener;

import java.util.Date;

/**
 * Receives the currently selected Date on each change, with no View.
 */
public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
