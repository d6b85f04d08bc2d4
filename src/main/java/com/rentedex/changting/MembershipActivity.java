/*
 * Shows the server's membership page in a WebView under the TitleActivity layout, at
 * Util.serverUrl plus a fixed path, so changing the server base moves this page too.
 */
package com.rentedex.changting;

import android.os.Bundle;
import android.webkit.WebView;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;

public class MembershipActivity extends TitleActivity {
    private static final String TAG = "MembershipActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EsdLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);
        WebView about_webshowa = (WebView) findViewById(R.id.about_webshowa);
        about_webshowa.loadUrl(Util.serverUrl+"/appHtml/membership.html");
    }


}
