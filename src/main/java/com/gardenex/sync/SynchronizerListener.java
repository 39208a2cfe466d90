/*
 * Callback interface with onStart and onEnd, neither of which takes arguments.
 */
package com.gardenex.sync;

public interface SynchronizerListener {
    void onStart();

    void onEnd();
}
