/*
 * Contract for a local store of synced items: version lookup, pending counts, listing outgoing
 * changes, and recording the folder revision and remote changes. It also covers writing, updating
 * or deleting local files from remote data, which FileSyncAdapter does over a directory and a
 * .stat file.
 */
package com.pelrofen.sync;

import com.pelrofen.cloud.ChangeRecord;
import com.pelrofen.cloud.CloudItem;
import com.pelrofen.cloud.Folder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public interface SyncAdapter {

    int getVersion(CloudItem entry);

    /**
     * The flag picks the direction: FileSyncAdapter counts local deletions for true, and additions
     * or modifications for false.
     */
    int countPending(boolean add);

    Folder getSyncStatus();

    Vector listFiles(String path, int count, int from);

    void setBaseVersion(int version);

    void applyRemoteItem(ChangeRecord item);

    void deleteFile(String dir, String filename, int newrevision,
                    long updatetime);

    void writeText(String guid, String dir, int newrevision, String text,
                   long lasttime);

    void markAllPending(int revision);

    void addFile(String dir, String filename, int newrevision, InputStream in,
                 long size, long updatetime) throws IOException;

    void updateFile(String dir, String filename, int newrevision, InputStream in,
                    long size, long updatetime) throws IOException;
}
