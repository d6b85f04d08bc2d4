/*
 * Keeps an incoming-call WebSocket connection open from a daemon work service and reacts to the
 * text messages it delivers. startWork runs a 30-second timer; on each tick, if the network is up
 * and isSocketClient is false, it asks IncomingWebSocketClientUtill to connect with handler, and
 * on success sets the role to "1" and marks the flag. handler forwards "hangUp" to the listener a
 * bound client set through myBinder, and takes a partial wake lock on "heartbeat". A five-field
 * "callTeacher" message wakes and unlocks the screen and opens RTCActivity. stopWork disposes the
 * timer, closes the socket, releases the wake lock and clears the flag, so a later startWork
 * reconnects.
 */
package com.rentedex.changting;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import com.rentedex.changting.audioChat.OnTextListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.rtc.RTCActivity;
import com.rentedex.changting.service.IncomingWebSocketClientUtill;
import com.shihoo.daemon.work.AbsWorkService;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class MainWorkService extends AbsWorkService {

    private static final String TAG = "MainWorkService";
    /**
     * Process-wide flag, set only after createConnect returns true and cleared only in stopWork;
     * while it is true the timer ticks skip reconnecting.
     */
    public static boolean   isSocketClient = false;
    /**
     * Timer subscription from startWork; isWorkRunning reports whether it exists and is not yet
     * disposed.
     */
    private Disposable mDisposable;
    private long mSaveDataStamp;
    /**
     * Partial wake lock taken on a heartbeat; null means none is held, which is how
     * acquireWakeLock avoids taking a second one.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Passed as the role_type extra to RTCActivity for every incoming call.
     */
    private static final String JOIN = "join";        // 老师接受会话
    /**
     * Null until setOnTextListener is called; hangUp is only logged while it is null.
     */
    private OnTextListener onTextListener;//挂断回调接口
    //是否需要启动工作服务
    public Boolean needStartWorkService(){return MainActivity2.isCanStartWorkService;}
    public Boolean isWorkRunning() {return mDisposable != null && !mDisposable.isDisposed();}
    /**
     * The Messenger wraps a plain Handler with no handleMessage override, so messages sent through
     * this binder are not acted on.
     */
    public IBinder onBindService(Intent intent, Void alwaysNull) {
        return new Messenger(new Handler()).getBinder();
    }
    /**
     * Closes the socket and drops the wake lock, but leaves the timer and isSocketClient
     * untouched, unlike stopWork.
     */
    public void onServiceKilled() {
        Log.d(TAG, "onServiceKilled:=======================================================================");
        IncomingWebSocketClientUtill.closeWsConnect();
        releaseWakeLock();
    }
    /**
     * Disposing first means no later tick can reopen the connection after it is closed.
     */
    public void stopWork() {
        Log.d(TAG, "stopWork:=======================================================================");
        if(mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        IncomingWebSocketClientUtill.closeWsConnect();
        releaseWakeLock();
        isSocketClient = false;
    }

    /**
     * The first interval tick comes 30 seconds after subscribing, so no connection is opened here
     * at once; onStartCommand is what connects immediately.
     */
    public void startWork() {
        Log.d(TAG, "startWork:=======================================================================");
        mDisposable = Observable.interval(30, TimeUnit.SECONDS)
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.d(TAG, " -- doOnDispose ---  取消保活 .... ");
                        Log.i(TAG, "doOnDispose:=======================================================================");
                    }
                })
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        Log.d(TAG, "每 30 秒查看是否存活... count = " + aLong);
                        // Offline ticks return early, so the connection is attempted again on the
                        // next tick once the network is back.
                        if(!isOnline()) return;
                        if(!isSocketClient){
                            Log.i(TAG, "subscribe:开启服务");
                            // If this fails the flag stays false and the next tick retries, e.g. a
                            // failure at count 0 (30 s) is retried at count 1 (60 s).
                            if (IncomingWebSocketClientUtill.createConnect(handler)) {
                                //动态检测或赋值当前角色
                                Util.currentRoles = "1"; //普通学生
                                isSocketClient = true;
                            }
                        }
                    }
                });
    }

    /**
     * handleMessage casts msg.obj to String, so whatever posts to this handler must send the
     * message text as a String.
     */
    private Handler handler = new Handler() {
        final String CALL_TEACHER = "callTeacher";//被呼叫
        final String HANG_UP = "hangUp";//老师或学生 挂断
        final String REQUEST_SUBTITLE = "requestSubtitle";
        final String CLOSE_SUBTITLE = "closeSubtitle";
        final String HEART_BEAT = "heartbeat";//心跳保活
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            Log.i(TAG, "handleMessage: result" + result);
            // Only exact matches act here; every other text, including callTeacher payloads, goes
            // on to the comma parsing below.
            switch (result) {
                case HANG_UP://挂断
                    Log.i(TAG, "handleMessage result: 挂断了呼叫");
                    if (onTextListener!=null){
                        onTextListener.onHangUp();
                    }
                    break;
                case HEART_BEAT://用于保活设备，保持WebSocket长链接
                    Log.i(TAG, "handleMessage result: 唤醒设备");
                    // Only the first heartbeat creates and acquires the lock; later ones do
                    // nothing until releaseWakeLock sets it back to null.
                    acquireWakeLock();
                    break;
                default:

                    break;

            }
            if (null != result) {
                String[] results = result.split(",");
                // Expects callTeacher,roomId,telephone,name,head; e.g.
                // "callTeacher,room7,tel,name,head.png" is rebuilt as
                // "call,room7,tel,name,head.png", and fields after the fifth are dropped.
                if (results.length >= 5 && results[0].equalsIgnoreCase(CALL_TEACHER)) {
                    result = "call," + result.split(",")[1] +
                            "," + result.split(",")[2] +
                            "," + result.split(",")[3] +
                            "," + result.split(",")[4];
                    if (result.split(",")[0].equalsIgnoreCase("call")) {
                        String roomId = result.split(",")[1];
                        String userTelephone = result.split(",")[2];
                        String username = result.split(",")[3];
                        String userhead = result.split(",")[4];
                        // The screen is woken and the keyguard dismissed first so the call screen
                        // can show on a locked device.
                        wakeUpAndUnlock();
                        openPopWindow(getApplicationContext(), roomId, JOIN, userTelephone, username,userhead);
                        return;
                    }
                }
                if (result.startsWith("录")) {//投屏录像
                    return;
                }
            }
        }
    };

    /**
     * Connects at once on every start command, without checking isSocketClient; on success it sets
     * the same role and flag as the timer.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        //动态检测或赋值当前角色
        if (IncomingWebSocketClientUtill.createConnect(handler)) {
            Util.currentRoles = "1"; //普通学生
            isSocketClient = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 判断网络是否连接
     */
    public static boolean hasInternet(Activity context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * True only when an active network exists and reports itself connected; no server is
     * contacted.
     */
    private Boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.i(TAG, "网络连接正常");
            return true;
        } else {
            Log.i(TAG, "网络连接失败请点击菜单设置");
            return false;
        }
    }

    /**
     * The call screen binds on both sides: a client in a call connects here too, so the server's
     * hangUp reaches it; an open connection is kept.
     */
    public IBinder onBind(Intent intent) {
        // The result of createConnect is ignored here, so binding does not change isSocketClient
        // or the role.
        IncomingWebSocketClientUtill.createConnect(handler);
        return new myBinder();
    }

    /**
     * Lets a client in the same process reach the service instance, e.g. to call
     * setOnTextListener.
     */
    public class myBinder extends Binder {
        public MainWorkService getService() {
            return MainWorkService.this;
        }
    }

    public void setOnTextListener(OnTextListener onTextListener) {
        this.onTextListener = onTextListener;
    }

    private void openPopWindow(Context context, String roomId, String type, String telephone,String username,String userhead) {
        boolean isCanRequestSubtitle = !Util.regionalismCode.equals("");       //获取当前使用功能权限
        Intent intent = new Intent(context, RTCActivity.class);
        intent.putExtra("room_id", roomId);
        intent.putExtra("role_type", type);
        intent.putExtra("proxy_telephone", telephone);
        intent.putExtra("username", username);
        intent.putExtra("userhead", userhead);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an activity; EXCLUDE_FROM_RECENTS keeps the call screen out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off so the socket stays
            // serviced.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            if (null != wakeLock) {
                Log.d(TAG, "wakeLock.acquire(): 唤醒设备");
                wakeLock.acquire();
            }
        }
    }

    // 释放设备电源锁
    private void releaseWakeLock() {
        // Setting the field back to null lets the next heartbeat take a fresh lock, and repeated
        // calls do nothing.
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    //屏幕 唤醒并解锁
    public void wakeUpAndUnlock() {
        PowerManager mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired, so it can be
        // released straight away.
        if (!(mPowerManager.isScreenOn())) {
            android.os.PowerManager.WakeLock wl = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wl.acquire();
            wl.release();
        }

        KeyguardManager mKeyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // A new KeyguardLock is created on every call; the sequence ends with the keyguard
        // disabled through that lock.
        KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
        mKeyguardLock.reenableKeyguard();
        mKeyguardLock.disableKeyguard();
    }



}
