/*
 * Selects report archives for deletion. A name must start with ErrorReportTask.LOG_PREFIX and end
 * in .zip or .gz, and the file's last modification must lie at least LOG_MAX_MILLIS before the
 * filter was created.
 */
package com.pelrofen.camcardhd.fragment;

import java.io.File;
import java.io.FilenameFilter;

class OldLogFilter implements FilenameFilter
{
    final ErrorReportTask owner;

    long creationTime;
    
    OldLogFilter(ErrorReportTask owner)
    {
        this.owner = owner;
        // The reference time is fixed at construction, so every file in one listing is judged
        // against the same instant.
        creationTime = System.currentTimeMillis();
    }
    
    @Override
    public boolean accept(File dir, String filename)
    {
        boolean ret = false;
        if (filename.startsWith(ErrorReportTask.LOG_PREFIX)
            && (filename.endsWith(ErrorReportTask.LOG_SUFFIX_ZIP) || filename
                .endsWith(".gz")))
        {
            File file = new File(dir, filename);
            long t = file.lastModified();
            if (creationTime - t >= ErrorReportTask.LOG_MAX_MILLIS)
            {
                ret = true;
            }
        }
        return ret;
    }
};
