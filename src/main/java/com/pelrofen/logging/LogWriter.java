/*
 * Looks up a Logger named by the tag on every call and passes the message on, so the tag becomes
 * both the logcat tag and the name in the file line. trace and debug both write at DEBUG level.
 */
package com.pelrofen.logging;

import com.pelrofen.log.Log4aConfigurator;

/**
 * Tag-per-call logging for CardUtils; writes through the named loggers of Log4aConfigurator.
 */
public class LogWriter {

    LogWriter() {
    }

    public void trace(String tag, String msg) {
        Log4aConfigurator.getLogger(tag).debug(msg);
    }

    public void debug(String tag, String msg) {
        Log4aConfigurator.getLogger(tag).debug(msg);
    }

    public void info(String tag, String msg) {
        Log4aConfigurator.getLogger(tag).info(msg);
    }

    /**
     * Logs without a stack trace by passing a null throwable.
     */
    public void error(String tag, String msg) {
        Log4aConfigurator.getLogger(tag).error(msg, null);
    }

    public void error(String tag, String msg, Throwable t) {
        Log4aConfigurator.getLogger(tag).error(msg, t);
    }
}
