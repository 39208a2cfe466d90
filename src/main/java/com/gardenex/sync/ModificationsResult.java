/*
 * Pairs a sync token string with a collection of WebdavFileMetaData. Both are stored exactly as
 * passed and returned unchanged, so changes the caller makes to the collection are visible here.
 */
package com.gardenex.sync;

import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.util.Collection;

public class ModificationsResult {

    private final String syncToken;
    private final Collection<WebdavFileMetaData> filesWithModifications;

    public ModificationsResult(String syncToken, Collection<WebdavFileMetaData> filesWithModifications) {
	this.syncToken = syncToken;
	this.filesWithModifications = filesWithModifications;
    }

    public String getSyncToken() {
	return syncToken;
    }

    public Collection<WebdavFileMetaData> getFilesWithModifications() {
	return filesWithModifications;
    }

}
