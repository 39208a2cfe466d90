/*
 * Coordinates sync operations keyed by full path through three stages: queued in the heap, handed
 * out by poll into calledOperations, and released again by update. Offers are refused while a path
 * is blocked until a given time or is already in progress. A newer offer for a queued path
 * replaces the older one. Per-category counters track queued plus in-progress work, and registered
 * listeners are told of offers, polls and results.
 */
package com.gardenex.sync.queue;

import com.gardenex.sync.operation.CancellableOperation;
import com.gardenex.sync.operation.Operation;
import com.gardenex.sync.operation.OperationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncQueue {
	private final PrioHeap heap = new PrioHeap();
    /**
     * Maps a path to an absolute time in milliseconds since the epoch. Offers for that path are
     * refused until this time has passed.
     */
    private final Map<String, Long> blockedOperation = new HashMap<String, Long>();
    /**
     * Holds operations handed out by poll, keyed by path, until update reports them. While a path
     * is here, new offers for it are refused.
     */
    private final Map<String, Operation> calledOperations = new HashMap<String, Operation>();
    private final List<SyncQueueListener> listeners = new ArrayList<SyncQueueListener>();

    /**
     * Counts queued plus in-progress operations per category. They rise on offer and fall when an
     * operation is replaced or reported through update.
     */
    private int downloads;
    private int uploads;
    private int deletions;

    /**
     * Uses the non-short-circuit | so every operation is offered even after one succeeds.
     * Listeners get a single onOffer only when at least one operation was queued.
     */
    public synchronized void offerBlock(Collection<Operation> collection) {
        boolean offered = false;
        for (Operation operation : collection) {
            offered = offered | _offer(operation);
        }
        if (!offered) {
            return;
        }

        for (SyncQueueListener listener : listeners) {
            listener.onOffer();
        }
    }

    public synchronized void offer(Operation o) {
        if (!_offer(o)) {
            return;
        }

        for (SyncQueueListener listener : listeners) {
            listener.onOffer();
        }
    }

    /**
     * Returns false for a blocked path until its time passes, and then the block is dropped. It
     * also returns false for a path already in progress. Otherwise any queued operation for the
     * same path is replaced, and its count moves to the new operation's category.
     */
    private boolean _offer(Operation o) {
        String fullPath = o.getFileRecord().getFullPath();
        Long value = blockedOperation.get(fullPath);
        if (value != null) {
            if (value >= System.currentTimeMillis()) {
                return false;
            } else {
                blockedOperation.remove(fullPath);
            }
        }
        if (calledOperations.containsKey(fullPath)) {
            return false;
        }

        Operation remove = heap.remove(o);
        if (remove != null) {
            changeCounters(remove.getOperationType(), -1);
        }
        heap.offer(o);
        changeCounters(o.getOperationType(), 1);
        return true;
    }

    /**
     * Operation types not listed here leave all three counters unchanged.
     */
    private void changeCounters(OperationType operationType, int d) {
        switch (operationType) {
            case CREATE_REMOTE_DIR :
            case UPLOAD_FILE :
            case UPLOAD_ENCRYPTED_FILE :
            case MOVE_REMOTE :
                uploads += d;
                break;

            case DELETE_REMOTE :
            case DELETE_LOCAL :
                deletions += d;
                break;

            case DOWNLOAD_FILE :
            case CREATE_LOCAL_DIR :
                downloads += d;
                break;
        }
    }

    public void addListener(SyncQueueListener listener) {
        listeners.add(listener);
    }

    public synchronized Operation peek() {
        return heap.peek();
    }

    /**
     * The polled operation moves to calledOperations, which keeps its path from being queued again
     * until update runs. onPoll fires even when the heap was empty.
     */
    public synchronized Operation poll() {
        Operation poll = heap.poll();
        if (poll != null) {
            calledOperations.put(poll.getFileRecord().getFullPath(), poll);
        }

        for (SyncQueueListener listener : listeners) {
            listener.onPoll();
        }
        return poll;
    }

    /**
     * Counters return to zero once nothing is queued or in progress. Listeners get the path,
     * failure flag and exception of the passed operation.
     */
    public synchronized void update(Operation o, boolean successful) {
        Operation remove = calledOperations.remove(o.getFileRecord().getFullPath());
        if (remove != null) {
            changeCounters(remove.getOperationType(), -1);
        }
        if (heap.size() == 0 && calledOperations.isEmpty()) {
            deletions = 0;
            uploads = 0;
            downloads = 0;
        }

        for (SyncQueueListener listener : listeners) {
            listener.onUpdate(o.getFileRecord().getFullPath(), o.isFailed(), o.getException());
        }
    }

    public int size() {
        return heap.size();
    }

    public int getDownloads() {
        return this.downloads;
    }

    public int getUploads() {
        return this.uploads;
    }

    public int getDeletions() {
        return this.deletions;
    }

    public int calledSize() {
        return calledOperations.size();
    }

    public boolean isOperationCalledForPath(String fullpath) {
        return calledOperations.containsKey(fullpath);
    }

    /**
     * Cancels in-progress operations that support cancelling before forgetting them, and drops
     * every block.
     */
    public synchronized void clear() {
        this.blockedOperation.clear();
        this.heap.clear();
        for (Operation operation : calledOperations.values()) {
            if (operation instanceof CancellableOperation) {
                ((CancellableOperation) operation).cancel();
            }
        }
        this.calledOperations.clear();
        deletions = 0;
        uploads = 0;
        downloads = 0;
    }

    /**
     * Example: blockOperation(p, System.currentTimeMillis() + 5000) refuses offers for p for about
     * five seconds. releaseOperation lifts the block earlier.
     */
    public synchronized void blockOperation(String path, long time) {
        this.blockedOperation.put(path, time);
    }

    public synchronized void releaseOperation(String path) {
        this.blockedOperation.remove(path);
    }
}
