/*
 * Holds camera state that runnables update later: a selected camera index and, in a nested
 * callback class, the most recent completed capture. Updates arrive through static setters that
 * take the target instance as their first argument, which is how the two runnables in this package
 * apply them.
 */
package com.tencent.liteav.videoproducer.capture;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * The camera capture owner the runnable SetCameraIndexRunnable reaches through setCameraIndex: it
 * takes the camera index handed on and keeps it as the one to open.
 */
public class CameraCapturer {
    /**
     * -1 means no index has been set yet.
     */
    private int cameraIndex = -1;

    public static void setCameraIndex(CameraCapturer owner, int index) {
        owner.cameraIndex = index;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }

    /**
     * The capture-session callback the runnable CaptureCompletedRunnable reaches through
     * setLastCapture: it keeps the last completed capture result together with the request that
     * produced it.
     */
    public static class CaptureSessionCallback {
        /**
         * Both fields are null until the first setLastCapture and are always replaced together, so
         * a result never pairs with an older request.
         */
        private TotalCaptureResult lastResult;
        private CaptureRequest lastRequest;

        public static void setLastCapture(CaptureSessionCallback owner, TotalCaptureResult result, CaptureRequest request) {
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
}
