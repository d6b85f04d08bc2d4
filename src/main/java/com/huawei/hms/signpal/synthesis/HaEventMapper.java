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

/**
 * Subclasses must also be EventRecord, because toEventMap casts this and would otherwise throw
 * ClassCastException.
 */
public abstract class HaEventMapper {
    private static final String FULL_VALUE = "full sdk";

    public final LinkedHashMap<String, String> toEventMap(Context context) {
        LinkedHashMap<String, String> rstMap = new LinkedHashMap<>();
        // AppInfo is rebuilt per call from the current application bundle.
        AppInfo appInfo = AppInfoFactory.createAppInfo(context, SignPalApplication.getInstance().toBundle());
        LinkedHashMap<String, String> commonConstEvent = new LinkedHashMap<>();
        commonConstEvent.put("package", appInfo.packageName);
        commonConstEvent.put("appid", SignPalApplication.getInstance().getAppSetting().getAppId());
        commonConstEvent.put("appName", appInfo.appName);
        commonConstEvent.put("version", appInfo.version);
        commonConstEvent.put("service", "SignPalkit");
        String transId = HaLogProvider.instance.transId;
        // transId stays "" until the provider's first reportEvent.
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
        // The common keys come first. LinkedHashMap keeps this insertion order, and "ext" is
        // appended last.
        rstMap.putAll(commonConstEvent);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("signLanguage", eventRecord.language);
            // Numeric and boolean fields are stored as strings.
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
        } catch (JSONException e2) {
            LogUtil.logError(EventRecord.class.getSimpleName(), "HiAnalytics get event data failed");
        }
        rstMap.put("ext", jsonObject.toString());
        return rstMap;
    }

    private String getSdkName() {
        return "SignPalGeneration";
    }

    /**
     * Reads the property through reflection. Returns null if the class or method is missing, and
     * "" if the invocation fails.
     */
    private String getEMUIVersion() {
        String str;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            str = (String) cls.getDeclaredMethod("get", String.class).invoke(cls, "ro.build.version.emui");
        } catch (ClassNotFoundException | NoSuchMethodException e2) {
            str = null;
        } catch (InvocationTargetException | IllegalAccessException e3) {
            return "";
        }
        return str;
    }

    private String getOperator(Context context) {
        Context mContext = context.getApplicationContext();
        if (mContext == null) {
            return "";
        }
        // "phone" is Context.TELEPHONY_SERVICE. This yields the network operator's MCC+MNC string.
        return ((TelephonyManager) mContext.getSystemService("phone")).getNetworkOperator();
    }

    private String getNetworkType(Context context) {
        Context mContext = context.getApplicationContext();
        if (mContext == null) {
            return "Unknown";
        }
        String netWorkType = "Unknown";
        // 0 is PERMISSION_GRANTED. Without the permission the result is "Unknown".
        if (mContext.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", mContext.getPackageName()) == 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // type 1 is Wi-Fi, type 0 is mobile data
            if (activeNetworkInfo == null || activeNetworkInfo.getType() != 1) {
                // Any active network that is neither Wi-Fi nor mobile, or no network at all,
                // leaves "Unknown".
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == 0) {
                    String netWorkType2 = activeNetworkInfo.getSubtypeName();
                    // TelephonyManager network type codes
                    switch (((TelephonyManager) mContext.getSystemService("phone")).getNetworkType()) {
                        // 13 is LTE.
                        case 13:
                            return "4G";
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                            return "2G";
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                            return "3G";
                        default:
                            // Unlisted codes fall back to the subtype name, with some 3G radio
                            // names mapped to "3G".
                            if (netWorkType2.equalsIgnoreCase("TD-SCDMA") || netWorkType2.equalsIgnoreCase("WCDMA") || netWorkType2.equalsIgnoreCase("CDMA2000")) {
                                return "3G";
                            }
                            return netWorkType2;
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
        // Always empty, so "uuid" is reported as "".
        return "";
    }

    /**
     * Version name of the host app. Returns "" when the name is absent or the lookup fails.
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

    private String isHmsCoreSystemApp(Context context) {
        // Reported as "1" or "0".
        return String.valueOf(HaLogProvider.instance.isHmsCoreSystemApp(context.getApplicationContext()) ? 1 : 0);
    }
}
