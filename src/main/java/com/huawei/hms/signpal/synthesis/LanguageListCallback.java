/*
 * Handles the reply to the language-list request and keeps the provider's SharedPreferences cache
 * and the "LanguageProvider" analytics event in step with it. A failed call records
 * isGetLanList=false and tells the listener 1. A reply is read as UTF-8 and parsed as JSON. A
 * retCode of "0" with a non-empty data array stores that array in the cache if it differs from the
 * cached copy, tells the listener 0 and closes the event as successful. Any other reply overwrites
 * the cache with a one-entry default list, tells the listener 1 and closes the event as failed,
 * adding lanListCode when retCode was not "0".
 */
package com.huawei.hms.signpal.synthesis;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.network.httpclient.Callback;
import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.network.httpclient.ResponseBody;
import com.huawei.hms.network.httpclient.Submit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手语支持列表查询回调
 *
 */
public class LanguageListCallback extends Callback<ResponseBody> {
    public final long startTime;
    public final LanguageProvider.LanguageCallback listener;
    public final LanguageProvider provider;

    /**
     * startTime is used only to work out how long the request took.
     */
    public LanguageListCallback(LanguageProvider provider, LanguageProvider.LanguageCallback listener,
        long startTime) {
        this.provider = provider;
        this.listener = listener;
        this.startTime = startTime;
    }

    @Override
    public void onFailure(Submit<ResponseBody> submit, Throwable throwable) {
        // This marks the event as failed but neither calls stop nor changes the cached list. The
        // listener is told 1.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isGetLanList", false);
        EventTracker.TrackerHolder.instance.update("LanguageProvider", 9, bundle);
        // The throwable is wrapped only so its message can be logged. IOException(Throwable) takes
        // the cause's toString() as its message.
        IOException ex = new IOException(throwable);
        LogUtil.logError("LanguageProvider", "Use default List; Voice list unavailable:" + ex.getMessage());
        if (listener != null) {
            listener.onResult(1);
        }
    }

    @Override
    public void onResponse(Submit<ResponseBody> submit, Response<ResponseBody> response) {
        LogUtil.logPlaceholder("LanguageProvider", "request time is : "
            + (System.currentTimeMillis() - startTime));
        String result = "";
        try {
            // A missing body throws NullPointerException and a read error throws IOException. Both
            // are caught and leave result empty, which leads to the default-list path below.
            byte[] bytes = response.getBody().bytes();
            result = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LogUtil.logError("LanguageProvider", "language list read  error");
        } catch (NullPointerException e) {
            LogUtil.logError("LanguageProvider", "language list read  error");
        }

        LogUtil.logPlaceholder("LanguageProvider", "language list response=" + result);

        Bundle bundle = new Bundle();

        // 收到响应，设置标记
        provider.loading = true;
        if (!TextUtils.isEmpty(result)) {
            JSONObject jo;
            try {
                jo = new JSONObject(result);
            } catch (JSONException e) {
                LogUtil.logError("JsonUtil", "parseJson failed.JSONException");
                jo = null;
            }
            if (jo != null) {
                String retCode = SignPalUtils.getJsonString(jo, "retCode");
                // retCode 为 "0" 表示成功
                if ("0".equals(retCode)) {
                    // dataArray stays null when "data" is missing or is not an array, and the
                    // reply is then handled like an empty list.
                    JSONArray dataArray = null;
                    try {
                        if (jo.has("data")) {
                            dataArray = jo.getJSONArray("data");
                        }
                    } catch (JSONException e) {
                        LogUtil.logError("JsonUtil", "GetJsonArray JSONException fieldName=data");
                    }
                    // A reply such as {"retCode":"0","data":[]} fails this check. It falls through
                    // to the default list with no lanListCode, because that code is only recorded
                    // when retCode is not "0".
                    if (dataArray != null && dataArray.length() > 0) {
                        String cachedJsonStr = provider.getCachedJson();
                        // The write is skipped when the new array text matches the cached text.
                        // apply() saves to disk in the background, and locking on the provider
                        // keeps this edit separate from the fallback edit below.
                        if (!TextUtils.equals(cachedJsonStr, dataArray.toString())) {
                            String jsonStr = dataArray.toString();
                            synchronized (provider) {
                                SharedPreferences.Editor editor = provider.prefs.edit();
                                editor.putString("signPal_language_json", jsonStr);
                                editor.apply();
                            }
                        }
                        // The listener is told the result before the analytics event is updated
                        // and stopped.
                        if (listener != null) {
                            listener.onResult(0);
                        }
                        bundle.putBoolean("isGetLanList", true);
                        EventTracker.TrackerHolder.instance.update("LanguageProvider", 9, bundle);
                        EventTracker.TrackerHolder.instance.stop("LanguageProvider");
                        return;
                    }
                } else {
                    String retMsg = SignPalUtils.getJsonString(jo, "retMsg");
                    // For example, {"retCode":"5"} records lanListCode "5" on the failed event.
                    bundle.putString("lanListCode", retCode);
                    LogUtil.logError("LanguageProvider",
                        "Response error! errcode=[" + retCode + "] retMsg=[" + retMsg + "]");
                }
            }
        }
        // Every unsuccessful reply reaches here, including read errors, bad JSON and an empty
        // array. The write replaces any list cached earlier with the default.
        synchronized (provider) {
            SharedPreferences.Editor editor = provider.prefs.edit();
            editor.putString("signPal_language_json", "[\"CN_CSL\"]");
            editor.apply();
        }
        LogUtil.logError("LanguageProvider", "Use default List; Language list parse error.[" + result + "]");
        // 解析失败，使用默认列表
        if (listener != null) {
            listener.onResult(1);
        }
        bundle.putBoolean("isGetLanList", false);
        EventTracker.TrackerHolder.instance.update("LanguageProvider", 9, bundle);
        EventTracker.TrackerHolder.instance.stop("LanguageProvider");
    }

}
