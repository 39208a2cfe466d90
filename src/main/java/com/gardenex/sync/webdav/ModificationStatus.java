package com.gardenex.sync.webdav;

/**
 * Outcome of a modification. OTHER is the catch-all value.
 */
public enum  ModificationStatus {
    OK,
    NOT_FOUND,
    GONE,
    INTERNAL_SERVER_ERROR,
    OTHER
}
