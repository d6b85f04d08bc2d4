/*
 * Builds the user's personal-center screen: onCreateView inflates the layout, loads the avatar,
 * sends a statistics request in the background and wires each row to an activity or dialog, while
 * onResume refreshes the login, review and role text from shared Util fields. Network replies
 * arrive in OkHttpListener callbacks, which parse the JSON and pass the result in a Message to a
 * Handler that writes the TextViews. The verification row's text and click action are chosen from
 * Util.usersIdentityAuthenticationStatus. Logout and account cancellation both go through
 * showAlert, whose confirm button calls loginOut and, on a true result, clears the Util login
 * fields and the stored credential file.
 */
package com.rentedex.changting.ui.seting;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.rentedex.changting.AboutActivity;
import com.rentedex.changting.AdviceActivity;
import com.rentedex.changting.EvaluateActivity;
import com.rentedex.changting.HtmlActivity;
import com.rentedex.changting.LoginActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.SubtitleActivity;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.UserRoleActivity;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.ocr.IDCardActivity;
import com.rentedex.changting.rasr.RASRActivity;
import com.rentedex.changting.service.LoginOkHttp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//个人中心
public class SetingFragment extends Fragment {

    /**
     * Log tag shared by the Log and EsdLog calls in this class.
     */
    private static final String TAG = "SetingFragment";
    /**
     * Argument key under which newInstance stores its text.
     */
    private static final String ARG_SHOW_TEXT = "text";
    /**
     * Inflated layout, set in onCreateView; onResume, showAlert and every click listener find
     * views through it, so none of them may run before onCreateView.
     */
    private View root;
    private TextView translationPersonCount;
    private TextView callCount;
    private TextView connectCount;
    /**
     * Shows Util.userTypeName; it is set in onCreateView and set again in every onResume, so a
     * role changed in UserRoleActivity shows on return.
     */
    private TextView current_Role;
    private TextView switch_roles;
    /**
     * Taken from getContext() in onCreateView and reused later by network callbacks, dialogs and
     * toasts.
     */
    private Context context;

