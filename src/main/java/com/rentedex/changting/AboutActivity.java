/*
 * Shows the app's About screen: the launcher icon with rounded corners, the installed version
 * name, and an HTML page that a WebView loads from the server.
 */
package com.rentedex.changting;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;

public class AboutActivity extends TitleActivity {
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EsdLog.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Glide's RoundedCorners takes its radius in pixels, so the corners are rounded by 30 px
        // whatever the screen density.
        RoundedCorners roundedCorners = new RoundedCorners(30);
        RequestOptions requestOptions = new RequestOptions().fitCenter().transform(roundedCorners);
        ImageView aboutlogo = findViewById(R.id.about_logo);

        Glide.with(this).load(R.mipmap.ic_launcher).apply(requestOptions).into(aboutlogo);

        //获取版本号
        TextView version = findViewById(R.id.about_version);
        String versionName = Util.getAppVersionName(this);
        // The label is the fixed prefix followed by V and the version name, so versionName 1.2.0
        // shows as V1.2.0.
        version.setText("当前版本：V"+versionName);

        //找到webshow
        WebView webShow = findViewById(R.id.about_webshow);
        // The page path is appended to Util.serverUrl, so pointing the app at another server also
        // changes which About page appears.
        webShow.loadUrl(Util.serverUrl + "/appHtml/about.html");
    }
}
