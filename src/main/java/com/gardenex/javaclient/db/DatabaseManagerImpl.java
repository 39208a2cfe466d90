/*
 * Keeps the file records and sync excludes of one account through DatabaseUtils, for the sync
 * library's DatabaseManager. Record and exclude lookups filter by the id of the account passed to
 * the constructor. getExclude and getFileRecord look up the root path "/" as the empty string.
 * createFile and updateFile are one upsert: a record found by path and name has its metadata
 * refreshed, otherwise a new record is cloned from the metadata and tied to the account. The tree
 * methods turn query lists into maps keyed by full path.
 */
package com.gardenex.javaclient.db;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.dto.sync.EFileRecord;
import com.gardenex.javaclient.dto.sync.ESyncExclude;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.db.DatabaseManager;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.webdav.FeatureSet;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManagerImpl implements DatabaseManager<EFileRecord> {

    private final static InternalLogger logger = InternalLoggerImpl.getImpl();

    /**
     * Every lookup uses this account's id, and createFile attaches new records to it.
     * updateFeaturesSet changes it in place.
     */
    private final EGardenexAccount account;

    public DatabaseManagerImpl(EGardenexAccount account) {
        this.account = account;
    }

    public void saveExclude(String fullPath) throws SQLException {

        // A leading slash is added, so "docs/a" is stored and looked up as "/docs/a". Both forms
        // then reach the same exclude.
        if (!fullPath.startsWith("/")) fullPath = "/" + fullPath;

        ESyncExclude syncExclude = getExclude(fullPath);
        // An existing exclude for the path is reused, so saving the same path twice does not add a
        // second row.
        if (syncExclude == null) syncExclude = new ESyncExclude(account, fullPath);

        DatabaseUtils.saveOrUpdateObject(syncExclude);
    }

    public ESyncExclude getExclude(String path) throws SQLException {
        // Root "/" is looked up as the empty string. Other paths are passed as given and matched
        // exactly.
        if (path.equals("/")) path = "";
        return DatabaseUtils.getExclude(path, account.getId());
    }

    public void deleteExclude(ESyncExclude exclude) throws SQLException {
        DatabaseUtils.deleteObject(exclude);
    }

    public List<ESyncExclude> getExcludes() throws SQLException {
        return DatabaseUtils.getExcludes(account.getId());
    }

    @Override
    public EFileRecord getFileRecord(FileMetaData localOrRemoteFile) throws SQLException {
        String path = localOrRemoteFile.getPath();
        // The root is queried as the empty string, as in getExclude. Example: a file "a.txt" in
        // the root is searched with path "" and name "a.txt".
        if (path.equals("/")) path = "";

        return DatabaseUtils.getFileRecord(path, localOrRemoteFile.getName(), account.getId());
    }

    @Override
    public List<EFileRecord> getFileRecords(FileMetaData localOrRemoteFile) throws SQLException {
        // Unlike getFileRecord, the path goes through as given, and every matching record is
        // returned, not only the first.
        return DatabaseUtils.getFileRecords(localOrRemoteFile.getName(), localOrRemoteFile.getPath(), account.getId());
    }

    @Override
    public void deleteFile(FileMetaData file) throws SQLException {
        // Each record is deleted in its own transaction, so a failure partway leaves the earlier
        // deletions committed.
        List<EFileRecord> records = getFileRecords(file);
        for (EFileRecord eFileRecord : records) {
            DatabaseUtils.deleteObject(eFileRecord);
        }
    }

    @Override
    public EFileRecord createFile(FileMetaData file) throws SQLException {
        // The record is looked up by path and name within the account. That match decides between
        // inserting and updating.
        EFileRecord record = getFileRecord(file);
        if (record == null) {
            record = EFileRecord.cloneMetaFile(file);
            record.setAccount(account);
        } else {
            // Only these fields are refreshed. Path, name and account keep their stored values,
            // since they are what the record was found by.
            record.setLocalContentLength(file.getLocalContentLength());
            record.setRemoteContentLength(file.getRemoteContentLength());
            record.setLocalLastModifiedDate(file.getLocalLastModifiedDate());
            record.setRemoteLastModifiedDate(file.getRemoteLastModifiedDate());
            record.setAccess(file.getAccess());
            record.setLocked(file.isLocked());
            record.setFileId(file.getFileId());
            record.setDirectory(file.isDirectory());
            record.setEncryptedContentLength(file.getEncryptedLocalContentLength());
            record.setEncryptedLocalLastModifiedDate(file.getEncryptedLocalLastModifiedDate());
            record.setEncryptionCode(file.getEncryptionCode());
        }
        DatabaseUtils.saveOrUpdateObject(record);

        return record;
    }

    @Override
    public EFileRecord updateFile(FileMetaData file) throws SQLException {
        // An update is the same upsert as a create, so updating a file with no record inserts one.
        return createFile(file);
    }

    @Override
    public Map<String, FileMetaData> tree() throws SQLException {
        List<EFileRecord> list = DatabaseUtils.tree(account.getId());
        HashMap<String, FileMetaData> result = new HashMap<>();

        // The list is ordered by path. If two records share a full path, the later one in the list
        // replaces the earlier one in the map.
        for (FileMetaData f : list) {
            result.put(f.getFullPath(), f);
        }

        return result;
    }

    @Override
    public Map<String, FileMetaData> tree(FileMetaData path) throws SQLException {
        List<EFileRecord> list = DatabaseUtils.tree(path, account.getId());
        HashMap<String, FileMetaData> result = new HashMap<>();

        for (FileMetaData f : list) {
            result.put(f.getFullPath(), f);
        }

        return result;
    }

    @Deprecated
    @Override
    public Map<String, FileMetaData> syncedRecordsTree() throws SQLException {
        List<EFileRecord> list = DatabaseUtils.syncedRecordsTree(account.getId());
        HashMap<String, FileMetaData> result = new HashMap<>();

        for (FileMetaData f : list) {
            result.put(f.getFullPath(), f);
        }
        return result;
    }

    @Deprecated
    @Override
    public Map<String, FileMetaData> unSyncedRecordsTree() throws SQLException {
        List<EFileRecord> list = DatabaseUtils.unSyncedRecordsTree(account.getId());
        HashMap<String, FileMetaData> result = new HashMap<>();

        for (FileMetaData f : list) {
            result.put(f.getFullPath(), f);
        }

        return result;
    }

    @Deprecated
    @Override
    public void updateValidity(Date validTill) throws SQLException {
    }

    @Override
    public void updateFeaturesSet(FeatureSet featureSet, Integer apiVersion) throws SQLException {
        account.setApiVersion(apiVersion);
        account.setFeatureSet(featureSet);

        // An account with no id yet only changes in memory. The new values reach the database when
        // the account is saved later.
        if (account.getId() != null) {
            DatabaseUtils.saveOrUpdateObject(account);
        }
    }
}
