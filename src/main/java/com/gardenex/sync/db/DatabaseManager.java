/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.gardenex.sync.db;

import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.webdav.FeatureSet;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Contract for the store of file records, typed by the record class FR that it returns. Callers
 * pass any FileMetaData to look up, create, update or delete records. They can also read whole
 * trees keyed by string, in full, under one folder, or split into synced and unsynced records.
 * Account validity dates, feature sets and API versions are stored through the same interface.
 * Every method reports failure as SQLException.
 */
public interface DatabaseManager<FR extends FileMetaData> {

    public FR getFileRecord(FileMetaData file) throws SQLException;

    public List<FR> getFileRecords(FileMetaData file) throws SQLException;

    public void deleteFile(FileMetaData file) throws SQLException;

    public FR createFile(FileMetaData file) throws SQLException;

    public FR updateFile(FileMetaData file) throws SQLException;

    public Map<String, FileMetaData> tree() throws SQLException;

    public Map<String, FileMetaData> tree(FileMetaData folder) throws SQLException;

    public Map<String, FileMetaData> syncedRecordsTree() throws SQLException;

    public Map<String, FileMetaData> unSyncedRecordsTree() throws SQLException;

    public void updateValidity(Date date) throws SQLException;

    public void updateFeaturesSet(FeatureSet featureSet, Integer apiVersion) throws SQLException;

}
