// Stand-in for HMS dynamic loading (com.huawei.hms.feature.dynamic.DynamicModule). There is no HMS
// Core here: a module loads only if it was enabled for third-party phones (the host is no Huawei
// phone), and then its classes are the app's own, so its context is the app context. Otherwise the
// load fails with errcode 1 (module not supported), as HMS Core reports it.
package com.huawei.hms.feature.dynamic;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class DynamicModule {
    public static final int PREFER_REMOTE = 1;

    private static final Set<String> THIRD_PHONE_MODULES = new HashSet<>();

    private final Context moduleContext;

    private DynamicModule(Context moduleContext) {
        this.moduleContext = moduleContext;
    }

    public static synchronized void enable3rdPhone(String moduleName, boolean enable) {
        if (enable) {
            THIRD_PHONE_MODULES.add(moduleName);
        } else {
            THIRD_PHONE_MODULES.remove(moduleName);
        }
    }

    /** The host is no Huawei phone, so its EMUI version never matters. */
    public static void enableLowEMUI(String moduleName, boolean enable) {
    }

    /**
     * The strategy argument is ignored: only enable3rdPhone decides whether a module loads,
     * whereas HMS Core uses the strategy to choose between a remote and a local module.
     */
    public static synchronized DynamicModule load(Context context, int strategy, String moduleName) throws LoadingException {
        if (context == null || !THIRD_PHONE_MODULES.contains(moduleName)) {
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", 1);
            throw new LoadingException("module " + moduleName + " is not available", bundle);
        }
        return new DynamicModule(context.getApplicationContext());
    }

    public Context getModuleContext() {
        return moduleContext;
    }

    public static class LoadingException extends Exception {
        private final Bundle bundle;

        public LoadingException(String message, Bundle bundle) {
            super(message);
            this.bundle = bundle;
        }

        public Bundle getBundle() {
            return bundle;
        }
    }
}
