/*
 * Keeps pending sync operations in a binary min-heap ordered by their compareTo, so the least
 * operation is always at slot 0. A map from each operation's full path to its array slot is
 * updated whenever offer, siftUp or siftDown places an element. This lets callers find and remove
 * an operation by path without scanning the array. SyncQueue wraps it and does its own locking,
 * since nothing here is synchronized.
 */
package com.gardenex.sync.queue;

import com.gardenex.sync.operation.Operation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PrioHeap
{

    private static final int DEFAULT_INITIAL_CAPACITY = 11;

    /**
     * Maps a full path to the slot of its operation. Every element that siftUp or siftDown places
     * has its new slot written here, so removeByKey can locate an operation directly.
     */
    private Map<String, Integer> operationsMap;

    /**
     * Heap array: slot 0 holds the least operation, and the children of slot k are at 2k+1 and
     * 2k+2. Only slots below size are occupied.
     */
    private Operation[] queue;

    private int size = 0;
    
    public PrioHeap() {
        this(DEFAULT_INITIAL_CAPACITY);
                
    }

    public PrioHeap(int initialCapacity) {
        queue = new Operation[initialCapacity];
        operationsMap = new HashMap<String, Integer>(initialCapacity);
    }

    /**
     * Only called when the array is full. minCapacity matters only when the grown length would
     * pass MAX_ARRAY_SIZE. Example: 11 slots become 11 + 13 = 24, while 256 slots become 256 + 128
     * = 384.
     */
    private void grow(int minCapacity) {
        int oldCapacity = queue.length;
        // Double size if small; else grow by 50%
        int newCapacity = oldCapacity + ((oldCapacity < 256) ?  (oldCapacity + 2) : (oldCapacity >> 1));
        // overflow-conscious code
        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }
        
        queue = Arrays.copyOf(queue, newCapacity);
    }

    /**
     * A negative minCapacity means size + 1 wrapped past Integer.MAX_VALUE, so no array could hold
     * it.
     */
    private static int hugeCapacity(int minCapacity) {
        if (minCapacity < 0) {
            throw new OutOfMemoryError();
        }
        return (minCapacity > MAX_ARRAY_SIZE) ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
    }

    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * Rejects null, grows the array when it is full, then puts the element at the end and sifts it
     * up. A lone element goes straight to slot 0, and its map entry is written here because siftUp
     * is not called for it.
     */
    public boolean offer(Operation e) {
        if (e == null) {
            throw new NullPointerException();
        }
        int i = size;
        if (i >= queue.length) {
            grow(i + 1);
        }

        size = i + 1;
        if (i == 0) {
            queue[0] = e;
            operationsMap.put(e.getFileRecord().getFullPath(), 0);
        } else {
            siftUp(i, e);
        }
        return true;
    }

    public Operation peek() {
        if (size == 0) {
            return null;
        }

        return queue[0];
    }

    public int size() {
        return size;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            queue[i] = null;
        }
        size = 0;
    }

    /**
     * Returns the least operation, then moves the last element into the root and sifts it down. An
     * empty heap yields null.
     */
    public Operation poll() {
        if (size == 0) {
            return null;
        }

        int s = --size;
        Operation result = queue[0];
        Operation x = queue[s];
        queue[s] = null;
        if (s != 0) {
            siftDown(0, x);
        }
        return result;
    }

    public Operation remove(Operation o) {
        String fullPath = o.getFileRecord().getFullPath();
        return removeByKey(fullPath);
    }

    /**
     * Returns null when the path is unknown or when its recorded slot now holds a different
     * operation. A removal only happens when the map and the array agree.
     */
    public Operation removeByKey(String fullPath) {
        if (operationsMap.containsKey(fullPath)) {
            Integer index = operationsMap.get(fullPath);
            if (queue[index] != null && queue[index].getFileRecord().getFullPath().equals(fullPath)) {
                return removeAt(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fills the gap with the last element. Sifting down first and, if it did not move, sifting up
     * restores heap order whether the moved element is larger or smaller than its new neighbours.
     */
    private Operation removeAt(int i) {
        Operation res = queue[i];
        assert i >= 0 && i < size;

        int s = --size;
        if (s == i) {
            // removed last element
            operationsMap.remove(queue[i].getFileRecord().getFullPath());
            queue[i] = null;
        }

        else {
            Operation moved = queue[s];
            queue[s] = null;
            siftDown(i, moved);
            if (queue[i] == moved) {
                siftUp(i, moved);
                if (queue[i] != moved) {
                    return res;
                }
            }
        }
        return res;
    }

    /**
     * Walks from slot k toward the root, moving each larger parent down one level and recording
     * that parent's new slot. Example: k = 5 has parent (5 - 1) >>> 1 = 2. A parent that compares
     * equal stops the walk, so on ties the earlier element stays above.
     */
    private void siftUp(int k, Operation x) {
        Operation key = x;

        for (int parent; k > 0; k = parent) {
            parent = (k - 1) >>> 1;
            Operation e = queue[parent];
            if (key.compareTo(e) >= 0) {
                break;
            }

            queue[k] = e;
            operationsMap.put(e.getFileRecord().getFullPath(), k);

        }
        queue[k] = key;
        operationsMap.put(key.getFileRecord().getFullPath(), k);
    }

    /**
     * Walks from slot k toward the leaves, lifting the smaller child into the gap until the key is
     * no larger than both children. Slots at or beyond size / 2 are leaves: with size 7, only
     * slots 0 to 2 have children.
     */
    private void siftDown(int k, Operation x) {
        Operation key = x;
        int half = size >>> 1; // loop while a non-leaf
        while (k < half) {
            int child = (k << 1) + 1; // assume left child is least
            Operation c = queue[child];
            int right = child + 1;
            if (right < size && (c).compareTo(queue[right]) > 0) {
                c = queue[child = right];
            }
            if (key.compareTo(c) <= 0) {
                break;
            }
            queue[k] = c;
            operationsMap.put(c.getFileRecord().getFullPath(), k);
            k = child;
        }

        queue[k] = key;
        operationsMap.put(key.getFileRecord().getFullPath(), k);
    }

}
