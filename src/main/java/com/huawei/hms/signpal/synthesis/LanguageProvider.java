/*
 * Keeps the supported sign-language list as a JSON string in private SharedPreferences and turns
 * such arrays into sets of codes. The list is written by LanguageListCallback, which also sets
 * loading. getCachedJson returns the stored text, or "" before any write. The shared instance
 * reads the application context when ProviderHolder is first used, so SignPalApplication must be
 * ready by then.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.signpal.common.agc.SignPalApplication;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 手语支持列表加载类
 *
 */
public class LanguageProvider {
    // 查询状态
    public volatile boolean loading;
    // 上次更新时间
    public long lastUpdate;
    // 本地缓存
    public SharedPreferences prefs;

    public LanguageProvider() {
        lastUpdate = 0;
        prefs = SignPalApplication.getInstance().getAppContext()
                .getSharedPreferences("signPal_language_info", Context.MODE_PRIVATE);
    }

    /**
     * 解析手语类型列表
     *
     */
    public final Set<String> parseLanguages(JSONArray ja) {
        // Duplicates merge and bad elements are skipped: an array ["a","b","a"] gives a set {a,
        // b}. A null array throws NullPointerException.
        Set<String> listCache = new HashSet<>();
        for (int i = 0; i < ja.length(); i++) {
            try {
                String code = ja.getString(i);
                listCache.add(code);
            } catch (NumberFormatException e) {
                LogUtil.logError("LanguageProvider", "JSONArray parsing codec failed. in  " + i);
            } catch (JSONException e) {
                LogUtil.logError("LanguageProvider", "JSONArray parsing failed. in  " + i);
            }
        }
        return listCache;
    }

    /**
     * 获取缓存中列表
     *
     */
    public final String getCachedJson() {
        return prefs.getString("signPal_language_json", "");
    }

    public static final class ProviderHolder {
        public static final LanguageProvider instance = new LanguageProvider();
    }

    /**
     * onResult receives 0 when the server list was accepted and 1 when the default list was used
     * instead.
     */
    public interface LanguageCallback {
        void onResult(int code);
    }
}
