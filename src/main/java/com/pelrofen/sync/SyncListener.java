/*
 * Receives a file name and status code after FileSyncAdapter writes or deletes a file.
 */
package com.pelrofen.sync;

public interface SyncListener {

    void onStatusChanged(String filename, int status);

}
