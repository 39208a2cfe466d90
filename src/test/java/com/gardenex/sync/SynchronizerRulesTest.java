/*
 * Checks single calls of Synchronizer.update, made through a SyncHarness, on remote, record and
 * local trees built by hand. Each test turns the returned operations into sorted "TYPE path"
 * strings and compares them. It also compares the records to delete and the paths and messages of
 * the reported SyncExceptions. The cases cover read-only and view-only access, a remote folder
 * flagged as errored, local names differing only in case, and a name longer than 255 characters.
 */
package com.gardenex.sync;

import com.gardenex.javaclient.dto.sync.EFileRecord;
import com.gardenex.javaclient.sync.SyncHarness;
import com.gardenex.javaclient.sync.filesystem.FileMetaDataImpl;
import com.gardenex.sync.dto.AccessType;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.operation.OperationType;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of Synchronizer.update, on trees built by hand.
 */
class SynchronizerRulesTest {

    @TempDir
    Path dir;

    /**
     * NEW is later than OLD, so a local entry dated NEW is newer than any record or remote entry
     * dated OLD.
     */
    private static final Date OLD = new Date(1_000_000_000L);
    private static final Date NEW = new Date(2_000_000_000L);

    /**
     * Every remote entry gets the date OLD and length 1, so remote entries differ only in path,
     * folder flag, access and, where set, the error flag.
     */
    private static WebdavFileMetaData remote(String path, boolean directory, AccessType access) {
        WebdavFileMetaData remote = new WebdavFileMetaData();
        remote.setFullPath(path);
        remote.setDirectory(directory);
        remote.setAccess(access);
        remote.setRemoteLastModifiedDate(OLD);
        remote.setContentLength(1L);
        return remote;
    }

    /**
     * Splits at the last slash: "/ro-dir/new.txt" gives path "/ro-dir/" and name "new.txt", and
     * "/fine.txt" gives "/" and "fine.txt".
     */
    private static FileMetaDataImpl local(String path, Date modified) {
        FileMetaDataImpl local = new FileMetaDataImpl();
        local.setPath(path.substring(0, path.lastIndexOf('/') + 1));
        local.setName(path.substring(path.lastIndexOf('/') + 1));
        local.setContentLength(1L);
        local.setLocalLastModifiedDate(modified);
        return local;
    }

    /**
     * Keys are full paths, so an entry repeating a path replaces the earlier one, and the HashMap
     * gives update no order to rely on.
     */
    private static Map<String, FileMetaData> tree(FileMetaData... files) {
        Map<String, FileMetaData> tree = new HashMap<>();
        for (FileMetaData file : files) {
            tree.put(file.getFullPath(), file);
        }
        return tree;
    }

    /**
     * Sorting makes the comparison independent of the order of the returned operations. The
     * strings order by type name first, so every CREATE_LOCAL_DIR comes before any DOWNLOAD_FILE.
     */
    private static List<String> operations(SynchronizerUpdateResult result) {
        return result.getOperations().stream()
                .map(o -> o.getOperationType() + " " + o.getFileRecord().getFullPath()).sorted().collect(Collectors.toList());
    }

    @Test
    void readOnlyAndViewOnlyRemoteEntriesFollowTheirRules() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "rules", null)) {
            // Each record copies a local entry dated OLD and gets the remote date OLD, the same
            // date the remote helper sets.
            EFileRecord roRecord = EFileRecord.cloneMetaFile(local("/ro.txt", OLD));
            roRecord.setRemoteLastModifiedDate(OLD);
            EFileRecord voRecord = EFileRecord.cloneMetaFile(local("/vo-gone-locally.txt", OLD));
            voRecord.setRemoteLastModifiedDate(OLD);
            EFileRecord roGoneRecord = EFileRecord.cloneMetaFile(local("/ro-gone-locally.txt", OLD));
            roGoneRecord.setRemoteLastModifiedDate(OLD);

            SynchronizerUpdateResult result = h.synchronizer.update(
                    tree(remote("/ro.txt", false, AccessType.READONLY),
                            remote("/vo-new.txt", false, AccessType.VIEWONLY),
                            remote("/ro-new.txt", false, AccessType.READONLY),
                            remote("/vo-gone-locally.txt", false, AccessType.VIEWONLY),
                            remote("/ro-gone-locally.txt", false, AccessType.READONLY),
                            remote("/ro-dir", true, AccessType.READONLY)),
                    tree(roRecord, voRecord, roGoneRecord),
                    tree(local("/ro.txt", NEW), local("/ro-dir/new.txt", NEW)));

            // a local change to a read-only file and a new file in a read-only folder stay local;
            // a new view-only file is not downloaded; a read-only file deleted locally comes back;
            // a view-only one deleted locally only loses its record
            assertEquals(List.of(OperationType.CREATE_LOCAL_DIR + " /ro-dir",
                    OperationType.DOWNLOAD_FILE + " /ro-gone-locally.txt",
                    OperationType.DOWNLOAD_FILE + " /ro-new.txt"), operations(result));
            // Only the view-only record is expected; the read-only file deleted locally is
            // downloaded again instead.
            assertEquals(List.of(voRecord), List.copyOf(result.getDatabaseDelete()));
            assertTrue(result.getExceptions().isEmpty());
        }
    }

    @Test
    void anErroredFolderIsReportedAndItsEntriesSkipped() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "errored", null)) {
            WebdavFileMetaData errored = remote("/a", true, AccessType.OWNER);
            errored.setError(true);

            // "/a.txt" sorts between "/a" and "/a/new.txt"
            SynchronizerUpdateResult result = h.synchronizer.update(tree(errored, remote("/a.txt", false, AccessType.OWNER)), tree(),
                    tree(local("/a/new.txt", NEW)));

            // /a/new.txt exists only locally below the errored folder and yields no operation,
            // while /a.txt beside it still downloads.
            assertEquals(List.of(OperationType.DOWNLOAD_FILE + " /a.txt"), operations(result));
            assertEquals(List.of("/a"), result.getExceptions().stream().map(SyncException::getPath).collect(Collectors.toList()));
        }
    }

    @Test
    void caseConflictsAndLongNamesAreReportedAndSkipped() throws Exception {
        try (SyncHarness h = new SyncHarness(dir, "names", null)) {
            // A slash plus 256 characters, one more than the 255 named in the expected message.
            String longName = "/" + "n".repeat(256);

            SynchronizerUpdateResult result = h.synchronizer.update(tree(), tree(),
                    tree(local("/d/Report.txt", NEW), local("/d/report.txt", NEW), local(longName, NEW), local("/fine.txt", NEW)));

            assertEquals(List.of(OperationType.UPLOAD_FILE + " /fine.txt"), operations(result));
            // toMap throws on a repeated path, so this also checks that each path is reported only
            // once.
            Map<String, String> errors = result.getExceptions().stream()
                    .collect(Collectors.toMap(SyncException::getPath, SyncException::getMessage));
            assertEquals(Map.of("/d/Report.txt", "Local case conflict.", "/d/report.txt", "Local case conflict.",
                    longName, "Filename is bigger than 255 symbols."), errors);
        }
    }
}
