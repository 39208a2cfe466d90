/*
 * Records, per file path, whether a file has been checked locally and remotely. The static helpers
 * work on a map keyed by FileMetaData.getFullPath(). The first mark for a path creates its entry,
 * and later marks set the other flag on that same entry.
 */
package com.gardenex.sync;

import com.gardenex.sync.dto.FileMetaData;

import java.util.Map;

public class FileMetaDataMarks {
    private boolean remoteChecked;
    private boolean localChecked;

    public FileMetaDataMarks() {
	remoteChecked = localChecked = false;
    }

    public boolean isRemoteChecked() {
	return remoteChecked;
    }

    public void setRemoteChecked(boolean remoteChecked) {
	this.remoteChecked = remoteChecked;
    }

    public boolean isLocalChecked() {
	return localChecked;
    }

    public void setLocalChecked(boolean localChecked) {
	this.localChecked = localChecked;
    }

    public static FileMetaDataMarks remoteChecked() {
	FileMetaDataMarks result = new FileMetaDataMarks();
	result.setRemoteChecked(true);
	return result;
    }

    public static FileMetaDataMarks localChecked() {
	FileMetaDataMarks result = new FileMetaDataMarks();
	result.setLocalChecked(true);
	return result;
    }

    /**
     * Example: markRemoteChecked and then markLocalChecked for "/a" leave one entry with both
     * flags true. The caller's map is changed in place, with no locking.
     */
    public static void markRemoteChecked(Map<String, FileMetaDataMarks> databaseTreeMarks, FileMetaData databaseFile) {

	if (databaseTreeMarks.containsKey(databaseFile.getFullPath())) {
	    databaseTreeMarks.get(databaseFile.getFullPath()).setRemoteChecked(true);
	} else {
	    databaseTreeMarks.put(databaseFile.getFullPath(), FileMetaDataMarks.remoteChecked());
	}
    }

    public static void markLocalChecked(Map<String, FileMetaDataMarks> databaseTreeMarks, FileMetaData databaseFile) {

	if (databaseTreeMarks.containsKey(databaseFile.getFullPath())) {
	    databaseTreeMarks.get(databaseFile.getFullPath()).setLocalChecked(true);
	} else {
	    databaseTreeMarks.put(databaseFile.getFullPath(), FileMetaDataMarks.localChecked());
	}
    }

    /**
     * Returns false for a path that was never marked instead of failing on a missing entry.
     */
    public static boolean isLocalChecked(Map<String, FileMetaDataMarks> databaseTreeMarks, FileMetaData fileMetaData) {
	return databaseTreeMarks.containsKey(fileMetaData.getFullPath())
		&& databaseTreeMarks.get(fileMetaData.getFullPath()).isLocalChecked();
    }

    public static boolean isRemoteChecked(Map<String, FileMetaDataMarks> databaseTreeMarks,
	    FileMetaData fileMetaData) {
	return databaseTreeMarks.containsKey(fileMetaData.getFullPath())
		&& databaseTreeMarks.get(fileMetaData.getFullPath()).isRemoteChecked();
    }
}
