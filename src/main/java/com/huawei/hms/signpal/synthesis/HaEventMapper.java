/*
 * Turns the data held by an EventRecord subclass into the flat string map that is sent as one
 * analytics event. toEventMap first collects common fields in a fixed key order: app info from the
 * SignPalApplication bundle, network and operator, OS versions and HMS Core status. It then packs
 * the record's own measurements into a JSON string under "ext". The transaction id is read from
 * the shared HaLogProvider instance, so it matches the id that reportEvent set before it built the
 * map. Most helper lookups return a fallback string such as "" or "Unknown" when the information
 * is not available.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.huawei.hms.signpal.common.agc.SignPalApplication;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HaEventMapper {
    /**
     * Sent as the isFullSdk value of every event.
     */
    private static final String FULL_VALUE = "full sdk";

    /**
     * LinkedHashMap keeps insertion order, so the common keys come first in the order put below
     * and "ext" comes last. The method casts this to EventRecord, so a subclass that is not an
     * EventRecord fails with ClassCastException.
     */
    public final LinkedHashMap<String, String> toEventMap(Context context) {
        LinkedHashMap<String, String> rstMap = new LinkedHashMap<>();
        AppInfo appInfo = AppInfoFactory.createAppInfo(context, SignPalApplication.getInstance().toBundle());
        LinkedHashMap<String, String> commonConstEvent = new LinkedHashMap<>();
        commonConstEvent.put("package", appInfo.packageName);
        commonConstEvent.put("appid", SignPalApplication.getInstance().getAppSetting().getAppId());
        commonConstEvent.put("appName", appInfo.appName);
        commonConstEvent.put("version", appInfo.version);
        commonConstEvent.put("service", "SignPalkit");
        // HaLogProvider.reportEvent creates this id. An empty string is used when none exists yet,
        // so the transId entry is never null.
        String transId = HaLogProvider.instance.transId;
        commonConstEvent.put("transId", transId == null ? "" : transId);
        commonConstEvent.put("operator", getOperator(context));
        commonConstEvent.put("networkType", getNetworkType(context));
        commonConstEvent.put("countryCode", appInfo.countryCode);
        commonConstEvent.put("deviceType", getDeviceType());
        commonConstEvent.put("emuiVersion", getEMUIVersion());
        commonConstEvent.put("androidVersion", Build.VERSION.RELEASE);
        EventRecord eventRecord = (EventRecord) this;
        commonConstEvent.put("apiName", eventRecord.source);
        commonConstEvent.put("uuid", getUdid(context));
        commonConstEvent.put("cpAppVersion", getCpPkgVersion(context));
        commonConstEvent.put("isHmsCore", isHmsCoreSystemApp(context));
        commonConstEvent.put("sdkName", getSdkName());
        commonConstEvent.put("isFullSdk", FULL_VALUE);
        // Copying into rstMap keeps the common fields ahead of "ext" in iteration order.
        rstMap.putAll(commonConstEvent);
        JSONObject jsonObject = new JSONObject();
        // Numeric and boolean fields are stored as strings through String.valueOf. language,
        // errCode and lanListCode are put without conversion.
        try {
            jsonObject.put("signLanguage", eventRecord.language);
            jsonObject.put("inputTextLen", String.valueOf(eventRecord.textLen));
            jsonObject.put("eventStartTime", String.valueOf(eventRecord.startTime));
            jsonObject.put("downloadEndTime", String.valueOf(eventRecord.endTime));
            jsonObject.put("firstFrameCost", String.valueOf(eventRecord.firstFrameCost));
            jsonObject.put("downloadFrameCount", String.valueOf(eventRecord.downloadFrameTotal));
            jsonObject.put("isSmooth", String.valueOf(eventRecord.isSmooth));
            jsonObject.put("isSuccess", String.valueOf(eventRecord.isSuccess));
            jsonObject.put("interruptCode", eventRecord.errCode);
            jsonObject.put("isGetLanList", String.valueOf(eventRecord.isGetLanList));
            jsonObject.put("lanListCode", eventRecord.lanListCode);
        } catch (JSONException e) {
            LogUtil.logError(EventRecord.class.getSimpleName(), "HiAnalytics get event data failed");
        }
        rstMap.put("ext", jsonObject.toString());
        return rstMap;
    }

    private String getSdkName() {
        return "SignPalGeneration";
    }

    /**
     * Reads the system property ro.build.version.emui through reflection on
     * android.os.SystemProperties. A missing class or method gives null, while a failed or refused
     * invoke gives "".
     */
    private String getEMUIVersion() {
        String version;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            version = (String) cls.getDeclaredMethod("get", String.class).invoke(cls, "ro.build.version.emui");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            version = null;
        } catch (InvocationTargetException | IllegalAccessException e) {
            return "";
        }
        return version;
    }

    /**
     * Without an application context, the operator field is an empty string.
     */
    private String getOperator(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return "";
        }
        // This yields the network operator's MCC+MNC string.
        return ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
    }

    /**
     * Maps the active connection to "wifi", "2G", "3G", "4G", the raw subtype name or "Unknown".
     * For example, a mobile connection that reports NETWORK_TYPE_HSPA gives "3G". An unlisted type
     * whose subtype name is "WCDMA" also gives "3G".
     */
    private String getNetworkType(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return "Unknown";
        }
        String netWorkType = "Unknown";
        // Without the permission the result is "Unknown".
        if (appContext.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Wi-Fi goes to the else branch. No active network, or a type that is neither Wi-Fi
            // nor mobile, falls through and returns "Unknown".
            if (activeNetworkInfo == null || activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String subtypeName = activeNetworkInfo.getSubtypeName();
                    switch (((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "4G";
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "3G";
                        default:
                            if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                return "3G";
                            }
                            // An unlisted radio type reports the ConnectivityManager subtype name
                            // as it stands.
                            return subtypeName;
                    }
                }
            } else {
                netWorkType = "wifi";
            }
            return netWorkType;
        }
        return "Unknown";
    }

    private String getDeviceType() {
        return Build.MODEL;
    }

    private String getUdid(Context context) {
        return "";
    }

    /**
     * Reads the versionName of the host application's package. A null versionName and a package
     * the manager cannot find both give "".
     */
    private String getCpPkgVersion(Context context) {
        String version = "";
        Context cpAppContext = context.getApplicationContext();
        try {
            PackageInfo cpAppPackageInfo = cpAppContext.getPackageManager().getPackageInfo(cpAppContext.getPackageName(), 0);
            if (cpAppPackageInfo.versionName != null) {
                version = cpAppPackageInfo.versionName;
            }
            return version;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    /**
     * Encodes the HaLogProvider system-app check as "1" or "0".
     */
    private String isHmsCoreSystemApp(Context context) {
        return String.valueOf(HaLogProvider.instance.isHmsCoreSystemApp(context.getApplicationContext()) ? 1 : 0);
    }
}
