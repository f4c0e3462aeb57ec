/*
 * Writes timestamped lines from every Logger into one log file on external storage. Each write
 * opens the file in append mode, writes one line plus any stack trace, and closes it again, all
 * under the class lock.
 */
package com.pelrofen.log;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's log file, log/CamCardHD.log on external storage (the folder of CardUtils.logDir),
 * which the error report zips. closeLogger stops file writes until initLogger.
 */
public class Log4aConfigurator {

    static final String LOG_FILE_NAME = "CamCardHD.log";

    /**
     * Shared by all loggers. It is read and set only under the class lock, so a close takes effect
     * after any write already in progress.
     */
    private static boolean closed = false;

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static String getLogDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/log";
    }

    public static String getLogFilePath() {
        return getLogDir() + "/" + LOG_FILE_NAME;
    }

    public static synchronized void closeLogger() {
        closed = true;
    }

    public static synchronized void initLogger() {
        closed = false;
    }

    static synchronized void write(String level, String name, String msg, Throwable t) {
        if (closed) {
            return;
        }
        // Recreates the folder on every write in case it was removed. When the folder already
        // exists, mkdirs returns false, and the result is ignored.
        new File(getLogDir()).mkdirs();
        try {
            PrintWriter out = new PrintWriter(new FileWriter(getLogFilePath(), true));
            // Each line starts with the local time to the millisecond, then the level word, the
            // logger name and the message. A throwable's stack trace follows on its own lines.
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " "
                    + level + " " + name + ": " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
            out.close();
        } catch (IOException e) {
        }
    }
}
