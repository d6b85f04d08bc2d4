package com.tencent.liteav.videoproducer.capture.b;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Holds an owner, a capture result and its request, and on run() passes all three to
 * a$4.access$4700 in that order.
 */
final class c implements Runnable {
    private final a$4                   owner;
    private final TotalCaptureResult    result;
    private final CaptureRequest        request;

    private c(a$4 owner, TotalCaptureResult result, CaptureRequest request) {
        this.owner = owner;
        this.result = result;
        this.request = request;
    }

    public static Runnable a(a$4 owner, TotalCaptureResult result, CaptureRequest request) {
        return new c(owner, result, request);
    }

    @Override
    public final void run() {
        a$4.access$4700(owner, result, request);
    }
}
