/*
 * Provides a chainable base over a shared title-and-message dialog. Each setter writes straight
 * into the CustomDialog built in the constructor and returns this, cast to the subclass type, so
 * calls can be chained before show. The listener is only stored here, for subclasses to use.
 */
package com.qiyukf.unicorn.ysfkit.unicorn.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qiyukf.unicorn.ysfkit.R;

abstract class DialogBase<T extends DialogBase> {

    protected Context context;

    protected CustomDialog dialog;

    protected UnicornDialog.OnClickListener listener;

    public DialogBase(Context context) {
        this.context = context;
        dialog = new CustomDialog(context);
    }

    public T setTitle(CharSequence title) {
        // An empty or null title hides the view, whereas CategoryDialog hides its title only on
        // null.
        dialog.tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        dialog.tvTitle.setText(title);
        // An unchecked cast, which holds only when a subclass names itself as T.
        return (T) this;
    }

    public T setMessage(CharSequence message) {
        dialog.tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        dialog.tvMessage.setText(message);
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return (T) this;
    }

    public T setListener(UnicornDialog.OnClickListener listener) {
        this.listener = listener;
        return (T) this;
    }

    public void show() {
        dialog.show();
    }


    protected static class CustomDialog extends Dialog {
        /**
         * Package-visible so the base setters and subclasses reach the views directly;
         * dialogContent is left for subclasses to fill.
         */
        ViewGroup dialogContent;
        TextView tvTitle;
        TextView tvMessage;
        public CustomDialog(Context context) {
            super(context, R.style.ysf_dialog_default_style);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.ysf_dialog_base, null);
            dialogContent = view.findViewById(R.id.ysf_dialog_content);
            tvTitle = view.findViewById(R.id.ysf_tv_dialog_title);
            tvMessage = view.findViewById(R.id.ysf_tv_dialog_message);
            setContentView(view);
        }
    }
}
