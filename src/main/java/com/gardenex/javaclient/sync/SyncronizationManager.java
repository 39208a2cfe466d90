/*
 * Keeps one account's local storage folder in sync with the server and reflects progress on an
 * account panel and a progress panel. initSyncFileds builds a context, a SyncQueue, a Propagator
 * started whenever the queue is offered or updated, and a Synchronizer, all sharing that one
 * queue. The constructor then starts a WatchDir on the storage folder, which hands changed files
 * back through syncFiles. syncModificaions and comleteSync each run a pass on a worker thread and
 * block until it ends; every pass writes database changes, shows warnings and offers the resulting
 * operations to the queue. Every panel change is posted to the FX thread with runLater, and an
 * account update that moves the storage folder rebuilds the whole stack and the watcher.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.controllers.Dialog;
import com.gardenex.javaclient.controllers.Notification;
import com.gardenex.javaclient.controllers.node.FXMLAccountPanelNode;
import com.gardenex.javaclient.controllers.node.FXMLProgressPanelNode;
import com.gardenex.javaclient.db.AccountUpdatedListener;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.services.SynchronisationService;
import com.gardenex.javaclient.sync.filesystem.WatchDir;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.Propagator;
import com.gardenex.sync.PropagatorListener;
import com.gardenex.sync.SyncErrorsCollection;
import com.gardenex.sync.SyncException;
import com.gardenex.sync.Synchronizer;
import com.gardenex.sync.SynchronizerListener;
import com.gardenex.sync.SynchronizerUpdateResult;
import com.gardenex.sync.SynchronizerUpdateResultWithSyncToken;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;
import com.gardenex.sync.operation.Operation;
import com.gardenex.sync.operation.OperationDecryptFile;
import com.gardenex.sync.operation.OperationListener;
import com.gardenex.sync.operation.exeption.OutdatedOperationException;
import com.gardenex.sync.queue.SyncQueue;
import com.gardenex.sync.queue.SyncQueueListener;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.gardenex.sync.Propagator.startInstance;
import static javafx.application.Platform.runLater;

import javafx.concurrent.Task;

import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Serves as the WatchDir listener, and syncFiles is the method the watcher calls with the files it
 * saw change.
 */
public class SyncronizationManager implements WatchDir.WatchDirLisntener {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();

    /**
     * Both controllers can be replaced through the setters; the callbacks read these fields when
     * they run, so later updates go to the new controllers.
     */
    private FXMLAccountPanelNode accountPanelController;
    private FXMLProgressPanelNode progressPanelController;

    /**
     * Token from the last successful modifications pass. While it is null, syncByModifications
     * runs a full tree pass first and keeps only the token.
     */
    private volatile String syncToken = null;
    /**
     * Replaced by the database listener and read by worker threads and FX lambdas, hence volatile.
     */
    private volatile EGardenexAccount account;
    /**
     * The queue, propagator, synchronizer and context are replaced together by initSyncFileds, so
     * other threads must see the new instances.
     */
    private volatile SyncQueue queue;
    /**
     * Paths that have already raised an error, so each path triggers its notification and resync
     * only once; it is created once in the constructor and survives rebuilds.
     */
    private volatile SyncErrorsCollection syncErrors;
    private volatile Propagator propagator;
    private volatile Synchronizer synchronizer;

    /**
     * Stopped before each rebuild and by cancel. It is checked for null because creating a
     * WatchDir can throw before this is first set.
     */
    private WatchDir watchDir;
    private volatile SyncContextImpl syncContext;
    /**
     * The storage folder that the sync stack was built for. The account object can be shared with
     * the settings screens, which change it before the update arrives.
     */
    private volatile String syncedStorageDirectoryPath;

