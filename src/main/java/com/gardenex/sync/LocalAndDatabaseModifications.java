/*
 * Holds two FileMetaData collections, local and database, in final fields. The caller's
 * collections are stored and returned as they are, so later changes to them show through.
 */
package com.gardenex.sync;

import com.gardenex.sync.dto.FileMetaData;

import java.util.Collection;

public class LocalAndDatabaseModifications {

    private final Collection<FileMetaData> local;
    private final Collection<FileMetaData> database;

    public LocalAndDatabaseModifications(Collection<FileMetaData> local, Collection<FileMetaData> database) {
	this.local = local;
	this.database = database;
    }

    public Collection<FileMetaData> getLocal() {
	return local;
    }

    public Collection<FileMetaData> getDatabase() {
	return database;
    }

}
