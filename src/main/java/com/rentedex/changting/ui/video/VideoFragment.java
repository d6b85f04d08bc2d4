/*
 * Shows three tabs of server-hosted video lists, each a JavaScript-enabled WebView inside its own
 * pull-to-refresh layout, loading the same page with videoType 1, 2 or 3. Links tapped in any page
 * load in the same WebView, and their URL is written to the shared pullDownUrl. When a page asks
 * for fullscreen video, the WebChromeClient passes the video view to fullWindow, which shows it in
 * the full_video frame and hides the status bar, action bar and bottom navigation. exitFullWindow
 * reverses these steps, using customView to know whether fullscreen is active.
 */
package com.rentedex.changting.ui.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentedex.changting.MainActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.Util;

public class VideoFragment extends Fragment {
    private static final String ARG_SHOW_TEXT = "text";

    private WebView webView1;
    private WebView webView2;
    private WebView webView3;
    private SwipeRefreshLayout swipeRefreshLayout1;
    private SwipeRefreshLayout swipeRefreshLayout2;
    private SwipeRefreshLayout swipeRefreshLayout3;

    /**
     * Holds the URL of the latest link followed in whichever of the three WebViews was tapped
     * last, since all three clients write to it.
     */
    private String pullDownUrl = "";

    /**
     * Set to the page's video view while in fullscreen and null otherwise; exitFullWindow treats
     * null as "not in fullscreen".
     */
    private View customView = null;
    private FrameLayout fullVideo = null;
    /**
     * Host activity cast once in onCreateView and used later for window flags, the action bar and
     * the bottom navigation bar.
     */
    private MainActivity thisActivity = null;

    /**
     * Puts showText in the arguments bundle under the "text" key so it survives fragment
     * re-creation.
     */
    public static VideoFragment newInstance(String showText) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOW_TEXT, showText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video, container, false);

        ((TitleActivity)getActivity()).setTitle(R.string.BOTTOM_NAV_TITLE_VIDEO);
        // The host must be a MainActivity (and a TitleActivity for the title call above), or these
        // casts throw ClassCastException.
        thisActivity = (MainActivity) getActivity();

        fullVideo = root.findViewById(R.id.full_video);

        TabHost host = root.findViewById(R.id.videoTabHost);
        // A TabHost found with findViewById needs setup() before addTab, or adding tabs fails.
        host.setup();

        // Each tab's content id is the SwipeRefreshLayout that is fetched below as that tab's
        // refresh layout.
        host.addTab(host.newTabSpec("publicityVideoTab").setIndicator("宣传视频", null).setContent(R.id.publicityVideoTab));
        host.addTab(host.newTabSpec("tutorialVideoTab").setIndicator("教程视频", null).setContent(R.id.tutorialVideoTab));
        host.addTab(host.newTabSpec("otherVideoTab").setIndicator("其他视频", null).setContent(R.id.otherVideoTab));

        // The three tab blocks differ only in videoType, refresh layout id and WebView id.
        String url1 = Util.serverUrl+"/front/videos/toVideoList?videoType=1";
        swipeRefreshLayout1 = root.findViewById(R.id.publicityVideoTab);
        webView1 = root.findViewById(R.id.web_view1);
        webView1.getSettings().setJavaScriptEnabled(true);
        webView1.loadUrl(url1);
        webView1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(request.getUrl().toString());
                pullDownUrl = request.getUrl().toString();
                return true;
            }
        });
        webView1.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                exitFullWindow();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullWindow(view);
            }
        });
        swipeRefreshLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView1.reload();
                // The spinner is cleared right after starting reload, not when the page finishes
                // loading.
                swipeRefreshLayout1.setRefreshing(false);
            }
        });

        // Same setup as the first tab, with videoType 2 for the tutorial tab.
        String url2 = Util.serverUrl+"/front/videos/toVideoList?videoType=2";
        swipeRefreshLayout2 = root.findViewById(R.id.tutorialVideoTab);
        webView2 = root.findViewById(R.id.web_view2);
        webView2.getSettings().setJavaScriptEnabled(true);
        webView2.loadUrl(url2);
        webView2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                pullDownUrl = request.getUrl().toString();
                return true;
            }
        });
        webView2.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                exitFullWindow();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullWindow(view);
            }
        });
        swipeRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView2.reload();
                swipeRefreshLayout2.setRefreshing(false);
            }
        });

        // Same setup again, with videoType 3 for the "other videos" tab.
        String url3 = Util.serverUrl+"/front/videos/toVideoList?videoType=3";
        swipeRefreshLayout3 = root.findViewById(R.id.otherVideoTab);
        webView3 = root.findViewById(R.id.web_view3);
        webView3.getSettings().setJavaScriptEnabled(true);
        webView3.loadUrl(url3);
        webView3.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                pullDownUrl = request.getUrl().toString();
                return true;
            }
        });
        webView3.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                exitFullWindow();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullWindow(view);
            }
        });
        swipeRefreshLayout3.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView3.reload();
                swipeRefreshLayout3.setRefreshing(false);
            }
        });

        return root;
    }

    // 进入全屏模式
    private void fullWindow(View view) {
        // Kept so exitFullWindow can remove this exact view from the frame.
        customView = view;
        fullVideo.setVisibility(View.VISIBLE);
        fullVideo.addView(customView);
        // Hides the status bar so the video covers the whole screen.
        thisActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        thisActivity.getSupportActionBar().hide();
        // The bottom navigation RadioGroup lives in the activity's layout, not the fragment's, so
        // it is looked up through the activity.
        RadioGroup navBar = thisActivity.findViewById(R.id.tabs_rg);
        navBar.setVisibility(View.GONE);
    }

    // 退出全屏
    private void exitFullWindow() {
        // Returns early if fullscreen was never entered or has already been left, so a repeated
        // hide request changes nothing.
        if (customView == null) {
            return;
        }
        fullVideo.removeView(customView);
        customView = null;
        fullVideo.setVisibility(View.GONE);
        // Undoes fullWindow's steps: clears the fullscreen flag, then shows the navigation bar and
        // action bar again.
        thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        RadioGroup navBar = thisActivity.findViewById(R.id.tabs_rg);
        navBar.setVisibility(View.VISIBLE);
        thisActivity.getSupportActionBar().show();
    }

}
