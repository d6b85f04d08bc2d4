/*
 * An activity that shows the wait layout under the pay title and checks Wi-Fi state once in
 * onCreate, discarding the result. It also offers two static network checks that callers can use
 * without starting the activity, each logging its outcome through EsdLog.
 */
package com.rentedex.changting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.rentedex.changting.common.EsdLog;

public class IsWifiConnect extends TitleActivity {
    private final static String TAG = "IsWifiConnect";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        setTitle(R.string.ACTIVITY_TITLE_WXPAY);
        isWifiConnected(this);
    }

    /**
     * Returns true only when the Wi-Fi network reports connected, whether or not it is the active
     * network.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isConnected()) {
             EsdLog.i(TAG, "可以链接1");
            return true;
        } else {
            EsdLog.i(TAG, "链接失败1");
            return false;
        }
    }


    /**
     * Checks the active network of any type and uses isAvailable, which can be true before a
     * connection is fully set up; with no active network it returns false.
     */
    public static boolean isOpenNetwork(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            EsdLog.i(TAG, "可以链接2");
            return cm.getActiveNetworkInfo().isAvailable();
        } else {
            EsdLog.i(TAG, "链接失败2");
            return false;
        }
    }



}