    /**
     * Draws both panels, registers for account updates, builds the sync stack and starts the
     * watcher, in that order.
     */
    public SyncronizationManager(EGardenexAccount eAccount, FXMLAccountPanelNode accPanelController, FXMLProgressPanelNode progPanelController) {
        this.accountPanelController = accPanelController;
        this.progressPanelController = progPanelController;
        this.account = eAccount;

        // Posted with runLater so the first redraw happens on the FX thread whichever thread
        // builds the manager.
        runLater(() -> {
            progressPanelController.redraw(account);
            accountPanelController.redraw();
        });

        DatabaseFacadeImpl.getInst().addListener(eAccount.getId(), new AccountUpdatedListener() {

            @Override
            public void onAccountUpdated(EGardenexAccount newAccount) {

                // The new account is stored first, so the panel lambdas and the enabled checks
                // below read the new settings.
                account = newAccount;

                // Any difference counts as a move. For example "/a" to "/b" and "/a" to null both
                // match the first clause, and null to "/b" matches the second; only equal paths or
                // two nulls skip the rebuild.
                String storageDirectoryPath = syncedStorageDirectoryPath;
                String storageDirectoryPathNew = newAccount.getStorageDirectoryPath();
                if (storageDirectoryPath != null && !storageDirectoryPath.equals(storageDirectoryPathNew) || storageDirectoryPath == null && storageDirectoryPathNew != null) {
                    // Pending operations point at the old folder, so they are dropped before the
                    // context, queue, propagator and synchronizer are replaced, and the old
                    // folder's watcher ends.
                    queue.clear();
                    if (watchDir != null) watchDir.stop();

                    // initSyncFileds records the new folder, so a later update with the same
                    // folder does not rebuild again.
                    initSyncFileds();

                    try {
                        // The new watcher uses the rebuilt context's folder and reports to this
                        // same manager. On IOException the stopped old watcher stays in the field.
                        watchDir = new WatchDir(Paths.get(syncContext.getLocalFileSystem().getStorageDirectoryPath()), syncContext, SyncronizationManager.this);
                        watchDir.start();
                    } catch (IOException ex) {
                        logger.e(getClass().getSimpleName(), ex);
                    }
                }

                // The panels show synced whenever sync is enabled, even with operations still
                // queued; the queue and propagator callbacks refine this later.
                runLater(() -> {
                    if (!account.getSyncEnabled()) {
                        progressPanelController.setDisconnectedState();
                        accountPanelController.setDisconnectedState();
                    } else {
                        progressPanelController.setSyncedState();
                        accountPanelController.setSyncedState();
                    }
                });

                // Turning sync off drops whatever is queued, in the rebuilt queue if the folder
                // also changed.
                if (!account.getSyncEnabled()) {
                    queue.clear();
                }
            }

            @Override
            public void onAccountDeleted() {
                // Deleting the account stops this manager through cancel.
                cancel();
            }
        });

        // Must come before the watcher is built, since the watcher reads the storage folder from
        // syncContext.
        initSyncFileds();

        syncErrors = new SyncErrorsCollection();

        try {
            watchDir = new WatchDir(Paths.get(syncContext.getLocalFileSystem().getStorageDirectoryPath()), syncContext, this);
            watchDir.start();
        } catch (IOException ex) {

            logger.e(getClass().getSimpleName(), ex);

        }
    }

