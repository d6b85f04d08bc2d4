// Stand-in for the Unity player (com.unity3d.player.UnityPlayer): a plain view in place of the
// 3D avatar that records every UnitySendMessage call in the log and in SENT (for tests);
// written from its callers (sy/).
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    /** Every UnitySendMessage call as {gameObject, method, arg}, in order. */
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Only logs and records the call, unlike Unity, which delivers arg to that GameObject's
     * method.
     */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        String shown = arg == null ? "null" : (arg.length() > 200 ? arg.substring(0, 200) + "...(" + arg.length() + ")" : arg);
        SENT.add(new String[]{gameObject, method, arg});
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + shown + ")");
    }

    /**
     * Only logs, unlike Unity, which pauses its engine here.
     */
    public void pause() { Log.i(TAG, "pause"); }

    public void resume() { Log.i(TAG, "resume"); }

    public void destroy() { Log.i(TAG, "destroy"); }

    public void lowMemory() { Log.i(TAG, "lowMemory"); }

    public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "windowFocusChanged " + hasFocus); }

    public void newIntent(Intent intent) { Log.i(TAG, "newIntent " + intent); }

    public boolean injectEvent(KeyEvent event) { return false; }

    public boolean injectEvent(MotionEvent event) { return false; }
}
