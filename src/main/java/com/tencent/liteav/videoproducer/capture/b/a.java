package com.tencent.liteav.videoproducer.capture.b;

/**
 * The camera capture owner the runnable b reaches through access$5700: it takes the camera index
 * handed on and keeps it as the one to open.
 */
public class a {
    private int cameraIndex = -1;

    public static void access$5700(a owner, int index) {
        owner.cameraIndex = index;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }
}
