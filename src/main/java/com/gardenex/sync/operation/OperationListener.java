/*
 * Receives start and end callbacks from Operation.run for each executed operation.
 */
package com.gardenex.sync.operation;

public interface OperationListener {

    public void onStart(Operation operation);
    public void onEnd(Operation operation);
}
