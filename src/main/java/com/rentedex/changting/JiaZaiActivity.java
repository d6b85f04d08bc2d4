/*
 * Loading screen that checks connectivity every two seconds on a Timer thread and, once the device
 * is online, starts an automatic login if saved credentials exist and every listed permission is
 * granted. Each tick goes through isNetworkAvailable, the credentials file check and
 * esdRequestPermissions, then hands off to login on a separate thread after a one-second delay.
 * login registers a listener on LoginOkHttp before calling autoLogin. The listener copies the
 * returned user fields into static Util state and opens BusinessActivity, MainActivity or
 * LoginActivity depending on the result and userType.
 */
package com.rentedex.changting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JiaZaiActivity extends Activity {

    private static final String TAG = "JiaZaiActivity";
    private Context context;
    /**
     * Written from the timer's background thread on every tick and read only inside the same run.
     */
    private boolean connected;
    /**
     * A Timer runs all its tasks on one background thread, so every tick below executes off the UI
     * thread.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            connected = isNetworkAvailable(context);
            if(connected){
                File usernamePasswordFile = new File(Util.upfFileSaveFilePath+Util.usernamePasswordFileName);
                // When the credentials file is absent, no login is started and no other screen is
                // launched from here. The timer is still cancelled below.
                if (usernamePasswordFile.exists()) {
                    // Returns false while any permission in the list is still missing. The tick
                    // then returns before cancelling, so the check repeats on the next 2000 ms
                    // tick.
                    if(esdRequestPermissions()){
                        // A null list means the translation type data has not been loaded yet, so
                        // the request is made at most once per tick until it is filled.
                        if (Util.translationTypeList == null) {//翻译类型信息未加载时请求加载
                            Util.requestTranslationTypeAndDialectInfo();
                        }
                        // The login runs on its own thread after a 1000 ms sleep, so the timer
                        // thread can go on to cancel itself without waiting for the network call.
                        new Thread(){
                            public void run()
                            {
                                try{
                                    sleep (1000);//单位ms
                                    login(context);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            };
                        }.start();
                    }else{
                        return;//权限未全部授予，下次再检查
                    }
                }
                EsdLog.i(TAG, "网络连接成功: " + 2);
                // Stops further ticks after the first connected check that started a login or found
                // no saved credentials; the current run still completes.
                timer.cancel();
            }else{
                EsdLog.i(TAG, "网络连接失败: " + 3);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ACTIVITY_TITLE_JIAZAI);
        setContentView(R.layout.activity_jiazai);
        // Must be assigned before the schedule call, because the first tick runs immediately with
        // delay 0 and reads this field.
        context = JiaZaiActivity.this;
        //立即执行，之后每隔2000ms执行一次
        timer.schedule(task, 0, 2000);
    }


    /**
     * The listener is registered before autoLogin is called, so it is already in place when the
     * response or failure is delivered. Every path starts its next screen with
     * FLAG_ACTIVITY_NEW_TASK, because the callback may run off the UI thread.
     */
    private void login(final Context context) {
        LoginOkHttp loginOkHttp = new LoginOkHttp();
        loginOkHttp.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The response body can be read as a string only once. A read error lands in
                    // the IOException handler below.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // The result value is converted to text and compared case-insensitively, so
                    // both a boolean true and the string "TRUE" count as success.
                    if (jsonObject.get("result").toString().equalsIgnoreCase("true")) {
                        Util.isLogin = true;
                        Intent intent;
                        // The message field holds a nested JSON object, which is parsed a second
                        // time here.
                        JSONObject userInfoable = new JSONObject(jsonObject.get("message").toString());
                        Log.i(TAG, "onResponse: " + userInfoable);
                        // If any of these keys is absent, get throws JSONException. Util fields
                        // assigned before that key keep their new values, while the handler clears
                        // loginedUsername and shows the failure toast.
                        Util.userType = userInfoable.get("userType").toString();
                        Log.i("123", Util.userType);
                        Util.memberTime = userInfoable.get("memberTime").toString();
                        Util.userTypeName = userInfoable.get("userTypeName").toString();
                        Util.headerImageUrl = userInfoable.get("headerImageUrl").toString();
                        Util.usersIdentityAuthenticationStatus = userInfoable.get("usersIdentityAuthenticationStatus").toString();
                        Util.serviceStuffIdentityAuthenticationStatus = userInfoable.get("serviceStuffIdentityAuthenticationStatus").toString();
                        Util.serviceInfoShowType = userInfoable.get("showType").toString();
                        Util.invitationCode = userInfoable.get("invitationCode").toString();
                        Util.memberTime = userInfoable.get("memberTime").toString();
                        // Only userType "4" goes to BusinessActivity and gets the membership
                        // expiry reminder. Every other value goes to MainActivity.
                        if (Util.userType.equals("4")) {
                            intent = new Intent(context, BusinessActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);

                            //提示会员到期时间

                            if(Util.memberTime != "null") {
                                Long timeNow = new Date().getTime();
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Long timeEnd = null;
                                try {
                                    // The date is parsed in the default time zone as midnight at
                                    // the start of that day. A parse failure returns after
                                    // BusinessActivity has already been started.
                                    timeEnd = dateFormat.parse(Util.memberTime).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // Days remaining, as a fraction. For example, if memberTime is
                                // midnight 14 days after today and it is now noon, then 13.5 days
                                // remain and the first reminder matches.
                                double timeOut = (timeEnd - timeNow) / (1000.0 * 3600 * 24);
                                EsdLog.i(TAG,"用户类型: " + timeOut);
                                EsdLog.i(TAG,"用户类型: " + Util.memberTime);
                                // The three windows are open intervals, (13,14), (5,6) and (1,2).
                                // An exact whole number such as 6.0 matches none of them.
                                if(timeOut > 13 && timeOut < 14){
                                    Util.showMessage("", "您的会员到期时间还有十五天，请提前续费!!", "toast", context);
                                }
                                if(timeOut > 5 && timeOut < 6){
                                    Util.showMessage("", "您的会员到期时间还有七天，请提前续费!!", "toast", context);
                                }
                                if(timeOut > 1 && timeOut < 2){
                                    Util.showMessage("", "您的会员到期时间还有三天，请提前续费!!", "toast", context);
                                }

                            }
                        }
                        else {
                            intent = new Intent(context, MainActivity.class);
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
                    // A JSON error clears the remembered username, but it opens no screen, so the
                    // user stays on this loading screen.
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
                // On failure, login state is cleared and the user is sent to the manual
                // LoginActivity.
                Util.loginedUsername = "";
                Util.isLogin = false;
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Util.showMessage("", "请求失败，请稍后重试！", "toast", context);
            }
        });
        loginOkHttp.autoLogin(context);
    }


    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * The first loop asks for the whole list once for each permission still missing. Because the
     * request is asynchronous, the second loop sees only grants that were already in place, so any
     * tick that had to make a request returns false.
     */
    private boolean esdRequestPermissions() {
        String[] permissionList = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.CAMERA,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        for (int i = 0; i < permissionList.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(JiaZaiActivity.this, permissionList, PERMISSIONS_REQUEST_CODE);
            }
        }

        boolean permissionGranted = true;
        for (int i = 0; i < permissionList.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    /**
     * Returns true only when the connectivity service exists, an active network is reported, and
     * that network is both connected and in state CONNECTED. A null service or no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

}
