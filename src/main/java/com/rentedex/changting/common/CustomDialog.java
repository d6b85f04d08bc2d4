/*
 * Builds a confirm dialog from the strings and listeners passed to the setters. The setters only
 * store values, and onCreate reads them once when the dialog is first shown, so they must be
 * called before show. A null title, message or button label hides that view. Subclasses change the
 * body by overriding createContent.
 */
package com.rentedex.changting.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rentedex.changting.R;

/**
 * Confirm dialog (res/layout/dialog_custom.xml): title, message, cancel and confirm. It dismisses itself after
 * calling the listener of the pressed button.
 */
public class CustomDialog extends Dialog {

    /**
     * Read only in onCreate and createContent, so changing them after the first show has no
     * visible effect.
     */
    private String title;
    private String message;
    private String cancel;
    private String confirm;
    private IOnCancelListener cancelListener;
    private IOnConfirmListener confirmListener;

    public interface IOnCancelListener {
        void onCancel(CustomDialog dialog);
    }

    public interface IOnConfirmListener {
        void onConfirm(CustomDialog dialog);
    }

    public CustomDialog(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A null listener is allowed: the button then only dismisses the dialog.
     */
    public void setCancel(String cancel, IOnCancelListener cancelListener) {
        this.cancel = cancel;
        this.cancelListener = cancelListener;
    }

    public void setConfirm(String confirm, IOnConfirmListener confirmListener) {
        this.confirm = confirm;
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the platform rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        // The title view is hidden when title is null, so the layout closes up around it.
        text((TextView) findViewById(R.id.dialog_title), title);
        ((ViewGroup) findViewById(R.id.dialog_content)).addView(createContent(getContext()));
        text((TextView) findViewById(R.id.dialog_cancel), cancel);
        text((TextView) findViewById(R.id.dialog_confirm), confirm);
        // The listener runs before dismiss(), so it still receives the dialog while it is showing.
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) cancelListener.onCancel(CustomDialog.this);
                dismiss();
            }
        });
        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) confirmListener.onConfirm(CustomDialog.this);
                dismiss();
            }
        });
        // Makes the window itself invisible, so only the backgrounds drawn by the inflated layout
        // show.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * The body between the title and the buttons: the message.
     */
    protected View createContent(Context c) {
        // Inflated with no parent, so the layout_ attributes on the message layout's root are
        // ignored when it is added to dialog_content.
        return text((TextView) LayoutInflater.from(c).inflate(R.layout.dialog_message, null), message);
    }

    /**
     * Sets the text and shows the view only for a non-null string; an empty string still shows the
     * view.
     */
    private TextView text(TextView tv, String s) {
        tv.setText(s);
        tv.setVisibility(s == null ? View.GONE : View.VISIBLE);
        return tv;
    }
}
