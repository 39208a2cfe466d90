/*
 * Propagator removes an upload or download operation from its queue only when addOperation returns
 * true, and otherwise tries again.
 */
package com.gardenex.sync;

public interface ThreadPool {
    public boolean addOperation(Runnable operation);
}
