/*
 * Names the three sources of file metadata: local disk, database and remote server.
 */
package com.gardenex.sync.dto;

public enum FileMetaDataInfoSource {

        LOCAL_FILESYSTEM,
        DATABASE,
        REMOTE_FILESYSTEM;
    }
