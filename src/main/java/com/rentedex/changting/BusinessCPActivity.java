/*
 * Sets up a business screen with navigation buttons, a collapsible menu, a confirmed logout and
 * two background server calls. onCreate loads the layout, starts an image request for
 * Util.loginedUsername, wires the click listeners, then starts a version check and logs attached
 * USB devices. Both requests go through a CommonOkHttpUtils with a registered OkHttpListener. The
 * image result reaches the screen through imageHandler, and the update prompt through a Runnable
 * posted to the main looper. menuShown is the only UI state shared between taps. Logout changes
 * the static login fields in Util only after LoginOkHttp reports success.
 */
package com.rentedex.changting;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;
import com.rentedex.changting.sy.UndActicity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call builds its own client object, so this instance shares only context and
 * menuShown between its callbacks.
 */
public class BusinessCPActivity extends Activity {

    private static final String TAG = "BusinessCPActivity";
    private Activity activity;
    private String confirm, cancel;
    private Context context;
    private String phoneNum;
    private ImageView iv;
    /**
     * Records whether the dkgjt toggle last showed the four menu entries. It starts false, so the
     * first tap always makes them VISIBLE, whatever the layout gave them.
     */
    private boolean menuShown=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.ACTIVITY_TITLE_INFO);
        Util.hideNavBar(this);
        this.setContentView(R.layout.activity_businesscpl);

        // Must be set before getImg and the listeners run, because the callbacks, dialogs and
        // Intents below read context. Inside an anonymous class, this would refer to the anonymous
        // object instead.
        this.context = this;
        // Runs after setContentView, so R.id.iv already exists when imageHandler looks it up. The
        // reply arrives later and does not hold up the rest of onCreate.
        getImg();

        // Null when the launching Intent carries no phoneNum extra. The image request uses
        // Util.loginedUsername, not this value.
        phoneNum = getIntent().getStringExtra("phoneNum");
        // The three fixed buttons each start a screen with a bare Intent and no extras, and leave
        // this activity running beneath it.
        Button signListButton = (Button) findViewById(R.id.sign_detail_call);
        signListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, SignListActivity.class);
                startActivity(intent);
            }
        });
        Button talkButton = (Button) findViewById(R.id.sign_detail_call1);
        talkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, TalkActivity.class);
                startActivity(intent);
            }
        });
        Button avatarButton = (Button) findViewById(R.id.sign_detail_call2);
        avatarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, UndActicity.class);
                startActivity(intent);
            }
        });

        // The next four entries make up the menu that dkgjt shows and hides. qhdp and qhpb open
        // the sibling business screens as new instances on top of this one.
        findViewById(R.id.qhdp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BusinessActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.qhpb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BusinessPBActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.hyzt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent  intent = new Intent(context,  WXPayaActivity.class);

                startActivity(intent);
            }
        });
        // Tapping logout only opens the confirmation dialog in showAlert. Nothing is sent until
        // the user confirms.
        findViewById(R.id.loginOuta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert("提示", "确认退出？");
            }
        });
        findViewById(R.id.dkgjt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Example: with menuShown false, a tap sets hyzt, loginOuta, qhdp and qhpb to
               // VISIBLE and flips the flag to true. The next tap sets all four to GONE, so they
               // stop taking layout space, and resets the flag to false.
               if (!menuShown) {
                   findViewById(R.id.hyzt).setVisibility(View.VISIBLE);
                   findViewById(R.id.loginOuta).setVisibility(View.VISIBLE);
                   findViewById(R.id.qhdp).setVisibility(View.VISIBLE);
                   findViewById(R.id.qhpb).setVisibility(View.VISIBLE);
                   menuShown=true;
               }else {
                   findViewById(R.id.hyzt).setVisibility(View.GONE);
                   findViewById(R.id.loginOuta).setVisibility(View.GONE);
                   findViewById(R.id.qhdp).setVisibility(View.GONE);
                   findViewById(R.id.qhpb).setVisibility(View.GONE);
                   menuShown=false;
               }
            }
        });
        // Both calls run on every onCreate, so each time the activity is recreated the version
        // check repeats and can show the update dialog again.
        checkNewVersion();
        //打印已连接的USB设备
        detectUsbDeviceWithUsbManager();

    }

    /**
     * 打印已连接的USB设备列表
     */
    private void detectUsbDeviceWithUsbManager(){
        // Diagnostic only: no device is opened and no permission is requested. An empty device map
        // logs nothing.
        UsbManager usbManager=(UsbManager)getSystemService(USB_SERVICE);
        HashMap<String,UsbDevice> deviceList=usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> stringUsbDeviceEntry : deviceList.entrySet()) {
            // Each log line pairs the map key with the UsbDevice's toString text.
            Log.d(TAG, "detectUsbDeviceWithUsbManager: " + stringUsbDeviceEntry.getKey() + ", " + stringUsbDeviceEntry.getValue());
        }

    }
    private void checkNewVersion(){
        // This screen asks the CP endpoint, while BusinessPBActivity asks checkDPNewVersion. The
        // current versionCode and versionName travel as form fields.
        String url =Util.serverUrl+"/apk/checkCPNewVersion" ;
        EsdLog.i(TAG, "当前版本："+Util.getAppVersionName(this));

        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        // The listener is registered before postFormAsynsRequest so the reply has a receiver. The
        // dialog is posted to the main looper so that it is built on the UI thread, whichever
        // thread delivers onResponse.
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Log.d(TAG, "是否是最新版本: "+json);
                    // Comparing toString with "false" accepts a JSON boolean false as well as the
                    // string "false". Any other value, true included, shows nothing. A missing
                    // isNew key throws JSONException, which the catch below handles.
                    if(json.get("isNew").toString().equals("false")){
                        EsdLog.i(TAG,"isNew: "+json.get("isNew"));

                        // Read before posting and kept final so the Runnable and click listener
                        // can capture it. A missing apkPath key throws here, and no dialog
                        // appears.
                        final String apkPath=json.get("apkPath").toString();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("更新提示");
                                builder.setMessage("“检查到新版本”是否更新!");
                                //设置是否允许对话框取消
                                builder.setCancelable(true);
                                //设置正面按钮
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The DownloadManager.Request constructor accepts only
                                        // http and https URIs. Any other apkPath throws inside
                                        // this click handler.
                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkPath));
                                        //设置通知的显示类型，下载进行时显示通知
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                        // 设置通知栏的标题，如果不设置，默认使用文件名
                                        request.setTitle("畅听无碍");
                                        // 设置通知栏的描述
                                        request.setDescription("正在下载畅听无碍最新版本...");
                                        // 不允许漫游时下载
                                        request.setAllowedOverRoaming(false);
                                        // 设置下载文件保存的路径和文件名
                                        String fileName  = "changTing.apk";
                                        // Every update is saved under the same fixed name in the
                                        // app's external Downloads folder.
                                        request.setDestinationInExternalFilesDir(context,
                                                Environment.DIRECTORY_DOWNLOADS,fileName);

                                        // enqueue returns an id that is not kept, so this class
                                        // neither follows progress nor reacts when the download
                                        // ends. The system notification is the only feedback.
                                        DownloadManager downloadManager= (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                        // 添加一个下载任务
                                        downloadManager.enqueue(request);
                                    }
                                });
                                //设置反面按钮
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    // Nothing happens besides the dialog closing itself after the
                                    // click.
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {


                                    }
                                });
                                builder.show();
                            }
                        });


                    }

                } catch (IOException e) {
                    // Read and parse errors are only logged. The user sees nothing, and the check
                    // is not retried.
                    e.printStackTrace();
                    EsdLog.e(TAG,e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    EsdLog.e(TAG,e.getMessage());
                } }

            // A failed request is silent: no dialog and no log.
            @Override
            public void onFailure() {

            }
        });
        //初始化form中的数据信息
        Map<String, String> params = new HashMap<>();
        // versionCode is sent as decimal text, e.g. 12 becomes "12".
        params.put("versionCode",String.valueOf(Util.getAppVersionCode(this)));
        params.put("versionName",Util.getAppVersionName(this));

        //执行请求、提交请求、发送请求
        commonOkHttpUtils.postFormAsynsRequest(url, params);



    }


    //退出提示
    private void showAlert(String text, String message) {
        // Each tap builds a fresh CustomDialog. Cancelling only shows a toast and leaves the login
        // state untouched.
        CustomDialog confirmDialog = new CustomDialog(context);
        confirmDialog.setTitle(text);
        confirmDialog.setMessage(message);
        confirmDialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                Util.makeText(context, "取消成功！", Toast.LENGTH_LONG);
            }
        });
        // Nothing local is cleared until the server answers, so a failed request leaves the user
        // logged in.
        confirmDialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                //联网发送登出退出消息

                LoginOkHttp loginOkHttp = new LoginOkHttp();
                // Registered before loginOut so the reply reaches this listener.
                loginOkHttp.registerListener(new OkHttpListener() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            JSONObject json = new JSONObject(response.body().string());

                            // equalsIgnoreCase accepts a boolean true as well as "true" or "TRUE".
                            // Any other result ends silently, with no toast and no navigation.
                            if (json.get("result").toString().equalsIgnoreCase("true")) {
                                // These are static Util fields, so every class that reads them
                                // sees the logged-out values from now on.
                                Util.isLogin = false;
                                Util.loginedUsername = "";
                                Util.session = "";
                                // The path joins two Util values directly, so one of them must
                                // carry the separator. A file that does not exist is simply
                                // skipped.
                                File file = new File(Util.upfFileSaveFilePath + Util.usernamePasswordFileName);
                                if (file.exists())
                                    file.delete();

                                //跳转到登录界面
                                Intent intent = new Intent(context, LoginActivity.class);
                                // Started through context with FLAG_ACTIVITY_NEW_TASK. This
                                // activity is not finished here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);

                                Util.showMessage("", "成功退出!", "toast", context);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that cannot be read or parsed gives the same retry message,
                            // and login state stays as it was.
                            Util.showMessage("", "退出失败，请稍后重试！", "toast", context);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Util.showMessage("", "退出失败，请稍后重试！", "toast", context);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Reached when the logout request itself fails; local state is again left
                        // untouched.
                        Util.showMessage("", "请求失败，请稍后重试！", "toast", context);
                    }
                });
                loginOkHttp.loginOut();

            }
        });
        confirmDialog.show();
    }
    /**
     * Asks the server for an image tied to Util.loginedUsername. The response's message value is
     * passed to imageHandler, so the network callback never touches views.
     */
    private void getImg() {
        //获取图片
        CommonOkHttpUtils imageOkHttp = new CommonOkHttpUtils();
        imageOkHttp.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                // The HTTP status is logged before parsing. A non-success body still goes through
                // the same JSON parse.
                EsdLog.i(TAG, "================================" + response.code());
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    EsdLog.i(TAG, json);

                    Message msg = Message.obtain();
                    // obj carries whatever message holds. imageHandler later casts it to
                    // JSONObject.
                    msg.obj = json.get("message");
                    imageHandler.sendMessage(msg);

                } catch (Exception e) {
                    // Any failure, including a missing message key, ends here after the stack
                    // trace. The ImageView keeps what the layout gave it.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }
        });

        //初始化form中的数据信息
        String url = Util.serverUrl + "/front/serviceStuff/getImg";
        Map<String, String> params = new HashMap<>();
        // If loginedUsername is empty, as after logout, the request still goes out with an empty
        // value.
        params.put("phoneNum", Util.loginedUsername);

        //执行请求、提交请求、发送请求
        imageOkHttp.postFormAsynsRequest(url, params);
    }
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs this
     * activity, normally the main thread. That lets handleMessage call findViewById and Glide.
     */
    Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj.toString() != "null") {
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    // getString returns the text "null" when code holds JSON null. The next check
                    // skips that case and leaves the view unchanged.
                    String code= json.getString("code");
                    if (!"null".equals(code)){
                        ImageView iv = (ImageView) findViewById(R.id.iv);
                        // The URL is Util.baseServerUrl with code appended directly, e.g. a code
                        // of a.png follows the base with nothing between, so one side must hold
                        // the separator. Glide then loads the image into iv.
                        Glide.with(context).load(Util.baseServerUrl + code).into(iv);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } }};
}
