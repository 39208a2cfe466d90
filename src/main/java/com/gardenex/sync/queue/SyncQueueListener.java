/*
 * Callbacks that SyncQueue fires after successful offers, after each poll, and when a polled
 * operation's result is reported.
 */
package com.gardenex.sync.queue;

public interface SyncQueueListener {

    void onPoll();

    void onOffer();

    void onUpdate(String fullPath, boolean failed, Exception exception);
}
