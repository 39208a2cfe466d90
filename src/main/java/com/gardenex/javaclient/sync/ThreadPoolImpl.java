/*
 * Provides one process-wide executor that runs sync operations on at most three threads and turns
 * away work it cannot start at once.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.sync.ThreadPool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolImpl implements ThreadPool {

    private static ThreadPool instance;
    /**
     * A SynchronousQueue holds no tasks, so a task is accepted only if a thread can take it
     * immediately; a fourth concurrent task is rejected. Threads above the two core threads end
     * after 10 seconds idle.
     */
    final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, 3, 10L, TimeUnit.SECONDS, new SynchronousQueue<>());

    /**
     * The instance is created lazily on the first call.
     */
    public static ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPoolImpl();
        }

        return instance;
    }

    private ThreadPoolImpl() {
    }

    @Override
    public boolean addOperation(Runnable operation) {
        try {
            // execute, not submit: an exception the task throws reaches the thread's handler
            // instead of a Future that nobody reads.
            threadPool.execute(operation);
        } catch (RejectedExecutionException e) {
            return false;
        }

        return true;
    }
}
