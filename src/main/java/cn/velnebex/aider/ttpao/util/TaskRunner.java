/*
 * Offers one shared fixed pool of five threads for background work, and a way to queue work on the
 * main thread.
 */
package cn.velnebex.aider.ttpao.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a shared pool of worker threads, or posts it to the main thread.
 */
public final class TaskRunner {

    /**
     * Several threads, so that up to three downloads and the sleeping start-up tasks can run at
     * once.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(5);

    /**
     * Runs the task on a worker thread.
     */
    public static void execute(Runnable task) {
        // When all five threads are busy the task waits in the pool's queue until a thread frees
        // up.
        pool.execute(task);
    }

    /**
     * Posts the task to the main thread's queue, behind the tasks already posted; it never runs
     * inline, even when called on the main thread.
     */
    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
