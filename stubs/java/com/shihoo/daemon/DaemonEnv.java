// Stand-in for the keep-alive library com.shihoo.daemon (DaemonEnv): start/stop-work broadcasts
// to the work service and a start that never throws; written from its callers.
package com.shihoo.daemon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DaemonEnv {
    private static final String TAG = "DaemonEnv";
    public static final String ACTION_START_JOB_ALARM_SUB = "com.shihoo.daemon.START_WORK";
    public static final String ACTION_CANCEL_JOB_ALARM_SUB = "com.shihoo.daemon.STOP_WORK";

    public static void sendStartWorkBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_START_JOB_ALARM_SUB).setPackage(context.getPackageName()));
    }

    public static void sendStopWorkBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_CANCEL_JOB_ALARM_SUB).setPackage(context.getPackageName()));
    }

    public static void startServiceSafely(Context context, Class<?> serviceClass) {
        try {
            context.startService(new Intent(context, serviceClass));
        } catch (Exception e) {
            Log.w(TAG, "startServiceSafely: " + e);
        }
    }
}
