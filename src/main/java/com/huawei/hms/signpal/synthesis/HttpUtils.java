/*
 * Posts a JSON body to the synthesis server and reports the outcome as a SynthesisResult that
 * holds the last response or an error code. sendRequest tries each GRS base URL in turn and stops
 * at the first attempt that does not need a retry. For each URL it normalizes the base URL plus
 * path, and buildRequest attaches headers from buildHeaders. Those headers combine the app
 * setting, the request ID recorded for the trace ID, and a country code resolved on the shared
 * CountryCodeHelper instance. IoExceptionInterceptor turns any failure further down an interceptor
 * chain into an IOException.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.network.httpclient.Interceptor;
import com.huawei.hms.network.httpclient.Request;
import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.network.httpclient.ResponseBody;
import com.huawei.hms.signpal.common.agc.SignPalApplication;
import com.huawei.hms.signpal.common.agc.SignPalApplicationSetting;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Synthesis server http request handler.<br>
 */
public final class HttpUtils {

    public static String normalizeUrl(String url) {
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        int indexDoubleSlash = url.indexOf("//");
        String head = url.substring(0, indexDoubleSlash) + "//";
        String tail = url.substring(indexDoubleSlash + 2);
        tail = tail.replaceAll("/+", "/");
        return head + tail;
    }

    /**
     * Holder for the shared instance, created on first access to INSTANCE; HttpUtils keeps no
     * fields, so callers share it without shared state.
     */
    public static class HttpUtilsHolder {

        public static final HttpUtils INSTANCE = new HttpUtils();
    }

    /**
     * Interceptor.
     */
    public static class IoExceptionInterceptor extends Interceptor {

