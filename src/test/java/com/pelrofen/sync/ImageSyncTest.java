/*
 * Syncs one account's image folder between two local folders through FileSyncAdapter and
 * FolderSync, against a local cloud server that the Cloud rule starts for each test. setUp
 * registers and logs in before any sync runs. Each device is a FileSyncAdapter for its own
 * subfolder of the temporary root. Local changes are announced with addLocalFile or
 * removeLocalFile before syncFolder. The third argument of syncFolder carries a revision as a
 * message would report it, and -1 is passed for an ordinary pass.
 */
package com.pelrofen.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloudserver.Cloud;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/** The image folder: FileSyncAdapter and FolderSync between two devices' folders. */
@RunWith(RobolectricTestRunner.class)
public class ImageSyncTest {


    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Cloud cloud = new Cloud();

    @Before
    public void setUp() throws IOException {
        EurekaClient.registerEmail("ann@mail.test", "secret1", "", "", "en_US", "");
        EurekaClient.login("ann@mail.test", "secret1", "Android-test", "id", "app");
    }

    /**
     * Each name maps to its own folder under the temporary root, while all devices share the
     * remote CamCard_Image folder.
     */
    private FileSyncAdapter device(String name) throws IOException {
        return FileSyncAdapter.getInstance(tmp.getRoot() + "/" + name, "CamCard_Image");
    }

    /**
     * Seeding Random with the size makes the content repeatable and distinct for each size. The
     * bytes are returned so a download can be compared with them.
     */
    private static byte[] image(File dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    @Test
    public void imagesTravelBothWays() throws IOException {
        File a = tmp.newFolder("a");
        // three images of 600 KB: a post stops after about 1 MB, so the first upload takes two
        byte[] front = image(a, "front.jpg", 600000);
        image(a, "back.jpg", 600001);
        image(a, "logo.jpg", 600002);
        FileSyncAdapter deviceA = device("a");
        // A's first pass uploads all three files and ends with code 200.
        SyncStatus first = FolderSync.syncFolder(deviceA, null, -1, -1);
        assertEquals(200, first.getCode());
        assertEquals(3, first.uploadCount);
        // the server's list names each file
        java.util.Set<String> listed = new java.util.TreeSet<String>();
        for (Object entry : EurekaClient.listFiles("CamCard_Image")) {
            listed.add(((com.pelrofen.cloud.FileEntry) entry).getName());
        }
        assertEquals("[back.jpg, front.jpg, logo.jpg]", listed.toString());

        FileSyncAdapter deviceB = device("b");
        SyncStatus down = FolderSync.syncFolder(deviceB, null, -1, -1);
        // B starts empty and downloads all three, and front.jpg has to match byte for byte.
        assertEquals(3, down.downloadCount);
        assertArrayEquals(front, Files.readAllBytes(new File(tmp.getRoot(), "b/front.jpg").toPath()));

        // a synced image deleted on A is deleted on B
        new File(a, "front.jpg").delete();
        // The deletion is also recorded on the adapter, so the next pass on A sends it as an
        // upload delete.
        deviceA.removeLocalFile(a.getPath(), "front.jpg");
        assertEquals(1, FolderSync.syncFolder(deviceA, null, -1, -1).uploadDeleteCount);
        assertEquals(1, FolderSync.syncFolder(deviceB, null, -1, -1).deleteCount);
        assertFalse(new File(tmp.getRoot(), "b/front.jpg").exists());

        // a message reporting a revision the folder already has: the server answers 350
        int rev = deviceB.getSyncStatus().getRevision();
        // Passing rev + 1 as the reported revision must still give code 200 for the pass.
        assertEquals(200, FolderSync.syncFolder(deviceB, null, rev + 1, -1).getCode());
    }

    @Test
    public void conflictKeepsTheServerCopy() throws IOException {
        File a = tmp.newFolder("a");
        File b = tmp.newFolder("b");
        image(a, "x.jpg", 100);
        FileSyncAdapter deviceA = device("a");
        FolderSync.syncFolder(deviceA, null, -1, -1);
        FileSyncAdapter deviceB = device("b");
        FolderSync.syncFolder(deviceB, null, -1, -1);
        // B's revision after the first round, which A's next commit moves past.
        int rev = deviceB.getSyncStatus().getRevision();

        // both change x.jpg; B has heard only of revision rev (a late message) when it commits
        byte[] theirs = image(a, "x.jpg", 200);
        deviceA.addLocalFile(a.getPath(), "x.jpg");
        FolderSync.syncFolder(deviceA, null, -1, -1);
        image(b, "x.jpg", 300);
        deviceB.addLocalFile(b.getPath(), "x.jpg");
        // With the older rev passed in, B's pass uploads nothing and asks for no wait time.
        SyncStatus conflict = FolderSync.syncFolder(deviceB, null, rev, -1);
        assertEquals(0, conflict.getWaitTime());
        assertEquals(0, conflict.uploadCount);
        // the next pass takes A's copy
        FolderSync.syncFolder(deviceB, null, -1, -1);
        // After one more pass, B's x.jpg holds A's 200-byte content in place of its own change.
        assertArrayEquals(theirs, Files.readAllBytes(new File(b, "x.jpg").toPath()));
    }
}