    /**
     * Builds a fresh context, queue, propagator and synchronizer from the current account and
     * wires their listeners to the panels. The listeners read the fields, not the local instances,
     * so they follow the latest account and queue.
     */
    private void initSyncFileds() {
        // Recorded first, because onAccountUpdated compares against it to decide whether to
        // rebuild.
        syncedStorageDirectoryPath = account.getStorageDirectoryPath();
        syncContext = new SyncContextImpl(account);
        queue = new SyncQueue();
        queue.addListener(new SyncQueueListener() {

            @Override
            public void onOffer() {
                // Each offer asks startInstance to run the propagator over the queue, so new
                // operations get processed.
                startInstance(propagator);

                runLater(() -> {
                    if (account.getSyncEnabled()) {
                        // Counts and rows are redrawn only while sync is enabled, which leaves a
                        // disconnected panel alone.
                        progressPanelController.redrawNumbers(queue);
                        progressPanelController.redrawRows(queue);
                    }
                });
            }

            @Override
            public void onPoll() {
                runLater(() -> {
                    if (account.getSyncEnabled()) {
                        progressPanelController.redrawNumbers(queue);
                        progressPanelController.redrawRows(queue);
                    }
                });
            }

            @Override
            public void onUpdate(String path, boolean failed, Exception exception) {
                // Restarting on every update lets the remaining operations keep being processed
                // after one of them finishes.
                startInstance(propagator);

                runLater(() -> {
                    if (account.getSyncEnabled()) {
                        // Only the first failure for a path is recorded and handled; later
                        // failures of a recorded path just redraw the counts and rows.
                        if (failed && !syncErrors.contains(path)) {
                            final ResourceBundle rb = ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale());

                            syncErrors.put(new SyncException(path, Calendar.getInstance().getTime(), path));

                            // An outdated operation is retried by resyncing its file and does not
                            // switch the panel to error.
                            // The resync runs off the FX thread, as it talks to the server and the
                            // database.
                            if (exception instanceof OutdatedOperationException) {
                                // The resync goes through syncFiles with a one-file list. Because
                                // the path is now in syncErrors, a second outdated failure for it
                                // starts no further resync.
                                Thread resync = new Thread(() -> syncFiles(new ArrayList<>(Arrays.asList(((OutdatedOperationException) exception).getFile()))));
                                resync.setDaemon(true);
                                resync.start();
                            } else {
                                accountPanelController.setErrorState();
                            }

                            // Notifications are shown only for file system failures; other
                            // failures are recorded and set the error state without one.
                            if (exception instanceof FileSystemException) {
                                // Case conflicts and insufficient storage get localized titles
                                // from the bundle; every other code shows only the message.
                                switch (((FileSystemException) exception).getCode()) {
                                    case CASE_CONFLICT:
                                        Notification.showWarning(rb.getString("error.case"), exception.getMessage());
                                        break;
                                    case INSUFFICIENT_STORAGE:
                                        Notification.showWarning(rb.getString("error.storage"), exception.getMessage());
                                        break;
                                    default:
                                        Notification.showWarning(exception.getMessage());
                                }
                            }
                        }

                        progressPanelController.redrawNumbers(queue);
                        progressPanelController.redrawRows(queue);
                    }
                });
            }
        });

        // Operations run on the shared ThreadPoolImpl, whose capacity limits how many run at once.
        propagator = new Propagator(ThreadPoolImpl.getInstance(), queue);
        propagator.addListener(new PropagatorListener() {

            @Override
            public void onStart() {
                runLater(() -> {
                    if (account.getSyncEnabled()) {
                        accountPanelController.setSyncingState();
                        progressPanelController.setSyncingState();
                    }
                });

            }

            @Override
            public void onEnd() {
                runLater(() -> {
                    if (account.getSyncEnabled()) {
                        progressPanelController.redrawRows(queue);

                        // Synced only when the queued count and the called count are both zero.
                        // For example, size 0 and calledSize 1 keeps both panels syncing.
                        if (queue.size() + queue.calledSize() == 0) {
                            accountPanelController.setSyncedState();
                            progressPanelController.setSyncedState();
                        } else {
                            accountPanelController.setSyncingState();
                            progressPanelController.setSyncingState();
                        }
                    }
                });
            }
        });

