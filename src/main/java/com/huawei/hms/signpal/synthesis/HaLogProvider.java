/*
 * Reports analytics events through HiAnalytics, using one shared instance created in the static
 * block. reportEvent makes sure a transaction id exists and refreshes appInfo from the
 * SignPalApplication bundle. It then calls initHaSdk and sends the mapper's map under event id
 * 60000 for each event type the flag selects. initHaSdk depends on appInfo already being set,
 * because it builds the GRS info, which is used to look up the HiAnalytics server URL, from
 * appInfo's country code. The fields initialized, grsInfo, appInfo and transId are public mutable
 * state, and HaEventMapper reads transId and the system-app check from the shared instance.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Pair;

import com.huawei.hms.framework.common.SystemPropUtils;
import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.hatool.HmsHiAnalyticsUtils;
import com.huawei.hms.signpal.common.agc.SignPalApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class HaLogProvider {
    private static final String TAG = "HaLogProvider";

    private static final String GRS_SDK_NAME = "com.huawei.cloud.signpalKit";

    private static final String GRS_SERVICE_NAME = "HiAnalyticsUrl";

    public static volatile HaLogProvider instance;

    static {
        instance = new HaLogProvider();
    }

    /**
     * Once this is true, initHaSdk returns at once without another GRS lookup.
     */
    public volatile boolean initialized = false;

    public GrsBaseInfo grsInfo;

    public AppInfo appInfo;

    /**
     * Created lazily on the first reportEvent and reused for every later event from this instance.
     */
    public String transId = null;

    public HaLogProvider() {
    }

    /**
     * Returns true only if the package serving the HMS core AIDL action has the system flag.
     */
    public boolean isHmsCoreSystemApp(Context ctx) {
        List<ResolveInfo> services = ctx.getPackageManager()
                .queryIntentServices(new Intent("com.huawei.hms.core.aidlservice"), PackageManager.GET_META_DATA);
        Pair<String, ResolveInfo> serviceInfo = null;
        // Only the first service the package manager returns is examined.
        if (services.size() != 0) {
            Iterator<ResolveInfo> iterator = services.iterator();
            if (iterator.hasNext()) {
                ResolveInfo info = iterator.next();
                serviceInfo = new Pair<>(info.serviceInfo.applicationInfo.packageName, info);
            }
        }
        if (serviceInfo == null) {
            return false;
        }
        boolean isInternal = false;
        String packageName = serviceInfo.first;
        try {
            if ((ctx.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isInternal = true;
            }
            return isInternal;
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtil.logWarn(TAG, "isPackageInternal Exception e: " + ex);
            return false;
        }
    }

    /**
     * Exactly 1 sends type 0, (flag & 3) == 3 sends type 1, and (flag & 4) == 4 sends type 2. For
     * example, flag 3 sends only type 1 because 3 is not equal to 1, and flag 7 sends types 1 and
     * 2. Each type builds a fresh map and is sent only when HiAnalytics reports that it is
     * initialized.
     */
    public void reportEvent(Context context, int eventFlag, HaEventMapper haEventMap) {
        context.getApplicationContext();
        if (transId == null) {
            transId = UUID.randomUUID().toString();
        }
        // Through the cast, a mapper that is not an EventRecord fails here with
        // ClassCastException, and a null mapper fails with NullPointerException, before any SDK
        // work.
        Objects.requireNonNull((EventRecord) haEventMap);
        // appInfo must be refreshed before initHaSdk, which reads its country code.
        appInfo = AppInfoFactory.createAppInfo(context, SignPalApplication.getInstance().toBundle());
        if (!initHaSdk(context)) {
            LogUtil.logError(TAG, "HA initializ fail!");
            return;
        }
        if (eventFlag == 1) {
            LinkedHashMap<String, String> mapValue = haEventMap.toEventMap(context);
            LogUtil.logPlaceholder("HaLogExecutor", "type " + 0 + "eventId " + 60000 + " mapValue:" + mapValue);
            if (HmsHiAnalyticsUtils.getInitFlag()) {
                HmsHiAnalyticsUtils.onEvent(0, "60000", mapValue);
                HmsHiAnalyticsUtils.onReport();
            }
        }
        if ((eventFlag & 3) == 3) {
            LinkedHashMap<String, String> mapValue = haEventMap.toEventMap(context);
            LogUtil.logPlaceholder("HaLogExecutor", "type " + 1 + "eventId " + 60000 + " mapValue:" + mapValue);
            if (HmsHiAnalyticsUtils.getInitFlag()) {
                HmsHiAnalyticsUtils.onEvent(1, "60000", mapValue);
                HmsHiAnalyticsUtils.onReport();
            }
        }
        if ((eventFlag & 4) == 4) {
            LinkedHashMap<String, String> mapValue = haEventMap.toEventMap(context);
            LogUtil.logPlaceholder("HaLogExecutor", "type " + 2 + "eventId " + 60000 + " mapValue:" + mapValue);
            if (HmsHiAnalyticsUtils.getInitFlag()) {
                HmsHiAnalyticsUtils.onEvent(2, "60000", mapValue);
                HmsHiAnalyticsUtils.onReport();
            }
        }
    }

    /**
     * Events are never forbidden when the vendor country is CN. Otherwise they are forbidden
     * unless appInfo exists and has openHa set. The values "eu" and "la" are treated like an
     * unknown country.
     */
    public final boolean isHaForbidden() {
        String country = SystemPropUtils.getProperty("get", "ro.hw.country", "android.os.SystemProperties", "UNKNOWN");
        if ("eu".equalsIgnoreCase(country) || "la".equalsIgnoreCase(country)) {
            country = "UNKNOWN";
        }
        LogUtil.logError(TAG, "forbiddenHiLog.getVenderCountry=" + country);
        if ("CN".equalsIgnoreCase(country)) {
            return false;
        }
        if (this.appInfo != null) {
            LogUtil.logError(TAG, "forbiddenHiLog openHa = " + this.appInfo.openHa);
            return !this.appInfo.openHa;
        }
        LogUtil.logError(TAG, "forbiddenHiLog openHa is empty, appInfo is null");
        return true;
    }

    public final boolean initHaSdk(Context context) {
        if (this.initialized) {
            return true;
        }
        LogUtil.logError(TAG, "initlizeHaSdk APK mode,BUILD_MODE=AAR");
        // If grsInfo is already set it is reused. If appInfo is still null, grsInfo stays null and
        // is passed to grsSdkInit as null.
        if (this.grsInfo == null && this.appInfo != null) {
            this.grsInfo = new GrsBaseInfo();
            String countryCode = this.appInfo.countryCode;
            LogUtil.logInfo(TAG, "initGrsBaseInfo CountryCode = " + countryCode);
            // A country code such as "cn" is stored as "CN". A null, empty or "UNKNOWN" code
            // leaves the GRS service country unset.
            if (!(countryCode == null || countryCode.isEmpty() || "UNKNOWN".equals(countryCode))) {
                this.grsInfo.setSerCountry(countryCode.toUpperCase(Locale.ENGLISH));
            }
        }
        GrsApi.grsSdkInit(context, this.grsInfo);
        String url = GrsApi.synGetGrsUrl(GRS_SDK_NAME, GRS_SERVICE_NAME);
        // The flag is set before the URL is checked, so a later call returns true at the top even
        // when this lookup found no URL.
        this.initialized = true;
        if (url != null && !url.isEmpty()) {
            List<String> haServiceUrls = new ArrayList<>();
            haServiceUrls.add(url);
            if (haServiceUrls.isEmpty()) {
                LogUtil.logError("HaLogExecutor", "HianalyticsLogExecutor executeInitialize failed, context or haServiceUrls is empty.");
                return false;
            }
            HmsHiAnalyticsUtils.enableLog();
            HmsHiAnalyticsUtils.init(context.getApplicationContext(), false, false, false, haServiceUrls.get(0), SignPalApplication.getInstance().getAppSetting().getAppId());
            LogUtil.logInfo("HaLogExecutor", "HianalyticsLogExecutor executeInitialize init success");
            return true;
        }
        LogUtil.logError(TAG, "grs get url is empty");
        return false;
    }
}
