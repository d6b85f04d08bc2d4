/*
 * Mutable holder of one country code, shared through CountryCodeHelperHolder.INSTANCE. Each read
 * method overwrites countryCode from its own source and sets "UNKNOWN" when that source gives
 * nothing. isCodeValid then reports whether the current value is two characters long.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.hms.framework.common.SystemPropUtils;

import java.util.Locale;

/**
 * Works out the device's country for the X-Country-Code header: vendor property, then SIM (or
 * network), then the locale region. "UNKNOWN" until one of them gives a two-letter code.
 */
public class CountryCodeHelper {
    public String countryCode = "UNKNOWN";

    public static String callStaticMethod(String method, String key, String className, String defValue) {
        return SystemPropUtils.getProperty(method, key, className, defValue);
    }

    public void readVendorCountry() {
        // The value is upper-cased before the check, so a stored "cn" becomes "CN".
        countryCode = callStaticMethod("get", "ro.hw.country", "android.os.SystemProperties", "UNKNOWN")
                .toUpperCase(Locale.ENGLISH);
        // The regional values "eu" and "la" name no country.
        if ("EU".equals(countryCode) || "LA".equals(countryCode)) {
            countryCode = "UNKNOWN";
        }
    }

    public void readSimCountry(Context context, boolean fromNetwork) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // fromNetwork picks the network's country over the SIM's; a missing TelephonyManager or an
        // empty result both give "UNKNOWN".
        String code = manager == null ? null : fromNetwork ? manager.getNetworkCountryIso() : manager.getSimCountryIso();
        countryCode = code == null || code.isEmpty() ? "UNKNOWN" : code.toUpperCase(Locale.ENGLISH);
    }

    public boolean isCodeValid() {
        // Length is the only check: "UNKNOWN" fails, while any two characters pass.
        return countryCode != null && countryCode.length() == 2;
    }

    public static final class CountryCodeHelperHolder {
        public static final CountryCodeHelper INSTANCE = new CountryCodeHelper();
    }
}
