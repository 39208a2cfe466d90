/*
 * Logging interface with three method groups, d, e and w, each in the same five overloads. The
 * overloads take a message, a tag and a message, a message and an exception, an exception alone,
 * or a tag, a message and an exception.
 */
package com.gardenex.sync;

public interface InternalLogger {

    public void d(String message);

    public void d(String tag, String message);

    public void d(String message, Exception exception);

    public void d(Exception exception);

    public void d(String tag, String message, Exception exception);

    public void e(String message);

    public void e(String tag, String message);

    public void e(String message, Exception exception);

    public void e(Exception exception);

    public void e(String tag, String message, Exception exception);

    public void w(String message);

    public void w(String tag, String message);

    public void w(String message, Exception exception);

    public void w(Exception exception);

    public void w(String tag, String message, Exception exception);

}
