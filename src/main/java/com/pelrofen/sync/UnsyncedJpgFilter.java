/*
 * Accepts only names ending in lowercase ".jpg" that have no entry in the adapter's table, so
 * FileSyncAdapter's constructor can register them as local additions.
 */
package com.pelrofen.sync;

import java.io.File;
import java.io.FilenameFilter;

class UnsyncedJpgFilter implements FilenameFilter {
    final FileSyncAdapter adapter;

    UnsyncedJpgFilter(FileSyncAdapter adap) {
        adapter = adap;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (!name.endsWith(".jpg"))
            return false;
        FileEntry fe = (FileEntry) adapter.entries.get(name);
        return fe == null;
    }
}
