package com.pelrofen.sync;

/**
 * One line of a FileSyncAdapter's ".stat" file: the file name, the cloud revision it was last
 * synced at, its status (0 synced, 1 added, 3 modified, 2 removed) and its time.
 */
class FileEntry {
    String name;
    int version;
    int status;
    long time;

    FileEntry(String name, int version, int status, long time) {
        this.name = name;
        this.version = version;
        this.status = status;
        this.time = time;
    }

    /**
     * Time in seconds, now.
     */
    FileEntry(String name, int version, int status) {
        this(name, version, status, System.currentTimeMillis() / 1000);
    }
}
