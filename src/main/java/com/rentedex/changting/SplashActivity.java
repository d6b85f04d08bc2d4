/*
 * Shows a full-screen splash image and decides where the user goes next. When the storage-read
 * permission is missing, or no saved credential file exists at the path built from Util, it shows
 * a privacy-policy dialog: agreeing opens LoginActivity and declining closes the screen. Otherwise
 * it runs esdRequestPermissions, and only when that reports every listed permission granted does
 * it load translation type data and start a thread that waits one second and calls login. login
 * sends an automatic login request, copies the JSON reply into shared static fields of Util, and
 * routes to BusinessActivity, MainActivity or LoginActivity.
 */
package com.rentedex.changting;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentedex.changting.common.CustomHtmlDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;
import com.huawei.hms.mlsdk.common.MLApplication;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * The same request code is passed to both the storage request and the general permission
     * request in esdRequestPermissions.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Set only in esdRequestPermissions from the rationale check, and read there to choose between
     * the settings dialog and the system prompt.
     */
    private boolean hasRefused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is set and the action bar hidden before setContentView, so the splash image
        // covers the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
        ImageView splash_imageView = (ImageView) findViewById(R.id.splash_imageView);
        splash_imageView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.splash));
        // A missing storage-read permission is treated as a first run: the privacy dialog is shown
        // and no automatic login is tried.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            EsdLog.i(TAG,"用户类型啊: ");
            showAlert("隐私政策");
        } else {
            EsdLog.i(TAG,"用户类型哦: ");
            // Automatic login needs the saved username and password file; without it the user goes
            // through the privacy dialog and manual login.
            File upfFile = new File(Util.upfFileSaveFilePath +Util.usernamePasswordFileName);
            if(!upfFile.exists()){
                showAlert("隐私政策");
            }else {
                // esdRequestPermissions returns true only if every permission in its list is
                // granted at the moment it checks. Any dialog or prompt it opens does not delay
                // that return, so permissions granted there do not start automatic login in this
                // call.
                if(esdRequestPermissions()){
                    //加载翻译类型和方言类型
                    if (Util.translationTypeList == null) Util.requestTranslationTypeAndDialectInfo();
                    //暂停1秒直接登录
                    Thread thread = new Thread(){
                        public void run(){
                            try {
                                sleep(1000);
                                //自动登录
                                login();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
            }
        }
        // Runs on every create, whichever branch ran above, so the HMS ML Kit instance always has
        // its API key set.
        MLApplication.getInstance().setApiKey("YOUR_HMS_API_KEY");
    }
    private void showAlert(String title) {
        // Agreeing starts LoginActivity from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required. Agreeing does not finish the splash, while declining
        // does.
        CustomHtmlDialog customHtmlDialog = new CustomHtmlDialog(this);
        customHtmlDialog.setTitle(title);
        customHtmlDialog.setCancel("不同意", new CustomHtmlDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomHtmlDialog dialog) {
                Log.i(TAG, "onCancel: ");
                finish();
            }
        });
        customHtmlDialog.setConfirm("同意", new CustomHtmlDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomHtmlDialog dialog) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
        customHtmlDialog.show();
    }
    //登录方法
    private void login(){
        // The listener is registered before autoLogin so the callback is in place when the reply
        // arrives. autoLogin receives this activity as its context.
        LoginOkHttp loginOkHttp = new LoginOkHttp();
        loginOkHttp.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The body is read once as a string. The login counts as successful when
                    // "result" reads "true", in any letter case.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String temp = jsonObject.get("result").toString();
                    if(temp.equalsIgnoreCase("true")){
                        Util.isLogin=true;
                        // "message" holds a nested JSON object in string form. Each key read below
                        // must exist, otherwise get throws JSONException and the catch shows the
                        // failure toast without navigating.
                        JSONObject jsonObjectTemp = new JSONObject(jsonObject.get("message").toString());
                        Util.userType = jsonObjectTemp.get("userType").toString();
                        Util.memberTime = jsonObjectTemp.get("memberTime").toString();
                        Util.userTypeName = jsonObjectTemp.get("userTypeName").toString();
                        Util.headerImageUrl = jsonObjectTemp.get("headerImageUrl").toString();
                        Util.usersIdentityAuthenticationStatus = jsonObjectTemp.get("usersIdentityAuthenticationStatus").toString();
                        Util.serviceStuffIdentityAuthenticationStatus = jsonObjectTemp.get("serviceStuffIdentityAuthenticationStatus").toString();
                        Util.serviceInfoShowType = jsonObjectTemp.get("showType").toString();
                        Util.invitationCode = jsonObjectTemp.get("invitationCode").toString();
                        // Only userType "4" goes to BusinessActivity and gets the membership
                        // expiry check; every other type goes to MainActivity.
                        if(Util.userType.equals("4")){
                            Intent i = new Intent(getApplicationContext(), BusinessActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                            // The value was turned into text with toString, so a JSON null arrives
                            // as the string "null" and skips the expiry check.
                            if(!"null".equals(Util.memberTime)){
                                Long now =new Date().getTime();
                                //设置截止时间
                                Long endTime = null;
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    endTime=simpleDateFormat.parse(Util.memberTime).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // The millisecond difference divided by 86,400,000 gives
                                // fractional days. For example, an end date whose midnight lies 13
                                // days 12 hours ahead gives days = 13.5.
                                double days=(double)(endTime-now)/(1000*3600*24);
                                EsdLog.i(TAG,"用户类型: "+days);
                                EsdLog.i(TAG,"用户类型: "+Util.memberTime);
                                // The three windows are each one day wide, open at both ends and
                                // do not overlap, so at most one reminder toast fires per login.
                                // With days = 13.5 only the first fires, and with 13.0 none does.
                                if(days>13&&days<14){
                                    Util.showMessage("","您的会员到期时间还有十五天，请提前续费!", "toast",getApplicationContext());
                                }
                                if(days>5&&days<6){
                                    Util.showMessage("","您的会员到期时间还有七天，请提前续费!", "toast",getApplicationContext());
                                }
                                if(days>1&&days<2){
                                    Util.showMessage("","您的会员到期时间还有三天，请提前续费!", "toast",getApplicationContext());
                                }
                            }
                            // The splash is finished on both success routes so Back does not
                            // return to it.
                            finish();
                        }else{
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        }
                    }else{
                        // A non-true result clears the login flag and sends the user to manual
                        // login.
                        Util.isLogin=false;
                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(i);
                        finish();
                    }
                } catch (JSONException e) {
                    // On a parse or read error the stored username is cleared and a toast is
                    // shown. The splash stays open and no screen is started.
                    Util.loginedUsername = "";
                    e.printStackTrace();
                    EsdLog.e(TAG,e.getMessage());
                    Util.showMessage("","自动登录失败，请稍后重试！", "toast",getApplicationContext());
                } catch (IOException e) {
                    Util.loginedUsername = "";
                    e.printStackTrace();
                    EsdLog.e(TAG,e.getMessage());
                    Util.showMessage("","自动登录失败，请稍后重试！", "toast",getApplicationContext());
                }
            }
            @Override
            public void onFailure() {
                // On request failure the username and login flag are cleared, then LoginActivity
                // is started with the new-task flag from the application object.
                Util.loginedUsername = "";
                Util.isLogin=false;
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);
                Util.showMessage("","请求失败，请稍后重试！", "toast",getApplicationContext());
            }
        });
        loginOkHttp.autoLogin(this);
    }
    //申请
    private boolean esdRequestPermissions() {
        // These entries are checked one by one after the storage request. Neither storage
        // permission is in this array, so the return value does not depend on storage access.
        String[] requestPermissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH
        };

        // shouldShowRequestPermissionRationale is true after an earlier denial that did not choose
        // "don't ask again". The second call overwrites the first, so hasRefused follows
        // WRITE_EXTERNAL_STORAGE.
        hasRefused = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        hasRefused = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After an earlier denial, a dialog offers the app's system settings page. Both of its
        // buttons finish the splash.
        if (hasRefused) {
            new AlertDialog.Builder(this).setMessage("需要开启存储权限进入登录界面")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /* jump system setting interface */
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        } else {
            // requestPermissions is asynchronous, so the checks below run before the user answers
            // this prompt.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE);
        }
        // The whole array is requested again for each entry that is still missing, all with the
        // same request code.
        for (int i = 0; i < requestPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, requestPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, requestPermissions, PERMISSIONS_REQUEST_CODE);
            }
        }
        // This is read right after the requests, so it is true only when every entry was already
        // granted.
        boolean allAuthorized = true;
        for (int i = 0; i < requestPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, requestPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                allAuthorized = false;
            }
        }
        return allAuthorized;
    }

}
