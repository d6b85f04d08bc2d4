/*
 * Lets the user pick one subtitle mode and starts the overlay service for it. Checks run in order:
 * no overlay already running, VIP trials left, OS version for mute, overlay permission, and for
 * mute also screen-capture consent. The chosen mode waits in pendingMode across those permission
 * screens and is written to Util's three flags when binding starts. The binding and the handler of
 * the visible screen are static, so the service callbacks, which keep only the application
 * context, can stop the overlay and refresh whichever subtitle screen is showing.
 */
package com.rentedex.changting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rentedex.changting.audioChat.OnCloseListener;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.util.IflytekFileUtil;

/**
 * Live subtitles: switches the floating overlay (FloatingService) in one of its three modes,
 * normal, VIP (a few trials a day) or mute (screen-capture audio). The overlay is bound with the
 * application context so it stays while the user moves to other screens; unbinding stops it.
 */
public class SubtitleActivity extends TitleActivity {
    private static final String TAG = "SubtitleActivity";
    /**
     * Request codes for the two permission screens, matched in onActivityResult.
     */
    private static final int REQUEST_OVERLAY = 301;
    private static final int REQUEST_CAPTURE = 302;
    /**
     * Values stored in pendingMode; startSubtitle turns exactly one of Util's three flags on from
     * it.
     */
    private static final int MODE_NORMAL = 1;
    private static final int MODE_VIP = 2;
    private static final int MODE_MUTE = 3;
    private static final int MSG_STATE = 1;

    /** The binding of the running overlay, null while subtitles are off. */
    private static ServiceConnection connection;
    /** The screen on show, told when the overlay closes itself. */
    private static Handler shownHandler;

    private int pendingMode;
    private TextView stateText;
    private TextView vipCountText;

