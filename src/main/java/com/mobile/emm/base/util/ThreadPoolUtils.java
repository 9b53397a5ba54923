/*
 * Holds three shared static executors: an elastic pool for immediate tasks, a single worker that
 * runs tasks one at a time in submission order, and a scheduler for delayed tasks. None of them is
 * shut down, so they last as long as the class.
 */
package com.mobile.emm.base.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {
    /**
     * With core size 0 and a SynchronousQueue, each task needs an idle thread or a new one, up to
     * 128; a task arriving while all 128 are busy is dropped silently by DiscardPolicy. Idle
     * threads end after 60 seconds.
     */
    private static final ExecutorService THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(0, 128,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    private static final ExecutorService SINGLE_THREAD_POOL_EXECUTOR
            = Executors.newSingleThreadExecutor();

    private static final ScheduledExecutorService SCHEDULED_THREAD_POOL_EXECUTOR
            = new ScheduledThreadPoolExecutor(0, new ThreadPoolExecutor.DiscardPolicy());

    public static void execute(Runnable task) {
        THREAD_POOL_EXECUTOR.execute(task);
    }

    public static void executeSingle(Runnable task) {
        SINGLE_THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * delay is in milliseconds; zero or a negative value runs the task as soon as possible.
     */
    public static void executeDelay(Runnable task, long delay) {
        SCHEDULED_THREAD_POOL_EXECUTOR.schedule(task, delay, TimeUnit.MILLISECONDS);
    }
}
