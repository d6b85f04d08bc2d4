// Stand-in for the keep-alive library com.shihoo.daemon (WatchProcessPrefHelper): the work
// service class the watch process restarts; written from its callers.
package com.shihoo.daemon.watch;

public class WatchProcessPrefHelper {
    public static Class<?> mWorkServiceClass;
}
