package com.gardenex.sync;

import com.gardenex.sync.operation.Operation;
import com.gardenex.sync.operation.OperationType;
import com.gardenex.sync.queue.SyncQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Propagator {

    private final ThreadPool threadPool;
    private final SyncQueue queue;
    public static final String TAG = "SYNCHRONIZER";

    /**
     * Runs start() on a new Timer thread after 100 ms, and skips it when already started. start()
     * checks again under its lock, so only one drain runs at a time.
     */
    public static void startInstance(final Propagator propagator) {
        if (!propagator.started) {
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    propagator.start();
                }
            }, 100);
        }
    }

    public Propagator(ThreadPool threadPool, SyncQueue queue) {
        this.threadPool = threadPool;
        this.queue = queue;
    }

    public SyncQueue getQueue() {
        return queue;
    }

    List<PropagatorListener> listeners = new ArrayList<PropagatorListener>();

    public void addListener(PropagatorListener listener) {
        listeners.add(listener);
    }

    private volatile boolean started = false;

    private synchronized void start() {
        if (!started) {
            started = true;
            try {
                for (PropagatorListener listener : listeners) {
                    listener.onStart();
                }

                // Drains the queue. Operations other than uploads and downloads run here, in queue
                // order. Uploads and downloads go to the thread pool and are removed only once it
                // accepts them; otherwise the same head is tried again.
                while (queue.peek() != null) {
                    // Holding the queue lock keeps peek, poll and update acting on the same head.
                    synchronized (queue) {
                        if (queue.peek() != null
                                && queue.peek().getOperationType() != OperationType.UPLOAD_FILE && queue.peek()
                                        .getOperationType() != OperationType.DOWNLOAD_FILE) {
                            // Execute simple operation in current thread
                            Operation operation = queue.poll();
                            operation.run();
                            // update receives true only when the operation did not fail.
                            queue.update(operation, !operation.isFailed());
                        } else if (threadPool.addOperation(queue.peek()))
                            queue.poll();
                    }
                }
                for (PropagatorListener listener : listeners) {
                    listener.onEnd();
                }

            } catch (Exception ex) {
            }
            // Cleared after the drain, even after an exception, so a later startInstance can run
            // again.
            started = false;
        }
    }

}
