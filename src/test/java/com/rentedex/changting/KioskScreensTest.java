/*
 * Logs an enterprise account in through TzqyActivity and walks the kiosk screens that follow,
 * under Robolectric, with StandInServer answering the app's requests. Each screen is built from
 * the Intent that a click on the previous screen queued on the application shadow. The helper next
 * drains that queue until an Intent for the wanted class turns up. The dialog helpers count
 * dialogs carrying the update text before and after a screen is built, so each screen's own update
 * prompt can be told apart from prompts shown earlier.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.sy.UnaActicity;
import com.rentedex.changting.sy.UnbActicity;
import com.rentedex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * An enterprise logs in (TzqyActivity) to the kiosk screen, which checks for an update, shows
 * the server's picture, switches to the other two kiosk screens, opens the list, talk, avatar and
 * membership screens, and logs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KioskScreensTest {
    /**
     * Assigned at the start of the test and read by next, so next must not run before that
     * assignment.
     */
    private Application app;

    @Test
    public void kioskScreensSwitchShowThePictureOfferTheUpdateAndLogOut() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Activity login = Robolectric.buildActivity(TzqyActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.qyusername)).setText("qy0001");
        ((EditText) login.findViewById(R.id.qypassword)).setText("qy123456");
        login.findViewById(R.id.qylogin).performClick();
        // The queued Intent is kept so that BusinessActivity is built below with the extras the
        // login screen put into it.
        Intent dp = next(BusinessActivity.class);
        assertFalse(Util.session.isEmpty());

        // The app's version 1 is older than the server's: the update dialog; and qy0001's picture.
        int dialogs = updateDialogs();
        final BusinessActivity screen = Robolectric.buildActivity(BusinessActivity.class, dp).setup().get();
        // The count was taken just before the screen was built, so this wait passes only on a
        // prompt the new screen shows, not on one left over from an earlier screen.
        awaitUpdateDialog(dialogs);
        // The picture is set some time after setup, so the check repeats until the ImageView holds
        // a drawable.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) screen.findViewById(R.id.iv)).getDrawable() != null;
            }
        });

        screen.findViewById(R.id.dkgjt).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qhpb).getVisibility());
        screen.findViewById(R.id.qhpb).performClick();
        // The pb and cp Intents are held so those two screens can be built later with the same
        // extras.
        Intent pb = next(BusinessPBActivity.class);
        screen.findViewById(R.id.qhcp).performClick();
        Intent cp = next(BusinessCPActivity.class);
        screen.findViewById(R.id.sign_detail_call).performClick();
        next(SignListActivity.class);
        screen.findViewById(R.id.sign_detail_call1).performClick();
        next(TalkActivity.class);
        screen.findViewById(R.id.sign_detail_call2).performClick();
        next(UnaActicity.class);
        screen.findViewById(R.id.hyzt).performClick();
        next(WXPayaActivity.class);

        // The other two screens check too and switch back.
        dialogs = updateDialogs();
        BusinessCPActivity cpScreen = Robolectric.buildActivity(BusinessCPActivity.class, cp).setup().get();
        awaitUpdateDialog(dialogs);
        cpScreen.findViewById(R.id.dkgjt).performClick();
        cpScreen.findViewById(R.id.qhdp).performClick();
        next(BusinessActivity.class);
        dialogs = updateDialogs();
        BusinessPBActivity pbScreen = Robolectric.buildActivity(BusinessPBActivity.class, pb).setup().get();
        awaitUpdateDialog(dialogs);
        pbScreen.findViewById(R.id.sign_detail_call2).performClick();
        next(UnbActicity.class);

        // Log out: confirm in the dialog; the login screen opens and the session is gone.
        screen.findViewById(R.id.loginOuta).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm button is found by its text in the dialog's view tree, because the dialog is
        // reached through ShadowDialog rather than by a layout id.
        find(confirm.getWindow().getDecorView(), "确定").performClick();
        next(LoginActivity.class);
        assertFalse(Util.isLogin);
        assertEquals("", Util.session);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "成功退出!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Update dialogs shown so far. */
    private static int updateDialogs() {
        // Counts the dialogs ShadowDialog lists as shown whose view tree holds the update text.
        // Callers only compare two counts, so a rise of one means one new prompt.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += find(d.getWindow().getDecorView(), "“检查到新版本”是否更新!") != null ? 1 : 0;
        }
        return n;
    }

    private static void awaitUpdateDialog(final int before) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updateDialogs() > before;
            }
        });
    }

    /** Waits for the next started activity of that class (others started meanwhile are passed). */
    private Intent next(final Class<?> activity) throws Exception {
        // A one-slot array holds the match because the anonymous Callable cannot assign a local
        // variable.
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each pass takes Intents off the queue until one matches or the queue is empty.
                // An Intent for any other class is consumed and lost, so after the five clicks on
                // the business screen only the class asked for next can still be found. Once a
                // match is taken the loop stops, which leaves any later Intents queued.
                for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }
}
