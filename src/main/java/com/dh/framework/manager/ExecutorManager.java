/*
 * Two shared pools for background work: post hands a task to a cached pool that starts threads on
 * demand and reuses idle ones, while scheduleWithFixedDelay runs repeating tasks on a single
 * thread.
 */
package com.dh.framework.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Background executors of the SDK; their threads are daemons, so they never keep the process alive.
 */
public final class ExecutorManager {

    private static final ThreadFactory FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Every thread of both pools gets this same name.
            Thread t = new Thread(r, "dh-executor");
            t.setDaemon(true);
            return t;
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(FACTORY);

    /**
     * A single thread, so a long scheduled task delays every other scheduled task.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(FACTORY);

    private ExecutorManager() {
    }

    public static void post(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        SCHEDULER.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }
}
