package com.rentedex.changting.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Confirm dialog built in code: title, message, cancel and confirm. It dismisses itself after
 * calling the listener of the pressed button.
 */
public class CustomDialog extends Dialog {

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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();
        int pad = Util.dip2px(c, 16);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(Util.dip2px(c, 10));
        root.setBackground(bg);
        TextView tvTitle = text(title, 18, Color.BLACK);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(tvTitle);
        View content = createContent(c);
        content.setPadding(0, pad, 0, pad);
        root.addView(content);
        LinearLayout buttons = new LinearLayout(c);
        buttons.addView(text(cancel, 16, Color.GRAY), new LinearLayout.LayoutParams(0, Util.dip2px(c, 44), 1));
        buttons.addView(text(confirm, 16, Color.parseColor("#1E88E5")), new LinearLayout.LayoutParams(0, Util.dip2px(c, 44), 1));
        buttons.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) cancelListener.onCancel(CustomDialog.this);
                dismiss();
            }
        });
        buttons.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) confirmListener.onConfirm(CustomDialog.this);
                dismiss();
            }
        });
        root.addView(buttons);
        setContentView(root, new ViewGroup.LayoutParams(Util.dip2px(c, 300), ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * The body between the title and the buttons: the message.
     */
    protected View createContent(Context c) {
        return text(message, 16, Color.DKGRAY);
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(s == null ? View.GONE : View.VISIBLE);
        return tv;
    }
}
