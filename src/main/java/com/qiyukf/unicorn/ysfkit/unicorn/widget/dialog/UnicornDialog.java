/*
 * Builds a two-button message dialog on top of DialogBase. The constructor inflates the button row
 * into the base's content area and wires each button with its index. showDoubleBtnDialog then
 * fills in the title, message, cancelability and listener through DialogBase's chained setters
 * before it shows the dialog.
 */
package com.qiyukf.unicorn.ysfkit.unicorn.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qiyukf.unicorn.ysfkit.R;

/**
 * The qiyu dialogs' common entry: a message with two buttons (DialogBase's window with the two
 * buttons of ysf_dialog_double_btn in its content). The listener gets 0 for the first button
 * (confirm) and 1 for the second (cancel); the dialog closes before it is called.
 */
public class UnicornDialog extends DialogBase<UnicornDialog> {

    public interface OnClickListener {
        void onClick(int which);
    }

    private UnicornDialog(Context context, CharSequence positive, CharSequence negative) {
        super(context);
        // Passing true attaches the row directly to dialog.dialogContent. The returned view is
        // therefore that container, and both buttons are found through it.
        View buttons = LayoutInflater.from(context).inflate(R.layout.ysf_dialog_double_btn, dialog.dialogContent, true);
        bindButton(buttons.findViewById(R.id.ysf_dialog_btn_left), positive, 0);
        bindButton(buttons.findViewById(R.id.ysf_dialog_btn_right), negative, 1);
    }

    /**
     * which is final so each click handler keeps the index given here. dismiss runs first, so the
     * listener always sees a closed dialog, and with a null listener a click only closes it.
     */
    private void bindButton(TextView button, CharSequence text, final int which) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
    }

    public static void showDoubleBtnDialog(Context context, CharSequence title, CharSequence message,
                                           boolean cancelable, OnClickListener listener) {
        // The left button gets the OK label and reports 0; the right button gets the cancel label
        // and reports 1.
        new UnicornDialog(context, context.getString(R.string.ysf_ok), context.getString(R.string.ysf_cancel))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setListener(listener)
                .show();
    }
}
