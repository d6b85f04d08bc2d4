/*
 * Hosts the app's main screen, where a bottom RadioGroup picks one of five fragments and swaps it
 * into a single container. On creation it installs the crash handler, builds the tabs, hides the
 * title bar's back control and asks the server whether the installed version is current. The check
 * uses one of two endpoints depending on device model. If the server answers that it is not
 * current, a dialog offers to queue the APK through DownloadManager. Visibility of the translator
 * tab follows the shared static Util.userType and is checked again on every resume. Back only
 * finishes the activity when pressed twice within two seconds.
 */
package com.rentedex.changting;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CrashHandler;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.ui.home.HomeFragment;
import com.rentedex.changting.ui.order.OrderFragment;
import com.rentedex.changting.ui.seting.SetingFragment;
import com.rentedex.changting.ui.translator.TranslatorFragment;
import com.rentedex.changting.ui.video.VideoFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends TitleActivity, which supplies the getBack() control hidden in onCreate.
 */
public class MainActivity extends TitleActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set to this activity in onCreate, before any dialog, listener or network callback that
     * builds views or intents from it.
     */
    private Context context;
    private RadioGroup mTabRadioGroup;
    /**
     * Maps each tab RadioButton id to its fragment; all five fragments are created once in
     * initView and reused, so switching tabs never builds a new instance.
     */
    private SparseArray<Fragment> mFragmentSparseArray;
    /**
     * True only during the two seconds after a first back press; a second press in that window
     * finishes the activity.
     */
    private boolean isExit;

    /**
     * 弹出抽奖活动对话框（只弹一次）
     */
    private void showLotteryDialog() {
        // Util.ggState is shared static state; it is cleared before the dialog is built, so later
        // calls show nothing until something sets it back to true.
        if(Util.ggState==true){
            Util.ggState=false;
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("万人体验 抽手机大奖！")
                    .setMessage("\t\t\t\t\t五月二十日起每五天开一次奖，开奖时间上午10点，所有奖品抽完为止。奖品包括：华为手机、华为手环、无线门铃。"
                            + "活动期间，新用户注册、提交建议、邀请好友获取抽奖号码，抽奖号码获取方式如下：\n\n"
                            + "1.新用户注册可获得1个抽奖号码。\n"
                            + "2.用户首次提交建议可获得1个抽奖号码。\n"
                            + "3.邀请他人下载并注册，邀请人与被邀请人将各获得1个抽奖号码，不设上限。\n"
                            + "4.抽奖号码越多中奖几率越大。\n")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("立即参与抽奖", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button opens HtmlActivity with extra type "friends".
                            Intent intent = new Intent(context, HtmlActivity.class);
                            intent.putExtra("type", "friends");
                            startActivity(intent);
                        }
                    });
            // getButton only returns buttons once the dialog has been created, so the button
            // styling must come after show().
            AlertDialog dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(16);
            //修改AlertDialog载体之TextView文本样式
            try {
                // Reads the private mAlert controller and then its mTitleView and mMessageView
                // fields to restyle the title and message; if a field name does not exist,
                // NoSuchFieldException is caught and the dialog keeps its default look.
                Field mAlert = AlertDialog.class.getDeclaredField("mAlert");//AlertDialog为了封装，将Alert定义为私有，需要利用反射拿到这个mAlert
                mAlert.setAccessible(true);//开启可访问开关。
                Object mAlertController = mAlert.get(dialog);//通过反射获取在key=mAlert的value。
                Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
                mTitle.setAccessible(true);
                TextView mTitleView = (TextView) mTitle.get(mAlertController);//通过该对象获取到修改后的mTitleView
                mTitleView.setTextSize(40);
                mTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                mTitleView.setTextColor(Color.BLACK);

                Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
                mMessage.setAccessible(true);
                TextView mMessageView = (TextView) mMessage.get(mAlertController);
                mMessageView.setTextColor(Color.BLACK);
                mMessageView.setTextSize(14);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces the standard action bar content with the activity_main_title layout and shows only
     * that custom view; does nothing when the activity has no support action bar.
     */
    private void setActionBar() {
        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setCustomView(R.layout.activity_main_title);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setDisplayShowCustomEnabled(true);
            // Remove app icon
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash handler is installed before setContentView and initView, so failures during
        // layout and tab setup reach it too.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplication());
        context = this;


        setContentView(R.layout.activity_main);

        initView();

        // This is the root screen, so the back control from TitleActivity is hidden.
        getBack().setVisibility(View.GONE);


        // Build.MODEL is compared case-insensitively with "rk3288"; a match queries
        // /apk/checkDPNewVersion and every other model queries /apk/checkNewVersion, and both
        // share the same request and response handling.
        if ("rk3288".equalsIgnoreCase(Build.MODEL)) {
            checkDPNewVersion();
        } else {
            checkNewVersion();
        }
    }

    private void initView() {


        mTabRadioGroup = (RadioGroup) findViewById(R.id.tabs_rg);
        mFragmentSparseArray = new SparseArray<Fragment>();
        // Keys are the tab RadioButton ids, so the checked-change listener can look up the
        // fragment directly from checkedId.
        mFragmentSparseArray.append(R.id.today_tab, HomeFragment.newInstance(getString(R.string.BOTTOM_NAV_TITLE_HOME)));
        mFragmentSparseArray.append(R.id.record_tab, VideoFragment.newInstance(getString(R.string.BOTTOM_NAV_TITLE_VIDEO)));
        mFragmentSparseArray.append(R.id.order_tab, OrderFragment.newInstance(getString(R.string.BOTTOM_NAV_TITLE_ORDER)));
        mFragmentSparseArray.append(R.id.contact_tab, TranslatorFragment.newInstance(getString(R.string.BOTTOM_NAV_TITLE_TRANSLATOR)));
        mFragmentSparseArray.append(R.id.settings_tab, SetingFragment.newInstance(getString(R.string.BOTTOM_NAV_TITLE_MY)));


        // Shows the translator tab only for user types "2" and "3"; here the tab is never hidden,
        // that happens in onResume.
        if (Util.userType.equals("2") || Util.userType.equals("3")) {
            RadioButton btn_contact = (RadioButton) findViewById(R.id.contact_tab);
            btn_contact.setVisibility(View.VISIBLE);

        }

        mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,
                                         int checkedId) {
                // replace removes whichever fragment is in fragment_container and adds the stored
                // one for checkedId; the instance is reused, so any state it keeps in fields
                // survives the switch.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, mFragmentSparseArray.get(checkedId))
                        .commit();
            }
        });


        // The home fragment is added directly rather than through the listener, so it shows at
        // startup before any checked-change event fires.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, mFragmentSparseArray.get(R.id.today_tab))
                .commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Evaluated on every resume so that a change to Util.userType made while another screen
        // was in front shows or hides the tab both ways.
        if (Util.userType.equals("2") || Util.userType.equals("3")) {
            RadioButton btn_contact = (RadioButton) findViewById(R.id.contact_tab);
            btn_contact.setVisibility(View.VISIBLE);

        } else {
            RadioButton btn_contact = (RadioButton) findViewById(R.id.contact_tab);
            btn_contact.setVisibility(View.GONE);

        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: a press at 0 s shows the toast and sets isExit; a press at 1.5 s finishes; a
        // press at 2.5 s finds isExit reset and shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExit) {
                finish();
            } else {
                Util.makeText(this, "再按一次退出", Toast.LENGTH_SHORT);
                isExit = true;
                // Handler() binds to the looper of the calling thread, here the UI thread that
                // delivers key events, so the reset runs on the same thread that reads isExit.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            }
            // Consuming back here stops the default handling from closing the activity on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void checkDPNewVersion() {

        String url = Util.serverUrl + "/apk/checkDPNewVersion";

        EsdLog.i(TAG, "当前版本：" + Util.getAppVersionName(this));
        // A new CommonOkHttpUtils is used per check, and the listener is registered before
        // postFormAsynsRequest so the response has a receiver.
        CommonOkHttpUtils okUtils = new CommonOkHttpUtils();
        okUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The response body is read in full as a string; an IOException from reading
                    // it or a JSONException from parsing is caught below, and no dialog appears.
                    JSONObject json = new JSONObject(response.body().string());
                    Log.d(TAG, "是否是最新版本: " + json);
                    // isNew is compared through toString(), so both a JSON boolean false and the
                    // string "false" start the update flow; a missing key throws JSONException and
                    // lands in the catch.
                    if (json.get("isNew").toString().equals("false")) {
                        EsdLog.i(TAG, "isNew: " + json.get("isNew"));

                        // Final so the download click listener nested inside can read it.
                        final String apkPath = json.get("apkPath").toString();

                        // Dialog creation is posted to the main looper so it runs on the UI
                        // thread, whatever thread delivers this callback.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("更新提示");
                                builder.setMessage("“检查到新版本”是否更新!");
                                builder.setCancelable(true);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface v, int which) {
                                        // Downloads with a visible notification, not over roaming,
                                        // into the app's external-files Downloads directory as
                                        // changTing.apk; the id returned by enqueue is not kept.
                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkPath));
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                        request.setTitle("畅听无碍");
                                        request.setDescription("正在下载畅听无碍最新版本...");
                                        request.setAllowedOverRoaming(false);
                                        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "changTing.apk");

                                        DownloadManager manager = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                                        manager.enqueue(request);
                                    }
                                });
                                // Cancel does nothing beyond the dialog's own dismissal.
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                builder.show();
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onFailure() {

            }
        });

        // The current versionCode and versionName are sent as form fields for the server to
        // compare against.
        Map<String, String> map = new HashMap<>();
        map.put("versionCode", String.valueOf(Util.getAppVersionCode(this)));
        map.put("versionName", Util.getAppVersionName(this));

        okUtils.postFormAsynsRequest(url, map);
    }

    /**
     * Same flow as checkDPNewVersion, differing only in the /apk/checkNewVersion endpoint.
     */
    private void checkNewVersion() {

        String url = Util.serverUrl + "/apk/checkNewVersion";

        EsdLog.i(TAG, "当前版本：" + Util.getAppVersionName(this));
        CommonOkHttpUtils okUtils = new CommonOkHttpUtils();
        okUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Log.d(TAG, "是否是最新版本: " + json);
                    if (json.get("isNew").toString().equals("false")) {
                        EsdLog.i(TAG, "isNew: " + json.get("isNew"));

                        final String apkPath = json.get("apkPath").toString();

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("更新提示");
                                builder.setMessage("“检查到新版本”是否更新!");
                                builder.setCancelable(true);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface v, int which) {
                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkPath));
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                        request.setTitle("畅听无碍");
                                        request.setDescription("正在下载畅听无碍最新版本...");
                                        request.setAllowedOverRoaming(false);
                                        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "changTing.apk");

                                        DownloadManager manager = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                                        manager.enqueue(request);
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                builder.show();
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onFailure() {

            }
        });

        Map<String, String> map = new HashMap<>();
        map.put("versionCode", String.valueOf(Util.getAppVersionCode(this)));
        map.put("versionName", Util.getAppVersionName(this));

        okUtils.postFormAsynsRequest(url, map);
    }


    // 从文件里面读取录服务的状态
    private void readServiceStatusFromFile() {
        // The path is the plain concatenation of Util.recordTempFileSaveFilePath and
        // Util.serviceStatusFileName; a missing file means the service is treated as off.
        File file = new File(Util.recordTempFileSaveFilePath + Util.serviceStatusFileName);
        if(!file.exists()) {
            Util.incomingServiceIsOn = false;
            return;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // available() is taken as the file size and one read fills buf; the bytes are decoded
            // with the default charset and compared with "on" ignoring case, so "ON" matches but
            // "on\n" does not.
            byte[] buf = new byte[inputStream.available()];
            inputStream.read(buf);
            String status = new String(buf);
            if (status.equalsIgnoreCase("on")) {
                Util.incomingServiceIsOn = true;  // 改变录音监听功能的状态

                // Only the "on" state starts MainWorkService; any other content just records the
                // flag as off.
                Intent intent = new Intent(context, MainWorkService.class);
                startService(intent);

            } else {
                Util.incomingServiceIsOn = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
}
