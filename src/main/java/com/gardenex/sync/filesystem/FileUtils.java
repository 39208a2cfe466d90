package com.gardenex.sync.filesystem;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a folder together with everything below it.
     */
    public static void deleteFileOrNotEmptyFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrNotEmptyFolder(child);
            }
        }
        file.delete();
    }
}
