/*
 * Drives sync failures through SyncHarness and through separate Synchronizer instances, and checks
 * the exception shapes that callers inspect. The cases are a quota overrun recorded per path, a
 * wrong password reported as a code, unreachable hosts as nested causes, and a queued operation
 * that throws. Tests that need a different account build a new Synchronizer over a new
 * SyncContextImpl and SyncQueue, so the harness's own synchronizer and queue are left alone.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.sync.Synchronizer;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;
import com.gardenex.sync.operation.OperationCreateLocalDir;
import com.gardenex.sync.webdav.WebdavFileMetaData;
import com.gardenex.sync.queue.SyncQueue;

import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.conn.HttpHostConnectException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the sync reports when the server refuses or can't be reached, in the shapes that
 * SyncronizationManager and Dialog test for.
 */
class SyncErrorsTest {

    @TempDir
    Path dir;

    @Test
    void fullQuotaIsReportedAsInsufficientStorage() throws Exception {
        // The server gets a 10-byte quota, and the 19-byte file below exceeds it.
        try (SyncHarness h = new SyncHarness(dir, "quota", 10L)) {
            Files.writeString(h.storage.resolve("big.txt"), "more than ten bytes");

            h.completeSync();

            // The failure reaches the harness map through the queue listener's onUpdate, keyed by
            // the file's full path.
            FileSystemException failure = assertInstanceOf(FileSystemException.class, h.failures.get("/big.txt"));
            assertEquals(FileSystemExceptionCode.INSUFFICIENT_STORAGE, failure.getCode());
            assertFalse(Files.exists(h.serverRoot.resolve("big.txt")));
        }
    }

    @Test
    void wrongPasswordIsInvalidCredentials() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "credentials", null)) {
            // Same login and domain as the harness account, but with a password the server does
            // not accept.
            EGardenexAccount wrong = h.account("credentials", "wrong", h.account.getDomain());

            // Bad credentials make sync itself throw instead of failing single operations, so
            // assertThrows catches it.
            FileSystemException ex = assertThrows(FileSystemException.class, () -> synchronizer(wrong).sync());

            assertEquals(FileSystemExceptionCode.INVALID_CREDENTIALS, ex.getCode());
        }
    }

    @Test
    void unreachableServerKeepsTheShapesTheCallersLookFor() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "unreachable", null)) {
            // Dialog: the first FileSystemException has code OTHER and the UnknownHostException as cause
            Exception unknown = assertThrows(RuntimeException.class,
                    () -> synchronizer(h.account("unreachable", "secret", "http://no-such-host.invalid")).sync());
            // firstFileSystemException returns null when the chain holds none, and then getCode
            // would fail.
            FileSystemException first = (FileSystemException) SyncHarness.firstFileSystemException(unknown);
            assertEquals(FileSystemExceptionCode.OTHER, first.getCode());
            assertInstanceOf(UnknownHostException.class, first.getCause());

            // SyncronizationManager: a refused connection is the cause's cause ("not responding")
            int closedPort = h.server.port();
            h.server.stop();
            Exception refused = assertThrows(RuntimeException.class,
                    () -> synchronizer(h.account("unreachable", "secret", "http://localhost:" + closedPort)).sync());
            // Here the HttpHostConnectException sits two levels below the thrown RuntimeException.
            assertInstanceOf(HttpHostConnectException.class, refused.getCause().getCause());
        }
    }

    @Test
    void anOperationThatThrowsIsReportedAndTheQueueGoesOn() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "throws", null)) {
            // a local file stands where the folder's parent should be, so the folder can't be made
            Files.writeString(h.storage.resolve("x"), "a file");

            // Offered directly to the harness queue, whose listener starts the Propagator;
            // awaitIdle returns once the failed operation has left both counts.
            h.queue.offer(new OperationCreateLocalDir(WebdavFileMetaData.buildMetaDirectoryFromPath("/x/y"), h.context, null));
            h.awaitIdle();

            // A calledSize of zero shows the failed operation was taken off the running set and
            // the queue did not stall on it.
            assertEquals(0, h.queue.calledSize());
            assertTrue(h.failures.containsKey("/x/y"));
        }
    }

    /**
     * A new queue with no listener, so nothing starts its operations; these tests only need the
     * exception that sync throws.
     */
    private static Synchronizer synchronizer(EGardenexAccount account) {
        return new Synchronizer(new SyncContextImpl(account), new SyncQueue());
    }
}