    /**
     * Bound to the main looper, so showState runs on the UI thread even when the message is sent
     * from a service callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STATE) {
                showState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ACTIVITY_TITLE_SUBTITLE);
        setContentView(R.layout.activity_subtitle);
        stateText = findViewById(R.id.subtitle_state);
        vipCountText = findViewById(R.id.subtitle_vip_count);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.subtitle_normal:
                        choose(MODE_NORMAL);
                        break;
                    case R.id.subtitle_vip:
                        choose(MODE_VIP);
                        break;
                    case R.id.subtitle_mute:
                        choose(MODE_MUTE);
                        break;
                    // Stopping unbinds with the application context, the same context that bound.
                    // The screen then refreshes directly rather than through a message.
                    case R.id.subtitle_stop:
                        stopSubtitle(getApplicationContext());
                        showState();
                        break;
                    default:
                        break;
                }
            }
        };
        findViewById(R.id.subtitle_normal).setOnClickListener(listener);
        findViewById(R.id.subtitle_vip).setOnClickListener(listener);
        findViewById(R.id.subtitle_mute).setOnClickListener(listener);
        findViewById(R.id.subtitle_stop).setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the one to refresh on every resume, so whichever instance
        // resumed last is the one told.
        shownHandler = handler;
        showState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the handler only while this instance is still the registered one, so a pause from
        // an instance that is no longer registered leaves the current one in place.
        if (shownHandler == handler) {
            shownHandler = null;
        }
    }

    private void showState() {
        String mode;
        // The VIP flag wins if more than one flag is set; with none set, the off label is shown.
        if (Util.subtitleStateEx) {
            mode = getString(R.string.subtitle_vip);
        } else if (Util.subtitleState) {
            mode = getString(R.string.subtitle_normal);
        } else if (Util.subtitleStateMute) {
            mode = getString(R.string.subtitle_mute);
        } else {
            mode = getString(R.string.subtitle_off);
        }
        stateText.setText(getString(R.string.subtitle_state, mode));
        // The remaining trial count is reread from the file on every refresh and stored in
        // Util.vipRemainingNumber, which choose checks before a VIP start.
        Util.vipRemainingNumber = Integer.parseInt(IflytekFileUtil.getInfoFromFile());
        vipCountText.setText(getString(R.string.subtitle_vip_count, Util.vipRemainingNumber));
    }

    private void choose(int mode) {
        // Only one overlay at a time: while a binding exists, every mode is refused until stop is
        // pressed.
        if (connection != null) {
            Util.makeText(this, "请先关闭当前的实时字幕！", Toast.LENGTH_LONG);
            return;
        }
        // VIP is refused at zero or fewer trials, using the count last loaded by showState.
        if (mode == MODE_VIP && Util.vipRemainingNumber <= 0) {
            Util.makeText(this, "VIP今日试用次数已用完！", Toast.LENGTH_LONG);
            return;
        }
        // Mute mode is refused below Android 10 (Q).
        if (mode == MODE_MUTE && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Util.makeText(this, "静音字幕需要Android 10及以上版本！", Toast.LENGTH_LONG);
            return;
        }
        // Saved before any permission screen, so afterOverlay knows which mode to continue with
        // after onActivityResult.
        pendingMode = mode;
        if (!Settings.canDrawOverlays(this)) {
            Util.makeText(this, "请允许显示悬浮窗", Toast.LENGTH_LONG);
            // The settings result code is ignored; canDrawOverlays is checked again when the
            // screen returns.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
            return;
        }
        afterOverlay();
    }

    private void afterOverlay() {
        // Mute still needs capture consent, so its service starts only after REQUEST_CAPTURE
        // returns; the other modes start at once.
        if (pendingMode == MODE_MUTE) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        } else {
            startSubtitle(new Intent(this, FloatingService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                afterOverlay();
            } else {
                Util.makeText(this, "未获得悬浮窗权限，无法显示字幕", Toast.LENGTH_LONG);
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            // The result code and consent Intent go to the service as the extras "code" and
            // "data". A cancelled or empty result starts nothing and leaves the flags untouched.
            if (resultCode == RESULT_OK && data != null) {
                Intent intent = new Intent(this, FloatingService.class);
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                startSubtitle(intent);
            } else {
                Util.makeText(this, "未获得屏幕录制权限，无法开启静音字幕", Toast.LENGTH_LONG);
            }
        }
    }

    private void startSubtitle(Intent intent) {
        final Context app = getApplicationContext();
        // Exactly one flag becomes true. It is set before binding, so showState reports the mode
        // even before the service connects.
        Util.subtitleState = pendingMode == MODE_NORMAL;
        Util.subtitleStateEx = pendingMode == MODE_VIP;
        Util.subtitleStateMute = pendingMode == MODE_MUTE;
        EsdLog.i(TAG, "startSubtitle mode: " + pendingMode);
        // connection is assigned before bindService, so a second choose is already blocked while
        // binding is in progress.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                FloatingService service = ((FloatingService.myBinder) binder).getService();
                // The overlay's close button stops through the captured application context, since
                // this activity may be gone by then.
                service.setOnCloseListener(new OnCloseListener() {
                    @Override
                    public void onClose(boolean close) {
                        // The overlay's own close button: drop the binding too.
                        stopSubtitle(app);
                    }

                    @Override
                    public void onVip() {
                        // IflytekRasrService already set Util.vipRemainingNumber when it used the trial,
                        // and showState reads what is left from the file.
                    }
                });
                // Refreshes through the registered handler rather than calling showState, because
                // this activity may no longer be on screen.
                showStateOnScreen();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing connection when the service drops lets a new mode be chosen.
                connection = null;
                showStateOnScreen();
            }
        };
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /** Unbinds the overlay if it runs; FloatingService then closes it and clears its mode flag. */
    private static void stopSubtitle(Context app) {
        // connection is cleared before unbinding, so a second stop (for example the overlay's
        // close button after the stop button) finds null and unbinds nothing.
        ServiceConnection running = connection;
        connection = null;
        if (running != null) {
            app.unbindService(running);
        }
        showStateOnScreen();
    }

    private static void showStateOnScreen() {
        // Nothing happens when no subtitle screen is resumed; its next onResume refreshes anyway.
        if (shownHandler != null) {
            shownHandler.sendEmptyMessage(MSG_STATE);
        }
    }
}
