/*
 * Works out which operations bring a local folder, a remote WebDAV tree and a database of
 * last-synced records back into agreement. Each of the three public entry points gathers
 * path-keyed maps from the three sources: one scans everything, one follows a server sync token,
 * and one takes a chosen list of files. Each then hands the maps to update(), which classifies
 * every path by where it is present. From that it builds upload, download, create, delete and move
 * operations, plus database records to add or drop. All three entry points lock the instance,
 * notify listeners with onStart and onEnd around the work, and surface source failures as
 * FileSystemException; the first two also purge stale decrypted copies first.
 */
package com.gardenex.sync;

import com.gardenex.sync.dto.AccessType;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.operation.Operation;
import com.gardenex.sync.operation.OperationCreateLocalDir;
import com.gardenex.sync.operation.OperationCreateRemoteDir;
import com.gardenex.sync.operation.OperationDeleteLocalNode;
import com.gardenex.sync.operation.OperationDeleteRemoteNode;
import com.gardenex.sync.operation.OperationDownloadFile;
import com.gardenex.sync.operation.OperationListener;
import com.gardenex.sync.operation.OperationMoveRemote;
import com.gardenex.sync.operation.OperationUploadEncryptedFile;
import com.gardenex.sync.operation.OperationUploadFile;
import com.gardenex.sync.queue.SyncQueue;
import com.gardenex.sync.webdav.Feature;
import com.gardenex.sync.webdav.ModificationStatus;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.io.FileNotFoundException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Synchronizer {

    /**
     * Supplies the remote, local and database sources, the logger and the account checked for the
     * encryption feature; every sync pass reads through it.
     */
    private final SyncContext context;
    /**
     * Handed to each upload and download operation that update() builds; this class never reads it
     * itself.
     */
    private final SyncQueue syncQueue;
    /**
     * Notified onStart before and onEnd after every sync call, the latter from a finally block so
     * it runs even when the pass throws.
     */
    private final List<SynchronizerListener> listeners = new ArrayList<SynchronizerListener>();
    /**
     * Passed to every operation built in update(); if setOperationListener was never called,
     * operations receive null.
     */
    private OperationListener operationListener;

    public static final String TAG = "SYNCHRONIZER";

    /**
     * In milliseconds, 30 × 60 × 1000 = 1,800,000, so it can be added directly to Date.getTime()
     * values in clearDecryptedFiles().
     */
    public static final long DECRYPTED_LIFE_TIME = 30 * 60 * 1000; // 30 minutes

    public Synchronizer(SyncContext context, SyncQueue syncQueue) {
        this.context = context;
        this.syncQueue = syncQueue;
    }

    public void addListener(SynchronizerListener listener) {
        listeners.add(listener);
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Sync files and directories modified on server by syncToken
     * For not modified files and directories will be built operations from database records
     *
     * @param syncToken string provided by server
     * @return SynchronizerUpdateResultWithSyncToken if success, without an update result if syncToken is null
     * @throws FileSystemException
     */
    public synchronized SynchronizerUpdateResultWithSyncToken syncModifications(String syncToken) throws FileSystemException {
        for (SynchronizerListener listener : listeners) {
            listener.onStart();
        }
        SynchronizerUpdateResultWithSyncToken updateResult = null;
        try {
            // Remove decrypted copies of encrypted files older than DECRYPTED_LIFE_TIME
            clearDecryptedFiles();
            // The remote call runs even for a null token, because on that path its only use is the
            // fresh sync token it returns.
            ModificationsResult result = context.getRemoteFileSystem().getModi(syncToken);
            // A null token means there is no earlier baseline: no operations are computed, and the
            // result carries only the new token to pass back on the next call.
            if (syncToken == null) {
                return new SynchronizerUpdateResultWithSyncToken(null, result.getSyncToken());
            }

            // Only paths whose local state differs from their database record come back here: new,
            // removed, or with changed plain or encrypted timestamps. Untouched local files are
            // never compared in this mode.
            LocalAndDatabaseModifications localModiForSyncModifications = getLocalModiForSyncModifications();
            Collection<FileMetaData> localFiles = localModiForSyncModifications.getLocal();
            Collection<FileMetaData> databaseFiles = localModiForSyncModifications.getDatabase();

            Collection<WebdavFileMetaData> remoteFiles = result.getFilesWithModifications();
            // Sized from the remote change count only as a capacity hint; all three maps grow as
            // subtrees are merged in.
            Map<String, FileMetaData> remoteTree = new HashMap<String, FileMetaData>(remoteFiles.size());
            Map<String, FileMetaData> databaseTree = new HashMap<String, FileMetaData>(remoteFiles.size());
            Map<String, FileMetaData> localTree = new HashMap<String, FileMetaData>(remoteFiles.size());
            for (FileMetaData localFile : localFiles) {
                localTree.put(localFile.getFullPath(), localFile);
            }
            for (FileMetaData databaseFile : databaseFiles) {
                databaseTree.put(databaseFile.getFullPath(), databaseFile);
            }

            // Each reported change is widened to its whole subtree in the sources its status calls
            // for, so update() sees the children of a changed node and not just the node.
            for (WebdavFileMetaData remoteFile : remoteFiles) {
                Map<String, FileMetaData> moreLocalTree = null;
                Map<String, FileMetaData> moreDatabaseTree = null;
                Map<String, FileMetaData> moreRemoteTree = null;
                switch (remoteFile.getModiStatus()) { // Get all subnodes of modified nodes
                    case OK:
                    case GONE://Get local and database trees for differences
                        try {
                            // For OK and GONE only the local and database subtrees are fetched;
                            // the remote side is the reported node itself. A lookup failure marks
                            // the node as errored instead of aborting the pass.
                            FileMetaData fileMetaData = context.getLocalFileSystem().getFileMetaData(remoteFile);
                            // With no local counterpart there is no local subtree to merge, but
                            // the database subtree is still fetched.
                            if (fileMetaData != null) {
                                moreLocalTree = context.getLocalFileSystem().treeFiltered(fileMetaData);
                            }
                            moreDatabaseTree = context.getDatabaseManager().tree(remoteFile);
                            if (moreLocalTree != null) {
                                localTree.putAll(moreLocalTree);
                            }
                            if (moreDatabaseTree != null) {
                                databaseTree.putAll(moreDatabaseTree);
                            }
                        } catch (FileSystemException | SQLException ex) {
                            remoteFile.setError(true);
                        }
                        break;
                    case NOT_FOUND:// Get remote, local and database trees for differences
                        try {
                            // For NOT_FOUND the remote subtree is fetched too, so its children are
                            // compared against the local and database copies.
                            FileMetaData fileMetaData = context.getLocalFileSystem().getFileMetaData(remoteFile);
                            if (fileMetaData != null) {
                                moreLocalTree = context.getLocalFileSystem().treeFiltered(fileMetaData);
                            }
                            moreDatabaseTree = context.getDatabaseManager().tree(remoteFile);
                            moreRemoteTree = context.getRemoteFileSystem().treeFiltered(remoteFile);
                            if (moreRemoteTree != null) {
                                remoteTree.putAll(moreRemoteTree);
                            }
                            if (moreLocalTree != null) {
                                localTree.putAll(moreLocalTree);
                            }
                            if (moreDatabaseTree != null) {
                                databaseTree.putAll(moreDatabaseTree);
                            }
                        } catch (FileSystemException | SQLException ex) {
                            remoteFile.setError(true);
                        }
                        break;
                    default: // All exceptions will be processed in update()
                        remoteFile.setError(true);
                        break;
                }
                // Nodes with errors stay in the remote tree so that update() reports them
                if ((remoteFile.isError() || remoteFile.getModiStatus() != ModificationStatus.GONE)
                        && !remoteFile.getFullPath().equals("/")) {
                    // A GONE node without an error is left out, so update() sees its path as
                    // missing remotely and treats it as removed on the server. The root "/" is
                    // never added.
                    remoteTree.put(remoteFile.getFullPath(), remoteFile);
                }
            }
            //Get all UNMODIFIED remote nodes which match with local nodes
            for (FileMetaData databaseFile : databaseFiles) {
                // Records from the locally changed set that the server didn't report get their
                // current remote metadata here. update() then sees them as present remotely rather
                // than as deleted there.
                String fullPath = databaseFile.getFullPath();
                if (!remoteTree.containsKey(fullPath)) {
                    FileMetaData fileData = context.getRemoteFileSystem().getFileMetaFiltered(databaseFile);
                    // A null result means the path really is absent remotely, and its key stays
                    // out of remoteTree.
                    if (fileData != null) {
                        remoteTree.put(fullPath, fileData);
                    }
                }
            }

            // update() gets the merged subtrees; the result pairs its work with the new token from
            // the server.
            updateResult = new SynchronizerUpdateResultWithSyncToken(update(remoteTree, databaseTree, localTree), result.getSyncToken());
        } catch (FileSystemException ex) {
            context.getLogger().e(TAG, ex);
            throw ex;
        } catch (UndeclaredThrowableException ex) {
            if (ex.getUndeclaredThrowable() instanceof FileSystemException) {
                context.getLogger().e(TAG, ex.getUndeclaredThrowable().getMessage());
                throw (FileSystemException) ex.getUndeclaredThrowable();
            } else {
                context.getLogger().e(TAG, ex);
                throw new FileSystemException(ex);
            }
        } catch (Exception ex) {
            // Every other Exception, including SQLException from the database lookups, is logged
            // and wrapped in FileSystemException.
            context.getLogger().e(TAG, ex);
            throw new FileSystemException(ex);
        } finally {
            for (SynchronizerListener listener : listeners) {
                listener.onEnd();
                // The count line is logged once per registered listener, and not at all when none
                // are registered. "NO" means updateResult stayed null, as on the null-token return
                // or after a thrown exception.
                context.getLogger().d(TAG, "Sync queued "
                        + (updateResult == null ? "NO" : updateResult.getOperations().size()) + " operations");
            }
        }
        return updateResult;
    }

    /**
     * Full comparing remote and local trees and comparing each file metadata separately
     *
     * @return SynchronizerUpdateResult if success
     * @throws FileSystemException
     */
    public synchronized SynchronizerUpdateResult sync() throws FileSystemException {
        for (SynchronizerListener listener : listeners) {
            listener.onStart();
        }
        SynchronizerUpdateResult result = null;
        try {
            // Remove decrypted copies of encrypted files older than DECRYPTED_LIFE_TIME
            clearDecryptedFiles();
            context.getLogger().d(TAG, "Scan");
            // Full trees of all three sources; unlike syncModifications nothing is filtered by
            // change status, so every known path is classified.
            Map<String, FileMetaData> databaseTree = context.getDatabaseManager().tree();
            Map<String, FileMetaData> localTree = context.getLocalFileSystem().treeFiltered();

            // A null local tree is treated as empty, so update() sees every remote and database
            // path as missing locally.
            if (localTree == null) {
                localTree = new HashMap<String, FileMetaData>();
            }
            Map<String, FileMetaData> remoteTree = context.getRemoteFileSystem().treeFiltered();

            result = update(remoteTree, databaseTree, localTree);
        } catch (UndeclaredThrowableException ex) {
            if (ex.getUndeclaredThrowable() instanceof FileSystemException) {
                context.getLogger().e(TAG, ex.getUndeclaredThrowable().getMessage());
                throw (FileSystemException) ex.getUndeclaredThrowable();
            } else {
                context.getLogger().e(TAG, ex);
                throw new FileSystemException(ex);
            }
        } catch (SQLException | FileNotFoundException e) {
            // Checked failures from the database and from clearDecryptedFiles are logged and
            // wrapped; a FileSystemException passes through unchanged.
            context.getLogger().e(TAG, e);
            throw new FileSystemException(e);
        } catch (FileSystemException ex) {
            context.getLogger().e(TAG, ex);
            throw ex;
        } finally {
            for (SynchronizerListener listener : listeners) {
                listener.onEnd();
                context.getLogger().d(TAG, "Sync queued " + (result == null || result.getOperations() == null ? "NO" : result.getOperations().size()) + " operations");
            }
        }
        return result;
    }

    /**
     * Classifies only the given paths, with no subtree expansion and no purge of decrypted copies;
     * each path is looked up once in each of the three sources.
     */
    public synchronized SynchronizerUpdateResult syncFiles(List<FileMetaData> files) throws FileSystemException {
        for (SynchronizerListener listener : listeners) {
            listener.onStart();
        }
        SynchronizerUpdateResult updateResult = null;
        try {
            FileMetaData fileData;
            Map<String, FileMetaData> databaseTree = new HashMap<String, FileMetaData>(files.size());
            Map<String, FileMetaData> localTree = new HashMap<String, FileMetaData>(files.size());
            Map<String, FileMetaData> remoteTree = new HashMap<String, FileMetaData>(files.size());
            Set<String> directories = new HashSet<String>(files.size());
            for (FileMetaData file : files) {
                directories.add(file.getFullPath());
            }
            for (FileMetaData file : files) {
                String fullPath = file.getFullPath();
                fileData = context.getLocalFileSystem().getFileMetaDataFiltered(file);
                // A source that returns null for a path leaves that path out of its map, which
                // update() reads as absent there.
                if (fileData != null) {
                    localTree.put(fullPath, fileData);
                }
                fileData = context.getDatabaseManager().getFileRecord(file);
                if (fileData != null) {
                    databaseTree.put(fullPath, fileData);
                }
                fileData = context.getRemoteFileSystem().getFileMetaFiltered(file);
                if (fileData != null) {
                    remoteTree.put(fullPath, fileData);
                }
            }

            updateResult = update(remoteTree, databaseTree, localTree);
        } catch (UndeclaredThrowableException ex) {
            if (ex.getUndeclaredThrowable() instanceof FileSystemException) {
                context.getLogger().e(TAG, ex.getUndeclaredThrowable().getMessage());
                throw (FileSystemException) ex.getUndeclaredThrowable();
            } else {
                context.getLogger().e(TAG, ex);
                throw new FileSystemException(ex);
            }
        } catch (FileSystemException ex) {
            context.getLogger().e(TAG, ex);
            throw ex;
        } catch (SQLException ex) {
            context.getLogger().e(TAG, ex);
            throw new FileSystemException(ex);
        } finally {
            for (SynchronizerListener listener : listeners) {
                listener.onEnd();
                context.getLogger().d(TAG, "Sync queued " + (updateResult == null || updateResult.getOperations() == null ? "NO" : updateResult.getOperations().size()) + " operations");
            }
        }
        return updateResult;
    }

    /**
     * To perform operation files and folders can be uploaded needs to check provided file or folder
     * parent until root for 'readonly' and 'viewonly' permissions. To prevent duplicating of some file
     * record requests the checks results storing in map.
     *
     * @param remoteChecks map of remote checks to access fast
     * @param localKey     full path of file/folder for checks
     * @return true if access for upload granted, false in other case
     */
    private boolean checkUploadAccess(Map<String, FileMetaData> remoteChecks, String localKey) {
        // Walks from the path up through its parents, and the nearest one that exists remotely
        // decides. READONLY or VIEWONLY refuses; any other access allows. If the walk runs out of
        // path with no remote node found, the upload is allowed.
        while (localKey.length() > 0) {
            if (remoteChecks.containsKey(localKey)) {
                FileMetaData remoteParent = remoteChecks.get(localKey);
                if (remoteParent == null) {
                    // Example: for "/a/b.txt" with nothing remote, "/a/b.txt" is cached as null
                    // and cut to "/a". That is fetched as null and cut to "", which ends the loop
                    // and returns true.
                    localKey = localKey.substring(0, localKey.lastIndexOf("/"));
                } else {
                    if (remoteParent.getAccess() == AccessType.READONLY || remoteParent.getAccess() == AccessType.VIEWONLY) {
                        return false;
                    }
                    break;
                }
            } else {
                try {
                    // Caches the lookup, null included, and loops again so the cached branch above
                    // handles it. remoteChecks lives for the whole update() pass, so a path whose
                    // lookup succeeds is requested only once per pass.
                    remoteChecks.put(localKey, context.getRemoteFileSystem().getFileMetaFiltered(localKey));
                } catch (FileSystemException ex) {
                    // A failed lookup ends the walk, and the method then allows the upload.
                    context.getLogger().e(getClass().getSimpleName(), ex);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * To perform operation files and folders can be uploaded needs to check provided file or folder
     * parent until root for 'encrypted folder' permission. To prevent duplicating of some file
     * record requests the checks results storing in map.
     *
     * @param remoteChecks map of remote checks to access fast
     * @param localKey     full path of file/folder for checks
     * @return true if file or folder can be uploaded, false in other case
     */
    private boolean checkEncryptedUploadAccess(Map<String, FileMetaData> remoteChecks, String localKey) {
        // Same upward walk and shared cache as checkUploadAccess, but the nearest existing remote
        // node decides by its encryption flag: encrypted refuses, not encrypted allows. Finding no
        // remote node, or a failed lookup, also allows.
        while (localKey.length() > 0) {
            if (remoteChecks.containsKey(localKey)) {
                FileMetaData remoteParent = remoteChecks.get(localKey);
                if (remoteParent == null) {
                    localKey = localKey.substring(0, localKey.lastIndexOf("/"));
                } else {
                    return !remoteParent.isFileEncrypted();
                }
            } else {
                try {
                    remoteChecks.put(localKey, context.getRemoteFileSystem().getFileMetaFiltered(localKey));
                } catch (FileSystemException ex) {
                    context.getLogger().e(getClass().getSimpleName(), ex);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Classifies every path in the union of the three trees by a 3-bit presence code and builds
     * operations, records to add (toAdd), records to drop (toDelete) and per-path SyncExceptions.
     * The input maps are only read, though one case-7 branch updates a database record object in
     * place. Nothing is executed here; the caller runs the returned work.
     */
    protected SynchronizerUpdateResult update(Map<String, FileMetaData> remoteTree, Map<String, FileMetaData> databaseTree, Map<String, FileMetaData> localTree) {
        // Counts entries per path-plus-lower-cased-name key, to find names that differ only in
        // letter case.
        Map<String, Integer> lowercaseIndexLocal = new HashMap<String, Integer>();
        Map<String, Integer> lowercaseIndexRemote = new HashMap<String, Integer>();
        Collection<SyncException> exceptions = new ArrayList<SyncException>();
        Collection<Operation> operations = new ArrayList<Operation>();
        Collection<FileMetaData> toDelete = new ArrayList<FileMetaData>();
        Collection<FileMetaData> toAdd = new ArrayList<FileMetaData>();
        // Sorted, so each directory comes before everything under it ("/a" sorts before "/a/b").
        // The skip logic depends on this, and operations are added in this same path order.
        SortedSet<String> keys = new TreeSet<String>(remoteTree.keySet());
        keys.addAll(localTree.keySet());
        keys.addAll(databaseTree.keySet());
        // Seeded with every remote node so access checks on those paths need no request.
        // Local-only paths are then added with null, meaning known to be absent remotely.
        Map<String, FileMetaData> remoteChecks = new HashMap<String, FileMetaData>(remoteTree);
        // Maps a file id to the create, upload or delete-remote operation already emitted for it.
        // A later path with the same id can then turn the pair into one remote move.
        Map<Long, Operation> moveChecks = new HashMap<Long, Operation>();

        for (String localKey : localTree.keySet()) {
            if (!remoteChecks.containsKey(localKey)) {
                remoteChecks.put(localKey, null);
            }

            // Two local entries under the same path whose names differ only in case yield the same
            // key here, giving a count of 2, which case 1 reports as a local case conflict.
            String lowerFullName = getLowerFullName(localTree, localKey);
            if (!lowercaseIndexLocal.containsKey(lowerFullName)) {
                lowercaseIndexLocal.put(lowerFullName, 0);
            }
            lowercaseIndexLocal.put(lowerFullName, lowercaseIndexLocal.get(lowerFullName) + 1);
        }
        for (String remoteKey : remoteTree.keySet()) {
            String lowerFullName = getLowerFullName(remoteTree, remoteKey);
            if (!lowercaseIndexRemote.containsKey(lowerFullName)) {
                lowercaseIndexRemote.put(lowerFullName, 0);
            }
            lowercaseIndexRemote.put(lowerFullName, lowercaseIndexRemote.get(lowerFullName) + 1);
        }

        // When set, holds "path/" of a node whose whole subtree is being passed over.
        String skip = null;
        for (String key : keys) {
            // The prefix is key + "/" so a sibling such as "/ab" isn't taken for a child of "/a".
            // Skipping stops at the first following key that sorts after the prefix; a sibling
            // such as "/a.txt" sorts between "/a" and "/a/" and leaves it in force.
            if (skip != null) {
                if (key.startsWith(skip)) {
                    continue;
                }
                if (key.compareTo(skip) > 0) {
                    skip = null;
                }
            }
            byte check = 0;
            FileMetaData remoteFile = remoteTree.get(key);
            FileMetaData databaseFile = databaseTree.get(key);
            FileMetaData localFile = localTree.get(key);

            // An errored remote node is reported once as a SyncException and its subtree is
            // skipped, so children fetched under it produce no operations. An encrypted node on an
            // account without the ENCRYPTION feature is skipped with its subtree, logging only a
            // warning.
            if (remoteFile != null && remoteFile instanceof WebdavFileMetaData) {
                WebdavFileMetaData remoteWebdavFile = (WebdavFileMetaData) remoteFile;
                if (remoteWebdavFile.isError()) {
                    skip = key + "/";
                    exceptions.add(new SyncException(remoteWebdavFile.getStatus(), Calendar.getInstance().getTime(), key));
                    context.getLogger().e(getClass().getSimpleName(), "Exception in file " + key + ": " + remoteWebdavFile.getStatus());
                    continue;
                } else if (!context.getAccount().supports(Feature.ENCRYPTION) && remoteWebdavFile.isFileEncrypted()) {
                    skip = key + "/";
                    context.getLogger().w(getClass().getSimpleName(), "Account hasn't ENCRYPTION feature. Skipping encrypted folder: " + remoteWebdavFile.getFullPath());
                    continue;
                }
            }

            // The local name wins when both sides exist; a path present only in the database keeps
            // the empty name and always passes the length check.
            String name = "";
            if (remoteFile != null) {
                name = remoteFile.getName();
            }
            if (localFile != null) {
                name = localFile.getName();
            }
            // Longer names are reported and produce no operation for that path, but unlike the
            // error case the children are still processed.
            if (name.length() > 255) {
                exceptions.add(new SyncException("Filename is bigger than 255 symbols.", Calendar.getInstance().getTime(), key));
                continue;
            }
            //3 flag bits set base on its presence of file in 3 collections
            //   Remote|Database|Local
            //1  0       0       1
            //2  0       1       0
            //3  0       1       1
            //4  1       0       0
            //5  1       0       1
            //6  1       1       0
            //7  1       1       1
            check |= remoteTree.containsKey(key) ? 4 : 0;
            check |= databaseTree.containsKey(key) ? 2 : 0;
            check |= localTree.containsKey(key) ? 1 : 0;

            // Example: a file present remotely and locally but with no database record gives 4 | 1
            // = 5, the "added on both sides" case.
            switch (check) {
                case 0:// path don't exists
                    context.getLogger().w(getClass().getSimpleName(), "Trying to synchronize path that don't contained in any source");
                    break;
                case 1:
                    //case  created localy
                    //      folder - remote folder create
                    //      file   - remote file upload
                    if (lowercaseIndexLocal.get(getLowerFullName(localTree, key)) > 1) {
                        // Two or more local entries share the lower-cased key, so each such entry
                        // is reported, gets no operation, and has its subtree skipped.
                        exceptions.add(new SyncException("Local case conflict.", Calendar.getInstance().getTime(), key));
                        skip = key + "/";
                        break;
                    }

                    // Nothing is emitted and no error is reported when an existing remote ancestor
                    // is READONLY or VIEWONLY.
                    if (!checkUploadAccess(remoteChecks, key)) {
                        break;
                    }

                    // A delete-remote for the same file id was emitted at an earlier key, so it is
                    // replaced by a move from that operation's record to this local path. Example:
                    // "/a/x" removed locally and "/b/x" added locally with one id yield one move
                    // instead of a delete and an upload.
                    if (localFile.getFileId() != null && moveChecks.containsKey(localFile.getFileId())) {
                        operations.remove(moveChecks.get(localFile.getFileId()));
                        operations.add(new OperationMoveRemote(moveChecks.get(localFile.getFileId()).getFileRecord(), localFile, context, operationListener));
                    } else if (localFile.isDirectory()) {
                        OperationCreateRemoteDir localyAdded = new OperationCreateRemoteDir(localFile, context, operationListener);
                        operations.add(localyAdded);
                        if (localFile.getFileId() != null) {
                            moveChecks.put(localFile.getFileId(), localyAdded);
                        }
                    } else {
                        // A plain local timestamp means an ordinary upload. Only an encrypted
                        // timestamp leads to the encrypted upload, which also needs
                        // checkEncryptedUploadAccess. With neither timestamp nothing is emitted.
                        if (localFile.getLocalLastModifiedDate() != null) {
                            OperationUploadFile localyAdded = new OperationUploadFile(localFile, databaseFile, context, syncQueue, operationListener);
                            operations.add(localyAdded);
                            if (localFile.getFileId() != null) {
                                moveChecks.put(localFile.getFileId(), localyAdded);
                            }
                        } else if (localFile.getEncryptedLocalLastModifiedDate() != null) {
                            if (checkEncryptedUploadAccess(remoteChecks, key)) {
                                OperationUploadEncryptedFile localyAdded = new OperationUploadEncryptedFile(localFile, databaseFile, context, syncQueue, operationListener);
                                logTimestamps("Localy added | OperationUploadEncryptedFile " + localFile.getFullPath(), localFile, databaseFile, remoteFile);
                                operations.add(localyAdded);
                                if (localFile.getFileId() != null) {
                                    moveChecks.put(localFile.getFileId(), localyAdded);
                                }
                            }
                        }
                    }
                    break;
                // Only a record is left, with both copies gone, so the record is queued for
                // removal and no file operation is built.
                case 2://case removed remotely
                    //  folder - remove local and database folder
                    //  file   - remove local and database file
                    toDelete.add(databaseFile);
                    break;
                // Local copy and record exist but the remote node is gone. A file changed locally
                // since the record is uploaded again; an unchanged file, or any directory, is
                // deleted locally.
                case 3:
                    if (!localFile.isDirectory()) {
                        // compareFiles gives non-zero for a later or an earlier local time alike,
                        // so any difference from the record counts as a local change.
                        if (compareFiles(localFile, databaseFile, FileComparisonMode.Local) != 0 && localFile.getLocalLastModifiedDate() != null) {
                            if (!checkUploadAccess(remoteChecks, key)) {
                                break;
                            }
                            operations.add(new OperationUploadFile(localFile, databaseFile, context, syncQueue, operationListener));
                        } else if (compareFiles(localFile, databaseFile, FileComparisonMode.LocalEncrypted) != 0 && localFile.getEncryptedLocalLastModifiedDate() != null) {
                            if (checkUploadAccess(remoteChecks, key)) {
                                if (checkEncryptedUploadAccess(remoteChecks, key)) {
                                    OperationUploadEncryptedFile operationUploadFile = new OperationUploadEncryptedFile(localFile, databaseFile, context, syncQueue, operationListener);
                                    operations.add(operationUploadFile);
                                    logTimestamps("remotely deleted | OperationUploadEncryptedFile " + localFile.getFullPath(), localFile, databaseFile, remoteFile);
                                }
                            }
                        } else {
                            operations.add(new OperationDeleteLocalNode(databaseFile, context, operationListener));
                        }
                    } else {
                        operations.add(new OperationDeleteLocalNode(databaseFile, context, operationListener));
                    }
                    break;
                // Remote-only: brought to the local side as a directory or a download unless the
                // node is VIEWONLY.
                case 4:
                    if (lowercaseIndexRemote.get(getLowerFullName(remoteTree, key)) > 1) {
                        // Remote case conflicts are not reported
                    }
                    if (remoteFile.getAccess() != AccessType.VIEWONLY) {
                        if (remoteFile.isDirectory()) {
                            operations.add(new OperationCreateLocalDir(remoteFile, context, operationListener));
                        } else {
                            operations.add(new OperationDownloadFile(remoteFile, databaseFile, context, syncQueue, operationListener));
                        }
                    }
                    break;
                case 5:
                    boolean localDir = localFile.isDirectory();
                    boolean remDir = remoteFile.isDirectory();
                    if (remDir && localDir) {
                        if (remoteFile.getAccess() != AccessType.VIEWONLY) {
                            // Matching directories need no transfer; the local entry is queued to
                            // be added to the database.
                            toAdd.add(localFile);
                        } else {
                            operations.add(new OperationDeleteLocalNode(remoteFile, context, operationListener));
                        }
                    } else if (!localDir && !remDir) {
                        //if remoted no perms to write then skip
                        if (remoteFile.getAccess() == AccessType.READONLY || remoteFile.getAccess() == AccessType.VIEWONLY) {
                            break;
                        }
                        // Both are files here. A plain local timestamp chooses an ordinary upload,
                        // while an encrypted-only timestamp is uploaded just when the remote file
                        // is itself encrypted.
                        if (localFile.getLocalLastModifiedDate() != null) {
                            operations.add(new OperationUploadFile(localFile, databaseFile, context, syncQueue, operationListener));
                        } else if (localFile.getEncryptedLocalLastModifiedDate() != null) {
                            if (remoteFile.getAccess() == AccessType.READONLY || remoteFile.getAccess() == AccessType.VIEWONLY || !remoteFile.isFileEncrypted()) {
                                break;
                            }
                            OperationUploadEncryptedFile operationUploadFile = new OperationUploadEncryptedFile(localFile, databaseFile, context, syncQueue, operationListener);
                            logTimestamps("remotely and localy added | OperationUploadEncryptedFile " + localFile.getFullPath(), localFile, databaseFile, remoteFile);
                            operations.add(operationUploadFile);
                        }
                    } else {// Folder exists as file or file exists as folder
                        // The kinds differ, and the local kind is pushed to the remote side.
                        if (localFile.isDirectory()) {
                            operations.add(new OperationCreateRemoteDir(localFile, context, operationListener));
                        } else {
                            if (localFile.getLocalLastModifiedDate() != null) {
                                operations.add(new OperationUploadFile(localFile, databaseFile, context, syncQueue, operationListener));
                            } else if (localFile.getEncryptedLocalLastModifiedDate() != null) {
                                if (remoteFile.getAccess() == AccessType.READONLY || remoteFile.getAccess() == AccessType.VIEWONLY || !remoteFile.isFileEncrypted()) {
                                    break;
                                }
                                OperationUploadEncryptedFile operationUploadFile = new OperationUploadEncryptedFile(localFile, databaseFile, context, syncQueue, operationListener);
                                logTimestamps("remotely and localy added | OperationUploadEncryptedFile " + localFile.getFullPath(), localFile, databaseFile, remoteFile);
                                operations.add(operationUploadFile);
                            }
                        }
                    }
                    break;
                case 6://case add localy or remove remotly
                    //  folder   - create local folder or remove remote folder
                    //  file     - download remote file or delete remote file
                    if (remoteFile.getAccess() == AccessType.VIEWONLY) {
                        // A VIEWONLY node is only dropped from the database. A READONLY one is
                        // fetched back locally instead of being deleted remotely. Otherwise the
                        // remote node is deleted, or the deletion is merged into a move.
                        toDelete.add(databaseFile);
                    } else if (remoteFile.getAccess() == AccessType.READONLY) {
                        if (remoteFile.isDirectory()) {
                            operations.add(new OperationCreateLocalDir(remoteFile, context, operationListener));
                        } else {
                            operations.add(new OperationDownloadFile(remoteFile, databaseFile, context, syncQueue, operationListener));
                        }
                    } else {
                        // Matches a local add with the same file id at an earlier key; the move
                        // runs from this record's path to the added file.
                        if (databaseFile.getFileId() != null && moveChecks.containsKey(databaseFile.getFileId())) {
                            operations.remove(moveChecks.get(databaseFile.getFileId()));
                            operations.add(new OperationMoveRemote(databaseFile, moveChecks.get(databaseFile.getFileId()).getFileRecord(), context, operationListener));
                        } else {
                            OperationDeleteRemoteNode localyDeleted = new OperationDeleteRemoteNode(databaseFile, context, operationListener);
                            operations.add(localyDeleted);
                            // Registered so that a local add of the same id at a later key can
                            // become a move.
                            if (databaseFile.getFileId() != null) {
                                moveChecks.put(databaseFile.getFileId(), localyDeleted);
                            }
                        }
                    }
                    break;
                // Present everywhere. For files, local changes are checked before remote ones, so
                // a file changed on both sides is uploaded.
                case 7://case regular operation
                    //  folder - nothing
                    //  file - compare timestamps
                    if (localFile.isDirectory() && remoteFile.isDirectory()) {
                        if (remoteFile.getAccess() == AccessType.VIEWONLY) {
                            operations.add(new OperationDeleteLocalNode(remoteFile, context, operationListener));
                        } else {
                            // Directories differ from the record only by remote time or encryption
                            // code; a difference queues the remote entry to refresh the database
                            // record.
                            if (compareFiles(remoteFile, databaseFile, FileComparisonMode.Remote) != 0) {
                                toAdd.add(remoteFile);
                            }
                        }
                    } else {
                        // Example: a local time of 10:05 against a recorded 10:00 compares as
                        // positive, so the file is uploaded provided the remote node is writable.
                        if (compareFiles(localFile, databaseFile, FileComparisonMode.Local) != 0 && localFile.getLocalLastModifiedDate() != null) {
                            if (remoteFile.getAccess() == AccessType.READONLY || remoteFile.getAccess() == AccessType.VIEWONLY) {
                                break;
                            }
                            operations.add(new OperationUploadFile(localFile, databaseFile, context, syncQueue, operationListener));
                        } else if (compareFiles(localFile, databaseFile, FileComparisonMode.LocalEncrypted) != 0 && localFile.getEncryptedLocalLastModifiedDate() != null) {
                            if (remoteFile.getAccess() == AccessType.READONLY || remoteFile.getAccess() == AccessType.VIEWONLY || !remoteFile.isFileEncrypted()) {
                                break;
                            }
                            OperationUploadEncryptedFile operationUploadFile = new OperationUploadEncryptedFile(localFile, databaseFile, context, syncQueue, operationListener);
                            logTimestamps("all present | OperationUploadEncryptedFile " + localFile.getFullPath(), localFile, databaseFile, remoteFile);
                            operations.add(operationUploadFile);
                        } else {
                            if (remoteFile.getAccess() == AccessType.VIEWONLY) {
                                operations.add(new OperationDeleteLocalNode(remoteFile, context, operationListener));
                            } else if (compareFiles(remoteFile, databaseFile, FileComparisonMode.Remote) != 0) {
                                if (remoteFile.isDirectory()) {
                                    operations.add(new OperationCreateLocalDir(remoteFile, context, operationListener));
                                } else {
                                    operations.add(new OperationDownloadFile(remoteFile, databaseFile, context, syncQueue, operationListener));
                                }
                            } else if (remoteFile.isFileEncrypted()) {
                                // No change was found on either side, yet the plain local time of
                                // an encrypted file differs from the record. Only the record is
                                // updated, with no transfer.
                                if (!Objects.equals(localFile.getLocalLastModifiedDate(), databaseFile.getLocalLastModifiedDate())) {
                                    // The record object held in databaseTree itself, not a copy, is
                                    // changed before being queued for adding.
                                    databaseFile.setLocalLastModifiedDate(localFile.getLocalLastModifiedDate());
                                    databaseFile.setLocalLastModifiedDate(localFile.getLocalLastModifiedDate());
                                    toAdd.add(databaseFile);
                                }
                            }

                        }
                    }
                    break;
            }
        }
        // toAdd and toDelete are database-side changes returned for the caller to apply; nothing
        // is written here.
        return new SynchronizerUpdateResult(operations, toAdd, toDelete, exceptions);
    }

    private void logTimestamps(String message, FileMetaData local, FileMetaData database, FileMetaData remote) {
        // Builds one debug line, leaving out the section for each null argument.
        StringBuilder sb = new StringBuilder(message);
        if (local != null) {
            sb.append(" | lts:").append(local.getLocalLastModifiedDate()).append(" lets:").append(local.getEncryptedLocalLastModifiedDate());
        }
        if (database != null) {
            sb.append(" | dlts:").append(database.getLocalLastModifiedDate())
                    .append(" dets:").append(database.getEncryptedLocalLastModifiedDate())
                    .append(" drts:").append(database.getRemoteLastModifiedDate())
                    .append(" dencC:").append(database.getEncryptionCode());
        }
        if (remote != null) {
            sb.append(" | rts:").append(remote.getRemoteLastModifiedDate()).append(" rencC:").append(remote.getEncryptionCode());
        }
        context.getLogger().d(TAG, sb.toString());
    }

    /**
     * The path part is kept as stored and only the name is lower-cased; the key must be present in
     * the tree.
     */
    private static String getLowerFullName(Map<String, FileMetaData> tree, String key) {
        FileMetaData fileMeta = tree.get(key);
        return fileMeta.getPath() + tree.get(key).getName().toLowerCase();
    }

    /**
     * Callers only test the result against 0, so any non-zero value means "different". Two
     * directories are always equal, and a directory against a file always differs.
     */
    private int compareFiles(FileMetaData file1, FileMetaData file2, FileComparisonMode mode) {
        if (file1.isDirectory() && file2.isDirectory()) {
            return 0;
        }
        if (file1.isDirectory() != file2.isDirectory()) {
            return 1;
        }

        switch (mode) {
            case Local:
                if (file1.getLocalLastModifiedDate() != null && file2.getLocalLastModifiedDate() != null) {
                    return file1.getLocalLastModifiedDate().compareTo(file2.getLocalLastModifiedDate());
                } else {
                    // With a null involved, the two are equal only when both are null; one null
                    // and one set gives 1.
                    return (file1.getLocalLastModifiedDate() == file2.getLocalLastModifiedDate()) ? 0 : 1;
                }
            case LocalEncrypted:
                if (file1.getEncryptedLocalLastModifiedDate() != null && file2.getEncryptedLocalLastModifiedDate() != null) {
                    return file1.getEncryptedLocalLastModifiedDate().compareTo(file2.getEncryptedLocalLastModifiedDate());
                } else {
                    return (file1.getEncryptedLocalLastModifiedDate() == file2.getEncryptedLocalLastModifiedDate()) ? 0 : 1;
                }
            case Remote:
                // Remote mode compares encryption codes before remote times, so a code change
                // alone makes the files differ.
                if (file1.getEncryptionCode() != null && file2.getEncryptionCode() != null) {
                    if (!file1.getEncryptionCode().equals(file2.getEncryptionCode())) return 1;
                } else {
                    if (file1.getEncryptionCode() != file2.getEncryptionCode()) return 1;
                }
                if (file1.getRemoteLastModifiedDate() != null && file2.getRemoteLastModifiedDate() != null) {
                    return file1.getRemoteLastModifiedDate().compareTo(file2.getRemoteLastModifiedDate());
                } else {
                    return (file1.getRemoteLastModifiedDate() == file2.getRemoteLastModifiedDate()) ? 0 : 1;
                }
        }
        // Reached only for a mode with no case above.
        return 0;
    }

    /**
     * Splits the union of local and database paths into those needing comparison. Local-only paths
     * go to the local list and database-only paths to the database list. Paths in both go to both
     * lists only when their plain or encrypted local timestamps differ. Example: a file edited
     * locally appears in both lists, an untouched one in neither.
     */
    private LocalAndDatabaseModifications getLocalModiForSyncModifications() throws SQLException, FileSystemException {
        Collection<FileMetaData> localList = new ArrayList<>();
        Collection<FileMetaData> databaseList = new ArrayList<>();

        Map<String, FileMetaData> localTree = context.getLocalFileSystem().treeFiltered();
        Map<String, FileMetaData> databaseTree = context.getDatabaseManager().tree();

        Set<String> union = new HashSet<>(databaseTree.size());
        union.addAll(localTree.keySet());
        union.addAll(databaseTree.keySet());

        for (String filename : union) {
            if (localTree.containsKey(filename) && !databaseTree.containsKey(filename)) {
                localList.add(localTree.get(filename));
            } else if (!localTree.containsKey(filename) && databaseTree.containsKey(filename)) {
                databaseList.add(databaseTree.get(filename));
            } else {
                // Objects.equals treats two nulls as equal, so a file that never had one of the
                // timestamps isn't flagged for it.
                if (!Objects.equals(localTree.get(filename).getLocalLastModifiedDate(), databaseTree.get(filename).getLocalLastModifiedDate())
                        || !Objects.equals(localTree.get(filename).getEncryptedLocalLastModifiedDate(), databaseTree.get(filename).getEncryptedLocalLastModifiedDate())) {
                    localList.add(localTree.get(filename));
                    databaseList.add(databaseTree.get(filename));
                }
            }
        }

        return new LocalAndDatabaseModifications(localList, databaseList);
    }

    /**
     * Finds encrypted, non-directory files whose local copy carries both a plain and an encrypted
     * timestamp and whose recorded plain time is at least DECRYPTED_LIFE_TIME old. Those local
     * entries are handed to the local file system to be cleared.
     */
    private void clearDecryptedFiles() throws FileSystemException, SQLException, FileNotFoundException {
        List<FileMetaData> filesToClear = new ArrayList<>();

        Map<String, FileMetaData> localTree = context.getLocalFileSystem().treeFiltered();
        Map<String, FileMetaData> databaseTree = context.getDatabaseManager().tree();

        // Holds only database paths; a path missing from the local tree is passed over by the null
        // check below.
        Set<String> union = new HashSet<>(databaseTree.size());
        union.addAll(databaseTree.keySet());

        for (String filename : union) {
            if (!databaseTree.get(filename).isDirectory()
                    && databaseTree.get(filename).isFileEncrypted()
                    && localTree.get(filename) != null
                    && localTree.get(filename).getLocalLastModifiedDate() != null
                    && localTree.get(filename).getEncryptedLocalLastModifiedDate() != null) {

                long now = new Date().getTime();
                Date localLastModifiedDateDB = databaseTree.get(filename).getLocalLastModifiedDate();
                if (localLastModifiedDateDB != null) {
                    long recordedTime = localLastModifiedDateDB.getTime();
                    // Example: recorded 10:00:00 and now 10:30:00 makes now equal to 10:00 plus
                    // 1,800,000 ms, so the copy is cleared; at 10:29:59 it is kept.
                    if (now >= recordedTime + DECRYPTED_LIFE_TIME) {
                        filesToClear.add(localTree.get(filename));
                    }
                }
            }
        }
        // The list is empty when no copy is old enough.
        context.getLocalFileSystem().clearDecryptedFiles(filesToClear);
    }
}
