/*
 * Plays a tutorial video in a WebView. onCreate reads the "subtype" extra and posts it, together
 * with type "2", to the server's video lookup. The reply is parsed in the OkHttp listener, and the
 * videoId is passed through a Message to videoHandler, which calls showVideo on the main thread.
 * showVideo loads the server's single-video page, and its chrome client moves the player's
 * full-screen view into the fullVideo frame and back out.
 */
package com.rentedex.changting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyVideoActivity extends TitleActivity {
    private static final String TAG = "StudyVideoActivity";
    private WebView study_web_view;
    /**
     * View handed over by the WebView when playback enters full screen. It is kept so
     * exitFullWindow can remove that same view from the frame.
     */
    private View customView = null;
    private FrameLayout fullVideo = null;
    private StudyVideoActivity thisActivity = null;
    /**
     * Message code marking a successful lookup; videoHandler ignores messages with any other code.
     */
    private static final int COMPLETED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_video);
        String subtype = getIntent().getStringExtra("subtype");
        fullVideo = (FrameLayout) findViewById(R.id.study_full_video);
        study_web_view = (WebView) findViewById(R.id.study_web_view);
        thisActivity = this;
        // Runs once per creation. The page loads only after the server reply arrives, so the
        // WebView stays empty until then.
        requestTutorialVideoBySubtype(subtype);
    }

    private void requestTutorialVideoBySubtype(String subtype) {
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The reply counts as successful when "isSuccess" reads "true", in any letter
                    // case. fileName and src are packed into the bundle too, but the handler reads
                    // only videoId.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String temp = jsonObject.get("isSuccess").toString();
                    if (temp.equalsIgnoreCase("true")) {
                        Bundle data = new Bundle();
                        data.putString("videoId",jsonObject.get("videoId").toString());
                        data.putString("fileName",jsonObject.get("fileName").toString());
                        data.putString("src",jsonObject.get("src").toString());
                        Message message = new Message();
                        message.what = COMPLETED;
                        message.setData(data);
                        // The data goes through the Handler rather than being used here, so the
                        // WebView is touched only on the Handler's looper.
                        videoHandler.sendMessage(message);
                    } else {
                        Util.showMessage("", "视频读取失败!", "toast", thisActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "视频读取失败,请稍后重试!", "toast", thisActivity);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "视频读取失败,请稍后重试!", "toast", thisActivity);
                }
            }

            @Override
            public void onFailure() {
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", thisActivity);
            }
        });
        // The form sends subtype as received from the intent, with type fixed at "2".
        Map<String, String> params = new HashMap<>();
        params.put("subtype", subtype);
        params.put("type", "2");
        commonOkHttpUtils.postFormAsynsRequest("/front/videos/requestVideoByTypeAndSubtypeCreateTimeDesc", params);
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so it uses the main looper and showVideo runs there.
     */
    private Handler videoHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == COMPLETED) {
                String showResult = msg.getData().getString("videoId");
                showVideo(showResult);
            }
        }
    };
    private void showVideo(String videoId) {
        String url = Util.serverUrl + "/front/videos/toSingleVideoPage?videoId=" + videoId;
        // JavaScript is enabled so the video page can run its player script.
        study_web_view.getSettings().setJavaScriptEnabled(true);
        study_web_view.loadUrl(url);
        study_web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Each requested link is loaded in this WebView, and returning true stops the
                // system from opening it elsewhere, so navigation stays inside the screen.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        study_web_view.setWebChromeClient(new WebChromeClient() {
            //退出全屏时调用
            @Override
            public void onHideCustomView() {
                exitFullWindow();
            }
            /**
             * 播放网络视频时全屏会被调用
             * @param view
             * @param callback
             */
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullWindow(view);
            }
        });
    }
    /**
     * 全屏播放配置
     * @param view 视频view
     */
    private void fullWindow(View view) {
        // The frame is shown and the player view added to it, then the window goes full screen and
        // the action bar is hidden. exitFullWindow undoes these steps.
        customView = view;
        fullVideo.setVisibility(View.VISIBLE);
        fullVideo.addView(customView);
        thisActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        thisActivity.getSupportActionBar().hide();
    }

    /**
     * 退出全屏
     */
    private void exitFullWindow() {
        // Returns early when a hide event arrives before any view has been stored, since there is
        // nothing to remove.
        if (customView == null) {
            return;
        }
        fullVideo.removeView(customView);
        fullVideo.setVisibility(View.GONE);
        thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        thisActivity.getSupportActionBar().show();
    }
}
