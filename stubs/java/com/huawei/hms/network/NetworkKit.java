package com.huawei.hms.network;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;

/**
 * Stand-in for HMS Network Kit's NetworkKit: holds the connection pool the HttpClient stand-ins
 * (over OkHttp) share.
 */
public abstract class NetworkKit {
    private static final NetworkKit INSTANCE = new NetworkKit() {
    };
    private volatile ConnectionPool pool = new ConnectionPool();

    public static NetworkKit getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, Callback callback) {
        callback.onResult(true);
    }

    public ConnectionPool connectionPool() {
        return pool;
    }

    public void initConnectionPool(int maxIdle, long keepAlive, TimeUnit unit) {
        pool = new ConnectionPool(maxIdle, keepAlive, unit);
    }

    public void evictAllConnections() {
        pool.evictAll();
    }

    public abstract static class Callback {
        public abstract void onResult(boolean success);
    }
}
