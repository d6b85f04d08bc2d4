/*
 * Shows web pages in a WebView with JavaScript and pinch zoom enabled. The "type" extra selects a
 * page path under Util.serverUrl and a screen title; without it, the "url" extra is loaded as
 * given. An unrecognized type loads nothing and leaves the title unchanged. Only the
 * invite-friends page gets extra settings and a JavaScript bridge named "js", whose jumpActivity
 * call opens a ShareDialog on the main thread. The type values are the public constants at the end
 * of the class, for callers that build the intent.
 */
package com.rentedex.changting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rentedex.changting.common.ShareDialog;
import com.rentedex.changting.common.Util;

/*
 * 使用webview 加载不同的页面.
 */
public class HtmlActivity extends TitleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // Both fields hold this activity and let the bridge object reach it from the JavaScript
        // thread.
        thisActivity = this;
        thisContext = this;
        webshow = (WebView) findViewById(R.id.webshow);
        webshow.getSettings().setJavaScriptEnabled(true);
        // setDisplayZoomControls设为false就是缩放的按钮就不显示了，手势缩放（如果有的话）还起作用。
        webshow.getSettings().setDisplayZoomControls(false);
        // 允许JavaScript自动打开窗口
        webshow.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //支持缩放
        webshow.getSettings().setBuiltInZoomControls(true);
        webshow.setWebChromeClient(new WebChromeClient());

        //传入的类型值，type+url，限定访问的地址。
        Intent intent = this.getIntent();

        String type = intent.getStringExtra("type");
        if (type != null) {
            switch (type) {
                case ABOUT:
                    setTitle("关于我们");
                    webshow.loadUrl(Util.serverUrl + "/appHtml/about.html");
                    break;
                case FAQ:
                    setTitle("常见问题");
                    webshow.loadUrl(Util.serverUrl + "/appHtml/faq.html");
                    break;
                case PRIVACY:
                    setTitle("隐私政策");
                    webshow.loadUrl(Util.serverUrl + "/appHtml/privacy.html");
                    break;
                // Wide viewport and overview mode fit the page to the screen width. LOAD_NO_CACHE
                // makes the invite page load fresh from the server each time. The logged-in
                // username goes into the query string.
                case Friends:
                    setTitle("邀请好友");
                    WebSettings mWebSettings = webshow.getSettings();
                    mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    // 支持网页自适应屏幕
                    mWebSettings.setUseWideViewPort(true);//设定支持viewport
                    mWebSettings.setLoadWithOverviewMode(true);//自适应屏幕
                    webshow.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webshow.loadUrl(Util.serverUrl + "/event//jumpToInviteFriends?username=" + Util.loginedUsername);
                    webshow.addJavascriptInterface(new PayJavaScriptInterface(), "js"); //设置js接口
                    break;
                case SERVICE_AGREEMENT:
                    setTitle("服务协议");
                    webshow.loadUrl(Util.serverUrl + "/appHtml/agreement.html");
                    break;
            }
        } else {
            String url = intent.getStringExtra("url");
            webshow.loadUrl(url);
        }
    }

    private class PayJavaScriptInterface {
        @JavascriptInterface //sdk17版本以上加上注解
        public void jumpActivity(int x) {
            //js调用的方法
            // The bridge calls in on its own thread; the dialog is shown on the main thread.
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(thisContext, thisActivity).show();
                }
            });
        }
    }

    private WebView webshow = null;
    private Activity thisActivity;
    private Context thisContext;
    public static final String FAQ = "faq";
    public static final String ABOUT = "about";
    public static final String PRIVACY = "privacy";
    public static final String Friends = "friends";
    public static final String SERVICE_AGREEMENT = "agreement";
}
