package com.gardenex.sync.filesystem;

/**
 * Represents file operation complete status
 */
public enum FileCompleteStatus {

    SUCCESS,
    ERROR,
    /**
     * Never set by setException, only by an explicit setStatus.
     */
    CANCELED
}
