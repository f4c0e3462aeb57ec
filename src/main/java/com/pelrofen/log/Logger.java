/*
 * Sends each message to logcat, with the logger's name as the tag, and through
 * Log4aConfigurator.write to the shared log file with a matching level word. Closing the
 * configurator stops only the file part.
 */
package com.pelrofen.log;

import android.util.Log;

/**
 * A named logger: android.util.Log plus a line in the app's log file.
 */
public class Logger {

    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public void debug(String msg) {
        Log.d(name, msg);
        Log4aConfigurator.write("DEBUG", name, msg, null);
    }

    public void info(String msg) {
        Log.i(name, msg);
        Log4aConfigurator.write("INFO", name, msg, null);
    }

    public void warn(String msg) {
        Log.w(name, msg);
        Log4aConfigurator.write("WARN", name, msg, null);
    }

    /**
     * With a null throwable, the file gets the line without a stack trace.
     */
    public void error(String msg, Throwable t) {
        Log.e(name, msg, t);
        Log4aConfigurator.write("ERROR", name, msg, t);
    }
}
