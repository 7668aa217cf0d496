package com.galtenor.kxqp.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's worker threads: an io pool, a computation pool sized to the cpus, one serial thread
 * (tasks run one after another in the order given), and single threads for queued work, ads and
 * statistics. postToMain runs a task on the main thread.
 */
public class ThreadPoolManager {

    private static final String TAG = "ThreadPoolManager";
    private static final int CPU_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static ThreadPoolExecutor IO;
    private static ThreadPoolExecutor COMPUTATION;
    private static ExecutorService SERIAL;
    private static ExecutorService QUEUE;
    private static ExecutorService AD;
    private static ExecutorService STATISTIC;

    static {
        create();
    }

    private static void create() {
        IO = new ThreadPoolExecutor(0, 64, 30L, TimeUnit.SECONDS,
                new java.util.concurrent.SynchronousQueue<Runnable>(), factory("io"));
        COMPUTATION = new ThreadPoolExecutor(CPU_COUNT, CPU_COUNT, 30L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory("computation"));
        COMPUTATION.allowCoreThreadTimeOut(true);
        SERIAL = Executors.newSingleThreadExecutor(factory("serial"));
        QUEUE = Executors.newSingleThreadExecutor(factory("queue"));
        AD = Executors.newSingleThreadExecutor(factory("ad"));
        STATISTIC = Executors.newSingleThreadExecutor(factory("statistic"));
    }

    private static ThreadFactory factory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "kxqp-" + name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static void submit(ExecutorService executor, Runnable runnable) {
        if (runnable == null) return;
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            Log.e(TAG, "submit: " + e.getMessage());
        }
    }

    public static void executeIo(Runnable runnable) {
        submit(IO, runnable);
    }

    public static void execute(Runnable runnable) {
        executeIo(runnable);
    }

    public static void executeAsync(Runnable runnable) {
        executeIo(runnable);
    }

    public static void executeBackground(Runnable runnable) {
        executeIo(runnable);
    }

    public static void executeOnBackground(Runnable runnable) {
        executeIo(runnable);
    }

    public static void executeInBackground(Runnable runnable) {
        executeIo(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        executeIo(runnable);
    }

    public static void runOnIoThread(Runnable runnable) {
        executeIo(runnable);
    }

    public static void runOnWorkThread(Runnable runnable) {
        executeIo(runnable);
    }

    public static void runOnWorkerThread(Runnable runnable) {
        executeIo(runnable);
    }

    public static void executeComputation(Runnable runnable) {
        submit(COMPUTATION, runnable);
    }

    public static void executeSerial(Runnable runnable) {
        submit(SERIAL, runnable);
    }

    /** Waits its turn on the serial thread, then runs on the computation pool. */
    public static void executeSerialThenComputation(final Runnable runnable) {
        if (runnable == null) return;
        executeSerial(new Runnable() {
            @Override
            public void run() {
                executeComputation(runnable);
            }
        });
    }

    public static void executeQueue(Runnable runnable) {
        submit(QUEUE, runnable);
    }

    public static void executeAd(Runnable runnable) {
        submit(AD, runnable);
    }

    public static void executeStatistic(Runnable runnable) {
        submit(STATISTIC, runnable);
    }

    public static void postToMain(Runnable runnable) {
        if (runnable != null) MAIN.post(runnable);
    }

    /** Runs at once when called on the main thread, else posts it there. */
    public static void runOnMain(Runnable runnable) {
        if (runnable == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void postToMainDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null) MAIN.postDelayed(runnable, delayMillis);
    }

    public static void logStatus(String tag) {
        Log.d(tag, "io active=" + IO.getActiveCount() + " pool=" + IO.getPoolSize()
                + ", computation active=" + COMPUTATION.getActiveCount() + " queued=" + COMPUTATION.getQueue().size());
    }

    /** The pools stop taking new tasks (tasks already given still run); fresh ones take later work. */
    public static synchronized void shutdownAll() {
        IO.shutdown();
        COMPUTATION.shutdown();
        SERIAL.shutdown();
        QUEUE.shutdown();
        AD.shutdown();
        STATISTIC.shutdown();
        create();
    }
}
