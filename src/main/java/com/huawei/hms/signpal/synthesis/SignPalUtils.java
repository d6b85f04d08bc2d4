/*
 * Holds byte-to-number conversions, small JSON helpers and a GRS lookup for the service's root
 * URLs. The byte helpers read big-endian 32-bit floats, little-endian half floats and multi-byte
 * integers. floatsToBytes writes the same big-endian float layout that bytesToFloats reads.
 * getGrsUrls lazily creates a primary or backup GrsClient held in static fields, so later calls
 * reuse the first client built.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.framework.network.grs.GrsApp;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.GrsClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignPalUtils {
    public static GrsBaseInfo grsInfo;

    public static GrsBaseInfo grsInfoBackup;

    public static Context context;

    public static GrsClient grsClient;

    public static GrsClient grsClientBackup;

    /**
     * Reads each group of four bytes most significant first, so {0x3F, 0x80, 0x00, 0x00} becomes
     * bits 0x3F800000, which is 1.0f. The length is expected to be a multiple of four, because
     * trailing bytes would index past the array.
     */
    public static float[] bytesToFloats(byte[] arr) {
        final int block = Float.BYTES;
        float[] result = new float[arr.length / block];
        for (int i = 0, j = 0; i < arr.length; i += block, j++) {
            int high = ((arr[i] & 0xFF) << 24);
            int mid = ((arr[i + 1] & 0xFF) << 16);
            int low = ((arr[i + 2] & 0xFF) << 8);
            int lowest = arr[i + 3] & 0xFF;
            int sum = high | mid;
            sum = sum | low;
            sum = sum | lowest;
            result[j] = Float.intBitsToFloat(sum);
        }
        return result;
    }

    /**
     * Converts pairs of little-endian half-precision bytes to floats.
     */
    public static float[] halfBytesToFloats(byte[] arr) {
        final int block = 2;
        float[] result = new float[arr.length / block];
        for (int i = 0, j = 0; i < arr.length; i += block, j++) {
            int value = ((arr[i + 1] << 8) | (arr[i] & 0xFF));
            // the high byte is sign-extended, so bit 31 carries the sign
            int sign = value & 0x80000000;
            // Adding 112 moves the half-precision bias of 15 to the float bias of 127. For
            // example, bytes {0x00, 0x3C} give value 0x3C00, exponent 15 + 112 = 127 and mantissa
            // 0, which is 1.0f.
            int exponent = ((value & 0x7C00) >> 10) + 112;
            int mantissa = value & 0x03FF;
            // The 10 mantissa bits move to the top of the 23-bit float mantissa. A zero stays zero.
            int x = (value & 0x7FFF) == 0 ? sign : sign | (exponent << 23) | (mantissa << 13);
            result[j] = Float.intBitsToFloat(x);
        }
        return result;
    }

    public static byte[] floatsToBytes(float[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 4);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        for (float element : data) {
            byteBuffer.putFloat(element);
        }
        return byteBuffer.array();
    }

    /**
     * Returns "" for a null object, a missing key, or a value that getString cannot read.
     */
    public static String getJsonString(JSONObject json, String key) {
        try {
            if (json != null && json.has(key)) {
                return json.getString(key);
            }
        } catch (JSONException e) {
            LogUtil.logError("JsonUtil", "getJsonFiled failed.JSONException");
        }
        return "";
    }

    /**
     * Returns null, not an empty array, when the text does not parse.
     */
    public static JSONArray parseJsonArray(String jsonStr) {
        try {
            return new JSONArray(jsonStr);
        } catch (JSONException e) {
            LogUtil.logError("JsonUtil", "parseJson failed.JSONException");
        }
        return null;
    }

    /**
     * The last byte lands in the lowest 8 bits and the first byte in the highest, so {0x01, 0x02}
     * gives 0x0102, which is 258.
     */
    public static int bytesToIntLittleEndian(byte[] data) {
        int result = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            result = result | ((data[i] & 0xFF) << 8 * (data.length - i - 1));
        }
        return result;
    }

    public static List<String> getGrsUrls(Context context, boolean isBackup) {
        List<String> urls = new ArrayList<>();
        // Each client is built only when absent. The null check is repeated inside the lock so
        // that concurrent first callers create a single client.
        if (isBackup || grsClient != null) {
            if (isBackup && grsClientBackup == null) {
                synchronized (SignPalUtils.class) {
                    if (grsClientBackup == null) {
                        SignPalUtils.context = context;
                        grsInfoBackup = new GrsBaseInfo();
                        // The GRS issue country of the given context sets the service country the
                        // client resolves URLs for.
                        grsInfoBackup.setSerCountry(GrsApp.getInstance().getIssueCountryCode(SignPalUtils.context));
                        grsClientBackup = new GrsClient(SignPalUtils.context, grsInfoBackup);
                    }
                }
            }
        } else {
            synchronized (SignPalUtils.class) {
                if (grsClient == null) {
                    SignPalUtils.context = context;
                    grsInfo = new GrsBaseInfo();
                    grsInfo.setSerCountry(GrsApp.getInstance().getIssueCountryCode(SignPalUtils.context));
                    grsClient = new GrsClient(SignPalUtils.context, grsInfo);
                }
            }
        }
        GrsClient client = isBackup ? grsClientBackup : grsClient;
        // The list always has two entries, root first and then backup, with "" in place of any URL
        // the lookup did not return, so callers can index by position.
        final String rootURL = client.synGetGrsUrl("com.huawei.cloud.signpalKit", "ROOT");
        if (!TextUtils.isEmpty(rootURL)) {
            urls.add(rootURL);
        } else {
            Log.e("GRS", "grs get url is empty");
            urls.add("");
        }
        final String backupURL = client.synGetGrsUrl("com.huawei.cloud.signpalKit", "ROOTBACK");
        if (!TextUtils.isEmpty(backupURL)) {
            urls.add(backupURL);
        } else {
            Log.e("GRS", "grs get url is empty");
            urls.add("");
        }
        return urls;
    }
}
