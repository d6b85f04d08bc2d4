/*
 * Business-side home screen. onCreate starts three background tasks: a version check, an image
 * fetch and a USB device log. It also wires buttons that open other activities and a toggle that
 * shows or hides four menu buttons. Network replies come back through OkHttpListener callbacks.
 * They reach the UI by posting a Runnable to the main looper (update dialog) or by sending a
 * Message to imageHandler (image). Logout goes through a CustomDialog confirm, then
 * LoginOkHttp.loginOut. A "true" result clears the Util session fields and deletes a stored file.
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
import com.rentedex.changting.sy.UnaActicity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessActivity extends Activity {
    private static final String TAG = "BusinessActivity";
    private String cancel, confirm;
    private Activity activity;
    private Context context;
    private String phoneNum;
    private ImageView iv;

    /**
     * Tracks whether hyzt, loginOuta, qhpb and qhcp are visible; it starts false, so the first
     * dkgjt tap sets them VISIBLE.
     */
    private boolean menuShown = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.ACTIVITY_TITLE_INFO);
        Util.hideNavBar(this);
        setContentView(R.layout.activity_businessl);
        // Assigned before the requests below, because their callbacks and the click listeners all
        // build intents and dialogs from it.
        context = BusinessActivity.this;
        // Null when the launching intent has no such extra. getImg sends Util.loginedUsername, not
        // this value.
        phoneNum = getIntent().getStringExtra("phoneNum");
        // These three calls return right away; the two network replies arrive later in their
        // listeners.
        checkNewVersion();
        getImg();
        detectUsbDeviceWithUsbManager();
        findViewById(R.id.loginOuta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert("提示", "确认退出？");
            }
        });
        Button signListButton = (Button) this.findViewById(R.id.sign_detail_call);
        signListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SignListActivity.class);
                startActivity(intent);
            }
        });
        Button talkButton = (Button) this.findViewById(R.id.sign_detail_call1);
        talkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TalkActivity.class);
                startActivity(intent);
            }
        });
        Button unaButton = (Button) this.findViewById(R.id.sign_detail_call2);
        unaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UnaActicity.class);
                startActivity(intent);
            }
        });



        findViewById(R.id.hyzt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WXPayaActivity.class);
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


        findViewById(R.id.qhcp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BusinessCPActivity.class);
                startActivity(intent);
            }
        });


        findViewById(R.id.dkgjt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the same four views between VISIBLE and GONE and keeps menuShown
                // in step with them.
                if (menuShown == false) {

                    findViewById(R.id.hyzt).setVisibility(View.VISIBLE);
                    findViewById(R.id.loginOuta).setVisibility(View.VISIBLE);
                    findViewById(R.id.qhpb).setVisibility(View.VISIBLE);
                    findViewById(R.id.qhcp).setVisibility(View.VISIBLE);
                    menuShown = true;
                } else {
                    findViewById(R.id.hyzt).setVisibility(View.GONE);
                    findViewById(R.id.loginOuta).setVisibility(View.GONE);
                    findViewById(R.id.qhpb).setVisibility(View.GONE);
                    findViewById(R.id.qhcp).setVisibility(View.GONE);
                    menuShown = false;
                }
            }
        });


    }

    private void detectUsbDeviceWithUsbManager() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // getDeviceList maps device names to attached USB devices; the entries are only logged,
        // and an empty map logs nothing.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> stringUsbDeviceEntry : deviceList.entrySet()) {
            Log.d(TAG, "detectUsbDeviceWithUsbManager: " + stringUsbDeviceEntry.getKey() + ", " + stringUsbDeviceEntry.getValue());
        }
    }

    private void checkNewVersion() {
        final String url = Util.serverUrl + "/apk/checkDPNewVersion";
        EsdLog.i(TAG, "当前版本：" + Util.getAppVersionName(this));
        CommonOkHttpUtils op = new CommonOkHttpUtils();
        op.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(final Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.d(TAG, "是否是最新版本: " + jsonObject);
                    // Only the exact string "false" offers an update. A reply without "isNew"
                    // throws JSONException, which is only logged.
                    if (jsonObject.get("isNew").toString().equals("false")) {
                        EsdLog.i(TAG, "isNew: " + jsonObject.get("isNew"));
                        // DownloadManager.Request accepts only http or https URIs, so apkPath must
                        // be a full URL of that kind.
                        final String apkPath = jsonObject.get("apkPath").toString();
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("更新提示");
                                builder.setMessage("“检查到新版本”是否更新!");
                                builder.setCancelable(true);

                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkPath));
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                        request.setTitle("畅听无碍");
                                        request.setDescription("正在下载畅听无碍最新版本...");
                                        request.setAllowedOverRoaming(false);
                                        // The APK is saved as changTing.apk in the app's own
                                        // external Downloads folder. enqueue only starts the
                                        // download; nothing here installs it.
                                        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "changTing.apk");

                                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                        downloadManager.enqueue(request);

                                    }
                                });

                                // An empty handler, so "取消" just closes the dialog.
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });


                                builder.show();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    EsdLog.e(TAG, e.getMessage());
                }
            }

            // A failed version check is ignored silently.
            @Override
            public void onFailure() {
            }
        });
        // The server receives the installed versionCode and versionName as form fields and decides
        // from them whether an update exists.
        Map<String, String> map = new HashMap<String, String>();
        map.put("versionCode", String.valueOf(Util.getAppVersionCode(this)));
        map.put("versionName", Util.getAppVersionName(this));
        op.postFormAsynsRequest(url, map);
    }

    private void showAlert(String tip, String msg) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(tip);
        dialog.setMessage(msg);
        // Cancelling only shows a toast; it sends no request.
        dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                Util.makeText(context, "取消成功！", Toast.LENGTH_LONG);
            }
        });
        dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                LoginOkHttp loginOkHttp = new LoginOkHttp();
                loginOkHttp.registerListener(new OkHttpListener() {
                    @Override
                    public void onResponse(final Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            String result = jsonObject.get("result").toString();
                            // Only a "true" result logs out: it clears isLogin, loginedUsername
                            // and session, then deletes the file if present. Any other result
                            // gives no message.
                            if (result.equalsIgnoreCase("true")) {
                                Util.isLogin = false;
                                Util.loginedUsername = "";
                                Util.session = "";
                                // The path is formed by joining the two Util fields as they are,
                                // with no separator added.
                                String path = Util.upfFileSaveFilePath + Util.usernamePasswordFileName;
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                                Intent intent = new Intent(context, LoginActivity.class);
                                // NEW_TASK is set because this callback starts the activity
                                // through the stored context instead of calling startActivity
                                // directly.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                Util.showMessage("", "成功退出!", "toast", context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Util.showMessage("", "退出失败，请稍后重试！", "toast", context);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Util.showMessage("", "退出失败，请稍后重试！", "toast", context);
                        }
                    }

                    @Override
                    public void onFailure() {
                        Util.showMessage("", "请求失败，请稍后重试！", "toast", context);
                    }
                });
                // Sends the logout request after the listener is in place, so the reply reaches
                // the handlers above.
                loginOkHttp.loginOut();
            }
        });
        dialog.show();
    }

    /**
     * 按登录手机号获取图片地址，交给 imageHandler 显示
     */
    private void getImg() {
        final CommonOkHttpUtils op = new CommonOkHttpUtils();
        op.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(final Response response) {
                // Logs the HTTP status code. The body is parsed whatever the code is.
                EsdLog.i(TAG, "================================" + response.code());
                JSONObject result;
                try {
                    result = new JSONObject(response.body().string());
                    EsdLog.i(TAG, result);
                    Message message = Message.obtain();
                    // Hands the value of "message" to imageHandler, which expects a JSON object
                    // with a "code" field. Any failure while reading or parsing the body is caught
                    // here and only printed.
                    message.obj = result.get("message");
                    imageHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
            }
        });
        // 向server端发送的请求url
        final String url = Util.serverUrl + "/front/serviceStuff/getImg";
        Map<String, String> map = new HashMap<String, String>();
        // The lookup key is the logged-in username, sent as phoneNum.
        map.put("phoneNum", Util.loginedUsername);
        op.postFormAsynsRequest(url, map);
    }


    /**
     * 收到图片地址后加载到 R.id.iv
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // imageHandler is created as a field while the activity is constructed on the main
            // thread, so this runs on the UI thread.
            super.handleMessage(msg);
            if(msg.obj.toString() != "null") {
                try {
                    // Casts the object taken from the reply, so "message" must be a JSON object
                    // for this to work.
                    JSONObject json = (JSONObject) msg.obj;
                    String code = json.getString("code");
                    if(code != "null") {
                        ImageView view = (ImageView) BusinessActivity.this.findViewById(R.id.iv);
                        // The image address is baseServerUrl joined directly with code. Glide
                        // loads it asynchronously into R.id.iv.
                        Glide.with(context).load(Util.baseServerUrl+code).into(view);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


}
