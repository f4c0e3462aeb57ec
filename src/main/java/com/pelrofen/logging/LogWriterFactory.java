package com.pelrofen.logging;

public class LogWriterFactory {

    /**
     * Every writer goes to the one app log file; the name is not used.
     */
    public static LogWriter create(String name) {
        return new LogWriter();
    }
}