        /**
         * intercept.
         *
         * @param chain chain
         * @return get Response result from server
         * @throws IOException e
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Any Throwable from the rest of the chain, including runtime exceptions and errors,
            // is rethrown wrapped in an IOException, so callers handle one checked failure type.
            Request request = chain.request();
            try {
                return chain.proceed(request);
            } catch (Throwable e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the header map for one request. The trace ID must already have a record in
     * EventTracker, and that record's traceId becomes X-Request-ID. The setting loaded at startup
     * is used when present; otherwise it is read from resources.
     */
    public final Map<String, String> buildHeaders(boolean isLanguageData, String traceId) {
        Map<String, String> headers = new HashMap<>();
        Context context = SignPalApplication.getInstance().getAppContext();
        SignPalApplicationSetting signPalSetting;
        if (SignPalApplication.getInstance().getAppSetting() != null) {
            signPalSetting = SignPalApplication.getInstance().getAppSetting();
        } else {
            signPalSetting = SignPalApplicationSetting.fromResource(context);
        }
        String requestId = EventTracker.TrackerHolder.instance.records.get(traceId).traceId;
        LogUtil.logInfo("HttpUtils", "X-Request-ID:" + requestId);
        headers.put("Content-Type", "application/json");

        headers.put("X-Request-ID", requestId);

        headers.put("X-User-Agent", "userAgent3");
        headers.put("HMS-APPLICATION-ID", signPalSetting.getAppId());

        headers.put("X-Package-Name", signPalSetting.getPackageName());
        CountryCodeHelper countryCodeHelper = CountryCodeHelper.CountryCodeHelperHolder.INSTANCE;
        Objects.requireNonNull(context, "context must be not null.Please provide app's Context");
        // Country code sources in order: vendor, SIM card, then system locale region
        try {
            countryCodeHelper.readVendorCountry();
            if (countryCodeHelper.isCodeValid()) {
                Log.d("Sign_CountryCodeHelper", "getCountryCode get country code from {VENDOR_COUNTRY}");
            } else {
                countryCodeHelper.readSimCountry(context, false);
                if (countryCodeHelper.isCodeValid()) {
                    Log.d("Sign_CountryCodeHelper", "getCountryCode get country code from {SIM_COUNTRY}");
                } else {
                    // The system-property fallback is kept only when it equals "cn", ignoring
                    // case; any other value, including the "UNKNOWN" default, is replaced by
                    // "UNKNOWN".
                    countryCodeHelper.countryCode = CountryCodeHelper.callStaticMethod("get",
                        "ro.product.locale.region", "android.os.SystemProperties", "UNKNOWN");
                    if (!"cn".equalsIgnoreCase(countryCodeHelper.countryCode)) {
                        Log.e("Sign_CountryCodeHelper", "getLocaleCountryCode from system language is not reliable.");
                        countryCodeHelper.countryCode = "UNKNOWN";
                    }
                    if (countryCodeHelper.isCodeValid()) {
                        Log.d("Sign_CountryCodeHelper", "getCountryCode get country code from {LOCALE_INFO}");
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w("Sign_CountryCodeHelper", "get CountryCode error");
        }
        headers.put("X-Country-Code", countryCodeHelper.countryCode);
        headers.put("supplierId", "supplierId");
        // Language URLs get JSON. Every other endpoint is expected to return the octet-stream
        // segment format that OnlineSynthesisEngine parses.
        headers.put("accept", isLanguageData
            ? "application/json"
            : "application/octet-stream");
        headers.put("certFingerprint", signPalSetting.getCertFingerprint());
        // The token is read from SignPalApplication on every call, so each request carries the
        // token current at that moment.
        headers.put("Authorization", "Bearer " + SignPalApplication
            .getInstance()
            .getAuthorizationToken());
        headers.put("requestId", "111");
        headers.put("X-SDK-Version", "1.5.0.300");
        return headers;
    }

    /**
     * send request http.
     *
     * @param client client.
     * @param uri uri
     * @param data data
     * @param traceId traceId
     * @return result from receive request.
     */
    public SynthesisResult sendRequest(HttpClient client, String uri, String data, String traceId) {
        // res starts with a null response and errorCode 0, so an empty URL list returns it
        // unchanged.
        SynthesisResult res = new SynthesisResult();
        List<String> grsUrlList = SignPalUtils.getGrsUrls(SignPalApplication.getInstance().getAppContext(), false);
        // URLs are tried in order, and the loop ends at the first attempt that leaves needRetry
        // false. Later URLs are used only after a non-200 reply, a retryable IOException or an
        // IllegalStateException.
        for (String grsUrl : grsUrlList) {
            String requestUrl = normalizeUrl(grsUrl + uri);
            Request httpsRequest = buildRequest(
                client,
                requestUrl,
                data,
                "application/json; charset=utf-8",
                traceId);
            boolean needRetry = false;
            try {
                Response<ResponseBody> response = client.newSubmit(httpsRequest).execute();
                // A non-200 response is still stored in res and triggers a try with the next URL;
                // if it came from the last URL, the caller receives it.
                boolean isSuccess = response.getCode() == 200;
                // The failed response of an earlier URL is closed before this one replaces it.
                if (res.response != null) {
                    res.response.close();
                }
                res.response = response;
                if (!isSuccess) {
                    needRetry = true;
                }
            } catch (IOException e) {
                String failurePrefix = "Got response failed:";
                Context context = SignPalApplication.getInstance().getAppContext();
                // Without ACCESS_NETWORK_STATE the network state cannot be queried, so the result
                // is code 5 and the loop stops because needRetry stays false.
                boolean hasPermission = context != null
                    && context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE",
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    res.errorCode = 5;
                } else {
                    Context networkContext = SignPalApplication.getInstance().getAppContext();
                    NetworkInfo activeNetworkInfo;
                    boolean isNetworkAvailable = networkContext != null
                        && (activeNetworkInfo = ((ConnectivityManager) networkContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()) != null
                        && activeNetworkInfo.isAvailable()
                        && activeNetworkInfo.isConnected();
                    // No active, connected network gives code 3 and stops the loop. A
                    // SocketException on an available network also stops the loop and sets no
                    // code.
                    if (!isNetworkAvailable) {
                        res.errorCode = 3;
                    } else if (!(e instanceof SocketException)) {
                        // A SocketTimeoutException cause gives code 4. Any other IOException gives
                        // code 1 with the class name in the message, e.g. "Got response
                        // failed:IOException". Both cases move on to the next URL.
                        if (e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
                            res.errorCode = 4;
                        } else {
                            res.errorCode = 1;
                            res.errorMessage = failurePrefix + e.getClass().getSimpleName();
                        }
                        needRetry = true;
                    }
                }
            } catch (IllegalStateException e) {
                LogUtil.logError("HttpUtils", "The call has already been executed:" + e.getMessage());
                // Code 2 is set when the call reports it was already executed; the loop still
                // moves on, building a fresh request for the next URL.
                res.errorCode = 2;
                res.errorMessage = "The call has already been executed!";
                needRetry = true;
            }
            if (!needRetry) {
                break;
            }
        }
        return res;
    }

    /**
     * Every request is a POST, and the accept header depends only on whether the full URL contains
     * "language". The body is wrapped with the given content type, which sendRequest passes as
     * JSON in UTF-8.
     */
    public final Request buildRequest(HttpClient client, String url, String data, String type, String traceId) {
        Request.Builder builder = client.newRequest();
        builder.url(url).method("POST");
        Map<String, String> map = new HashMap<>();
        if (url.contains("language")) {
            map.putAll(buildHeaders(true, traceId));
        } else {
            map.putAll(buildHeaders(false, traceId));
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        LogUtil.logInfo("HttpUtils", "Request is " + data);
        builder.requestBody(new JsonRequestBody(type, data));
        return builder.build();
    }
}
