/*
 * Sends form-encoded POST requests for a sign-language translation service to the server's base
 * URL joined with the "/front/signLanguage" path, each carrying the stored session as a cookie
 * header. The create requests open RTCActivity as the room creator once the server answers with a
 * true result, while the start and end requests only log the reply. Every method builds its own
 * OkHttpClient and enqueues the call, so it returns before any reply and the callbacks run on an
 * OkHttp worker thread. Network and parse failures show a toast through sendToastMsg, except in
 * stopSignLanguageTranslation, which only logs.
 */
package com.rentedex.changting.ui.home;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.rtc.RTCActivity;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SignLanguageTranslationOkHttp {

    /**
     * Log tag shared by every log line and by the JSON replies logged in the callbacks.
     */
    private static final String TAG = "SignLanguageTranslation";
    /**
     * Path prefix placed between baseUrl and each endpoint name, for example baseUrl +
     * "/front/signLanguage" + "/createService".
     */
    private static final String SECOND_URL = "/front/signLanguage";
    private static String projectId = "YOUR_PROJECT_ID";
    /**
     * Copied from Util.serverUrl once, when the class is initialized, so a later reassignment of
     * Util.serverUrl is not seen here.
     */
    private static String baseUrl = Util.serverUrl;
    /**
     * Copied from Util.session at class initialization and sent unchanged as the cookie header;
     * being public and non-final, other code can replace it before a request is built.
     */
    public static String session = Util.session;

    /**
     * Posts createService for the logged-in user with the caller's room id and service type, and
     * on a true result starts RTCActivity as creator of that same room.
     */
    public static void requestSignLanguageTranslation(final String roomId, final Context context, String serviceTypeId) {
        String url = (baseUrl + SECOND_URL + "/createService");
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("userName", Util.loginedUsername);
        formBody.add("roomNumber", roomId);
        formBody.add("serviceType", serviceTypeId);
        // Mode "0" is sent here and the same "0" is handed to RTCActivity, so server and call
        // screen agree.
        formBody.add("translationModeType", "0");
        Request request = new Request.Builder().addHeader("cookie", session)
                .url(url).post(formBody.build()).build();

        Call call = client.newCall(request);
        // enqueue returns at once; roomId and context are captured as finals for use when the
        // reply arrives.
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not a JSON object, or a missing "result" or "message" key,
                    // raises JSONException and ends in the maintenance toast below.
                    JSONObject json = new JSONObject(response.body().string());
                    EsdLog.i(TAG, json);
                    // The value is compared as text ignoring case, so both a JSON boolean true and
                    // the string "TRUE" count as success.
                    if (json.get("result").toString().equalsIgnoreCase("true")) {
                        // NEW_TASK is needed because context may not be an Activity;
                        // EXCLUDE_FROM_RECENTS keeps the call screen out of the recent-apps list.
                        Intent intent = new Intent(context.getApplicationContext(), RTCActivity.class);
                        intent.putExtra("room_id", roomId);
                        intent.putExtra("role_type", "create");
                        intent.putExtra("translationModeType", "0");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    } else {
                        // On a non-true result the server's own message is shown to the user.
                        sendToastMsg(json.get("message").toString(), context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendToastMsg("请求失败，请联系软件维护人员！", context);
                }
            }

            // Called for transport failures such as no connection or timeout; an HTTP error status
            // still reaches onResponse and is judged by its JSON body.
            public void onFailure(Call call, IOException e) {
                sendToastMsg("请求失败，请稍后重试！", context);
            }
        });
    }


    /**
     * Same flow as requestSignLanguageTranslation, but also sends telephone as replaceCallNumber
     * and passes it to RTCActivity as proxy_telephone.
     */
    public static void requestSignLanguageTranslationEx(final String roomId, final String telephone, final Context context, String serviceTypeId) {
        String url = (baseUrl + SECOND_URL + "/createService");
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("userName", Util.loginedUsername);
        formBody.add("roomNumber", roomId);
        formBody.add("replaceCallNumber", telephone);
        formBody.add("serviceType", serviceTypeId);
        formBody.add("translationModeType", "0");
        Request request = new Request.Builder().addHeader("cookie", session)
                .url(url).post(formBody.build()).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    EsdLog.i(TAG, json);
                    if (json.get("result").toString().equalsIgnoreCase("true")) {
                        Intent intent = new Intent(context.getApplicationContext(), RTCActivity.class);
                        intent.putExtra("room_id", roomId);
                        intent.putExtra("role_type", "create");
                        intent.putExtra("proxy_telephone", telephone);
                        intent.putExtra("translationModeType", "0");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    } else {
                        sendToastMsg(json.get("message").toString(), context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendToastMsg("请求失败，请联系软件维护人员！", context);
                }
            }

            public void onFailure(Call call, IOException e) {
                sendToastMsg("请求失败，请稍后重试！", context);
            }
        });
    }

    /**
     * Posts startService with the logged-in username as serviceStuffPhone; the reply is only
     * logged, and the user sees a toast only on a network or parse failure.
     */
    public static void acceptSignLanguageTranslation(String roomId, final Context context) {
        String url = (baseUrl + SECOND_URL + "/startService");
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("serviceStuffPhone", Util.loginedUsername);
        formBody.add("roomNumber", roomId);
        EsdLog.i(TAG, "onMessage1113: " + roomId);
        Request request = new Request.Builder().addHeader("cookie", session)
                .url(url).post(formBody.build()).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    EsdLog.i(TAG, json);
                    // Both outcomes only log the server message; nothing else happens on success.
                    if (json.get("result").toString().equalsIgnoreCase("true")) {
                        EsdLog.i(TAG, json.get("message").toString());
                    } else {
                        EsdLog.i(TAG, json.get("message").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendToastMsg("请求失败，请联系软件维护人员！", context);
                }
            }

            public void onFailure(Call call, IOException e) {
                sendToastMsg("请求失败，请稍后重试！", context);
            }
        });
    }

    /**
     * Posts endService for the room and user; with no Context passed in, every outcome, failures
     * included, is only logged.
     */
    public static void stopSignLanguageTranslation(String roomId) {
        String url = (baseUrl + SECOND_URL + "/endService");
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("roomNumber", roomId);
        formBody.add("userName", Util.loginedUsername);
        EsdLog.i(TAG, "请求挂断1，11111111111111111111111111111111！");
        Request request = new Request.Builder().addHeader("cookie", session)
                .url(url).post(formBody.build()).build();
        // Building the client after the request is harmless because the request does not depend on
        // it.
        OkHttpClient client = new OkHttpClient();
        EsdLog.i(TAG, "请求挂断2，11111111111111111111111111111111！");
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    EsdLog.i(TAG, "请求挂断4，11111111111111111111111111111111！");
                    JSONObject json = new JSONObject(response.body().string());
                    EsdLog.i(TAG, json);
                    if (json.get("result").toString().equalsIgnoreCase("true")) {
                        EsdLog.i(TAG, json.get("message").toString());
                    } else {
                        EsdLog.i(TAG, json.get("message").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    EsdLog.i(TAG, "请求挂断5，11111111111111111111111111111111！");
                    EsdLog.i(TAG, "请求失败，请联系软件维护人员！");
                }
            }

            public void onFailure(Call call, IOException e) {
                EsdLog.i(TAG, "请求失败");
                EsdLog.i(TAG, "请求挂断3，11111111111111111111111111111111！");

            }
        });

        // Runs right after enqueue, before the reply arrives, since the call is asynchronous.
        EsdLog.i(TAG, "请求挂断6，11111111111111111111111111111111！");
    }

    /**
     * Runs on the OkHttp callback thread; Util.makeText shows the toast on the main thread, so
     * this thread returns at once.
     */
    private static void sendToastMsg(String msg, Context context) {
        Util.makeText(context, msg, Toast.LENGTH_LONG);
    }


    /**
     * Creates a new room whose id is made here, names the requested service staff by phone number,
     * and forwards translationModeType to both the server and RTCActivity; orderNumber may be
     * null.
     */
    public static void requestSignLanguageTranslationDesignateServiceStuffWithPhoneNumber(final String serviceStuffPhoneNumber, final Context context, String serviceTypeId,
                                                                                          final String translationModeType, String orderNumber) {
        String url = (baseUrl + SECOND_URL + "/createService");

        EsdLog.i(TAG, "请求失败1，11111111111111111111111111111111！");
        FormBody.Builder formBody = new FormBody.Builder();
        // The room id is the 36-character random UUID with its 4 dashes removed (32 characters),
        // then "-", then Util.getHHmmssSSS(), so ids differ between calls.
        String roomId = UUID.randomUUID().toString().replace("-", "") + "-" + Util.getHHmmssSSS();
        EsdLog.i(TAG, "请求失败2，11111111111111111111111111111111！");
        formBody.add("userName", Util.loginedUsername);
        formBody.add("roomNumber", roomId);
        formBody.add("serviceStuffPhoneNumber", serviceStuffPhoneNumber);
        EsdLog.i(TAG, "请求失败3，11111111111111111111111111111111！");
        formBody.add("serviceType", serviceTypeId);
        formBody.add("translationModeType", translationModeType);
        // When orderNumber is null the field is left out of the form entirely rather than sent
        // empty.
        if (orderNumber != null) {
            formBody.add("orderNumber", orderNumber);
        }
        EsdLog.i(TAG, "请求失败4，11111111111111111111111111111111！");
        Request request = new Request.Builder().addHeader("cookie", session)
                .url(url).post(formBody.build()).build();
        OkHttpClient client = new OkHttpClient();
        EsdLog.i(TAG, "请求失败5，11111111111111111111111111111111！");
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            // Network failure leaves no room on the server side, so only a toast is shown and no
            // activity starts.
            public void onFailure(Call call, IOException e) {
                sendToastMsg("请求失败，请稍后重试！", context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.get("result").toString().equalsIgnoreCase("true")) {
                        EsdLog.i(TAG, "请求失败6，11111111111111111111111111111111！");
                        if (Util.regionalismCode.equals("")) {
                        }
                        Intent intent = new Intent(context.getApplicationContext(), RTCActivity.class);
                        // Passes the same roomId that was sent to the server, so RTCActivity joins
                        // the room the server just registered.
                        intent.putExtra("room_id", roomId);
                        intent.putExtra("role_type", "create");
                        intent.putExtra("translationModeType", translationModeType);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                        EsdLog.i(TAG, "请求失败7，11111111111111111111111111111111！");
                    } else {
                        // The server's refusal message is toasted and RTCActivity is not started.
                        sendToastMsg(json.get("message").toString(), context);
                        EsdLog.i(TAG, "请求失败8，11111111111111111111111111111111！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendToastMsg("请求失败，请联系软件维护人员！", context);
                    EsdLog.i(TAG, "请求失败9，11111111111111111111111111111111！");
                }

            }
        });

    }

}
