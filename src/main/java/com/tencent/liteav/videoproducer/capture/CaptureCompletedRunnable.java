/*
 * Captures a callback owner, a completed result and its request when created, so that storing them
 * into the callback can happen later, on whatever thread runs the Runnable.
 */
package com.tencent.liteav.videoproducer.capture;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Holds an owner, a capture result and its request, and on run() passes all three to
 * CameraCapturer.CaptureSessionCallback.setLastCapture in that order.
 */
final class CaptureCompletedRunnable implements Runnable {
    private final CameraCapturer.CaptureSessionCallback owner;
    private final TotalCaptureResult                    result;
    private final CaptureRequest                        request;

    private CaptureCompletedRunnable(CameraCapturer.CaptureSessionCallback owner, TotalCaptureResult result, CaptureRequest request) {
        this.owner = owner;
        this.result = result;
        this.request = request;
    }

    /**
     * Returns the plain Runnable type and keeps the constructor private; each call makes a new
     * instance.
     */
    public static Runnable create(CameraCapturer.CaptureSessionCallback owner, TotalCaptureResult result, CaptureRequest request) {
        return new CaptureCompletedRunnable(owner, result, request);
    }

    @Override
    public final void run() {
        // The fields are final, so the values applied are exactly those given to create, however
        // late run is called.
        CameraCapturer.CaptureSessionCallback.setLastCapture(owner, result, request);
    }
}
