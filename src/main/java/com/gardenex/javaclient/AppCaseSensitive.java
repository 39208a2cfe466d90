/*
 * Detects whether the file system treats names case-insensitively. It creates a fresh temp
 * directory, deletes it through its upper-cased name, and caches the answer in a static field;
 * main prints it.
 */
package com.gardenex.javaclient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AppCaseSensitive {

    private static Boolean sensitive = null;

    public static Boolean isSensitive() {
        // Computed once. Sensitive is assumed first and stays so when the temp directory can't be
        // created.
        if (sensitive == null) {
            sensitive = true;
            try {
                File tempDir = Files.createTempDirectory("Gardenex").toFile();
                boolean create = tempDir.createNewFile();
                boolean delete = new File(tempDir.getParentFile(), tempDir.getName().toUpperCase()).delete();
                boolean exists = tempDir.exists();
                // On a case-sensitive file system the folder is still there.
                tempDir.delete();

                // Example: on a case-insensitive system the upper-cased delete removes the folder,
                // so delete is true and exists is false, and createNewFile on the existing folder
                // returns false, so create == exists.
                if (delete && create == exists) {
                    sensitive = false;
                }
            } catch (IOException e) {
            }

        }
        return sensitive;
    }

    public static void main(String args[]) {
        System.out.println("OS is case sensitive: " + isSensitive());

    }
}
