/*
 * Lets a running transfer be stopped from outside its operation.
 */
package com.gardenex.sync.operation;

public interface CancellableOperation {

    void cancel();

}
