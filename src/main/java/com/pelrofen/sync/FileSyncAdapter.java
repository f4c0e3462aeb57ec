/*
 * Mirrors a local directory against a cloud account by keeping a table of per-file sync entries
 * and persisting it to a .stat file inside the directory. getInstance hands out one adapter per
 * normalized path, and the constructor loads .stat and registers unseen .jpg files as local
 * additions. Local edits arrive through addLocalFile and removeLocalFile, and listFiles turns
 * entries into LocalFileItem records for upload. applyRemoteItem, setBaseVersion, addFile,
 * updateFile, writeText and deleteFile fold server-side results back in. Several mutators rewrite
 * .stat through saveState, while markAllPending and the file-writing methods change only the
 * in-memory table.
 */
package com.pelrofen.sync;

import com.pelrofen.cloud.ChangeRecord;
import com.pelrofen.cloud.CloudItem;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloud.Folder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps one FileEntry per file name, persisted to ".stat" in the folder. The folder's own revision
 * is stored as an entry keyed by the account name. Status 0 is synced and 1 is added locally.
 * Status 3 marks every entry in markAllPending, and status 2 replaces 0 or 3 on local removal.
 */
public class FileSyncAdapter implements SyncAdapter {

    String accountName; // 账户名称

    File folder;
    File statFile;

    /**
     * Maps file name to FileEntry. The account-name key holds the folder revision rather than a
     * file, so it also takes part in every loop over all entries, such as those in markAllPending,
     * countPending and listFiles.
     */
    Hashtable entries; // 帐户内信息

    SyncListener listener; //监听事件

    /**
     * Shared by all adapters and keyed by path with a trailing slash; getInstance fills it and
     * release takes the adapter out again.
     */
    static Hashtable instances = new Hashtable();

