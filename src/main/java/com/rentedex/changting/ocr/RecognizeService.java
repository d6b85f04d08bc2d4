/*
 * Wraps one SDK call. It builds parameters from a picture path and hands them to the OCR
 * singleton. Both the success and the failure callback then end in the caller's single onResult.
 */
package com.rentedex.changting.ocr;

import android.content.Context;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.rentedex.changting.common.EsdLog;

import java.io.File;

/** General text recognition of one picture through the Baidu OCR SDK; the listener gets its JSON answer, or the error text. */
public class RecognizeService {
    private static final String TAG = "RecognizeService";

    public interface ServiceListener {
        void onResult(String result);
    }

    public static void recGeneralBasic(Context ctx, String filePath, final ServiceListener listener) {
        GeneralBasicParams param = new GeneralBasicParams();
        // Turns on the SDK's text direction detection for this picture.
        param.setDetectDirection(true);
        param.setImageFile(new File(filePath));
        // Nothing is returned here; the answer arrives later through this listener.
        OCR.getInstance(ctx).recognizeGeneralBasic(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                EsdLog.e(TAG, "recGeneralBasic: " + error.getMessage());
                // Logged first, then passed on as the result string, so the listener must cope
                // with text that is not JSON.
                listener.onResult(error.getMessage());
            }
        });
    }
}
