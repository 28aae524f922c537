/*
 * Runs DralatecDLC against the test GameServer, which serves files from a temporary folder: each
 * top-level folder is a package id, and file modification times mark what is newer. setUp starts a
 * new process, registers this test on the new bus, starts the server, an activity and Highway, and
 * writes package p1 with two files; each test then initializes DLC before syncing. The subscribers
 * record every DLC event in a CopyOnWriteArrayList because events may arrive on other threads
 * while the test thread polls the list through awaitEvent.
 */
package com.dralatec.dlc;

import static com.dralatec.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.DralatecDLCInitializedEvent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.server.GameServer;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DLCTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private GameServer mServer;
    private final List<Object> mEvents = new CopyOnWriteArrayList<Object>();

    @Subscribe public void onInit(DralatecDLCInitializedEvent e) { mEvents.add(e); }
    @Subscribe public void onStatus(DLCPackagesStatusUpdateEvent e) { mEvents.add(e); }
    @Subscribe public void onFinished(DLCPackageSyncFinishedEvent e) { mEvents.add(e); }
    @Subscribe public void onFailed(DLCPackageSyncFailedEvent e) { mEvents.add(e); }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess("device-a");
        BusProvider.getInstance().register(this);
        mServer = TestSupport.startServer(mTmp.getRoot());
        TestSupport.startActivity();
        TestSupport.startHighway();
        write("p1/a.txt", "A1", 1_000_000_000_000L);
        write("p1/sub/b.txt", "B1", 1_000_000_001_000L);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(mServer);
    }

    @Test
    public void syncDownloadsThePackageAndFollowsTheServersChanges() throws Exception {
        DralatecDLC.getInstance().initialize();
        DLCPackagesStatusUpdateEvent status = awaitEvent(DLCPackagesStatusUpdateEvent.class);
        // The initialized event comes before the first status update, and with nothing synced yet
        // the status reports no changes.
        assertTrue(mEvents.get(0) instanceof DralatecDLCInitializedEvent);
        assertFalse(status.HasChanges);

        assertEquals("p1", sync("p1", DLCPackageSyncFinishedEvent.class).PackageId);
        // Both served files land under p1's local folder, keeping the sub folder.
        assertEquals(Set.of(local("a.txt"), local("sub/b.txt")), new HashSet<>(dlc().getListOfFiles("p1")));
        assertEquals("A1", read(local("a.txt")));
        assertEquals("B1", read(local("sub/b.txt")));

        // On the server a.txt gets a newer time and b.txt goes away, so the second sync must
        // update one file and delete the other.
        write("p1/a.txt", "A2", 1_000_000_011_000L);
        assertTrue(new File(mTmp.getRoot(), "p1/sub/b.txt").delete());
        sync("p1", DLCPackageSyncFinishedEvent.class);
        // The second files request sends 1_000_000_001_000, b.txt's time and the newest of the
        // first sync, as lastUpdate, with a files array of two entries, the two files then held
        // locally.
        JSONObject sent = mServer.received("dlc/files").get(1).getJSONObject("package");
        assertEquals(1_000_000_001_000L, sent.getLong("lastUpdate"));
        assertEquals(2, sent.getJSONArray("files").length());
        // After it only a.txt remains, holding the new content.
        assertEquals(List.of(local("a.txt")), dlc().getListOfFiles("p1"));
        assertEquals("A2", read(local("a.txt")));
    }

    @Test
    public void aSyncThatCannotCompleteFailsAndKeepsNothing() throws Exception {
        DralatecDLC.getInstance().initialize();
        // An empty package id is refused at once.
        assertFalse(dlc().startSync(""));

        // Downloading a.txt now answers 500, so the p1 sync fails partway.
        mServer.override("dlc/download/p1/a.txt", 500, "{}");
        mEvents.clear();
        assertTrue(dlc().startSync("p1"));
        // A second start while the first is running is refused.
        assertFalse(dlc().startSync("p1"));
        assertEquals(DLCSyncErrorCodes.DOWNLOAD_ERROR, awaitEvent(DLCPackageSyncFailedEvent.class).ErrorCode);
        // Exactly one files request reached the server, and the failed sync leaves no local files
        // and no stored version for p1.
        assertEquals(1, mServer.received("dlc/files").size());
        assertTrue(dlc().getListOfFiles("p1").isEmpty());
        assertNull(KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage("p1")));

        // A file beside the app's files folder, reachable only by climbing out with ..; the next
        // two answers aim a download and a delete at it.
        File outside = new File(DralatecApp.getAppContext().getFilesDir().getParentFile(), "outside.txt");
        Files.write(outside.toPath(), "keep".getBytes());
        // The download's local path climbs out of the DLC folder, and the sync must fail with
        // DOWNLOAD_ERROR.
        mServer.override("dlc/files", 200, "{\"lastUpdate\":5,\"download\":[{\"localUrl\":\"dralatec/../../outside.txt\","
                + "\"downloadUrl\":\"" + mServer.servicesUrl() + "/dlc/download/p1/sub/b.txt\"}]}");
        assertEquals(DLCSyncErrorCodes.DOWNLOAD_ERROR, sync("p1", DLCPackageSyncFailedEvent.class).ErrorCode);
        // A delete entry pointing outside must fail with DELETE_ERROR.
        mServer.override("dlc/files", 200, "{\"lastUpdate\":5,\"download\":[],\"delete\":[\"../outside.txt\"]}");
        assertEquals(DLCSyncErrorCodes.DELETE_ERROR, sync("p1", DLCPackageSyncFailedEvent.class).ErrorCode);
        // The outside file keeps its content, and p1 still has no stored version.
        assertEquals("keep", read(outside.getPath()));
        assertNull(KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage("p1")));
    }

    @Test
    public void serverErrorsFailTheSyncAndForbiddenShutsDlcDown() throws Exception {
        DralatecDLC.getInstance().initialize();
        // p9 has no folder on the server, and its sync fails with SERVER_ERROR.
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, sync("p9", DLCPackageSyncFailedEvent.class).ErrorCode);

        // A 403 answer also fails with SERVER_ERROR, and it shuts DLC down.
        mServer.override("dlc/files", 403, "{}");
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, sync("p1", DLCPackageSyncFailedEvent.class).ErrorCode);
        mServer.override("dlc/files", 0, null);
        // The pause gives the 403 handling time to finish; afterwards startSync stays refused and
        // no third files request arrives.
        Thread.sleep(200);
        assertFalse(dlc().startSync("p1"));
        assertEquals(2, mServer.received("dlc/files").size());
    }

    @Test
    public void statusNamesChangedPackagesAndDeletesOnesTheServerLost() throws Exception {
        // A second package, p2, is served as well.
        write("p2/c.txt", "C1", 1_000_000_000_000L);
        DralatecDLC.getInstance().initialize();
        sync("p1", DLCPackageSyncFinishedEvent.class);
        sync("p2", DLCPackageSyncFinishedEvent.class);
        // After both syncs, p1 changes on the server and p2 disappears from it.
        write("p1/a.txt", "A2", 1_000_000_011_000L);
        assertTrue(new File(mTmp.getRoot(), "p2/c.txt").delete() && new File(mTmp.getRoot(), "p2").delete());

        // newProcess keeps storage, so the restarted DLC knows both synced packages; the URLs are
        // set again because the HighwayConfig singleton was reset.
        TestSupport.newProcess("device-a");
        BusProvider.getInstance().register(this);
        HighwayConfig.getInstance().setUrls(mServer.highwayUrl(), mServer.servicesUrl());
        TestSupport.startHighway();
        mEvents.clear();
        DralatecDLC.getInstance().initialize();
        DLCPackagesStatusUpdateEvent status = awaitEvent(DLCPackagesStatusUpdateEvent.class);
        // The status names p1 as changed and p2 as deleted; p2's local folder is removed,
        // dlc_synced_packages holds only p1, and p1's file keeps its old content until synced
        // again.
        assertTrue(status.HasChanges);
        assertEquals(List.of("p1"), status.PackagesWithChanges);
        assertEquals(List.of("p2"), status.PackagesDeleted);
        assertFalse(new File(DralatecApp.getAppContext().getFilesDir(), "dralatec/dlc/p2").exists());
        assertEquals("p1", KeyValueStorage.getValue("dlc_synced_packages"));
        assertEquals("A1", read(local("a.txt")));

        // A status check answered with 403 posts no events but still shuts DLC down, so startSync
        // is refused.
        mServer.override("dlc/files", 403, "{}");
        mEvents.clear();
        dlc().checkPackageStatus("p1");
        // Waits until the fifth files request, this check's, has reached the server.
        await("checked", () -> mServer.received("dlc/files").size() == 5);
        // The pause lets any event caused by the 403 arrive before asserting that none did.
        Thread.sleep(300);
        assertTrue(mEvents.isEmpty());
        assertFalse(dlc().startSync("p1"));
    }

    /**
     * Clears recorded events first, so awaitEvent can't match an outcome left from an earlier
     * sync.
     */
    private <T> T sync(String packageId, Class<T> outcome) throws Exception {
        mEvents.clear();
        assertTrue(dlc().startSync(packageId));
        return awaitEvent(outcome);
    }

    private <T> T awaitEvent(Class<T> type) throws Exception {
        return TestSupport.awaitEvent(mEvents, type);
    }

    /**
     * Creates parent folders and sets the modification time, which the tests raise to mark a
     * server file as newer.
     */
    private void write(String path, String content, long modified) throws Exception {
        File file = new File(mTmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        assertTrue(file.setLastModified(modified));
    }

    private static DralatecDLC dlc() {
        return DralatecDLC.getInstance();
    }

    /**
     * The local path DLC reports for a p1 file, for comparing with getListOfFiles.
     */
    private static String local(String name) {
        return dlc().getPathToFile("p1", name);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
