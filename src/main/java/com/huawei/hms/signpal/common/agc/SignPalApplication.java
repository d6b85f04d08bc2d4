/*
 * Process-wide singleton holding SignPal configuration. The API key sits in a volatile field, so a
 * key set on one thread is seen by request threads; getAuthorizationToken returns it and also
 * throws while it is an empty string. The application context is fetched by reflection on every
 * call, and the app setting is built from it once, lazily.
 */
package com.huawei.hms.signpal.common.agc;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.framework.network.grs.GrsApp;
import com.huawei.hms.signpal.BuildConfig;

/**
 * Application-wide SignPal state: the API key the app sets, which authorizes every request, and
 * the application context, taken from the running application since no caller passes one.
 */
public class SignPalApplication {
    private static final SignPalApplication INSTANCE = new SignPalApplication();
    private volatile String apiKey;
    private SignPalApplicationSetting appSetting;

    public static SignPalApplication getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * The token sent as "Bearer" authorization: the API key. Throws NullPointerException while no
     * key is set.
     */
    public String getAuthorizationToken() {
        if (TextUtils.isEmpty(apiKey)) {
            throw new NullPointerException("apiKey is not set");
        }
        return apiKey;
    }

    public Context getAppContext() {
        try {
            // Calls ActivityThread.currentApplication reflectively; any reflective failure becomes
            // IllegalStateException, while a null result from the call is returned as is.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application context", e);
        }
    }

    /**
     * Synchronized, so concurrent first callers build the setting only once; later calls return
     * the cached object.
     */
    public synchronized SignPalApplicationSetting getAppSetting() {
        if (appSetting == null) {
            appSetting = SignPalApplicationSetting.fromResource(getAppContext());
        }
        return appSetting;
    }

    public Bundle toBundle() {
        Context context = getAppContext();
        Bundle bundle = new Bundle();
        bundle.putString("packageName", context.getPackageName());
        bundle.putString("appName", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        bundle.putBoolean("openHa", false);
        bundle.putString("countryCode", GrsApp.getInstance().getIssueCountryCode(context));
        bundle.putString("com.huawei.hms.client.service.name:signpal-signpalgeneration",
                "signpal-signpalgeneration:" + BuildConfig.VERSION_NAME);
        return bundle;
    }
}
