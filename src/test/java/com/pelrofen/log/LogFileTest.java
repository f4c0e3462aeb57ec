package com.pelrofen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pelrofen.logging.LogWriterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    /** ErrorReportTask zips getLogFilePath into getLogDir, closing the logger while it copies. */
    @Test
    public void actionsAndCardUtilsLinesGoToTheReportedLogFile() throws Exception {
        File file = new File(Log4aConfigurator.getLogFilePath());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/log",
                file.getParent());
        ActionLogger.logAction(2015);
        LogWriterFactory.create("CamCardHD").error("Sync", "upload failed");
        Log4aConfigurator.closeLogger();
        LogWriterFactory.create("CamCardHD").info("Sync", "while zipping");
        Log4aConfigurator.initLogger();
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log.contains("action 2015"));
        assertTrue(log.contains("Sync: upload failed"));
        assertFalse(log.contains("while zipping"));
    }
}
