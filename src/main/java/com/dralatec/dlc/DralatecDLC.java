/*
 * Manages downloadable content packages kept under dralatec/dlc in the app's files directory, both
 * checking stored packages for server-side changes and syncing one package at a time. initialize
 * must run first, because every other action checks that flag. A status check starts one thread
 * per package id stored under dlc_synced_packages, and each thread posts to dlc/files; a
 * CyclicBarrier runs AfterPackagesChecked once all of them report, and that either posts a status
 * event or disables DLC. startSync sends a dlc/files request whose response drives downloads into
 * a dralatec_sync temp tree, then deletions, the stored last-update timestamp and a copy back over
 * dralatec. A 403 from either request sets the disabled flag, and from then on initialize, the
 * status checks and startSync return early.
 */
package com.dralatec.dlc;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.BaseDLCPackageSyncEvent;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.DralatecDLCInitializedEvent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DralatecDLC {

    private static final String TAG = "DRALATEC DralatecDLC";

    /**
     * Event names passed to DralatecHighway.sendEvent; the sync events carry a packageId extra,
     * and failures also carry an errorCode.
     */
    private static final String EVENT_DLC_INITIALIZED = "dlc_init";
    private static final String EVENT_DLC_SYNC_STARTED = "dlc_sync_started";
    private static final String EVENT_DLC_SYNC_FINISHED = "dlc_sync_finished";
    private static final String EVENT_DLC_SYNC_FAILED = "dlc_sync_failed";

    /**
     * Guards against overlapping syncs. startSync sets it, and it is cleared on the no-download
     * finish, in AfterDownloads, and in every failDLCSync path.
     */
    private boolean mSyncInProgress = false;
    private boolean mInitialized = false;
    /**
     * Set only by shutdown() after a 403; isShutdown reports it to the public entry points.
     */
    private boolean mIsDisabled = false;
    /**
     * Package of the current or most recent sync, set in startSync; the request handler, the
     * download finalizer and the events all read it to label their work.
     */
    private String mPackageId = null;

    /**
     * Creates the single instance lazily on the first call; sInstance is declared at the bottom of
     * the class.
     */
    public static DralatecDLC getInstance() {
        if (sInstance == null) {
            sInstance = new DralatecDLC();
        }

        return sInstance;
    }


    /**
     * Main entry point for DLC functionality.
     * Posts the initialized event, reports it to the DRALATEC servers and then
     * checks the status of the packages that were already synced.
     */
    public synchronized void initialize() {
        // Checked before the disabled flag, so a second call only logs and returns, even after a
        // shutdown.
        if (mInitialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec DLC can't be initialized twice !");
            return;
        }

        if (isShutdown()) {
            return;
        }

        // The flag is set before the status check because checkSyncedPackagesStatus refuses to run
        // until isInitialized returns true.
        mInitialized = true;
        BusProvider.getInstance().post(new DralatecDLCInitializedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_DLC_INITIALIZED, new JSONObject());

        checkSyncedPackagesStatus();
    }

    /**
     * Checks a single package regardless of whether it is in the stored synced list; an empty id
     * is ignored silently, without logging.
     */
    public synchronized void checkPackageStatus(String packageId) {
        if (TextUtils.isEmpty(packageId)) { return; }
        if (!isInitialized() || isShutdown()) { return; }

        String[] packages = new String[]{
          packageId
        };

        startUpdatesCheck(packages);
    }

    public synchronized void checkSyncedPackagesStatus() {
        if (!isInitialized() || isShutdown()) { return; }

        // Null means nothing is stored under dlc_synced_packages, or the stored value is empty.
        String[] packages = getUpdatedPackages();

        // With no stored packages there is nothing to check, so a status event with more=false and
        // null lists is posted straight away; fireDLCPackagesStatus still rewrites the stored
        // list, which stays empty.
        if (packages == null) {
            fireDLCPackagesStatus(false, null, null);
            return;
        }

        DralatecUtils.LogDebug(TAG, "Starting update check for packages: " + TextUtils.join(", ", packages));
        startUpdatesCheck(packages);
    }

    /**
     * Starts one AsyncChangesChecker thread per id, and all of them share one barrier and one
     * result collector. The barrier's parties equal the number of ids, so the AfterPackagesChecked
     * action runs only after every thread has called await. The action runs on whichever thread
     * arrives last.
     */
    private void startUpdatesCheck(String[] packages) {
        AfterPackagesChecked afterChecked = new AfterPackagesChecked();
        CyclicBarrier checkPackagesBarrier = new CyclicBarrier(packages.length, afterChecked);

        for (int i=0; i<packages.length; i++) {
            String packageId = packages[i];
            DralatecUtils.LogDebug(TAG, "Starting checker thread for: " + packageId);
            new Thread(new AsyncChangesChecker(checkPackagesBarrier, packageId, afterChecked), "ChangesChecker "+i).start();
        }
    }

    public synchronized boolean startSync(String packageId) {

        if (TextUtils.isEmpty(packageId)) {
            DralatecUtils.LogError(TAG, "Unable to start operation, provided package ID is empty");
            return false;
        }

        if (!isInitialized() || isShutdown()) {
            return false;
        }

        // Only one package syncs at a time; a second call while the first is still running returns
        // false, and the first keeps running.
        if (mSyncInProgress) {
            DralatecUtils.LogDebug(TAG, "DLC sync is in progress. Can't sync DLC.");
            return false;
        }

        // The flag is taken before the temp tree is cleared, and it is released again if the clear
        // fails, so a later call can retry.
        mSyncInProgress = true;
        mPackageId = packageId;

        if (!DLCUtils.deleteRecursiveFromFS("dralatec_sync")) {
            mSyncInProgress = false;
            return false;
        }

        DralatecUtils.LogDebug(TAG, "Starting DLC Sync ...");
        fireDLCSyncStarted();

        // The handler's addCustomJSONData supplies the package payload; the rest of the sync
        // continues asynchronously in FilesRequestHandler, so a true return only means the request
        // was sent.
        HighwayUtils.postCustomServicesRequest("dlc/files", new FilesRequestHandler());

        return true;
    }

    /**
     * Resolves a file inside dralatec/dlc/<packageId> through DLCUtils; unlike the sync calls,
     * this works even before initialize or after shutdown.
     */
    public String getPathToFile(String packageId, String fileName) {
        String path = getPackageRelativePath(packageId);
        return DLCUtils.getPathsFS(path, fileName);
    }

    public List<String> getListOfFiles(String packageId) {
        String path = getPackageRelativePath(packageId);
        return DLCUtils.getListPathsFS(path);
    }

    /**
     * A null response maps to -1, so only an actual 403 status disables DLC.
     */
    private void handleForbidden(HttpResponse response) {
        int statusCode = -1;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
        }

        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, shutting down DLC!");
            this.shutdown();
        }
    }

    /**
     * Logs as a side effect whenever DLC is disabled, so every refused call leaves a log line.
     */
    private synchronized boolean isShutdown() {
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC it's disabled");
        }
        return mIsDisabled;
    }

    private synchronized boolean isInitialized() {
        if (!mInitialized) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC is not initialized");
        }
        return mInitialized;
    }

    /**
     * Only sets the flag; threads that are already running finish normally, but the next
     * entry-point call is refused.
     */
    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down DLC!");
        mIsDisabled = true;
    }

    /**
     * Removes the deleted packages from the stored list before posting, so listeners see the event
     * after the stored list is already updated.
     */
    private synchronized void fireDLCPackagesStatus(boolean more, List<String> packagesUpdates, List<String> packagesDeleted) {
        updateStoredPackages(null, packagesDeleted);
        BusProvider.getInstance().post(new DLCPackagesStatusUpdateEvent(more, packagesUpdates, packagesDeleted));
    }

    /**
     * Rebuilds the comma-joined list under dlc_synced_packages, keeping stored order, dropping the
     * deleted ids and appending new ids that are not present yet. Example: stored "a,b,c", deleted
     * [b] and added [d] give "a,c,d"; adding "a" again leaves it unchanged.
     */
    private synchronized void updateStoredPackages(List<String> added, List<String> deleted) {
        String[] stored = getUpdatedPackages();

        List<String> updated = new ArrayList<>();
        if (stored != null) {
            for (String pkg : stored) {
                if ((deleted == null) || (!deleted.contains(pkg))) {
                    updated.add(pkg);
                }
            }
        }
        if (added != null) {
            for (String pkg : added) {
                if (!updated.contains(pkg)) {
                    updated.add(pkg);
                }
            }
        }

        KeyValueStorage.setValue("dlc_synced_packages", TextUtils.join(",", updated));
    }

    private String[] getUpdatedPackages() {
        String packagesStr = KeyValueStorage.getValue("dlc_synced_packages");
        if (TextUtils.isEmpty(packagesStr)) {
            return null;
        }

        // Splits the comma-joined value written by updateStoredPackages back into ids.
        return packagesStr.split(",");
    }

    /**
     * A package counts as changed when either the download array or the delete array is non-empty.
     * Example: 0 downloads and 2 deletes return true. Missing keys count as zero.
     */
    private boolean packageHasChanges(JSONObject responseJson) throws JSONException {
        int toDown = 0, toDelete = 0;
        if (responseJson.has("download")) {
            JSONArray downloadArray = responseJson.getJSONArray("download");
            toDown = downloadArray.length();
        }
        if (responseJson.has("delete")) {
            JSONArray deleteArray = responseJson.getJSONArray("delete");
            toDelete = deleteArray.length();
        }

        return (toDown > 0) || (toDelete > 0);
    }

    /**
     * Every package lives under this relative root; the download step maps it into dralatec_sync
     * by rewriting the "dralatec" prefix.
     */
    private String getPackageRelativePath(String packageId) {
        return "dralatec/dlc/" + packageId;
    }

    /**
     * The trailing separator prevents a sibling with a shared prefix from matching. For example,
     * ".../dralatec_sync2/x" does not start with ".../dralatec_sync/". Canonical paths resolve ".."
     * segments first.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Posts on the bus first, then reports dlc_sync_started with the packageId to DralatecHighway.
     */
    private void fireDLCSyncStarted() {

        DLCPackageSyncStartedEvent event = new DLCPackageSyncStartedEvent(mPackageId);
        BusProvider.getInstance().post(event);

        sendBaseDLCPackageEvent(event, EVENT_DLC_SYNC_STARTED, null);
    }

    /**
     * Used on failure paths that have not cleared the in-progress flag themselves; AfterDownloads
     * clears the flag and then calls fireDLCSyncFailed directly.
     */
    private void failDLCSync(DLCSyncErrorCodes errCode, String errMsg) {
        mSyncInProgress = false;
        fireDLCSyncFailed(errCode, errMsg);
    }

    private void fireDLCSyncFailed(DLCSyncErrorCodes errCode, String errMsg) {
        DLCPackageSyncFailedEvent event = new DLCPackageSyncFailedEvent(mPackageId, errCode, errMsg);

        DralatecUtils.LogError(TAG, errMsg);

        BusProvider.getInstance().post(event);

        // If errorCode cannot be added, the event is still sent with only packageId.
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_DLC_SYNC_FAILED);
        }

        sendBaseDLCPackageEvent(event, EVENT_DLC_SYNC_FAILED, extra);
    }

    /**
     * Creates extra when the caller passes null, then adds packageId from the event. If that put
     * fails, the event is logged and not sent to DralatecHighway.
     */
    private void sendBaseDLCPackageEvent(BaseDLCPackageSyncEvent event, String eventName, JSONObject extra) {

        if (extra == null) {
            extra = new JSONObject();
        }

        try {
            extra.put("packageId", event.PackageId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
            return;
        }

        DralatecHighway.getInstance().sendEvent(eventName, extra);
    }

    /**
     * Builds {"package":{"id", "files", "lastUpdate"}} for a dlc/files request. Both the sync
     * handler and each status-check thread use it, so the server sees the local file list and when
     * the package was last synced.
     */
    private void addDLCPackageInfo(String packageId, JSONObject payload) throws JSONException {
        JSONObject pkgObj = new JSONObject();
        pkgObj.put("id", packageId);

        String packagePath = getPackageRelativePath(packageId);
        List<String> paths = DLCUtils.getListPathsInLocalFS(packagePath);
        JSONArray pathsArr = new JSONArray();
        for (String path : paths) {
            pathsArr.put(path);
        }

        pkgObj.put("files", pathsArr);

        String timestamp = KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage(packageId));
        // -1 signals that the package was never synced. Example: nothing stored gives
        // "lastUpdate": -1, and a stored "1700" gives 1700 as a long.
        pkgObj.put("lastUpdate", !TextUtils.isEmpty(timestamp) ? Long.parseLong(timestamp) : -1);

        payload.put("package", pkgObj);
    }

    /**
     * Callbacks for the dlc/files request started by startSync. onSuccess either finishes at once,
     * when there is nothing to download, or hands completion to AfterDownloads once all downloader
     * threads reach the barrier.
     */
    private class FilesRequestHandler implements HighwayUtils.ICustomRequestHandler {

        /**
         * When downloads are started, the deletes, the timestamp and the finish event are deferred
         * to AfterDownloads, so deletions happen only after every file arrived. Otherwise deletes
         * run here, lastUpdate is stored if present, and the sync finishes.
         */
        @Override
        public void onSuccess(JSONObject response) {
            boolean downloadInProgress = false;
            try {
                DralatecUtils.LogDebug(TAG, "(FilesRequestHandler) Got a success response from server with data: " + response.toString());
                if (response.has("download")) {
                    JSONArray downloadArray = response.getJSONArray("download");

                    try {
                        // True only when the download array is non-empty and threads were started;
                        // an empty array returns false and follows the delete-only path.
                        downloadInProgress = syncDownloadPackage(response, downloadArray);
                    } catch (Exception e) {
                        failDLCSync(DLCSyncErrorCodes.DOWNLOAD_ERROR, "So... assets sync had an error. Stopping here.");
                        return;
                    }
                }

                // On this path the timestamp is written only after every delete succeeded, so a
                // failed delete leaves the old lastUpdate for the next request.
                if (!downloadInProgress) { // if not syncing downloads
                    if (!syncDeletePackage(response)) {
                        failDLCSync(DLCSyncErrorCodes.DELETE_ERROR, "Failed to sync delete. Leaving last update time as is.");
                        return;
                    }

                    DralatecUtils.LogDebug(TAG, "Sync of delete completed (without waiting for downloads). Updating last update time");
                    if (response.has("lastUpdate")) {
                        long lastUpdate = response.getLong("lastUpdate");
                        String lastUpdatePackageKey = DLCConfig.keyLastUpdatePackage(DralatecDLC.this.mPackageId);
                        KeyValueStorage.setValue(lastUpdatePackageKey, "" + lastUpdate);
                    }
                }
            } catch (Exception e) {
                failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "General failure when syncing package. " + e.toString());
                return;
            }

            // Reached only when no downloads were started and no failure returned early; the
            // downloader path clears the flag in AfterDownloads instead.
            if (!downloadInProgress) {
                DralatecDLC.this.mSyncInProgress = false;
                fireSyncFinished();
            }
        }

        /**
         * A response with a status other than 200 is reported as SERVER_ERROR, and a 403 among
         * those also disables DLC. A null response, or a 200 that still failed, is reported as
         * GENERAL_ERROR with the handler's message.
         */
        @Override
        public void onFail(String errorMessage, HttpResponse response) {
            if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                int statusCode = response.getStatusLine().getStatusCode();
                failDLCSync(DLCSyncErrorCodes.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + statusCode);

                handleForbidden(response);

                return;
            }

            failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, errorMessage);
        }

        /**
         * Called while the request is being built, so mPackageId must already be set, which
         * startSync does before posting.
         */
        @Override
        public void addCustomJSONData(JSONObject payload) throws JSONException {
            addDLCPackageInfo(DralatecDLC.this.mPackageId, payload);
        }

        /**
         * Adds the package to the stored synced list, so later status checks include it, before
         * posting the finish event and reporting dlc_sync_finished.
         */
        private void fireSyncFinished() {
            List<String> finished = new ArrayList<String>();
            finished.add(DralatecDLC.this.mPackageId);
            updateStoredPackages(finished, null);

            DLCPackageSyncFinishedEvent event = new DLCPackageSyncFinishedEvent(DralatecDLC.this.mPackageId);
            BusProvider.getInstance().post(event);
            sendBaseDLCPackageEvent(event, EVENT_DLC_SYNC_FINISHED, null);
        }

        /**
         * Returns true when there is no delete key, or when every listed path was deleted. It
         * stops at the first path that resolves outside the files directory, that cannot be read,
         * or whose delete returns false, and files deleted before that point stay deleted.
         */
        private boolean syncDeletePackage(JSONObject response) {
            try {
                if (response.has("delete")) {
                    JSONArray deleteArray = null;
                    try {
                        deleteArray = response.getJSONArray("delete");
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "There was an error while trying to delete on sync. error: " + e.getMessage());
                        return false;
                    }
                    if (deleteArray != null) {
                        for (int i = 0; i < deleteArray.length(); i++) {
                            boolean deleteSucceeded = false;
                            try {
                                String deletePath = deleteArray.getString(i);
                                // Delete paths are relative to the app files directory and are
                                // checked after canonicalisation, so an entry like "../x" is
                                // refused before DLCUtils sees it.
                                File filesDir = DralatecApp.getAppContext().getFilesDir();
                                if (!isInsideFolder(filesDir, new File(filesDir, deletePath))) {
                                    DralatecUtils.LogError(TAG, "Delete path is outside of the application files folder: " + deletePath);
                                    return false;
                                }
                                deleteSucceeded = DLCUtils.deleteFileFromFS(deletePath);
                            } catch (JSONException e) {
                                DralatecUtils.LogError(TAG, "There was an error while trying to delete one file. error: " + e.getMessage());
                                return false;
                            }

                            if (!deleteSucceeded) {
                                return false;
                            }
                        }
                    }
                }
                return true;

            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Failed to delete files.");
                return false;
            }
        }

        /**
         * Prepares every target file first, then starts one thread per entry sharing a barrier
         * sized to the entry count. A non-empty download requires lastUpdate, and getLong throws
         * when it is missing. Any exception is logged and rethrown, so onSuccess reports
         * DOWNLOAD_ERROR.
         */
        private boolean syncDownloadPackage(JSONObject response, JSONArray downloadArray) throws Exception {
            try {
                if (downloadArray.length() > 0) {
                    long lastUpdate = response.getLong("lastUpdate");

                    File rootFolder = DralatecApp.getAppContext().getFilesDir();
                    File syncFolder = new File(rootFolder, "dralatec_sync");
                    for (int i = 0; i < downloadArray.length(); i++) {
                        String localUrl = downloadArray.getJSONObject(i).getString("localUrl");
                        // This swaps only the first "dralatec" for the temp root. For example,
                        // "dralatec/dlc/p1/a.png" becomes "dralatec_sync/dlc/p1/a.png". replaceFirst
                        // treats its first argument as a regex.
                        String localPath = localUrl.replaceFirst("dralatec", "dralatec_sync");
                        File file = new File(rootFolder, localPath);
                        // Any entry resolving outside dralatec_sync aborts the whole download before
                        // any thread starts.
                        if (!isInsideFolder(syncFolder, file)) {
                            throw new IOException("Local path is outside of the sync folder: " + localUrl);
                        }
                        // Strips the file name to get its parent directory. Example:
                        // ".../files/dralatec_sync/dlc/p1/a.png" gives
                        // ".../files/dralatec_sync/dlc/p1", which mkdirs then creates.
                        String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
                        File folder = new File(path);
                        folder.mkdirs();
                        // Leaves an empty file in place for each entry before any thread runs, so
                        // each downloader only has to open and overwrite its own file.
                        file.createNewFile();
                    }

                    AfterDownloads afterDownloads = new AfterDownloads(lastUpdate, response);
                    // The parties equal the entry count, so AfterDownloads runs exactly once,
                    // after the last downloader reaches await, whether it succeeded or not.
                    CyclicBarrier downloaderBarrier = new CyclicBarrier(downloadArray.length(), afterDownloads);
                    for (int i = 0; i < downloadArray.length(); i++) {
                        new Thread(new AsyncFileDownloader(downloaderBarrier, downloadArray.getJSONObject(i), afterDownloads), "Downloader " + i).start();
                    }
                    return true;
                }
                return false;
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: " + e.getMessage());
                throw e;
            }
        }

        /**
         * Barrier action for a sync's downloads. It runs on the last downloader thread to arrive,
         * and CyclicBarrier makes every iFailed call that came before await visible to it.
         */
        private class AfterDownloads implements Runnable {
            private String TAG = "DRALATEC AfterDownloads";
            private long mLastUpdate;
            private JSONObject mDlcPackageJSON;
            /**
             * Starts true, and any downloader that calls iFailed turns it false; one failed file
             * fails the whole sync.
             */
            private boolean mDownloadSuccess = true;

            public AfterDownloads(long lastUpdate, JSONObject pkgJson) {
                mLastUpdate = lastUpdate;
                mDlcPackageJSON = pkgJson;
            }

            /**
             * On full success it runs the deletes, stores the timestamp and copies dralatec_sync
             * over dralatec. On any failure it leaves the timestamp unchanged, so the next request
             * still uses the old lastUpdate. The temp tree is removed either way, and the
             * in-progress flag is cleared before the finish or failure event is fired.
             */
            public void run() {
                try {
                    boolean success = true;
                    String errorMessage = null;
                    DLCSyncErrorCodes errCode = DLCSyncErrorCodes.GENERAL_ERROR;
                    if (mDownloadSuccess) {
                        DralatecUtils.LogDebug(TAG, "Successfully downloaded assets. Syncing delete.");

                        // Deletes run only after all downloads succeeded. Then the timestamp is
                        // stored and the temp tree is copied over dralatec.
                        if (syncDeletePackage(mDlcPackageJSON)) {
                            DralatecUtils.LogDebug(TAG, "Sync of delete completed (after download). Updating last update time.");
                            String lastUpdatePackageKey = DLCConfig.keyLastUpdatePackage(DralatecDLC.this.mPackageId);
                            KeyValueStorage.setValue(lastUpdatePackageKey, mLastUpdate + "");
                            // The copy happens only after deletes and the timestamp succeed, so a
                            // failed delete leaves the live dralatec tree without the new files.
                            DLCUtils.copyOnFS("dralatec_sync", "dralatec", true);
                        } else {
                            errCode = DLCSyncErrorCodes.DELETE_ERROR;
                            success = false;
                            errorMessage = "Failed to sync delete. Leaving last update time as is.";
                        }
                    } else {
                        errCode = DLCSyncErrorCodes.DOWNLOAD_ERROR;
                        success = false;
                        errorMessage = "Not all downloads finished. Leaving last update time as is.";
                    }

                    // A failed removal is only logged and does not change the outcome; startSync
                    // clears this tree again before the next sync.
                    if (!DLCUtils.deleteRecursiveFromFS("dralatec_sync")) {
                        DralatecUtils.LogDebug(TAG, "Unable to delete temp dlc sync folder");
                    }

                    mSyncInProgress = false;
                    if (success) {
                        fireSyncFinished();
                    } else {
                        fireDLCSyncFailed(errCode, errorMessage);
                    }
                } catch (Exception e) {
                    failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "Unable to finalize sync: " + e.getLocalizedMessage());
                }
            }

            /**
             * Called by each failing downloader before it awaits the barrier; writing false
             * repeatedly gives the same result as writing it once.
             */
            public void iFailed() {
                mDownloadSuccess = false;
            }
        }

        /**
         * Downloads one entry's downloadUrl into its prepared file under dralatec_sync. It always
         * awaits the shared barrier, so the finalizer runs even when this download fails.
         */
        private class AsyncFileDownloader implements Runnable {

            private static final String TAG = "DRALATEC AsyncFilesDownloader";
            private CyclicBarrier mBarrier;
            private AfterDownloads mAfterDownloads;
            private JSONObject mUrlObject;

            public AsyncFileDownloader(CyclicBarrier barrier, JSONObject urlObject, AfterDownloads afterDownloads) {
                mBarrier = barrier;
                mUrlObject = urlObject;
                mAfterDownloads = afterDownloads;
            }

            /**
             * fail starts true, so any exception not listed below still reaches finally marked as
             * failed.
             */
            public void run() {
                // stays set unless the download completes
                boolean fail = true;
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    String downloadUrl = mUrlObject.getString("downloadUrl");
                    String localUrl = mUrlObject.getString("localUrl");
                    localUrl = localUrl.replaceFirst("dralatec", "dralatec_sync");
                    File appRoot = DralatecApp.getAppContext().getFilesDir();
                    File file = new File(appRoot, localUrl);
                    // Repeats the rewrite and the containment check from the preparation loop, so
                    // this thread writes only inside dralatec_sync.
                    if (!isInsideFolder(new File(appRoot, "dralatec_sync"), file)) {
                        throw new IOException("Local path is outside of the sync folder: " + localUrl);
                    }
                    DralatecUtils.LogDebug(TAG, "Downloading " + localUrl + " ...");
                    HttpResponse response = client.execute(new HttpGet(downloadUrl));
                    // A null response or any status other than 200 counts as a failure, and the
                    // placeholder file stays empty.
                    if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        fail = true;
                        DralatecUtils.LogError(TAG, "Got a server error or status code different than 200 or no response: " + (response != null ? response.getStatusLine().getStatusCode() : -1));
                    } else {
                        // Opening the FileOutputStream truncates the placeholder; both streams are
                        // closed even if the copy throws.
                        try (InputStream fileStream = response.getEntity().getContent();
                             FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            byte[] buf = new byte[1024];

                            int len;
                            // Copies in 1024-byte chunks until read returns no more bytes.
                            while ((len = fileStream.read(buf)) > 0) {
                                fileOutputStream.write(buf, 0, len);
                            }
                        }

                        DralatecUtils.LogDebug(TAG, "Finished downloading " + localUrl);
                        fail = false;
                    }
                } catch (FileNotFoundException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                    fail = true;
                } catch (ClientProtocolException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                    fail = true;
                } catch (IOException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                    fail = true;
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                    fail = true;
                } finally {
                    // The client is released before the barrier wait, so its connections do not
                    // stay open while other downloads finish.
                    client.getConnectionManager().shutdown();
                    try {
                        // Failure is recorded before await so the barrier action sees it; a thread
                        // that is interrupted or finds the barrier broken only logs.
                        if (fail) {
                            mAfterDownloads.iFailed();
                        }
                        mBarrier.await();
                    } catch (InterruptedException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    } catch (BrokenBarrierException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Collects the results of one status check across its checker threads. The collector methods
     * are synchronized because the threads report concurrently, and run acts as the barrier action
     * once all of them have reported.
     */
    private class AfterPackagesChecked implements Runnable {
        private static final String TAG = "DRALATEC AfterPackagesChecked";
        private List<String> updatedPackages = new ArrayList<>();
        private List<String> deletedPackages = new ArrayList<>();
        private boolean shouldShutdown = false;

        /**
         * A 403 from any package takes precedence: DLC is disabled and no status event is posted,
         * even if other packages reported updates or deletions.
         */
        @Override
        public void run() { // called after all the threads finish
            if (shouldShutdown) {
                DralatecDLC.this.shutdown();
                return;
            }

            // The "more" flag is true only when at least one package has updates. Example: updated
            // [p1] with deleted [p2] gives more=true and removes p2 from the stored list.
            DralatecDLC.this.fireDLCPackagesStatus(!updatedPackages.isEmpty(), updatedPackages, deletedPackages);
        }

        public synchronized void packageUpdated(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " has updates");
            updatedPackages.add(packageId);
        }

        public synchronized void packageDeleted(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " was deleted");
            deletedPackages.add(packageId);
        }

        public synchronized void flagShutdown() {
            shouldShutdown = true;
        }
    }

    /**
     * This is an asynchronous thread for checking whether a DLC package has updates.
     * The check is performed by this thread's run method, which sends an HTTP request
     * to the DRALATEC server, with the package's data.
     * A 404 response marks the package as deleted, a 403 response flags DLC for shutdown.
     */
    private class AsyncChangesChecker implements Runnable {
        private static final String TAG = "DRALATEC AsyncChangesChecker";

        private CyclicBarrier mBarrier;
        private AfterPackagesChecked mAfterChecked;
        private String mPackageId;

        public AsyncChangesChecker(CyclicBarrier barrier, String packageId, AfterPackagesChecked afterChecked) {
            mBarrier = barrier;
            mAfterChecked = afterChecked;
            mPackageId = packageId;
        }

        /**
         * Maps the dlc/files reply to exactly one outcome: 200 with changes marks the package
         * updated, 404 deletes it locally and marks it deleted, and 403 flags shutdown. Any other
         * status, a null response, a parse error or a null payload reports nothing. Every path,
         * including the early return, reaches finally and awaits the barrier, so the check always
         * completes.
         */
        @Override
        public void run() {
            boolean hasChanges = false;
            boolean packageForDeletion = false;
            boolean shouldShutdown = false;
            try {
                JSONObject payload = HighwayUtils.generateDefaultHighwayJSON();

                if (payload == null) {
                    return;
                }

                // Each thread sends its own package id, file list and lastUpdate, so the server
                // answers per package.
                addDLCPackageInfo(mPackageId, payload);

                String url = HighwayConfig.getInstance().getFullServicesUrl("dlc/files");
                HttpResponse response = NetUtils.post(payload, url);

                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // A 200 with empty download and delete arrays counts as unchanged, and nothing
                    // is reported for that package.
                    if (statusCode == HttpStatus.SC_OK) {
                        String sRes = EntityUtils.toString(response.getEntity());
                        DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + sRes);
                        JSONObject responseJson = new JSONObject(sRes);
                        hasChanges = packageHasChanges(responseJson);
                    } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                        packageForDeletion = true;
                    } else {
                        if (statusCode == HttpStatus.SC_FORBIDDEN) {
                            shouldShutdown = true;
                            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, DLC will shutdown!");
                        }
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, e.toString());
            } finally {
                try {
                    if (hasChanges) {
                        mAfterChecked.packageUpdated(mPackageId);
                    } else if (packageForDeletion) {
                        // Removes the package's local dralatec/dlc/<id> tree before reporting, and
                        // the status event then drops the id from the stored synced list.
                        DLCUtils.deleteRecursiveFromFS(getPackageRelativePath(mPackageId));
                        mAfterChecked.packageDeleted(mPackageId);
                    } else if (shouldShutdown) {
                        mAfterChecked.flagShutdown();
                    }

                    // Awaited after reporting so the collector holds this package's result before
                    // the barrier action reads the lists.
                    mBarrier.await();
                } catch (InterruptedException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (BrokenBarrierException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Holds the lazily created instance returned by getInstance.
     */
    private static DralatecDLC sInstance = null;
}
