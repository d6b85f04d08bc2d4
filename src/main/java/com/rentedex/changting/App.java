/*
 * Runs once in each process the app starts. It sets a static context and the path for saved login
 * data, and turns on file logging only when storage read permission is held. It also installs a
 * crash handler and gives the daemon library its notification icon and text. It then matches the
 * process name against the main, :work and :watch names; only the watch process does more, setting
 * WatchProcessPrefHelper.mWorkServiceClass to MainWorkService.
 */
package com.rentedex.changting;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.rentedex.changting.common.CrashHandler;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.shihoo.daemon.ForegroundNotificationUtils;
import com.shihoo.daemon.watch.WatchProcessPrefHelper;

public class App extends Application {
    private static final String TAG = "App";

    /**
     * Static so code without a Context can reach the Application; it stays null until onCreate
     * runs.
     */
    public static Context context;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // 保存的用户名密码放在应用私有目录，其他应用读不到
        Util.upfFileSaveFilePath = getFilesDir().getPath() + "/upf/";

        //判断有没有读取存储权限  如果有权限就立刻输出日志  没有就不输出
        int hasReadSdcardPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Permission is checked only at start, so granting it later enables file logging only
        // after the process restarts.
        if (hasReadSdcardPermission != PackageManager.PERMISSION_GRANTED) {
            EsdLog.i(TAG, "用户类型没有权限 ");
        } else {
            //把日志指定到本地
            EsdLog.outputLogcat();
        }
        CrashHandler.getInstance().init(this);

        ForegroundNotificationUtils.setResId(R.mipmap.ic_launcher);//前台服务Notification图标资源ID
        ForegroundNotificationUtils.setNotifyTitle("畅听无碍");//前台服务Notification标题
        ForegroundNotificationUtils.setNotifyContent("手语翻译服务已开启，等待呼叫中");//前台服务Notification文字内容


        String processName = ApkHelper.getProcessName(getApplicationContext());
        // A process name that matches no branch gets only the shared setup above.
        if ("com.rentedex.changting".equals(processName)) {
            //主进程  初始化主进程相关业务
            Log.d(TAG, "启动主进程");

        } else if ("com.rentedex.changting:work".equals(processName)) { //注意 这里写死的包名
            //工作进程(子进程)  初始化子进程相关业务
            Log.d("wsh-daemon", "启动了工作进程");

        } else if ("com.rentedex.changting:watch".equals(processName)) { //注意 这里写死的包名
            //看门狗进程 初始化相关业务
            WatchProcessPrefHelper.mWorkServiceClass = MainWorkService.class;//设置主进程服务
            Log.d(TAG, "启动了看门狗进程");
        }
    }
}