        // The synchronizer gets the same context and queue as the propagator.
        synchronizer = new Synchronizer(syncContext, queue);
        synchronizer.addListener(new SynchronizerListener() {

            @Override
            public void onStart() {
                runLater(() -> {
                    if (account.getSyncEnabled()) {
                        accountPanelController.setSyncingState();
                        progressPanelController.setSyncingState();
                    }
                });

            }

            @Override
            public void onEnd() {
                runLater(() -> {
                    if (account.getSyncEnabled()) {
                        progressPanelController.redrawRows(queue);

                        if (queue.size() + queue.calledSize() == 0) {
                            accountPanelController.setSyncedState();
                            progressPanelController.setSyncedState();
                        } else {
                            accountPanelController.setSyncingState();
                            progressPanelController.setSyncingState();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the next sync token, or null to make the caller fall back to a full tree pass. Null
     * is returned when sync is disabled, when there is no result, or after a file system error.
     * Other exceptions propagate to the caller.
     */
    private String syncByModifications() throws SQLException {
        final SyncContextImpl syncContext = new SyncContextImpl(account);

        runLater(() -> accountPanelController.setError(false));

        try {
            final SynchronizerUpdateResultWithSyncToken result = synchronizer.syncModifications(syncToken);

            if (!account.getSyncEnabled() || result == null) {
                return null;
            }

            // With no token yet, the incremental result is not applied. A full tree pass stands in
            // for it, and only the returned token is kept so that later passes are incremental.
            if (syncToken == null) {
                syncByComleteTree();

                return result.getSyncToken();
            }

            // The database is updated, then warnings are shown, then the operations are offered as
            // one block.
            updateDataBase(result.getResult());
            showWarnings(result.getResult());
            queue.offerBlock(result.getOperations());

            return result.getSyncToken();
        } catch (FileSystemException ex) {
            // Maintenance mode shows the disabled state with the error flag instead of the plain
            // error state. The panels change on the FX thread.
            runLater(() -> {
                if (ex.getCode() == FileSystemExceptionCode.MAINTENANCE_MODE) {
                    accountPanelController.setDisabledState();
                    progressPanelController.setDisabledState();
                    accountPanelController.setError(true);
                } else {
                    accountPanelController.setErrorState();
                }
            });
        }

        return null;
    }

    /**
     * Compares the whole tree and applies the result only if sync is still enabled when it
     * returns. File system errors are handled here; SQL and other exceptions propagate.
     */
    private void syncByComleteTree() throws SQLException {
        logger.d(SynchronisationService.class.getSimpleName(), "notify_analyzing");

        runLater(() -> accountPanelController.setError(false));

        try {
            final SynchronizerUpdateResult result = synchronizer.sync();

            if (account.getSyncEnabled() && result != null) {
                updateDataBase(result);
                showWarnings(result);
                queue.offerBlock(result.getOperations());
            }
        } catch (FileSystemException ex) {
            runLater(() -> {
                if (ex.getCode() == FileSystemExceptionCode.MAINTENANCE_MODE) {
                    accountPanelController.setDisabledState();
                    progressPanelController.setDisabledState();
                    accountPanelController.setError(true);
                } else {
                    accountPanelController.setErrorState();
                }
            });
        }
    }

    /**
     * Runs the pass on a new daemon thread and joins it, so the calling thread is blocked until
     * the pass ends.
     */
    public void syncModificaions() {
        Task<Void> task = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                try {
                    if (account.getSyncEnabled()) {
                        try {
                            // A null token or any exception from the incremental pass falls back
                            // to a full tree pass. Only exceptions from that fallback reach the
                            // outer catch.
                            final String newSyncToken = syncByModifications();

                            if (newSyncToken != null) {
                                syncToken = newSyncToken;
                            } else {
                                syncByComleteTree();
                            }
                        } catch (Exception ex) {
                            syncByComleteTree();
                        }
                    }
                } catch (Exception ex) {
                    runLater(() -> {
                        // A connection refusal found two causes deep shows the disabled state with
                        // no dialog. A pool timeout as the direct cause sets the error state
                        // without a dialog, and anything else also opens the dialog.
                        if (ex.getCause() != null && ex.getCause().getCause() instanceof HttpHostConnectException) {
                            accountPanelController.setDisabledState();
                            progressPanelController.setDisabledState();
                        } else {
                            accountPanelController.setErrorState();
                            if (!(ex.getCause() instanceof ConnectionPoolTimeoutException)) {
                                Dialog.showFileSystemException(ex, account, null);
                            }
                        }
                    });

                    Logger.getLogger(SynchronisationService.class.getSimpleName()).log(Level.SEVERE, null, ex);
                } finally {
                    System.gc();
                }
                return null;
            }
        };

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();

        try {
            // If the wait is interrupted, the caller goes on while the pass keeps running on its
            // daemon thread.
            thread.join();
        } catch (InterruptedException ex) {
            Logger.getLogger(SynchronisationService.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same threading and error handling as syncModificaions, but it always compares the whole tree
     * and leaves syncToken unchanged.
     */
    public void comleteSync() {
        Task<Void> task = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                try {
                    if (account.getSyncEnabled()) {

                        syncByComleteTree();
                    }
                } catch (Exception ex) {
                    runLater(() -> {
                        if (ex.getCause() != null && ex.getCause().getCause() instanceof HttpHostConnectException) {
                            accountPanelController.setDisabledState();
                            progressPanelController.setDisabledState();
                        } else {
                            accountPanelController.setErrorState();
                            if (!(ex.getCause() instanceof ConnectionPoolTimeoutException)) {
                                Dialog.showFileSystemException(ex, account, null);
                            }
                        }
                    });

                    Logger.getLogger(SynchronisationService.class.getSimpleName()).log(Level.SEVERE, null, ex);
                } finally {

                    System.gc();
                }
                return null;
            }
        };

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException ex) {
            Logger.getLogger(SynchronisationService.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void syncFiles(List<FileMetaData> files) {
        try {
            if (!account.getSyncEnabled()) {
                return;
            }

            ArrayList<FileMetaData> toDo = new ArrayList<>(files.size());

            // Files whose path already has a called operation in the queue are skipped. For
            // example, with A and B given and B already called, only A is analyzed.
            files.stream().filter(file -> !queue.isOperationCalledForPath(file.getFullPath())).forEach(file -> {
                toDo.add(file);
            });

            logger.d(SynchronisationService.class.getSimpleName(), "notify_analyzing");

            final SynchronizerUpdateResult result = synchronizer.syncFiles(toDo);

            if (!account.getSyncEnabled() || result == null) {
                return;
            }

            updateDataBase(result);
            showWarnings(result);
            queue.offerBlock(result.getOperations());

        } catch (Exception ex) {
            Logger.getLogger(SynchronisationService.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setAccountPanelController(FXMLAccountPanelNode accountPanelController) {
        this.accountPanelController = accountPanelController;
    }

    public void setProgressPanelController(FXMLProgressPanelNode progressPanelController) {
        this.progressPanelController = progressPanelController;
    }

    /**
     * Drops what is queued and ends the folder watcher; the manager is not used again.
     */
    public void cancel() {
        queue.clear();
        if (watchDir != null) watchDir.stop();
    }

    /**
     * Uses a new DatabaseManagerImpl for the current account and writes every create before any
     * delete. An SQLException stops the loop and propagates, and rows written before it stay
     * written.
     */
    private void updateDataBase(SynchronizerUpdateResult updateResult) throws SQLException {
        final DatabaseManagerImpl databaseManagerImpl = new DatabaseManagerImpl(account);

        final Collection<FileMetaData> databaseCreate = updateResult.getDatabaseCreate();
        for (FileMetaData fileMetaData : databaseCreate) {
            databaseManagerImpl.createFile(fileMetaData);
        }

        final Collection<FileMetaData> databaseDelete = updateResult.getDatabaseDelete();
        for (FileMetaData fileMetaData : databaseDelete) {
            databaseManagerImpl.deleteFile(fileMetaData);
        }
    }

    /**
     * Sets the error state whenever the batch has exceptions, even if their paths are already
     * known, but notifies only for new paths.
     */
    private void showWarnings(SynchronizerUpdateResult updateResult) {
        final Collection<SyncException> exceptions = updateResult.getExceptions();

        if (!exceptions.isEmpty()) {
            runLater(() -> accountPanelController.setErrorState());
        }

        // The stream handles one element at a time, so a second exception with the same path in
        // the same batch is already in syncErrors and is filtered out.
        exceptions.stream().filter(exception -> !syncErrors.contains(exception.getPath())).map(exception -> {
            syncErrors.put(exception);
            return exception;
        }).forEach(exception -> {
            runLater(() -> Notification.showWarning(exception.getMessage()));
        });
    }

    /**
     * Decrypts, one file after another on the calling thread, each local file that has an
     * encrypted local modification date and whose database entry is marked encrypted. Files
     * missing from the database tree are skipped. The operations are run directly and do not go
     * through the propagator.
     */
    public void decryptTree() {

        try {
            Map<String, FileMetaData> tree = syncContext.getLocalFileSystem().tree();
            Map<String, FileMetaData> dbTree = syncContext.getDatabaseManager().tree();

            tree.keySet().stream().forEach((filePath) -> {
                FileMetaData file = tree.get(filePath);
                FileMetaData dbFile = dbTree.get(filePath);
                if (file.getEncryptedLocalLastModifiedDate()!=null && dbFile!=null && dbFile.isFileEncrypted()) {
                    OperationDecryptFile operationDecryptFile = new OperationDecryptFile(file, syncContext, queue, new OperationListener() {
                        @Override
                        public void onStart(Operation operation) {
                            logger.d("OperationDecryptFile onStart " + file);
                        }

                        @Override
                        public void onEnd(Operation operation) {
                            logger.d("OperationDecryptFile onEnd " + file);
                        }
                    });

                    operationDecryptFile.run();
                }

            });
        } catch (FileSystemException | SQLException ex) {
            Logger.getLogger(SyncronizationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