    /**
     * Made with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment; getSignRecords posts the statistics JSON here, so the three
     * counters are written on that thread.
     */
    Handler getSignRecordsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // msg.obj is the JSONObject from getSignRecords, turned back into text and parsed
                // again. All three get calls run before any setText, so one missing key throws
                // JSONException and leaves every counter unchanged.
                JSONObject jsonObject = new JSONObject(msg.obj.toString());
                String translationDuration = jsonObject.get("translationDuration").toString();
                String callCountText = jsonObject.get("callCount").toString();
                String connectCountText = jsonObject.get("connectCount").toString();
                translationPersonCount.setText(translationDuration);
                callCount.setText(callCountText);
                connectCount.setText(connectCountText);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "handleMessage: json 转换失败" );
            }
        }
    };

    /**
     * Verification row (R.id.ocr_ctr). Its text and click listener are replaced by onCreateView
     * and onResume, and its text by getAuthenticationStatusHandler.
     */
    TextView tv_auth;

    /**
     * Receives the identityStatus string from getAuthenticationStatus. Status "0", or any value
     * outside "0" to "3", leaves the current text as it is; this handler changes only the text,
     * never the click listener.
     */
    Handler getAuthenticationStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String status = msg.obj.toString();
            EsdLog.i(TAG, "getAuthenticationStatusHandler: " + msg.obj.toString());
            if (status.equals("0")) {
            } else if (status.equals("1")) {
                tv_auth.setText("认证中");
            } else if (status.equals("2")) {
                tv_auth.setText("已实名");
            } else if (status.equals("3")) {
                tv_auth.setText("认证失败");
            }
        }
    };

    /**
     * Request code passed to startActivityForResult for the role and ID-card screens.
     */
    private int AUTH_RESULT = 200;

    // 将文字显示
    // 可以参考 setArguments
    public static SetingFragment newInstance(String text) {
        // Stores text under ARG_SHOW_TEXT in the arguments Bundle, which the framework keeps when
        // it re-creates the fragment.
        SetingFragment fragment = new SetingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOW_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static helper that lets network callbacks show a long toast when all they have is a Context.
     */
    private static void sendToastMsg(String message, Context context){
        // Util.makeText shows the toast on the main thread, so the calling worker thread returns.
        Util.makeText(context,message,Toast.LENGTH_LONG);
    }

    /**
     * Posts username as the userName form field to the statistics endpoint and, on success, hands
     * the parsed JSON to getSignRecordsHandler. Each call makes a new CommonOkHttpUtils and
     * registers the listener before postFormAsynsRequest, so a listener is in place when the reply
     * comes.
     */
    private void getSignRecords(String username) {
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            // 请求成功时回调此方法
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG, "================================" + response.code());

                try {
                    // An OkHttp response body can be read only once, so it is parsed right away.
                    // If the body can't be read or the JSON is invalid, the catch below shows a
                    // toast and the counters stay as they are.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    EsdLog.i(TAG, jsonObject);

                    Message msg = Message.obtain();
                    msg.obj = jsonObject;
                    getSignRecordsHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendToastMsg("请求失败，请联系软件维护人员！",context);
                }
            }

            // 请求失败时回调此方法
            @Override
            public void onFailure() {
                // A connection failure is only logged; the counters keep their layout text.
                EsdLog.i(TAG, "================================onFailure");
            }
        });
        String statisticsUrl = Util.serverUrl+"/front/signLanguage/getStatisticsInfo";

        Map<String, String> map = new HashMap<>();

        map.put("userName", username);
        // 请求接口
        commonOkHttpUtils.postFormAsynsRequest(statisticsUrl, map);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the server for the logged-in user's verification status, posting Util.loginedUsername
     * as userName, and passes only the identityStatus string on to getAuthenticationStatusHandler.
     */
    private void getAuthenticationStatus() {
        EsdLog.i(TAG, "getAuthenticationStatus : 请求实名状态");
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            // 请求成功时回调此方法
            @Override
            public void onResponse(Response response) {

                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    EsdLog.i(TAG, "identityStatus : " + jsonObject);
                    // get throws JSONException when identityStatus is missing; that goes to the
                    // outer catch, which shows the error toast and leaves tv_auth alone.
                    String identityStatus = jsonObject.get("identityStatus").toString();
                    EsdLog.i(TAG, "identityStatus : " + identityStatus);
                    try {
                        EsdLog.i(TAG, jsonObject);

                        Message msg = Message.obtain();
                        msg.obj = identityStatus;
                        getAuthenticationStatusHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendToastMsg("请求失败，请联系软件维护人员！",context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Util.showMessage("", "预约信息提交发生错误!", "toast", context);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "预约信息提交发生错误!", "toast", context);
                }
            }

            // 请求失败时回调此方法
            @Override
            public void onFailure() {
                // A transport failure shows a toast and leaves tv_auth with its current text.
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", context);
            }
        });
        String statusUrl = Util.serverUrl+"/front/usersIdentityAuthentication/getAuthenticationStatus";
        Map<String, String> map = new HashMap<>();
        map.put("userName", Util.loginedUsername);
        // 请求接口
        commonOkHttpUtils.postFormAsynsRequest(statusUrl, map);
    }

    //连续点击
    static final int COUNTS = 4;//点击次数
    /**
     * All clicks that open the hidden debug menu must fall within this many milliseconds.
     */
    static final long DURATION = 1000;//规定有效时间
    /**
     * The last COUNTS click times in uptime milliseconds, oldest at index 0.
     */
    long[] mHits = new long[COUNTS];

    /**
     * Records one click and shows settings_testCtrl once COUNTS clicks fall within DURATION,
     * working from those two constants.
     */
    private void continuousClick(int count, long time) {

        // Shifts each timestamp one slot left, dropping the oldest, before the new time is written
        // into the last slot.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
        //实现左移，然后最后一个位置更新距离开机的时间，如果最后一个时间和最开始时间小于DURATION，即连续COUNTS次点击
        mHits[mHits.length-1] = SystemClock.uptimeMillis();

        // With COUNTS 4 and DURATION 1000, clicks at 10000, 10200, 10500 and 10900 leave mHits[0]
        // at 10000, which is at least 10900 - 1000 = 9900, so the menu opens; had the first click
        // been at 9800, the test would fail.
        if (mHits[0] >= (SystemClock.uptimeMillis()-DURATION)) {
            // Clearing the array means a fifth quick click does not fire again; four new clicks
            // are needed.
            mHits = new long[COUNTS];//重新初始化数组
            Util.makeText(getActivity(),"连续点击了"+COUNTS+"次",Toast.LENGTH_LONG);
            root.findViewById(R.id.settings_testCtrl).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast needs the host activity to be a TitleActivity; any other host throws
     * ClassCastException before the layout is inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((TitleActivity) getActivity()).setTitle(R.string.BOTTOM_NAV_TITLE_MY);

        root = inflater.inflate(R.layout.fragment_seting, container, false);

        // Kept in a field because the listeners and callbacks below use it after this method has
        // returned.
        context = getContext();

        ImageView userIcon = root.findViewById(R.id.userIcon);

        // Crops the avatar to fill the view, then rounds its corners with a 100-pixel radius.
        RequestOptions requestOptions = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(100));

        // Glide ties this load to the activity's lifecycle, so it is dropped if the activity is
        // destroyed first.
        Glide.with(getActivity()).load(Util.headerImageUrl).apply(requestOptions).into(userIcon);

        //打开调试菜单
        root.findViewById(R.id.settings_openCtl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuousClick(COUNTS, DURATION);
            }
        });

        // These three views must be found before getSignRecords runs, since its handler writes
        // into them.
        translationPersonCount = root.findViewById(R.id.translationPersonCount);
        callCount = root.findViewById(R.id.callCount);
        connectCount = root.findViewById(R.id.connectCount);

        // 获取统计的信息
        getSignRecords(Util.loginedUsername);

        switch_roles = root.findViewById(R.id.switch_roles);
        switch_roles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without storage read permission this only shows a notice, whose OK button just
                // closes it; no permission request is made here.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //权限还没有授予，提示用户开启
                    new AlertDialog.Builder(context).setTitle("权限").setMessage("请开启存储权限").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                } else {

                    Intent intent = new Intent(root.getContext(), UserRoleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("from", "setting");
                    // Opens the role screen with the extra from=setting and request code
                    // AUTH_RESULT.
                    startActivityForResult(intent, AUTH_RESULT);
                }
            }
        });
        current_Role = root.findViewById(R.id.current_Role);
        current_Role.setText(Util.userTypeName);


        // Util.usersIdentityAuthenticationStatus is read once here and must not be null, since
        // equals is called on it. "0" and "3" open ID-card capture; "1" and "2" show an
        // information dialog.
        tv_auth = root.findViewById(R.id.ocr_ctr);
        //判断是否实名 设置点击事件

        if (Util.usersIdentityAuthenticationStatus.equals("0")) {
            tv_auth.setText("实名认证");

            tv_auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(root.getContext(), IDCardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Status "0" starts IDCardActivity for a result under AUTH_RESULT, while
                    // status "3" below uses plain startActivity.
                    startActivityForResult(intent,AUTH_RESULT);
                }
            });

        } else if (Util.usersIdentityAuthenticationStatus.equals("1")) {
            tv_auth.setText("实名认证审核中");
            tv_auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // 标题
                    builder.setTitle("提示:");

                    // message
                    builder.setMessage("正在进行实名认证, 请等待认证结果!");

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // 显示
                    builder.show();
                }
            });

        } else if (Util.usersIdentityAuthenticationStatus.equals("2")) {
            tv_auth.setText("已实名认证");
            tv_auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // 标题
                    builder.setTitle("提示:");

                    // message
                    builder.setMessage("实名认证已完成!");

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // 显示
                    builder.show();
                }
            });
        } else if (Util.usersIdentityAuthenticationStatus.equals("3")) {
            tv_auth.setText("实名认证失败");
            tv_auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(root.getContext(), IDCardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                }
            });
        }

        //意见建议
        root.findViewById(R.id.invite_yjjy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, AdviceActivity.class);
                startActivity(intent);
            }
        });

        //邀请好友
        root.findViewById(R.id.invite_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HtmlActivity.class);
                // These HtmlActivity rows differ only in their type extra: friends here, then
                // privacy and faq below.
                intent.putExtra("type", "friends");
                startActivity(intent);
            }
        });

        //服务协议
        root.findViewById(R.id.message_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HtmlActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
            }
        });

        //常见问题
        root.findViewById(R.id.FAQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HtmlActivity.class);
                intent.putExtra("type", "faq");
                startActivity(intent);

            }
        });

        //我们的信息
        root.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
            }
        });


        root.findViewById(R.id.tele).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RASRActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.sszm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SubtitleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        //点击评价
        root.findViewById(R.id.eval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Evaluation depends on Util.isLogin: a logged-out user gets the login screen
                // instead, started from the root view's context.
                if (!Util.isLogin) {
                    Intent intent = new Intent(root.getContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    root.getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(root.getContext(), EvaluateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // R.id.ocr_ctr is the same view as tv_auth: only a status none of the branches above
        // handled gets this listener, which opens IDCardActivity.
        if (!tv_auth.hasOnClickListeners()) {
            root.findViewById(R.id.ocr_ctr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(root.getContext(), IDCardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }


        /**
         * 退出 账户
         */

        // 退出
        root.findViewById(R.id.loginOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout and account cancellation both open showAlert, each with its own text; the
                // confirm action is the same for both.
                showAlert("提示", "确认退出？");

            }
        });

        // 注销
        root.findViewById(R.id.cancelOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert("提示","是否注销该账户");
            }
        });

        return root;
    }

    /**
     * Runs after onCreateView each time the screen is shown and relies on root, tv_auth and
     * current_Role being set there. Only status "1" is applied again here; other statuses keep the
     * text and listener onCreateView chose.
     */
    @Override
    public void onResume() {
        super.onResume();

        //判断是否登录
        if (Util.isLogin) {
            ((TextView) root.findViewById(R.id.login)).setText(Util.loginedUsername);
            // Once logged in, the login row shows the username and ignores clicks; showAlert makes
            // it clickable again.
            root.findViewById(R.id.login).setClickable(false);
        }

        //判断是否实名 设置点击事件

        if (Util.usersIdentityAuthenticationStatus.equals("1")) {
            tv_auth.setText("实名认证审核中");
            tv_auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // 标题
                    builder.setTitle("提示:");

                    // message
                    builder.setMessage("正在进行实名认证, 请等待认证结果!");

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // 显示
                    builder.show();
                }
            });
        }
        current_Role.setText(Util.userTypeName);
    }

    /**
     * Shows a CustomDialog with the given title and message. Cancel only shows a toast; Confirm
     * sends the logout request through LoginOkHttp and resets the login row at once, without
     * waiting for the reply.
     */
    private void showAlert(String title,String message) {

        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                Util.makeText(context,"取消成功！",Toast.LENGTH_LONG);
            }
        });
        dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {

                LoginOkHttp loginOkHttp = new LoginOkHttp();

                loginOkHttp.registerListener(new OkHttpListener() {
                    // 请求成功时回调此方法
                    @Override
                    public void onResponse(Response response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // get throws JSONException when result is missing, which shows the
                            // failure toast; any value other than true (case ignored) does nothing
                            // at all.
                            String result = jsonObject.get("result").toString();

                            if (result.equalsIgnoreCase("true")) {

                                // Clears the shared login state that onResume and the eval row
                                // read, so the app treats the user as logged out.
                                Util.isLogin = false;

                                Util.loginedUsername = "";

                                Util.session = "";

                                //清除本地文件
                                File usernamePasswordFile = new File(Util.upfFileSaveFilePath + Util.usernamePasswordFileName);

                                if (usernamePasswordFile.exists()) {

                                    usernamePasswordFile.delete();
                                }

                                // Sends the user to the login screen only after the local state
                                // has been cleared.
                                Intent intent = new Intent(root.getContext(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                root.getContext().startActivity(intent);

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

                    // 请求失败时回调此方法
                    @Override
                    public void onFailure() {

                        // A transport failure leaves the Util state and the credential file as
                        // they were and only shows a toast.
                        Util.showMessage("", "请求失败，请稍后重试！", "toast", context);
                    }
                });

                // 请求接口

                loginOkHttp.loginOut();

                ((TextView) root.findViewById(R.id.login)).setText("点击登录");

                // Together with the text change above, this runs right after loginOut is called
                // and before its reply, so the row reads as logged out even if the request later
                // fails.
                root.findViewById(R.id.login).setClickable(true);
            }
        });
        dialog.show();
    }
}
