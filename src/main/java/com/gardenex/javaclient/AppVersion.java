/*
 * Reads the build version once, while the class is initialized, from a version.properties resource
 * next to this class, and exposes it through static getters; main prints both values.
 */
package com.gardenex.javaclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class AppVersion {

    private static final String VERSION_PROPERTIES_FILE = "version.properties";
    private static final String PROP_BUILD_NO = "build.version";

    private static String version;
    private static String buildNo;

    static {
        InputStream stream = AppVersion.class.getResourceAsStream(VERSION_PROPERTIES_FILE);
        if (stream != null) {
            try {
                PropertyResourceBundle bundle = new PropertyResourceBundle(stream);
                version = bundle.getString(PROP_BUILD_NO);
                // Both fields are read from the same build.version key, so they hold the same text
                // once the resource loads.
                buildNo = bundle.getString(PROP_BUILD_NO);
            } catch (IOException e) {
                // NOP
            } finally {
                // The stream is closed whether or not parsing succeeded; a failing close is
                // ignored.
                try {
                    stream.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        // With no resource or a read failure, version falls back to the empty string while buildNo
        // stays null.
        if (version == null) {
            version = "";
        }
    }

    public static String getVersion() {
        return version;
    }

    public static String getBuildNo() {
        return buildNo;
    }

    public static void main(String[] args) {
        System.out.println(getVersion());
        System.out.println(getBuildNo());
    }
}
