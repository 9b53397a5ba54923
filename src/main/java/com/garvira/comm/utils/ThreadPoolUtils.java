/*
 * Three process-wide executors behind static methods: a pool for independent background work, a
 * single worker that runs tasks one after another in submission order, and a scheduler for
 * one-shot delayed tasks.
 */
package com.garvira.comm.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {
    /**
     * With zero core threads and a SynchronousQueue, each task is handed straight to an idle or
     * new thread and idle threads end after 60 seconds; once 128 threads are busy, further tasks
     * are silently dropped by DiscardPolicy.
     */
    private static final ExecutorService THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            0
            , 128
            , 60L
            , TimeUnit.SECONDS
            , new SynchronousQueue<Runnable>()
            , new ThreadPoolExecutor.DiscardPolicy()
    );
    private static final ExecutorService SINGLE_THREAD_POOL_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ScheduledExecutorService SCHEDULED_THREAD_POOL_EXECUTOR = new ScheduledThreadPoolExecutor(
            0,
            new ThreadPoolExecutor.DiscardPolicy()
    );

    public static void execute(Runnable runnable) {
        THREAD_POOL_EXECUTOR.execute(runnable);
    }

    public static void executeSingle(Runnable runnable) {
        SINGLE_THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /**
     * The task runs once, after delayMillis milliseconds.
     */
    public static void executeDelay(Runnable runnable, long delayMillis) {
        SCHEDULED_THREAD_POOL_EXECUTOR.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
