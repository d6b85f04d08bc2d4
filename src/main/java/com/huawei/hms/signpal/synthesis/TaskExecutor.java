/*
 * Runs background work on one shared cached thread pool, created when ExecutorHolder is first
 * used. The pool starts threads as needed and reuses idle ones. Every thread is named
 * "ThreadFactory" and gets a handler that logs that name when a task throws an uncaught exception.
 */
package com.huawei.hms.signpal.synthesis;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步任务处理器
 */
public class TaskExecutor {

    public static final class ExecutorHolder {
        public static TaskExecutor instance;

        static {
            instance = new TaskExecutor();
        }
    }

    public ExecutorService executor;

    public TaskExecutor() {
        // A cached pool has no upper limit, so many tasks submitted at once each get a thread.
        executor = Executors.newCachedThreadPool(new ThreadNamingFactory());
    }

    public static final class ThreadNamingFactory implements ThreadFactory {

        @Override
        public Thread newThread(final Runnable runnable) {
            Thread result = new Thread(runnable);
            result.setName("ThreadFactory");
            result.setUncaughtExceptionHandler(new ThreadExceptionHandler());
            return result;
        }
    }

    public static final class ThreadExceptionHandler implements
            Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Only the thread's name is written; the throwable passed in does not appear in the
            // log.
            LogUtil.logError("TaskExecutor",
                    "UncaughtException Thread.name = " + thread.getName());
        }
    }
}
