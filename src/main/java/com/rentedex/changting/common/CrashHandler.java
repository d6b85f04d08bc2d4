/*
 * Installs one shared instance as the process-wide default uncaught-exception handler. init
 * records whichever handler was the default before, so uncaughtException can log the crash through
 * EsdLog and then pass it on to that handler.
 */
package com.rentedex.changting.common;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * sees the same recorded context and previous handler.
     */
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Call this once the Context exists. The handler cannot be installed before init, so context
     * is always set when uncaughtException runs.
     */
    public void init(Context context) {
        this.context = context;
        // A second init must not record this object as its own previous handler, because it would
        // then call itself in a loop on every crash.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        EsdLog.e(TAG, context.getPackageName() + " 崩溃 [" + t.getName() + "]\n" + Log.getStackTraceString(e));
        // With no previous handler, the crash is only logged and this method then returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
