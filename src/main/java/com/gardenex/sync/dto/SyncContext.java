/*
 * Bundles what a sync run works with: remote and local file systems, the record database, a logger
 * and the account.
 */
package com.gardenex.sync.dto;

import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.db.DatabaseManager;
import com.gardenex.sync.filesystem.LocalFileSystem;
import com.gardenex.sync.filesystem.RemoteFileSystem;

public interface SyncContext {

    RemoteFileSystem getRemoteFileSystem();

    LocalFileSystem getLocalFileSystem();

    DatabaseManager getDatabaseManager();

    InternalLogger getLogger();

    SyncAccount getAccount();
}