    public FileSyncAdapter(String filePath, String acc) throws Exception {
        folder = new File(filePath);
        if (!folder.exists())
            folder.mkdirs();
        accountName = acc;
        File f = new File(filePath);
        if (!f.exists() && !f.mkdirs()) {
            throw new Exception("Folder " + filePath
                    + " can not be created");
        }
        entries = new Hashtable();
        statFile = new File(filePath, ".stat");
        try {
            // throws FileNotFoundException when there is no .stat file yet
            new FileInputStream(statFile).close();
            BufferedReader bufreader = new BufferedReader(new FileReader(
                    statFile));
            try {
            String line;
            while ((line = bufreader.readLine()) != null) {
                // A line with fewer than four fields or a non-numeric field throws here and is
                // skipped, so one bad line doesn't discard the rest of the file.
                try {
                    // filename;version;status;time
                    String[] items = line.split(";");
                    int ver = Integer.parseInt(items[1]);
                    int status = Integer.parseInt(items[2]);
                    long time = Long.parseLong(items[3]);

                    FileEntry fe = new FileEntry(items[0], ver, status, time);
                    entries.put(items[0], fe);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            } finally {
                bufreader.close();
            }
        } catch (FileNotFoundException e) {
            // no saved state yet
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Runs after loading so the filter sees the saved names. Only .jpg files with no entry get
        // version 0 and status 1, stamped in milliseconds, and .stat is rewritten only when at
        // least one was found.
        String flist[] = f.list(new UnsyncedJpgFilter(this));
        if (flist != null && flist.length > 0) {
            // add unfound jpg files as add
            long now = System.currentTimeMillis();
            for (String jpg : flist) {
                entries.put(jpg, new FileEntry(jpg, 0, 1, now));
            }
            saveState();
        }
    }



    /**
     * Writes all entries to the .stat file, one "name;version;status;time" line each.
     */
    private synchronized void saveState() {
        // Opening the stream truncates .stat, so the whole table is rewritten on each call. Write
        // errors are printed and swallowed, which leaves the in-memory table as the only current
        // copy.
        FileOutputStream f = null;
        Enumeration keys = entries.keys();
        try {
            f = new FileOutputStream(statFile);
            EurekaClient.logDebug("FileSyncAdapter >>>");
            while (keys.hasMoreElements()) {
                FileEntry fe = (FileEntry) entries.get(keys.nextElement());
                // Field order must match what the constructor parses back:
                // name;version;status;time.
                String line = fe.name + ";" + fe.version + ";" + fe.status
                        + ";" + fe.time + "\n";
                f.write(line.getBytes());
            }
            EurekaClient.logDebug("FileSyncAdapter <<<");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (f != null)
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public int getVersion(CloudItem fe_tmp) {
        // -1 means the name has no entry, as distinct from version 0, which addLocalFile and
        // markAllPending assign.
        int version = -1;
        FileEntry fe = (FileEntry)entries.get(fe_tmp.getName());
        if(fe!=null)
            version = fe.version;
        return version;
    }

    @Override
    public int countPending(boolean incoming) {
        int count = 0;
        // For incoming, every entry with status 2 counts, whether or not its file still exists on
        // disk.
        if (incoming) {
            Enumeration all = entries.elements();
            while (all.hasMoreElements()) {
                if (((FileEntry) all.nextElement()).status == 2)
                    count++;
            }
            return count;
        }
        // For outgoing, only names present in the folder count, so a status 1 or 3 entry whose
        // file is gone is left out. For example, entries a (1), b (3) and c (0) with only a and c
        // on disk give 1.
        String[] flist = folder.list();
        if (flist != null) {
            for (String guid : flist) {
                FileEntry fe = (FileEntry) entries.get(guid);
                if (fe != null) {
                    if ((incoming && fe.status == 2)
                            || (!incoming && (fe.status == 1 || fe.status == 3))) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public Folder getSyncStatus() {

        FileEntry fe = (FileEntry) entries.get(accountName);
        // Revision 0 is reported until an entry under the account name exists.
        int revision = (fe != null) ? fe.version : 0;
        return Folder.create(accountName, revision);
    }
    public static synchronized FileSyncAdapter getInstance(
            String path, String account) {
        // Normalizing the trailing slash makes "/data/photos" and "/data/photos/" share one
        // adapter.
        if(!path.endsWith("/")){
            path = path+"/";
        }
        FileSyncAdapter instance = (FileSyncAdapter)instances.get(path);
        if (instance == null) {
            // A failing constructor is logged and null is returned with nothing cached, so the
            // next call tries again.
            try {
                instance = new FileSyncAdapter(path, account);
                instances.put(path, instance);
            } catch (Exception e) {
                e.printStackTrace();
                EurekaClient.logInfo("FileSyncAdapter.get("+path+") "+e);
            }
        }
        return instance;
    }

    @Override
    public Vector listFiles(String parent, int maxcount, int fromversion) {
        // maxcount selects a mode rather than a limit. 0 lists files found on disk, 7 lists
        // entries with a nonzero status, and any other value returns an empty vector.
        FileEntry folder = (FileEntry) entries.get(parent);
        EurekaClient.logDebug("listFiles\t baseVersion " + fromversion + " " + maxcount);
        Vector vector = new Vector();
        if (maxcount == 0) {
            String[] flist = this.folder.list();
            int fileNum = flist.length;
            for (int i = 0; i < fileNum; i++) {
                FileEntry fe = (FileEntry) entries.get(flist[i]);
                if (fe != null && fe.version != -1) {
                    // Each listed file with a usable entry becomes an add record (action 1),
                    // numbered upward from fromversion. A file that vanishes before LocalFileItem
                    // checks it gives its number back: fromversion 10 over a, b and c with b gone
                    // yields a=10 and c=11.
                    try {
                        vector.add(new LocalFileItem(flist[i], fromversion++, accountName, fe.time, 1, this.folder.getAbsolutePath()+"/"+flist[i]));
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        EurekaClient.logInfo("listFiles not found : " + ex);
                        --fromversion;
                    }
                }
            }
        } else {
            if (maxcount == 7) {
                if (folder != null) {
                    int nextVersion = folder.version + 1;
                }
                // Entries with a nonzero status are sent with that status as the action. Status 2
                // entries pass without a file, because LocalFileItem only requires the file for
                // other actions. Any other entry missing on disk, such as the account-name entry
                // after markAllPending, is skipped without using up a number.
                Enumeration files = entries.keys();
                while (files.hasMoreElements()) {
                    FileEntry fe = (FileEntry) entries.get(files.nextElement());
                    if (fe != null && fe.status != 0) {
                        String name = fe.name;
                        try {
                            vector.add(new LocalFileItem(name, fromversion++, accountName, fe.time, fe.status, this.folder.getAbsolutePath()+"/"+fe.name));
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                            --fromversion;
                        }
                    }
                }
            }
        }
        return vector;
    }

    @Override
    public void setBaseVersion(int revision) {
        // The revision is stored under the folder name that getSyncStatus returns, creating that
        // entry if needed, and .stat is then rewritten.
        Folder cloudFolder = getSyncStatus();
        FileEntry cachedFolder = (FileEntry) entries.get(cloudFolder.getName());
        if (cachedFolder != null) {
            cachedFolder.version = revision;
        } else {
            entries.put(cloudFolder.getName(),
                    new FileEntry(cloudFolder.getName(), revision, 0));
        }
        saveState();
    }

    @Override
    public void applyRemoteItem(ChangeRecord cr) {
        // A known entry becomes synced at the remote revision and is then dropped if the remote
        // action is 2. An unknown name is added as synced unless it is a deletion, so a deletion
        // of an untracked name leaves no entry.
        FileEntry fe = (FileEntry) entries.get(cr.name);
        if (fe != null) {
            fe.status = 0;
            fe.version = cr.revision;
            if (cr.action == 2) {
                // forget the entry of a file deleted remotely
                entries.remove(cr.name);
            }
        } else if (cr.action != 2) {
            entries.put(cr.name, new FileEntry(cr.name, cr.revision, 0));
        }
        saveState();
    }

    public void setListener(SyncListener l) {
        listener = l;
    }

    /**
     * Resolves a file name against the sync folder and rejects names that
     * would point outside of it.
     */
    private File resolveInFolder(String name) throws IOException {
        File file = new File(folder, name);
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is appended so a sibling such as /data/sync2/x does not pass for the base
        // /data/sync. Canonical paths also collapse names like ../x before the prefix check.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    @Override
    public void deleteFile(String dir, String filename, int revision, long time) {
        File file;
        try {
            // A name that resolves outside the folder is logged and ignored, and its entry stays
            // untouched.
            file = resolveInFolder(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        if (file.exists()) {
            file.delete();
        }
        // The entry is removed even if the file was already gone. .stat is not rewritten here, so
        // the removal reaches disk only with a later saveState.
        entries.remove(filename);
        // Listener status 2 reports a deletion, alongside 1 from addFile and writeText and 3 from
        // updateFile.
        if (listener != null)
            listener.onStatusChanged(filename, 2);
    }

    void writeStream(String dir, String filename, int revision, InputStream is,
                     long filesize, long time) throws IOException {
        EurekaClient.logDebug(">>添加文件");
        File file = resolveInFolder(filename);
        // Copies exactly filesize bytes, at most 10240 per read: 25000 bytes arrive as 10240,
        // 10240 and 4520, or in smaller pieces when a read returns less.
        byte[] buffer = new byte[10240];

        // filesize is narrowed to int. A size of 0 still works, because a zero-length read returns
        // 0 and the loop ends at once.
        int rsize, wsize, osize = (int) filesize;
        FileOutputStream fos = new FileOutputStream(file);
        boolean done = false;
        try {
        while (true) {
            wsize = osize > buffer.length ? buffer.length : osize;
            rsize = is.read(buffer, 0, wsize);
            // A stream that ends early throws, and the finally block then deletes the partial file
            // so no truncated copy is left.
            if (rsize == -1) {
                throw new EOFException("Server close stream!");
            }
            fos.write(buffer, 0, rsize);
            osize -= rsize;
            if (osize <= 0)
                break;
        }
        done = true;
        } finally {
            fos.close();
            if (!done)
                file.delete();
        }
    }

    @Override
    public void writeText(final String docParam, final String path,
                          final int revParam, final String text, final long time) {
        try {
            // Text is encoded with the platform default charset. The entry is recorded as synced
            // at revParam only after the stream has closed without error.
            File file = resolveInFolder(path);
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                bos.write(text.getBytes());
            } finally {
                bos.close();
            }
            entries.put(path, new FileEntry(path, revParam, 0, time));
            if (listener != null)
                listener.onStatusChanged(path, 1);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void release() {
        // Saving first lets a later getInstance for the same path rebuild the table from .stat.
        // Removing through values() drops the mapping that points at this adapter.
        saveState();
        instances.values().remove(this);
    }

    @Override
    public void markAllPending(int newVer) {
        // The account-name entry is reset too, so getSyncStatus reports revision 0 afterwards.
        // Nothing is saved here; the change reaches .stat only with the next saveState.
        Enumeration files = entries.elements();
        // mark every entry as modified (status 3) with version 0
        while (files.hasMoreElements()) {
            FileEntry fe = (FileEntry) files.nextElement();
            fe.version = 0;
            fe.status = 3;
        }
    }

    @Override
    public String toString() {
        return new StringBuffer("[FileSyncAdapter]").append(folder).append("\n").append(accountName).toString();
    }

    public synchronized void addLocalFile(String dir, String name) {
        // Time is stored in seconds. A repeated call for the same name replaces any existing
        // entry, even a synced one, with status 1 and version 0.
        long time = System.currentTimeMillis() / 1000;
        entries.put(name, new FileEntry(name, 0, 1, time));
        EurekaClient.logDebug("^^^^^^^^^^^^^^^^^ add file local " + dir + ":"
                + name);
        saveState();
    }

    @Override
    public void addFile(String dir, String filename, int newrevision,
                        InputStream in, long filesize, long time) throws IOException {
        // The entry and listener are updated only after writeStream has copied every byte. Any
        // IOException, including an early end of stream, propagates and leaves the previous entry
        // in place.
        try {
            writeStream(dir, filename, newrevision, in, filesize, time);
            EurekaClient.logDebug("<<添加文件");
            entries.put(filename, new FileEntry(filename, newrevision, 0, time));
            if (listener != null)
                listener.onStatusChanged(filename, 1);
            EurekaClient.logDebug("<<>>更新文件状态");
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Status 1 was never uploaded, so its entry is dropped; status 0 and 3 become 2 so the
     * deletion is sent.
     */
    public synchronized void removeLocalFile(String dir, String name) {
        FileEntry entry = (FileEntry) entries.get(name);
        if (entry != null) {
            if (entry.status == 1) {
                entries.remove(name);
            } else if (entry.status == 0 || entry.status == 3) {
                entry.status = 2;
            }
        }
        // An entry already at status 2, or an unknown name, is left as is, but .stat is still
        // rewritten.
        saveState();
    }

    @Override
    public void updateFile(String dir, String filename, int newrevision,
                           InputStream in, long filesize, long time) throws IOException {
        try {
            // Same steps as addFile; only the listener status differs (3 instead of 1), so the two
            // differ only in how the change is reported.
            writeStream(dir, filename, newrevision, in, filesize, time);
            EurekaClient.logDebug("<<添加文件");
            entries.put(filename, new FileEntry(filename, newrevision, 0, time));
            if (listener != null)
                listener.onStatusChanged(filename, 3);
            EurekaClient.logDebug("<<>>更新文件状态");
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}
