/*
 * Sends the app's account requests (SMS code, register or login, "qy" login, saved-credential auto
 * login, logout) to the server as asynchronous OkHttp calls. Every request method builds a form or
 * GET request, attaches the shared session cookie from Util.session when one exists, and enqueues
 * it on a fresh OkHttpClient. Each callback forwards the outcome to the single registered
 * OkHttpListener. While Util.session is still empty, each successful callback except logout's
 * first passes the response to saveSession. The saved cookie is then sent on every later request,
 * so getCode or a login normally runs before anything that needs the session.
 */
package com.rentedex.changting.service;

import android.content.Context;
import android.content.Intent;

import com.rentedex.changting.LoginActivity;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.SystemUtil;
import com.rentedex.changting.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginOkHttp {

    private static final String TAG = "LoginOkHttp";
    /**
     * Only one listener is held, and a later registerListener replaces the earlier one; while it
     * is null the requests still run but their results are dropped.
     */
    private OkHttpListener listener;

    /**
     * Copied once from Util.serverUrl when the class is initialised, so a later change to
     * Util.serverUrl does not reach requests made here.
     */
    private static String baseUrl = Util.serverUrl;

    /**
     * 注册OkHttp相关的请求结果监听器
     */
    public void registerListener(OkHttpListener listener) {
        this.listener = listener;
    }

    /**
     * 获取验证码
     */
    public void getCode(final String phoneNumber) {

        // Asks the server to send a verification code to phoneNumber; the reply is passed to the
        // listener without being read here.
        String codeUrl = baseUrl + "/sms/getCode";

        // 使用FormBody发送post请求
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("receiver", phoneNumber);
        formBody.add("requestProjectId", "YOUR_REQUEST_PROJECT_ID");
        // 创建请求
        Request codeRequest;
        // An empty string means no session yet, so the cookie header is added only when one was
        // saved; Util.session must not be null or equalsIgnoreCase throws.
        if (Util.session.equalsIgnoreCase("")) {
            codeRequest = new Request.Builder()
                    .url(codeUrl)
                    .post(formBody.build())
                    .build();
        } else {
            codeRequest = new Request.Builder()
                    .addHeader("cookie", Util.session)
                    .url(codeUrl)
                    .post(formBody.build())
                    .build();
        }


        OkHttpClient codeOkHttpClient = new OkHttpClient();

        // enqueue returns at once; OkHttp runs the callbacks on its own worker thread, so the
        // listener must not touch Android views directly.
        codeOkHttpClient.newCall(codeRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The session is stored only while none exists, so the first cookie captured is
                // kept and later Set-Cookie headers are ignored.
                if (Util.session.equalsIgnoreCase("")) {
                    saveSession(response);
                }
                if (listener != null) {
                    // Nothing here reads the response body, so reading and closing it is left to
                    // the listener.
                    listener.onResponse(response);
                }
            }
        });

    }

    /**
     * 登录或注册
     */
    public void requestLoginOrRegister(final String phoneNumber,
                                       final String code, Context context) {

        // Sends the phone number and SMS code together with device details to the register
        // endpoint; the caller learns the result only through the listener.
        String loginOrRegisterUrl = baseUrl + "/register";

        // 使用FormBody发送post请求
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("checkCode", code);
        formBody.add("username", phoneNumber);
        formBody.add("location", "测试地址暂时用不上");
        try {
            // SystemUtil.readKey is called twice, once for the log and once for the form; if it
            // throws, the serialNumber field is left out and the request is still sent.
            EsdLog.i(TAG, "Android系统序列号：" + SystemUtil.readKey());
            formBody.add("serialNumber", SystemUtil.readKey());
        } catch (IOException e) {
            e.printStackTrace();
        }
        EsdLog.i(TAG, "手机型号：" + SystemUtil.getSystemModel());
        formBody.add("systemModel", SystemUtil.getSystemModel());
        // 创建请求
        Request loginOrRegisterRequest;
        if (Util.session.equalsIgnoreCase("")) {
            loginOrRegisterRequest = new Request.Builder()
                    .url(loginOrRegisterUrl)
                    .post(formBody.build())
                    .build();
        } else {
            loginOrRegisterRequest = new Request.Builder()
                    .addHeader("cookie", Util.session)
                    .url(loginOrRegisterUrl)
                    .post(formBody.build())
                    .build();
        }

        OkHttpClient registerOkHttpClient = new OkHttpClient();
        registerOkHttpClient.newCall(loginOrRegisterRequest).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        if (Util.session.equalsIgnoreCase("")) {
                            saveSession(response);
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });

    }
    /**
     * Same request as requestLoginOrRegister, but fixed strings replace the serial number and
     * model read from SystemUtil, so no device lookup takes place.
     */
    public void requestLoginOrRegisterWithTestDevice(final String phoneNumber,
                                                     final String code, Context context) {

        String loginOrRegisterUrl = baseUrl + "/register";

        // 使用FormBody发送post请求
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("checkCode", code);
        formBody.add("username", phoneNumber);
        formBody.add("location", "测试地址暂时用不上");
        EsdLog.i(TAG, "Android系统序列号：" + "ceshiceshiceshiceshi");
        formBody.add("serialNumber", "ceshiceshiceshiceshi");
        EsdLog.i(TAG, "手机型号：" + "ceshiceshiceshiceshi");
        formBody.add("systemModel", "ceshiceshiceshi");
        // 创建请求
        Request loginOrRegisterRequest;
        if (Util.session.equalsIgnoreCase("")) {
            loginOrRegisterRequest = new Request.Builder()
                    .url(loginOrRegisterUrl)
                    .post(formBody.build())
                    .build();
        } else {
            loginOrRegisterRequest = new Request.Builder()
                    .addHeader("cookie", Util.session)
                    .url(loginOrRegisterUrl)
                    .post(formBody.build())
                    .build();
        }

        OkHttpClient registerOkHttpClient = new OkHttpClient();
        registerOkHttpClient.newCall(loginOrRegisterRequest).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        if (Util.session.equalsIgnoreCase("")) {
                            saveSession(response);
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });

    }

    /**
     * Same form and session handling as requestLoginOrRegister, sent to the /qylogin endpoint.
     */
    public void qyrequestLoginOrRegister(final String phoneNumber,
                                         String code, Context context) {
        String qyLoginUrl = baseUrl + "/qylogin";

        // 使用FormBody发送post请求
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("checkCode", code);
        formBody.add("username", phoneNumber);
        formBody.add("location", "测试地址暂时用不上");
        try {
            EsdLog.i(TAG, "Android系统序列号：" + SystemUtil.readKey());
            formBody.add("serialNumber", SystemUtil.readKey());
        } catch (IOException e) {
            e.printStackTrace();
        }
        EsdLog.i(TAG, "手机型号：" + SystemUtil.getSystemModel());
        formBody.add("systemModel", SystemUtil.getSystemModel());
        // 创建请求
        Request loginOrRegisterRequest;
        if (Util.session.equalsIgnoreCase("")) {
            loginOrRegisterRequest = new Request.Builder()
                    .url(qyLoginUrl)
                    .post(formBody.build())
                    .build();
        } else {
            loginOrRegisterRequest = new Request.Builder()
                    .addHeader("cookie", Util.session)
                    .url(qyLoginUrl)
                    .post(formBody.build())
                    .build();
        }

        OkHttpClient registerOkHttpClient = new OkHttpClient();
        registerOkHttpClient.newCall(loginOrRegisterRequest).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (Util.session.equalsIgnoreCase("")) {
                            saveSession(response);
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });
    }

    /**
     * 使用保存的用户名和密码自动登录
     */
    public void autoLogin(Context context) {

        // Logs in with credentials saved in a local file; if the file is missing it opens
        // LoginActivity, and if the file is empty it only clears Util.isLogin.
        String loginUrl = baseUrl + "/login";
        String str = "";
        String username = "";
        String password = "";
        // The path is the plain concatenation of a directory and a file name from Util, so the
        // directory string must end with its separator.
        File file = new File(Util.upfFileSaveFilePath + Util.usernamePasswordFileName);
        if (!file.exists()) {
            Util.isLogin = false;
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK is needed because context may not be an Activity, and starting an activity
            // from any other context without this flag fails.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        FileInputStream in = null;
        try {
            byte[] tempbuf;
            try {
                in = new FileInputStream(file);
                // The buffer is sized from available() and filled with one read call; the bytes
                // are decoded with the platform default charset.
                tempbuf = new byte[in.available()];
                in.read(tempbuf);
                str = new String(tempbuf);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Covers both an empty file and a failed read, since str keeps its initial empty value
        // when an exception was caught above.
        if (str.equalsIgnoreCase("")) {
            Util.isLogin = false;
            return;
        }

        // 文件内容格式：密码 + 分隔符 + 用户名
        password = str.split(Util.splitText)[0];
        // String.split treats Util.splitText as a regular expression; for a separator S, the
        // content "pw" + S + "13800000000" gives password "pw" and username "13800000000". The
        // username is stored in Util.loginedUsername before the server has answered.
        username = Util.loginedUsername = str.split(Util.splitText)[1];
        FormBody.Builder formBody = new FormBody.Builder();
        // The saved password is sent as a form field along with the brand, model, Android version
        // and serial number.
        formBody.add("password", password);
        formBody.add("username", username);
        formBody.add("location", "测试地址暂时用不上");
        EsdLog.i(TAG, "手机厂商：" + SystemUtil.getDeviceBrand());
        formBody.add("deviceBrand", SystemUtil.getDeviceBrand());
        EsdLog.i(TAG, "手机型号：" + SystemUtil.getSystemModel());
        formBody.add("systemModel", SystemUtil.getSystemModel());
        EsdLog.i(TAG, "Android系统版本号：" + SystemUtil.getSystemVersion());
        formBody.add("systemVersion", SystemUtil.getSystemVersion());
        try {
            EsdLog.i(TAG, "Android系统序列号：" + SystemUtil.readKey());
            formBody.add("serialNumber", SystemUtil.readKey());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Request request;
        if (Util.session.equalsIgnoreCase("")) {
            request = new Request.Builder()
                    .url(loginUrl)
                    .post(formBody.build())
                    .build();
        } else {
            request = new Request.Builder()
                    .addHeader("cookie", Util.session)
                    .url(loginUrl)
                    .post(formBody.build())
                    .build();
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (Util.session.equalsIgnoreCase("")) {
                            saveSession(response);
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });

    }

    /**
     * 退出登录
     */
    public void loginOut() {

        String loginOutUrl = baseUrl + "/loginOut";

        // Logout is a GET that relies only on the session cookie, so with no saved session nothing
        // is sent.
        OkHttpClient loginOutOkHttpClient = new OkHttpClient.Builder().build();
        // 创建请求
        Request loginOutRequest;
        // The early return means the listener gets neither onFailure nor onResponse when there is
        // no session.
        if (Util.session.equalsIgnoreCase("")) {
            return;
        } else {
            loginOutRequest = new Request.Builder()
                    .addHeader("cookie", Util.session)
                    .url(loginOutUrl)
                    .get()
                    .build();
        }
        // This callback never calls saveSession, and nothing in this class clears Util.session, so
        // the cookie stays after logout.
        loginOutOkHttpClient.newCall(loginOutRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        });
    }

    /**
     * 获取session之后要保存下来，下次请求作为请求头
     */
    private static void saveSession(Response response) {
        // Reads every Set-Cookie header of the response, but only the first one becomes the
        // session.
        List<String> cookies = response.headers().values("Set-Cookie");
        if (cookies.isEmpty()) {   //没有Set-Cookie则下次请求再取
            return;
        }
        // With several Set-Cookie headers, any session cookie after the first one is lost.
        String totalCookie = cookies.get(0);
        // Keeps only the name=value pair before the attributes: "JSESSIONID=abc; Path=/; HttpOnly"
        // gives "JSESSIONID=abc", which later requests send as their cookie header.
        Util.session = totalCookie.split(";")[0];   //没有分号时整条即session
    }

}
