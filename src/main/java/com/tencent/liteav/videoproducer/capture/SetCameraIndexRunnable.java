/*
 * Defers a camera index change as an immutable Runnable: create stores the owner and index, and
 * run applies them later; each create call gives a new instance.
 */
package com.tencent.liteav.videoproducer.capture;

/**
 * Runnable that, when run, hands the stored owner and index to CameraCapturer.setCameraIndex.
 */
final class SetCameraIndexRunnable implements Runnable {
    private final CameraCapturer owner;
    private final int            index;

    private SetCameraIndexRunnable(CameraCapturer owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public static Runnable create(CameraCapturer owner, int index) {
        return new SetCameraIndexRunnable(owner, index);
    }

    @Override
    public final void run() {
        CameraCapturer.setCameraIndex(owner, index);
    }
}
