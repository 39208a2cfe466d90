/*
 * Sets up one account against a test server on a free port, with a server root and a local storage
 * folder under the given directory. A SyncQueue is joined to a Propagator so that every offer and
 * every finished operation starts the propagator again. completeSync and syncFiles compute an
 * update result, run applies its database creates and deletes before queuing its operations, and
 * awaitIdle polls until the queue has stayed empty. close stops the server and deletes the
 * account, so a harness is opened in try-with-resources.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.standin.StandInSyncServer;
import com.gardenex.sync.Propagator;
import com.gardenex.sync.Synchronizer;
import com.gardenex.sync.SynchronizerUpdateResult;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.queue.SyncQueue;
import com.gardenex.sync.queue.SyncQueueListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One account against the stand-in server, with the sync parts joined as SyncronizationManager
 * joins them: SyncContextImpl, SyncQueue, Propagator on ThreadPoolImpl, Synchronizer, and the
 * database updates of the update result.
 */
public class SyncHarness implements AutoCloseable {

    public final StandInSyncServer server;
    public final Path serverRoot;
    public final Path storage;
    public final EGardenexAccount account;
    public final SyncContextImpl context;
    public final SyncQueue queue = new SyncQueue();
    public final Synchronizer synchronizer;
    /** Exceptions of failed operations by full path. */
    public final Map<String, Exception> failures = new ConcurrentHashMap<>();

    /**
     * The same setup without a keys file.
     */
    public SyncHarness(Path dir, String login, Long quota) throws Exception {
        this(dir, login, quota, null);
    }

    public SyncHarness(Path dir, String login, Long quota, Path keysFile) throws Exception {
        serverRoot = Files.createDirectories(dir.resolve("server"));
        storage = Files.createDirectories(dir.resolve("local"));
        // Port 0 leaves the choice of port to the server, and the account's domain is built from
        // the port it reports. Only this login with the password secret is accepted.
        server = StandInSyncServer.start(0, serverRoot, Map.of(login, "secret"), quota, keysFile);
        account = account(login, "secret", "http://localhost:" + server.port());
        // The account is stored before the context is built, so the context and later
        // DatabaseManagerImpl instances work with its id.
        DatabaseFacadeImpl.getInst().createAccount(account);
        context = new SyncContextImpl(account);
        Propagator propagator = new Propagator(ThreadPoolImpl.getInstance(), queue);
        queue.addListener(new SyncQueueListener() {
            @Override
            public void onPoll() {
            }

            @Override
            public void onOffer() {
                // Every offer starts the propagator again through startInstance, so queued work
                // runs without a separate start call.
                Propagator.startInstance(propagator);
            }

            @Override
            public void onUpdate(String fullPath, boolean failed, Exception exception) {
                if (failed) {
                    // ConcurrentHashMap rejects null values, so a failure without an exception
                    // gets a placeholder and the path is still recorded.
                    failures.put(fullPath, exception == null ? new Exception("failed") : exception);
                }
                // The propagator is started again after every update, failed or not, so the
                // remaining operations keep running.
                Propagator.startInstance(propagator);
            }
        });
        synchronizer = new Synchronizer(context, queue);
    }

    public EGardenexAccount account(String login, String password, String domain) {
        EGardenexAccount a = new EGardenexAccount();
        a.setName(login);
        a.setLogin(login);
        a.setPassword(password);
        a.setDomain(domain);
        a.setSyncEnabled(Boolean.TRUE);
        // Only login, password and domain vary; every account made here uses the harness storage
        // folder.
        a.setTrustInvalidCertificates(Boolean.FALSE);
        a.setStorageDirectoryPath(storage.toString());
        return a;
    }

    /** A complete tree sync, run until the queue is empty; returns the update result. */
    public SynchronizerUpdateResult completeSync() throws Exception {
        return run(synchronizer.sync());
    }

    public SynchronizerUpdateResult syncFiles(List<FileMetaData> files) throws Exception {
        return run(synchronizer.syncFiles(files));
    }

    /**
     * Applies the result's database creates and deletes, then offers its operations as one block
     * and waits for them, and returns the same result for assertions.
     */
    public SynchronizerUpdateResult run(SynchronizerUpdateResult result) throws Exception {
        DatabaseManagerImpl db = new DatabaseManagerImpl(account);
        for (FileMetaData file : result.getDatabaseCreate()) {
            db.createFile(file);
        }
        for (FileMetaData file : result.getDatabaseDelete()) {
            db.deleteFile(file);
        }
        queue.offerBlock(result.getOperations());
        awaitIdle();
        return result;
    }

    /** Waits until nothing is queued or running, twice in a row. */
    public void awaitIdle() throws InterruptedException {
        // Gives up after 30 seconds without throwing, so a stuck queue shows up in the caller's
        // later assertions.
        long end = System.currentTimeMillis() + 30_000;
        int idle = 0;
        while (idle < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Both counts are read together under the queue's lock. Two idle readings in a row are
            // required: idle, then busy, then idle counts only 1, because a busy reading resets
            // the count to 0.
            synchronized (queue) {
                idle = queue.size() + queue.calledSize() == 0 ? idle + 1 : 0;
            }
        }
    }

    public static Throwable firstFileSystemException(Throwable e) {
        // Walks the cause chain and returns null if no FileSystemException is in it.
        while (e != null && !(e instanceof FileSystemException)) {
            e = e.getCause();
        }
        return e;
    }

    @Override
    public void close() throws Exception {
        // The server is stopped before the account and its records are deleted.
        server.stop();
        DatabaseFacadeImpl.getInst().deleteAccount(account);
    }
}
