/*
 * Encodes text with zxing's QRCodeWriter into a BitMatrix of the requested size. It then copies
 * the matrix pixel by pixel into an ARGB_8888 Bitmap using the two given colours. Bad input and
 * encoding errors both give null.
 */
package com.rentedex.changting.common;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code bitmaps (zxing).
 */
public class QRCode {

    /**
     * @param errorCorrection "L", "M", "Q" or "H"
     * @param margin          quiet zone in modules
     * @return null for empty content or a size it cannot encode
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
                                            String errorCorrection, String margin, int colorBlack, int colorWhite) {
        // Rejects empty content and non-positive sizes before any zxing or array work.
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) return null;
        Map<EncodeHintType, String> hints = new HashMap<>();
        if (!TextUtils.isEmpty(charset)) hints.put(EncodeHintType.CHARACTER_SET, charset);
        if (!TextUtils.isEmpty(errorCorrection)) hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        // Only non-empty hint strings are passed, so zxing's defaults apply to any null or empty
        // argument.
        if (!TextUtils.isEmpty(margin)) hints.put(EncodeHintType.MARGIN, margin);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // One int per pixel in row-major order. For width 200, pixel x=3, y=2 goes to index
            // 2*200+3 = 403.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // A set module takes colorBlack and a clear one colorWhite, so the colours can
                    // be swapped for an inverted code.
                    pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            EsdLog.e("QRCode", e.getMessage());
            return null;
        }
    }
}
