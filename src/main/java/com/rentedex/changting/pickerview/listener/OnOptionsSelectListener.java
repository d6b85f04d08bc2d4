package com.rentedex.changting.pickerview.listener;

import android.view.View;

/**
 * Delivers three option positions together with the triggering View.
 */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
