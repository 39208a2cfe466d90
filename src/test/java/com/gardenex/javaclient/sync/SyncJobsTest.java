/*
 * Runs each sync job end to end through SyncHarness. The jobs are complete syncs in both
 * directions, incremental syncs from a syncModifications token, a token reused after a server
 * restart, deletions, a local rename, excludes, clearing a queue, and the WatchDir watcher. Each
 * test writes files straight into the server root or the local storage, runs a sync, and checks
 * both folders and sometimes the returned operations. Incremental tests take a token with
 * syncModifications(null) after a complete sync, then pass the later result through run so its
 * database changes and operations are applied.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.sync.filesystem.WatchDir;
import com.gardenex.standin.StandInSyncServer;
import com.gardenex.sync.SynchronizerUpdateResultWithSyncToken;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.operation.Operation;
import com.gardenex.sync.operation.OperationType;
import com.gardenex.sync.operation.OperationUploadFile;
import com.gardenex.sync.queue.SyncQueue;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sync jobs, each against the stand-in server.
 */
class SyncJobsTest {

    @TempDir
    Path dir;

    @Test
    void completeSyncUploadsNewLocalEntriesAndDownloadsNewRemoteOnes() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "complete", null)) {
            Files.writeString(h.storage.resolve("local.txt"), "from the client");
            Files.createDirectories(h.storage.resolve("folder"));
            Files.writeString(h.storage.resolve("folder/inner.txt"), "inner");
            Files.writeString(h.serverRoot.resolve("remote.txt"), "from the server");
            // A folder name with a plus sign must arrive under the same name on the local side.
            Files.createDirectories(h.serverRoot.resolve("a+b"));
            Files.writeString(h.serverRoot.resolve("a+b/c.txt"), "plus");

            h.completeSync();

            assertEquals("from the client", Files.readString(h.serverRoot.resolve("local.txt")));
            assertEquals("inner", Files.readString(h.serverRoot.resolve("folder/inner.txt")));
            assertEquals("from the server", Files.readString(h.storage.resolve("remote.txt")));
            assertEquals("plus", Files.readString(h.storage.resolve("a+b/c.txt")));
            assertTrue(h.failures.isEmpty(), h.failures.toString());
            // the stored state matches both sides, so a second sync has nothing to do
            assertTrue(h.completeSync().getOperations().isEmpty());
        }
    }

    @Test
    void incrementalSyncPicksUpServerChangesThroughTheToken() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "incremental", null)) {
            Files.writeString(h.serverRoot.resolve("doc.txt"), "v1");
            h.completeSync();
            // Called with null only to get a token for the state after the complete sync; its
            // result is not run.
            String token = h.synchronizer.syncModifications(null).getSyncToken();

            Files.writeString(h.serverRoot.resolve("doc.txt"), "version 2");
            // the server reports dates to the second: the change comes a second later
            Files.setLastModifiedTime(h.serverRoot.resolve("doc.txt"), FileTime.fromMillis(System.currentTimeMillis() + 2000));
            Files.createDirectories(h.serverRoot.resolve("new"));
            Files.writeString(h.serverRoot.resolve("new/added.txt"), "added");
            // The result is passed to run so its database changes are stored and its downloads are
            // queued and finished before the assertions.
            SynchronizerUpdateResultWithSyncToken result = h.synchronizer.syncModifications(token);
            h.run(result.getResult());

            assertEquals("version 2", Files.readString(h.storage.resolve("doc.txt")));
            assertEquals("added", Files.readString(h.storage.resolve("new/added.txt")));
            // The server hands out a new token once changes are reported.
            assertFalse(token.equals(result.getSyncToken()));
        }
    }

    @Test
    void aNewServerFileInAFolderLeavesItsUnchangedSiblings() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "siblings", null)) {
            Files.createDirectories(h.serverRoot.resolve("docs"));
            Files.writeString(h.serverRoot.resolve("docs/old.txt"), "old");
            h.completeSync();
            String token = h.synchronizer.syncModifications(null).getSyncToken();

            Files.writeString(h.serverRoot.resolve("docs/new.txt"), "new");
            // Only the new file should be downloaded, and the unchanged old.txt must keep its
            // content.
            h.run(h.synchronizer.syncModifications(token).getResult());

            assertEquals("old", Files.readString(h.storage.resolve("docs/old.txt")));
            assertEquals("new", Files.readString(h.storage.resolve("docs/new.txt")));
        }
    }

    @Test
    void changesMadeWhileTheServerWasDownArriveWithTheOldToken() throws Exception {
        // already there when the server starts, so its first token is as low as the next run's
        Files.createDirectories(dir.resolve("server/docs"));
        Files.writeString(dir.resolve("server/docs/kept.txt"), "kept");
        Files.writeString(dir.resolve("server/kept.txt"), "kept");
        // These files exist before the server starts, and gone.txt is deleted while the server is
        // down, so the old token must still report that deletion.
        Files.writeString(dir.resolve("server/gone.txt"), "gone");
        try (SyncHarness h = new SyncHarness(dir, "restart", null)) {
            h.completeSync();
            String token = h.synchronizer.syncModifications(null).getSyncToken();

            int port = h.server.port();
            h.server.stop();
            Files.delete(h.serverRoot.resolve("gone.txt"));
            Files.writeString(h.serverRoot.resolve("added.txt"), "added");
            // Restarted on the same port so the account's domain still reaches it, with no quota
            // and no keys file.
            StandInSyncServer restarted = StandInSyncServer.start(port, h.serverRoot,
                    Map.of("restart", "secret"), null, null);
            try {
                SynchronizerUpdateResultWithSyncToken result;
                try {
                    // The first call may fail on a connection from before the restart; the catch
                    // waits and tries once more.
                    result = h.synchronizer.syncModifications(token);
                } catch (FileSystemException ex) {
                    // a connection kept alive from before the restart; the next periodic sync comes
                    // later, when the client's pool checks connections idle for over two seconds
                    Thread.sleep(2500);
                    result = h.synchronizer.syncModifications(token);
                }
                var operations = h.run(result.getResult()).getOperations();

                // Exactly two operations, for the deletion and the addition; the files that did
                // not change must produce none.
                assertEquals(2, operations.size(), operations.toString());
                assertFalse(Files.exists(h.storage.resolve("gone.txt")));
                assertEquals("added", Files.readString(h.storage.resolve("added.txt")));
                assertTrue(Files.exists(h.storage.resolve("kept.txt")));
                assertTrue(Files.exists(h.storage.resolve("docs/kept.txt")));
                assertTrue(Files.exists(h.serverRoot.resolve("kept.txt")));
                assertTrue(Files.exists(h.serverRoot.resolve("docs/kept.txt")));
            } finally {
                restarted.stop();
            }
        }
    }

    @Test
    void deletionsGoBothWays() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "deletions", null)) {
            Files.writeString(h.storage.resolve("gone-locally.txt"), "a");
            Files.writeString(h.serverRoot.resolve("gone-remotely.txt"), "b");
            h.completeSync();
            assertTrue(Files.exists(h.serverRoot.resolve("gone-locally.txt")));
            assertTrue(Files.exists(h.storage.resolve("gone-remotely.txt")));

            // After the first sync both files have records, so removing a file on one side counts
            // as a deletion for the other side and not as a new file.
            Files.delete(h.storage.resolve("gone-locally.txt"));
            Files.delete(h.serverRoot.resolve("gone-remotely.txt"));
            h.completeSync();

            assertFalse(Files.exists(h.serverRoot.resolve("gone-locally.txt")));
            assertFalse(Files.exists(h.storage.resolve("gone-remotely.txt")));
            // After both deletions, no records remain for the account.
            assertTrue(new DatabaseManagerImpl(h.account).tree().isEmpty());
        }
    }

    @Test
    void localRenameBecomesRemoteMove() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "rename", null)) {
            Files.writeString(h.storage.resolve("old.txt"), "content");
            h.completeSync();

            // A move and not a delete plus a new file, so the sync should give a single
            // MOVE_REMOTE instead of a delete and an upload.
            Files.move(h.storage.resolve("old.txt"), h.storage.resolve("new.txt"));
            var operations = h.completeSync().getOperations();

            assertEquals(1, operations.size());
            assertEquals(OperationType.MOVE_REMOTE, operations.iterator().next().getOperationType());
            assertFalse(Files.exists(h.serverRoot.resolve("old.txt")));
            assertEquals("content", Files.readString(h.serverRoot.resolve("new.txt")));
        }
    }

    @Test
    void excludedFolderIsNotSynced() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "exclude", null)) {
            Files.createDirectories(h.serverRoot.resolve("skipped"));
            Files.writeString(h.serverRoot.resolve("skipped/remote.txt"), "r");
            Files.createDirectories(h.storage.resolve("private"));
            Files.writeString(h.storage.resolve("private/local.txt"), "l");
            Files.writeString(h.serverRoot.resolve("kept.txt"), "k");
            // siblings whose names only begin with an excluded one
            Files.writeString(h.serverRoot.resolve("skipped-not.txt"), "s");
            Files.writeString(h.storage.resolve("private.txt"), "p");
            DatabaseManagerImpl db = new DatabaseManagerImpl(h.account);
            // One exclude is given without a leading slash and one with it; both must match the
            // top-level folder.
            db.saveExclude("skipped");
            db.saveExclude("/private");

            h.completeSync();
            String token = h.synchronizer.syncModifications(null).getSyncToken();
            // A file added later inside the excluded folder must not be downloaded by the
            // incremental sync either.
            Files.writeString(h.serverRoot.resolve("skipped/later.txt"), "later");
            h.run(h.synchronizer.syncModifications(token).getResult());

            assertTrue(Files.exists(h.storage.resolve("kept.txt")));
            assertTrue(Files.exists(h.storage.resolve("skipped-not.txt")));
            assertTrue(Files.exists(h.serverRoot.resolve("private.txt")));
            assertFalse(Files.exists(h.storage.resolve("skipped")));
            assertFalse(Files.exists(h.serverRoot.resolve("private")));
        }
    }

    @Test
    void disconnectingWhileATransferWaitsForAThreadEmptiesTheQueue() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "waiting", null)) {
            // A separate queue with no listener, so nothing ever starts the operation.
            SyncQueue queue = new SyncQueue();
            queue.offer(new OperationUploadFile(WebdavFileMetaData.buildMetaFile("/waiting.txt"), null, h.context, queue, null));
            // polled for the thread pool, not started yet
            queue.poll();

            // Clearing must also drop the operation that was polled but not started, leaving both
            // counts at zero.
            queue.clear();

            assertEquals(0, queue.size() + queue.calledSize());
        }
    }

    @Test
    void folderWatcherSyncsANewLocalFileAtOnce() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "watcher", null)) {
            Files.createDirectories(h.storage.resolve("sub"));
            h.completeSync();
            // WatchDir hands changed files to this callback, which syncs them through the harness.
            // A checked exception is rethrown as IllegalStateException because the callback cannot
            // throw it.
            WatchDir watchDir = new WatchDir(h.storage, h.context, files -> {
                try {
                    h.syncFiles(files);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            watchDir.start();

            Files.writeString(h.storage.resolve("sub/watched.txt"), "seen");
            // A folder made after the watcher starts, with a file two levels down, checks that new
            // folders are watched too.
            Files.createDirectories(h.storage.resolve("made/later"));
            Files.writeString(h.storage.resolve("made/later/deep.txt"), "deep");

            Path uploaded = h.serverRoot.resolve("sub/watched.txt");
            Path deep = h.serverRoot.resolve("made/later/deep.txt");
            // Polls for up to 20 seconds until both files reach the server, then waits for the
            // queue to settle before reading their contents.
            long end = System.currentTimeMillis() + 20_000;
            while (!(Files.exists(uploaded) && Files.exists(deep)) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            h.awaitIdle();
            assertEquals("seen", Files.readString(uploaded));
            assertEquals("deep", Files.readString(deep));
        }
    }
}
