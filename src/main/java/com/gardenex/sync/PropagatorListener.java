/*
 * Propagator calls onStart on each listener before draining its queue and onEnd after the queue is
 * empty.
 */
package com.gardenex.sync;

public interface PropagatorListener {
    void onStart();

    void onEnd();
}
