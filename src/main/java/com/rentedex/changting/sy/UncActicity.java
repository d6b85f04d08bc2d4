/*
 * Shows a page from Util.serverUrls in a JavaScript-enabled WebView and starts a local
 * MyHTTPServer instance for the activity's lifetime. Permission requests from the page are granted
 * only when the request's origin matches the scheme and authority of Util.serverUrls or the local
 * server's host and port; all other requests are denied. onDestroy stops the server and destroys
 * the WebView.
 */
package com.rentedex.changting.sy;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.nanohttpd.MyHTTPServer;

import java.io.IOException;

//无障碍沟通
public class UncActicity extends TitleActivity {

    private static final String TAG = "UncActicity";
    WebView web;
    private MyHTTPServer server = null;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EsdLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unc);

        // If start throws, the error is only printed; server keeps the instance from getInstance,
        // so onDestroy still calls stop on it.
        try {
            server = MyHTTPServer.getInstance(this);
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        web = findViewById(R.id.about_webshowa);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // 只授予本应用页面(后台页面、本地资源服务)请求的权限,其他来源拒绝
                    Uri origin = request.getOrigin();
                    Uri page = Uri.parse(Util.serverUrls);
                    String from = origin.getScheme() + "://" + origin.getAuthority();
                    if (from.equals(page.getScheme() + "://" + page.getAuthority())
                            || from.equals("http://" + server.getHostname() + ":" + server.getListeningPort())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });

        // Loads the freelySignLanguageSumi path under the configured server base URL.
        web.loadUrl(Util.serverUrls + "/freelySignLanguageSumi");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (server != null) {
            server.stop();
        }
        web.destroy();
    }
}
