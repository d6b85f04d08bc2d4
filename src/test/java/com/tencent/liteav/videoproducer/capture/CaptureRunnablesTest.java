/*
 * Checks that each capture runnable, once run, passes its stored arguments on: the camera capturer
 * ends with index 2, and the session callback keeps the very result and request objects it was
 * given.
 */
package com.tencent.liteav.videoproducer.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The two LiteAV capture runnables hand what they hold to their owners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureRunnablesTest {
    @Test
    public void runnablesPassTheirArgumentsOn() {
        CameraCapturer camera = new CameraCapturer();
        SetCameraIndexRunnable.create(camera, 2).run();
        assertEquals(2, camera.getCameraIndex());

        CameraCapturer.CaptureSessionCallback session = new CameraCapturer.CaptureSessionCallback();
        // TotalCaptureResult has no public constructor, so Robolectric's shadow builder makes an
        // empty one; only its identity is checked.
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
        // CaptureRequest's constructors are not public, so ReflectionHelpers builds a bare
        // instance; its contents never matter because assertSame compares references.
        CaptureRequest request = ReflectionHelpers.callConstructor(CaptureRequest.class);
        CaptureCompletedRunnable.create(session, result, request).run();
        assertSame(result, session.getLastResult());
        assertSame(request, session.getLastRequest());
    }
}
