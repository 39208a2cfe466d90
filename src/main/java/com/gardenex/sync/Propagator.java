package com.gardenex.sync;

import com.gardenex.sync.operation.Operation;
import com.gardenex.sync.operation.OperationType;
import com.gardenex.sync.queue.SyncQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Propagator {

    private final ThreadPool threadPool;
    private final SyncQueue queue;
    public static final String TAG = "SYNCHRONIZER";

    /**
     * Runs start() on a new daemon Timer thread after 100 ms, and skips it when already started.
     * The timer ends its thread after this one run. start() checks again under its lock, so only
     * one drain runs at a time.
     */
    public static void startInstance(final Propagator propagator) {
        if (!propagator.started) {
            final Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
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
                            try {
                                operation.run();
                            } catch (RuntimeException ex) {
                                // Recorded as its failure, so the operation is still updated and
                                // the drain goes on.
                                operation.setException(ex);
                            }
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
                Logger.getLogger(Propagator.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Cleared after the drain, even after an exception, so a later startInstance can run
            // again.
            started = false;
        }
    }

}
