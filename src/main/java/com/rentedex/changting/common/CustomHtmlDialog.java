/*
 * Reuses CustomDialog's layout and buttons but fills the body with a WebView showing the privacy
 * page from Util.serverUrl. Its own listener interfaces hand the subclass to callers. The
 * overloads wrap those listeners in adapters for the parent, so callbacks keep the
 * CustomHtmlDialog type.
 */
package com.rentedex.changting.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentedex.changting.R;

/**
 * The privacy dialog: a title, the policy page from the backend, and agree/refuse buttons. It can
 * only be left through one of the buttons.
 */
public class CustomHtmlDialog extends CustomDialog {

    /**
     * These are separate types that only share a name with CustomDialog's interfaces. The parent's
     * setCancel and setConfirm still accept the parent's listeners.
     */
    public interface IOnCancelListener {
        void onCancel(CustomHtmlDialog dialog);
    }

    public interface IOnConfirmListener {
        void onConfirm(CustomHtmlDialog dialog);
    }

    public CustomHtmlDialog(Context context) {
        super(context);
        // Blocks the back key and taps outside the dialog, so only its buttons can close it.
        setCancelable(false);
    }

    /**
     * An overload, not an override: it adapts the parent's callback so cancelListener receives
     * this CustomHtmlDialog.
     */
    public void setCancel(String cancel, final IOnCancelListener cancelListener) {
        super.setCancel(cancel, new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog d) {
                cancelListener.onCancel(CustomHtmlDialog.this);
            }
        });
    }

    public void setConfirm(String confirm, final IOnConfirmListener confirmListener) {
        super.setConfirm(confirm, new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog d) {
                confirmListener.onConfirm(CustomHtmlDialog.this);
            }
        });
    }

    @Override
    protected View createContent(Context c) {
        View content = LayoutInflater.from(c).inflate(R.layout.dialog_html, null);
        WebView webView = content.findViewById(R.id.dialog_web);
        // A WebViewClient keeps links opened from the page inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        // The URL is read on each onCreate, so it follows any value of Util.serverUrl set before
        // the dialog is shown.
        webView.loadUrl(Util.serverUrl + "/appHtml/privacy.html");
        return content;
    }
}
