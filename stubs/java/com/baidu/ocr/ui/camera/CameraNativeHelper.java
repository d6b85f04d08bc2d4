// Stand-in for the Baidu OCR SDK's native scan model helper (com.baidu.ocr.ui.camera
// .CameraNativeHelper): the stand-in reads pictures with tesseract and has no native model to
// load; without a licence (OCR not initialised) it reports error 10 as the SDK's callers expect.
package com.baidu.ocr.ui.camera;

import android.content.Context;

public class CameraNativeHelper {
    public interface CameraNativeInitCallback {
        void onError(int errorCode, Throwable e);
    }

    public static void init(Context context, String license, CameraNativeInitCallback callback) {
        if (license == null && callback != null) {
            callback.onError(10, new IllegalStateException("no licence yet"));
        }
    }

    public static void release() {
    }
}
