package com.gardenex.sync.dto;

/**
 * provides share status of file
 */
public enum  SharedResource {
    /**
     * Share status reported per file through FileMetaData.getSharedResource.
     */
    IN, OUT, PARTLY, NONE;
}
