/*
 * Starts SplashActivity under the app's own App class, with read permission granted and the saved
 * username and password file removed, and expects the privacy dialog. Each test presses one of the
 * dialog's buttons by its text and idles the main looper so posted work runs. It then checks
 * whether LoginActivity was started and whether the splash is finishing.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import com.rentedex.changting.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The launcher with no saved credentials asks for the privacy policy; agree logs in, refuse closes. */
@RunWith(RobolectricTestRunner.class)
public class SplashPrivacyTest {
    private SplashActivity splash;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // This class sets no application in @Config, so Robolectric uses the manifest's
        // application class, which must be App.
        assertTrue(app instanceof App);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The file is deleted before every build, so one left by an earlier test cannot change
        // which path the launcher takes.
        new File(Util.upfFileSaveFilePath + Util.usernamePasswordFileName).delete();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling runs work posted during setup before any test looks for the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Returns the button with the given text from the latest dialog. It first asserts that dialog
     * is showing and contains 隐私政策, so a different dialog fails here rather than at the click.
     */
    private View button(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("privacy dialog", dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), "隐私政策"));
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        return button;
    }

    @Test
    public void agreeOpensLogin() {
        button("同意").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Agreeing starts login without finishing the splash.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void refuseCloses() {
        button("不同意").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // Refusing starts no other activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
