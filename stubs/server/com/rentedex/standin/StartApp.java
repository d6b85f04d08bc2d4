package com.rentedex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentedex.changting.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (README "Start"): starts the stand-in servers, launches the manifest's
 * launcher activity (or -Dstart.activity=<class>) under Robolectric, lets it run a few seconds,
 * prints the screen's visible texts (dialogs too) and writes target/start-screen.png.
 * The manifest's normal permissions are granted; the dangerous ones (storage, microphone, camera,
 * location) only with -Dstart.grant=true, as if the user allowed them. The device is on a
 * connected Wi-Fi network.
 * -Dstart.user=<username> leaves the saved-credentials file a login of that user (phone or
 * enterprise account of the stand-in backend) writes, so the launcher auto-logs in.
 * Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * A launched screen that closes after opening another of the app's screens gives way to it.
 * (not a *Test class, so a plain "mvn test" does not run it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final List<String> NOT_NORMAL = Arrays.asList(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.SYSTEM_ALERT_WINDOW);
    private static final int RUN_SECONDS = 3;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, as a kiosk has (Robolectric's default, mobile with no subtype
        // name, is no device's).
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageManager pm = app.getPackageManager();
        boolean grant = Boolean.getBoolean("start.grant");
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (String permission : info.requestedPermissions) {
            if (!NOT_NORMAL.contains(permission)
                    || (grant && !Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission))) {
                shadowOf(app).grantPermissions(permission);
            }
        }

        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            File saved = new File(Util.upfFileSaveFilePath + Util.usernamePasswordFileName);
            saved.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(saved)) {
                out.write((AppBackendStandIn.state().user(user).pwd + Util.splitText + user).getBytes("UTF-8"));
            }
            System.out.println("StartApp: saved credentials of " + user);
        }

        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
            name = found.get(0).activityInfo.name;
        }
        if (name.startsWith(".")) {
            name = app.getPackageName() + name;
        }
        System.out.println("StartApp: launching " + name + (grant ? " (permissions granted)" : ""));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
        run();
        // A screen that closed after opening another (the launcher after its auto-login) gives way
        // to that one, as Android would show it.
        for (int hop = 0; hop < 3 && activity.isFinishing(); hop++) {
            Intent opened = nextOwnScreen(app);
            if (opened == null) {
                break;
            }
            System.out.println("StartApp: " + activity.getClass().getSimpleName() + " opened " + opened.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> openedClass = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
            activity = Robolectric.buildActivity(openedClass, opened).setup().get();
            run();
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("StartApp: screen " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View dv = dialog.getWindow().getDecorView();
            System.out.println("StartApp: dialog");
            printTexts(dv);
            if (dv.getWidth() == 0) {
                dv.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.drawColor(Color.argb(0x66, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("StartApp: started " + next);
        }
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: screenshot " + png.getAbsolutePath());
    }

    private static void run() throws InterruptedException {
        for (int i = 0; i < RUN_SECONDS * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The next started screen of the app itself; other started intents are printed and passed. */
    private static Intent nextOwnScreen(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                return next;
            }
            System.out.println("StartApp: started " + next);
        }
        return null;
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof WebView) {
            System.out.println("  [web] " + ((WebView) v).getUrl());
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
