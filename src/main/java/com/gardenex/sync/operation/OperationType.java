/*
 * Declaration order here is the priority that Operation.compareTo sorts by: DECRYPT_FILE first,
 * OTHER last.
 */
package com.gardenex.sync.operation;

/**
 * Operation type to be performed.
 *
 */
public enum OperationType {


    DECRYPT_FILE,
    CREATE_LOCAL_DIR,
    CREATE_REMOTE_DIR,
    MOVE_REMOTE,
    DELETE_LOCAL,
    DELETE_REMOTE,
    UPLOAD_FILE,
    UPLOAD_ENCRYPTED_FILE,
    DOWNLOAD_FILE,
    OTHER

}
