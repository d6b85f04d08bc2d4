/*
 * Wraps one non-cancelable Dialog built in the constructor. The same Dialog is shown and hidden
 * for every use, so one object can cover several loading phases.
 */
package com.rentedex.changting.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.rentedex.changting.R;

/**
 * A modal "加载中..." spinner (res/layout/dialog_loadding.xml).
 */
public class DialogLoadding {

    private final Dialog dialog;

    public DialogLoadding(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loadding);
        dialog.setCancelable(false);
        // A transparent window leaves only the spinner layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * The isShowing check makes extra close calls, or a close before any show, do nothing.
     */
    public void closeDialog() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
