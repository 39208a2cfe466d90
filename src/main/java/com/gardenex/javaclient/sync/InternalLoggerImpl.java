/*
 * Routes the sync library's InternalLogger calls to an SLF4J logger through one lazily created
 * shared instance. The d, w and e overloads fill a missing tag, message or exception with null and
 * pass everything to log. log maps INFO, WARNING and SEVERE to info, warn and error, and writes
 * nothing while the enable flag is off. The flag is read from user preferences on construction and
 * written back by setEnable, so it persists between runs.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.sync.InternalLogger;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalLoggerImpl implements InternalLogger {

    private static final String ENABLE_PREFS = "ENABLE_PREFS";

    private static InternalLoggerImpl loggerImpl;

    /**
     * Created on the first call and returned on every later one, so all callers share the same
     * enable flag and SLF4J logger.
     */
    public static InternalLoggerImpl getImpl() {
        if (loggerImpl == null) {
            loggerImpl = new InternalLoggerImpl();
        }

        return loggerImpl;
    }

    private final Logger logger = LoggerFactory.getLogger("");
    private boolean enable = true;

    private InternalLoggerImpl() {
        logger.info("Start loggin");

        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // Defaults to true when the preference has never been stored.
        enable = prefs.getBoolean(ENABLE_PREFS, true);

    }

    public boolean isEnabled() {

        return true;
    }

    public File getLogFile() throws IOException {

        return null;

    }

 

    public File deleteLogFile() throws IOException {
        return null;
    }

    public void setEnable(boolean enable) {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        this.enable = enable;
        // Stored under this class's preferences node, so the next construction reads the same
        // value.
        prefs.putBoolean(ENABLE_PREFS, enable);
    }

    public boolean isEnable() {
        return enable;
    }

    public void log(Level level, String tag, String message, Exception ex) {
        // Serialises concurrent log calls on the shared instance.
        synchronized (this) {

            if (enable) {
                // Levels are compared by intValue, so any other level, such as FINE, falls through
                // to debug. The text is tag + " | " + message, so d("Sync", "start") gives "Sync |
                // start" and a null tag gives "null | start".
                if (level.intValue() == Level.INFO.intValue()) {
                    logger.info(tag + " | " + message, ex);

                } else if (level.intValue() == Level.WARNING.intValue()) {
                    logger.warn(tag + " | " + message, ex);
                } else if (level.intValue() == Level.SEVERE.intValue()) {
                    logger.error(tag + " | " + message, ex);
                } else {
                    logger.debug(tag + " | " + message, ex);
                }
            }

        }
    }

    @Override
    public void d(String message) {
        d(null, message, null);
    }

    @Override
    public void d(String tag, String message) {
        d(tag, message, null);
    }

    @Override
    public void d(String tag, Exception ex) {
        d(tag, null, ex);
    }

    @Override
    public void d(Exception ex) {
        d(null, null, ex);
    }

    @Override
    public void d(String tag, String message, Exception ex) {
        // Debug calls are written at INFO, so they reach logger.info rather than logger.debug.
        log(Level.INFO, tag, message, ex);
    }

    @Override
    public void w(String message) {
        w(null, message, null);
    }

    @Override
    public void w(String tag, String message) {
        w(tag, message, null);
    }

    @Override
    public void w(String tag, Exception ex) {
        w(tag, null, ex);
    }

    @Override
    public void w(Exception ex) {
        w(null, null, ex);
    }

    @Override
    public void w(String tag, String message, Exception ex) {
        log(Level.WARNING, tag, message, ex);
    }

    @Override
    public void e(String message) {
        e(null, message, null);
    }

    @Override
    public void e(String tag, String message) {
        e(tag, message, null);
    }

    @Override
    public void e(String tag, Exception ex) {
        e(tag, null, ex);
    }

    @Override
    public void e(Exception ex) {
        e(null, null, ex);
    }

    @Override
    public void e(String tag, String message, Exception ex) {
        log(Level.SEVERE, tag, message, ex);
    }

}
