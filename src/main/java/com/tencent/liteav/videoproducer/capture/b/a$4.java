package com.tencent.liteav.videoproducer.capture.b;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * The capture-session callback the runnable c reaches through access$4700: it keeps the last
 * completed capture result together with the request that produced it.
 */
public class a$4 {
    private TotalCaptureResult lastResult;
    private CaptureRequest lastRequest;

    public static void access$4700(a$4 owner, TotalCaptureResult result, CaptureRequest request) {
        owner.lastResult = result;
        owner.lastRequest = request;
    }

    public TotalCaptureResult getLastResult() {
        return lastResult;
    }

    public CaptureRequest getLastRequest() {
        return lastRequest;
    }
}
