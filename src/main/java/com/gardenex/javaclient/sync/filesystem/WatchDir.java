package com.gardenex.javaclient.sync.filesystem;

import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SyncContext;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Watches the storage folder and every folder below it, including folders created later, and hands
 * the changed entries to the listener. Changes that come close together are handed on as one batch.
 */
public class WatchDir {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();

    /**
     * A batch is handed on once no further change has come for this long.
     */
    private static final long QUIET_MILLIS = 500;

    private final WatchService watcher;
    private final Map<WatchKey, Path> keys = new HashMap<>();
    private final SyncContext context;
    private final WatchDirLisntener listener;

    public WatchDir(Path dir, SyncContext context, WatchDirLisntener listener) throws IOException {
        this.watcher = FileSystems.getDefault().newWatchService();
        this.context = context;
        this.listener = listener;
        registerAll(dir, null);
    }

    /**
     * Runs the watch loop on a daemon thread of its own.
     */
    public void start() {
        Thread thread = new Thread(this::processEvents, "WatchDir");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the watch loop and releases the watch service.
     */
    public void stop() {
        try {
            watcher.close();
        } catch (IOException ex) {
            logger.e(WatchDir.class.getSimpleName(), ex);
        }
    }

    /**
     * Registers the folder and all folders below it. When changed is given, every entry found is
     * added to it, so that the content of a folder that appears at once is synced too.
     */
    private void registerAll(Path start, Set<Path> changed) throws IOException {
        try (Stream<Path> paths = Files.walk(start)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(path)) {
                    WatchKey key = path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                    keys.put(key, path);
                }
                if (changed != null) {
                    changed.add(path);
                }
            }
        }
    }

    private void processEvents() {
        Set<Path> changed = new LinkedHashSet<>();
        while (true) {
            WatchKey key;
            try {
                key = changed.isEmpty() ? watcher.take() : watcher.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ClosedWatchServiceException ex) {
                return;
            }
            if (key == null) {
                handOn(changed);
                changed = new LinkedHashSet<>();
                continue;
            }
            Path dir = keys.get(key);
            for (WatchEvent<?> event : key.pollEvents()) {
                if (dir == null || event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                Path child = dir.resolve((Path) event.context());
                changed.add(child);
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(child)) {
                    try {
                        registerAll(child, changed);
                    } catch (IOException ex) {
                        logger.e(WatchDir.class.getSimpleName(), ex);
                    }
                }
            }
            if (!key.reset()) {
                keys.remove(key);
            }
        }
    }

    private void handOn(Set<Path> changed) {
        List<FileMetaData> files = new ArrayList<>(changed.size());
        for (Path path : changed) {
            FileMetaData file = context.getLocalFileSystem().getFileMetaDataUntrasted(path.toFile());
            if (file != null) {
                files.add(file);
            }
        }
        if (!files.isEmpty()) {
            listener.syncFiles(files);
        }
    }

    /**
     * Receives the entries of the storage folder that changed.
     */
    public interface WatchDirLisntener {
        void syncFiles(List<FileMetaData> files);
    }
}
