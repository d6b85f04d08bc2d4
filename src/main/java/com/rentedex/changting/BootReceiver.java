/*
 * Sets up the app when it receives a broadcast, but only on devices whose model is "rk3288" (case
 * ignored): it opens JiaZaiActivity in a new task and sets the HMS ML API key. It also keeps the
 * broadcast context in mcontext, which the permission routine casts to an Activity. A login
 * routine registers a listener first, then sends the auto-login request. By the reply it stores
 * the user's fields in static Util fields and opens BusinessActivity, MainActivity or
 * LoginActivity.
 */
package com.rentedex.changting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;
import com.huawei.hms.mlsdk.common.MLApplication;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Set only inside the rk3288 branch of onReceive, so it stays null on other models and before
     * the first broadcast.
     */
    private Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other model makes the receiver do nothing at all, not even set the API key.
        if( "rk3288".equalsIgnoreCase(Build.MODEL))
        {
            Intent i = new Intent(context, JiaZaiActivity.class);
            // A receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mcontext = context;
            context.startActivity(i);

            //华为语音识别
            MLApplication.getInstance().setApiKey("YOUR_HMS_ML_API_KEY");
        }
    }

    /*
     * 申请录音等权限
     * */
    private boolean esdRequestPermissions() {
        String[] permissions = new String[]{
                "android.permission.RECORD_AUDIO"//录音权限
                ,
                "android.permission.INTERNET"
                ,
                "android.permission.ACCESS_NETWORK_STATE"
                ,
                "android.permission.ACCESS_WIFI_STATE"
                ,
                "android.permission.MODIFY_AUDIO_SETTINGS"
                ,
                "android.permission.CAMERA"
                ,
                "android.permission.DISABLE_KEYGUARD"
                ,
                "android.permission.WAKE_LOCK"
                ,
                "android.permission.BLUETOOTH"
                ,
                "android.permission.READ_EXTERNAL_STORAGE"
                ,
                "android.permission.WRITE_EXTERNAL_STORAGE"
                ,
                "android.permission.ACCESS_COARSE_LOCATION"
                ,
                "android.permission.ACCESS_FINE_LOCATION"
        };
        int len = permissions.length;
        for (int i = 0; i < len; ++i) {
            // Each missing permission triggers a separate request for the whole array, so three
            // missing permissions mean three identical requests. mcontext must be an Activity
            // here, or the cast throws ClassCastException.
            if (ContextCompat.checkSelfPermission(mcontext, permissions[i]) != PackageManager.PERMISSION_GRANTED) {//判断权限
                ActivityCompat.requestPermissions((Activity) mcontext,
                        permissions,
                        PERMISSIONS_REQUEST_CODE//申请权限
                );
            }
        }
        // requestPermissions returns before the user answers, so this second pass only sees grants
        // that already existed. The result is true only if every listed permission is granted, not
        // just audio.
        boolean hasAudioPermission = true;
        for (int i = 0; i < len; ++i) {
            if (ContextCompat.checkSelfPermission(mcontext, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                hasAudioPermission = false;
            }
        }
        return hasAudioPermission;
    }

    private void login(Context context) {
        LoginOkHttp loginOkHttp = new LoginOkHttp();
        loginOkHttp.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(final Response response) {
                try {
                    // The body can be read only once, so it is turned into a string a single time
                    // and parsed here.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String result = jsonObject.get("result").toString();
                    if (result.equalsIgnoreCase("true")) {
                        Util.isLogin = true;
                        String msg = jsonObject.get("message").toString();
                        // The "message" field holds a JSON object written as a string, so it is
                        // parsed a second time to reach the user fields.
                        jsonObject = new JSONObject(msg);
                        Log.i(TAG, "onResponse: " + jsonObject);
                        Util.userType = jsonObject.get("userType").toString();
                        Log.i("123", Util.userType);
                        Util.memberTime = jsonObject.get("memberTime").toString();
                        Util.userTypeName = jsonObject.get("userTypeName").toString();
                        Util.headerImageUrl = jsonObject.get("headerImageUrl").toString();
                        Util.usersIdentityAuthenticationStatus = jsonObject.get("usersIdentityAuthenticationStatus").toString();
                        Util.serviceStuffIdentityAuthenticationStatus = jsonObject.get("serviceStuffIdentityAuthenticationStatus").toString();
                        Util.serviceInfoShowType = jsonObject.get("showType").toString();
                        Util.invitationCode = jsonObject.get("invitationCode").toString();
                        Util.memberTime = jsonObject.get("memberTime").toString();
                        // User type "4" goes to BusinessActivity and also gets the membership
                        // check; every other type goes to MainActivity.
                        if (Util.userType.equals("4")) {
                            Intent intent = new Intent(context, BusinessActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);

                            if (Util.memberTime != "null") {
                                Long date = new Date().getTime();
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                Long futureDate = null;
                                try {
                                    futureDate = format.parse(Util.memberTime).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // 剩余天数（带小数）
                                double hours = (futureDate - date) / 8.64E07;
                                EsdLog.i(TAG, "用户类型: " + hours);
                                EsdLog.i(TAG, "用户类型: " + Util.memberTime);
                                // The bands are open and do not overlap, so at most one toast
                                // shows. Example: 13.5 shows the first message, while exactly 13
                                // or 14 shows none.
                                if (hours > 13 && hours < 14) {
                                    Util.showMessage("", "您的会员到期时间还有十五天，请提前续费!!", "toast", context);
                                }
                                if (hours > 5 && hours < 6) {
                                    Util.showMessage("", "您的会员到期时间还有七天，请提前续费!!", "toast", context);
                                }

                                if (hours > 1 && hours < 2) {
                                    Util.showMessage("", "您的会员到期时间还有三天，请提前续费!!", "toast", context);
                                }

                            }
                        } else {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        Util.isLogin = false;
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } catch (JSONException e) {
                    Util.loginedUsername = "";
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                    Util.showMessage("", "自动登录失败，请稍后重试！", "toast", context);
                } catch (IOException e) {
                    Util.loginedUsername = "";
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                    Util.showMessage("", "自动登录失败，请稍后重试！", "toast", context);
                }
            }

            @Override
            public void onFailure() {
                Util.loginedUsername = "";
                Util.isLogin = false;
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Util.showMessage("", "请求失败，请稍后重试！", "toast", context);
            }
        });
        // The listener must be registered before this call, because the reply is delivered through
        // it.
        loginOkHttp.autoLogin(context);
    }

}
