/*
 * Failure reasons carried by FileSystemException; OTHER is what wrapping an arbitrary exception
 * sets.
 */
package com.gardenex.sync.filesystem;

public enum FileSystemExceptionCode {
    CERTIFICATE_ERROR,
    INVALID_CREDENTIALS,
    PIN_FORCED,
    CHANGE_PASSWORD_REQUIRED,
    PERMISSION_DENIED,
    NOT_ACCESSIBLE,
    CANT_OVERWRITE,
    /**
     * invalid operation like move directory and copy directory
     */
    CANT_COPY_DIR,
    CANT_DELETE_DIR,
    NOT_DIRECTORY,
    CASE_CONFLICT,
    INSUFFICIENT_STORAGE,
    OTHER,
    MAINTENANCE_MODE

}
