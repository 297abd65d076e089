/*
 * Provides one shared thread pool for background work, naming its threads "BusTrackerAsyncTask
 * #1", "#2" and so on.
 */
package com.jallalin.schoolbuslive;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "BusTrackerAsyncTask #" + threadCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 128 waiting tasks. The pool grows past 10 threads only after this queue is
     * full, up to 20 threads, and beyond that the default policy rejects new tasks.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);

    /**
     * The static block below lets even the 10 core threads exit after 60 seconds idle.
     */
    public static final Executor executor = new ThreadPoolExecutor(10, 20, 60,
            TimeUnit.SECONDS, workQueue, threadFactory);

    static {
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }
}
