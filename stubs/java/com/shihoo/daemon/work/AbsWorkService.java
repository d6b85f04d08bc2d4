// Stand-in for the keep-alive library com.shihoo.daemon (AbsWorkService): a service that runs its
// subclass's work in the foreground while the subclass says it should, and starts/stops it on
// DaemonEnv's broadcasts; written from its callers (MainWorkService).
package com.shihoo.daemon.work;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.shihoo.daemon.DaemonEnv;
import com.shihoo.daemon.ForegroundNotificationUtils;

public abstract class AbsWorkService extends Service {

    private final BroadcastReceiver workReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DaemonEnv.ACTION_CANCEL_JOB_ALARM_SUB.equals(intent.getAction())) {
                stopService();
            } else if (DaemonEnv.ACTION_START_JOB_ALARM_SUB.equals(intent.getAction())) {
                startService();
            }
        }
    };

    public abstract Boolean needStartWorkService();

    public abstract void startWork();

    public abstract void stopWork();

    public abstract Boolean isWorkRunning();

    public abstract IBinder onBindService(Intent intent, Void alwaysNull);

    public abstract void onServiceKilled();

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DaemonEnv.ACTION_START_JOB_ALARM_SUB);
        filter.addAction(DaemonEnv.ACTION_CANCEL_JOB_ALARM_SUB);
        registerReceiver(workReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return startService();
    }

    private int startService() {
        if (!Boolean.TRUE.equals(needStartWorkService())) {
            stopService();
            return START_NOT_STICKY;
        }
        ForegroundNotificationUtils.startForegroundNotification(this);
        if (!Boolean.TRUE.equals(isWorkRunning())) {
            startWork();
        }
        return START_STICKY;
    }

    private void stopService() {
        stopWork();
        ForegroundNotificationUtils.deleteForegroundNotification(this);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onBindService(intent, null);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(workReceiver);
        onServiceKilled();
        super.onDestroy();
    }
}
