/*
 * Holds process-wide mutable state in public static fields: server addresses, storage paths, login
 * and user data, translation lists and feature flags. Any class can read or write these fields.
 * Server addresses are fixed at class load from system properties. The translation lists are
 * filled later by an asynchronous request. The UI helpers post to a main-looper Handler, so they
 * work from any thread.
 */
package com.rentedex.changting.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * App-wide state and helpers. Every server address defaults to its stand-in on loopback and can be
 * moved with the system property "changting.&lt;fieldName&gt;".
 */
public class Util {
    private static final String TAG = "Util";

    //服务器地址
    public static String serverUrl = setting("serverUrl", "http://127.0.0.1:18080");
    /**
     * Static fields are set in order, so this default is the value already resolved for serverUrl,
     * including any override.
     */
    public static String serverUrls = setting("serverUrls", serverUrl);
    public static String baseServerUrl = setting("baseServerUrl", "http://127.0.0.1:18080");
    public static String websocketServerUrl = setting("websocketServerUrl", "ws://127.0.0.1:18081");
    public static String signPalUrl = setting("signPalUrl", "http://127.0.0.1:18082");
    public static String vohBaseUrl = setting("vohBaseUrl", "http://127.0.0.1:18087");
    public static String mlAsrUrl = setting("mlAsrUrl", "ws://127.0.0.1:18081");
    public static String baiduRtAsrUrl = setting("baiduRtAsrUrl", "ws://127.0.0.1:18084");
    public static String iflytekRtasrUrl = setting("iflytekRtasrUrl", "ws://127.0.0.1:18085");
    public static String tencentAsrUrl = setting("tencentAsrUrl", "ws://127.0.0.1:18086");

    //文件保存路径
    private static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/changting/";
    /**
     * All storage paths sit under ROOT, the external storage path plus "changting/". Each ends
     * with a separator so file names can be added directly.
     */
    public static String upfFileSaveFilePath = ROOT + "upf/";
    public static String usernamePasswordFileName = "upf.txt";
    public static String recordSaveFilePath = ROOT + "record/";
    public static String recordTempFileSaveFilePath = ROOT + "temp/";
    public static String serviceStatusFileName = "serviceStatus.txt";
    //密码与用户名之间的分隔符（按正则使用，不含元字符）
    public static String splitText = "&&&&";

    //登录状态
    public static String session = "";
    /**
     * Reset to empty strings and false defaults only by the code that assigns them; nothing in
     * this class clears them on logout.
     */
    public static String loginedUsername = "";
    public static boolean isLogin = false;
    public static String password = "";

    //用户信息
    public static String userType = "";
    public static String userTypeName = "";
    public static String memberTime = "";
    public static String headerImageUrl = "";
    public static String usersIdentityAuthenticationStatus = "0";
    public static String serviceStuffIdentityAuthenticationStatus = "0";
    public static String serviceInfoShowType = "";
    public static String invitationCode = "";

    //翻译类型 {"id","name"} 与方言
    public static List<Map<String, String>> translationTypeList = null;
    /**
     * Null until requestTranslationTypeAndDialectInfo succeeds; readers must handle null, as
     * getTranslationTypeIdByName does.
     */
    public static List<String> dialectList = null;

    //功能状态
    public static boolean incomingServiceIsOn = false;
    public static boolean subtitleState = false;
    public static boolean subtitleStateEx = false;
    public static boolean subtitleStateMute = false;
    //抽奖活动对话框只弹一次
    public static boolean ggState = true;
    public static String currentRoles = "";
    public static String regionalismCode = "";
    public static int vipCountDownTime = 60000;
    /**
     * Set from the stored trial count and decremented by IflytekRasrService.startRecorder.
     */
    public static int vipRemainingNumber = 0;

    /**
     * Bound to the main looper, so posted toasts and dialogs run on the UI thread whatever thread
     * posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns def when the property "changting." + name is not set.
     */
    private static String setting(String name, String def) {
        return System.getProperty("changting." + name, def);
    }

    /**
     * 加载翻译类型和方言：{"result":"true","message":{"translationTypeList":[{"id","name"}],"dialectList":[..]}}
     */
    public static void requestTranslationTypeAndDialectInfo() {
        // The response is handled in the listener, so this method returns before the lists are
        // filled.
        CommonOkHttpUtils request = new CommonOkHttpUtils();
        request.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Any result other than "true", compared without case, is logged with the
                    // server's message, and the existing lists are left unchanged.
                    if (!json.optString("result").equalsIgnoreCase("true")) {
                        EsdLog.e(TAG, "翻译类型加载失败: " + json.optString("message"));
                        return;
                    }
                    // Going through toString accepts "message" both as a nested object and as a
                    // string holding JSON text.
                    JSONObject message = new JSONObject(json.get("message").toString());
                    JSONArray types = message.getJSONArray("translationTypeList");
                    JSONArray dialects = message.getJSONArray("dialectList");
                    // Built in locals and assigned only after both arrays parse, so a bad element
                    // leaves the previous lists in place.
                    List<Map<String, String>> typeList = new ArrayList<>();
                    for (int i = 0; i < types.length(); i++) {
                        Map<String, String> type = new HashMap<>();
                        type.put("id", types.getJSONObject(i).optString("id"));
                        type.put("name", types.getJSONObject(i).optString("name"));
                        typeList.add(type);
                    }
                    List<String> dialectTemp = new ArrayList<>();
                    for (int i = 0; i < dialects.length(); i++) {
                        dialectTemp.add(dialects.getString(i));
                    }
                    dialectList = dialectTemp;
                    translationTypeList = typeList;
                } catch (Exception e) {
                    EsdLog.e(TAG, "翻译类型加载失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure() {
                EsdLog.e(TAG, "翻译类型加载失败: 服务器连接失败");
            }
        });
        // A null form body; the path is relative, and CommonOkHttpUtils supplies the server.
        request.postFormAsynsRequest("/front/translationType/getTranslationTypeAndDialectInfo", null);
    }

    /**
     * Returns the id of the first entry whose name matches exactly. An unknown name, or lists not
     * loaded yet, gives "".
     */
    public static String getTranslationTypeIdByName(String name) {
        if (translationTypeList != null) {
            for (Map<String, String> type : translationTypeList) {
                if (type.get("name").equals(name)) return type.get("id");
            }
        }
        return "";
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 rounds to the nearest pixel. At density 2.0, 10.3dp gives 20.6 + 0.5 = 21.1,
        // which is cut to 21.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    /**
     * The reverse conversion with the same rounding: at density 2.0, 21px gives 10.5 + 0.5 = 11.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //任何线程都可调用
    public static void makeText(final Context context, final String text, final int duration) {
        // The context is held until the toast runs; an application context avoids holding a
        // finished Activity.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    /**
     * type "toast" 或 "alertDialog"；非Activity的context或已关闭的Activity改用toast。任何线程都可调用。
     */
    public static void showMessage(final String title, final String message, final String type, final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs on the main thread, so an Activity that starts
                // finishing after the call still falls back to a toast.
                if ("alertDialog".equals(type) && context instanceof Activity && !((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                            .setPositiveButton("确定", null).show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Looks up this app's own package; the checked exception is rethrown unchecked.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getAppVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getAppVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static void hideNavBar(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe reveal the bar for a moment, after which it hides again
        // without an app callback.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public static boolean checkIsNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getHHmmssSSS() {
        // Local time with no separators: 14:05:09.123 gives "140509123", always nine digits.
        return new SimpleDateFormat("HHmmssSSS").format(new Date());
    }
}
