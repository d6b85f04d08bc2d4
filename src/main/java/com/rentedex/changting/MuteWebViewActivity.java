package com.rentedex.changting;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.rentedex.changting.common.Util;

public class MuteWebViewActivity extends TitleActivity {
    private static final String TAG = "MuteWebViewActivity";
    /**
     * Built when the activity object is created, from whatever Util.serverUrl holds at that
     * moment.
     */
    private String defUrl = Util.serverUrl+"/appHtml/jyzm.html";
    private WebView webView1;
    private MediaProjectionManager mProjectionManager;
    private Button muteRecordVideoUrlBtn;
    private EditText muteVideoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mute_web_view);
        setTitle("静音字幕");

        // ------------------ 初始化浏览器内容 ------------------
        webView1 = (WebView) findViewById(R.id.webView1);

        muteVideoUrl = findViewById(R.id.mute_video_url);
        muteRecordVideoUrlBtn = findViewById(R.id.mute_record_video_url_btn);
        muteRecordVideoUrlBtn.setOnClickListener(view -> {
            System.out.println(muteVideoUrl.getText());
            // An empty address does nothing, and the current page stays loaded.
            if (muteVideoUrl.getText().toString().length() == 0) {

            } else {
                showPage(muteVideoUrl.getText().toString());
            }
        });
        showPage(defUrl);
        muteVideoUrl.setText(defUrl);
    }

    private void showPage(String inputUrl) {
        // 允许使用 javascript 脚本
        webView1.getSettings().setJavaScriptEnabled(true);
        if (!inputUrl.startsWith("http://") && !inputUrl.startsWith("https://")) {
            inputUrl = "http://" + inputUrl;
        }
        muteVideoUrl.setText(inputUrl);
        webView1.loadUrl(inputUrl);

        // Set on every showPage call, replacing the client from the previous call.
        webView1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // 如果是网页地址，使用 WebView 打开，否则使用系统方法
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // Schemes such as tel: go to the system; if no app can handle one, the
                    // exception is swallowed, and returning true stops the WebView from trying to
                    // load it.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        // 防止没有安装的情况
                    }
                    return true;
                } else {
                    view.loadUrl(request.getUrl().toString());
                    return false;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and only closes the screen once there is
        // nothing left to go back to.
        if (webView1.canGoBack()) {
            webView1.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
