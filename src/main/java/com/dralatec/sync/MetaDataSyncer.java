/*
 * Syncs the app's meta-data with the server in two stages: start() marks a sync as running, fires
 * the started event and runs AsyncMetaDataSyncer, which collects each DralatecSync component's
 * info, posts it and keeps the JSON reply. tryFinalizeMetaDataSync then hands that reply to the
 * components, but only when no unready component has data waiting in it; otherwise the reply is
 * kept so a later finalizeSync() can retry. Success sets the synced flag and posts the finished
 * event that DralatecSync uses to begin state sync. A 403 disables the syncer for the life of the
 * instance. The flags are volatile because the background task writes them.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.MetaDataSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class that is responsible for syncing the application's meta-data with
 * the Dralatec server. The meta-data is contained in several sync components:
 *      - core
 *      - store
 *      - leveling
 */
public class MetaDataSyncer {

    private static final String TAG = "DRALATEC MetaDataSyncer";

    /** Constants **/
    private static final String META_DATA_SYNC_REL_URL = "hotlanes/meta";

    // Events
    public static final String EVENT_META_SYNC_STARTED = "meta_sync_started";
    public static final String EVENT_META_SYNC_FINISHED = "meta_sync_finished";
    public static final String EVENT_META_SYNC_FAILED = "meta_sync_failed";

    /** Members **/
    private static MetaDataSyncer sInstance = null;

    /**
     * Guards against overlapping runs: set in start() under the lock and cleared by the task on
     * every exit path.
     */
    private volatile boolean mSyncingMetaData = false;
    /**
     * Read by DralatecSync to decide whether to finalize again or to start state sync after a UID
     * change.
     */
    private volatile boolean mMetadataSynced = false;
    /**
     * Set only by shutdown() and never cleared, so isReady() refuses all later work.
     */
    private volatile boolean mIsDisabled = false;

    /**
     * Server reply waiting to be applied; null before any reply and again after a successful
     * finalize, kept when finalizing is deferred or fails.
     */
    private volatile JSONObject mLastServerData= null;

    /**
     * Lazily creates the single instance under the class lock.
     */
    public static MetaDataSyncer getInstance() {
        synchronized (MetaDataSyncer.class) {
            if (sInstance == null) {
                sInstance = new MetaDataSyncer();
            }
        }
        return sInstance;
    }

    /**
     * Private Ctor, use {@link #getInstance()}.
     */
    private MetaDataSyncer() {
    }

    public synchronized void start() {
        DralatecUtils.LogDebug(TAG, "Starting meta-data sync...");

        // A start() while the task is still running returns here without effect.
        if (!isReady()) {
            return;
        }

        mSyncingMetaData = true;
        fireMetaDataSyncStarted();
        HighwayUtils.asyncTaskExecute(new AsyncMetaDataSyncer());
    }

    private boolean isReady() {
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since it's disabled");
            return false;
        }

        if (mSyncingMetaData) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since meta-data is syncing");
            return false;
        }

        return true;
    }

    /**
     * Retry path for a reply whose finalize was deferred; refused while a network call is running,
     * since that task finalizes on its own.
     */
    public synchronized void finalizeSync() {
        DralatecUtils.LogDebug(TAG, "Finalizing meta-data sync...");

        if (!isReady()) {
            return;
        }

        tryFinalizeMetaDataSync();
    }

    public synchronized boolean isMetaDataSynced() {
        return mMetadataSynced;
    }

    /**
     * Not a public method. Used only internally to decide whether or not all conditions to finalize
     * meta-data sync are met and finalize the process. if not, abort.
     *
     */
    private void tryFinalizeMetaDataSync() {
        // Locks the same monitor as start() and finalizeSync(), because the background task also
        // calls this method.
        synchronized (this) {
            DralatecUtils.LogDebug(TAG, "Trying to finalize meta-data sync...");

            if (mLastServerData == null) {
                DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since there is no data from the server");
                return;
            }

            Collection<ISyncComponent> syncComponents = DralatecSync.getInstance().getSyncComponents();

            boolean processCheckFailed = false;
            // An unready component blocks finalizing only if the reply holds data for it; for
            // example, an unready store component with nothing in the reply lets the sync go on.
            for (ISyncComponent syncComponent : syncComponents) {
                if (!syncComponent.isReadyToMetaDataSync()) {
                    if (syncComponent.hasMetaDataToSync(mLastServerData)) {
                        processCheckFailed = true;
                        break;
                    }
                }
            }

            if (processCheckFailed) {
                DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since not all components are ready");
                return;
            }

            // Second pass runs only after every component has passed the check above.
            List<String> componentsUpdated = new ArrayList<String>();
            for (ISyncComponent syncComponent : syncComponents) {
                ISyncComponent.ProcessResult result = syncComponent.tryProcessMetaData(mLastServerData);
                // Aborting here keeps mLastServerData and leaves mMetadataSynced false; components
                // earlier in the loop have already processed their part.
                if (result == ISyncComponent.ProcessResult.FAILED) {
                    fireMetaDataSyncFailed(MetaDataSyncErrorCode.UPDATE_MODEL_ERROR, "Unable to update meta data for " + syncComponent.getComponentName());
                    return;
                } else if (result == ISyncComponent.ProcessResult.FINISHED_UPDATED) {
                    componentsUpdated.add(syncComponent.getComponentName());
                    syncComponent.onPostMetaDataSync();
                }
            }

            mMetadataSynced = true;
            // Clearing the reply makes a later finalizeSync() stop at the null check instead of
            // applying the same data twice.
            mLastServerData = null;

            fireMetaDataSyncFinished(componentsUpdated);
        }
    }

    /**
     * Shuts down the metadata sync which means it won't work for the duration of the current session.
     * Usually, we shut it down if we get a 403 from the server.
     *
     */
    private void shutdown() {
        // Runs on the background task's thread, from the 403 branch.
        DralatecUtils.LogDebug(TAG, "Shutting down meta data sync!");
        mSyncingMetaData = false;
        mMetadataSynced = false;
        mIsDisabled = true;
        // DralatecSync turns off its meta-data flag and tries to start state sync, which would
        // otherwise wait for a finished event that never comes.
        DralatecSync.getInstance().onMetaDataSyncShutdown();
    }

    private void fireMetaDataSyncStarted() {
        DralatecUtils.LogDebug(TAG, "Meta data sync started!");

        BusProvider.getInstance().post(new MetaDataSyncStartedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_STARTED, new JSONObject());
    }

    private void fireMetaDataSyncFinished(List<String> componentsUpdated) {
        DralatecUtils.LogDebug(TAG, "Meta data synced successfully!");

        BusProvider.getInstance().post(new MetaDataSyncFinishedEvent(componentsUpdated));
        DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_FINISHED, new JSONObject());
    }

    private void fireMetaDataSyncFailed(MetaDataSyncErrorCode errorCode, String errorMessage) {
        DralatecUtils.LogError(TAG, "Meta data sync failed (" + errorCode + "): " + errorMessage);

        BusProvider.getInstance().post(new MetaDataSyncFailedEvent(errorCode, errorMessage));
        // The failed event is still sent if adding the error code throws, only with an empty
        // extra.
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_META_SYNC_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_FAILED, extra);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncMetaDataSyncer extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            // Runs the whole network round trip off the main thread.
            syncMetaData();
            return null;
        }

        private void syncMetaData() {
            // This early return is outside the try/finally, so the running flag is cleared here by
            // hand.
            if (!NetworkStateReceiver.isNetworkAvailable()) {
                fireMetaDataSyncFailed(MetaDataSyncErrorCode.SERVER_ERROR, "Unable to perform sync since network is unavailable");
                mSyncingMetaData = false;
                return;
            }

            try {
                // Components append their sync info to this base JSON before it is posted.
                JSONObject metaData = HighwayUtils.generateDefaultHighwayJSON();

                // collect information from all sync components that wants to sync
                // and add it to the meta data
                for (ISyncComponent syncComponent : DralatecSync.getInstance().getSyncComponents()) {
                    syncComponent.addMetaDataSyncInfo(metaData);
                }

                // make the network call
                HttpResponse response = NetUtils.post(metaData, HighwayConfig.getInstance().getFullServicesUrl(META_DATA_SYNC_REL_URL));
                // A null response and any status other than 200 both fall to the error branch.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseText = EntityUtils.toString(response.getEntity());
                    DralatecUtils.LogDebug(TAG, "(AsyncMetaDataSyncer) Got a success response from server with data: " + responseText);
                    // A body that is not valid JSON throws here and is reported as GENERAL_ERROR
                    // by the catch.
                    mLastServerData = new JSONObject(responseText);

                    // Called while mSyncingMetaData is still true; the finally block clears it
                    // after finalizing returns.
                    tryFinalizeMetaDataSync();
                } else {
                    // Some error

                    int status = -1;
                    if (response != null) {
                        // Stays -1 when there was no response, so the message reads "...no
                        // response: -1" and the 403 check below cannot match.
                        status = response.getStatusLine().getStatusCode();
                    }

                    fireMetaDataSyncFailed(MetaDataSyncErrorCode.SERVER_ERROR,
                            "Got a server error or status code different than 200 or no response: " + status);

                    if (status == HttpStatus.SC_FORBIDDEN) {
                        /** This appKey is forbidden from working with meta data syncing, so we can't work with meta data sync
                         *  and we have to shutdown the whole meta data sync service for the duration of this session
                         */
                        DralatecUtils.LogError(TAG, "This application is not allowed to meta data sync, shutting down meta data sync!");
                        // Sets mIsDisabled, so every later start and finalizeSync is refused by
                        // isReady, and tells DralatecSync so it can move on to state sync.
                        shutdown();
                    }
                }
            } catch (Exception e) {
                fireMetaDataSyncFailed(MetaDataSyncErrorCode.GENERAL_ERROR, "Unable to sync meta data " + e.getLocalizedMessage());
            } finally {
                // Clears the running flag after success, server error or exception, so a later
                // start() can run again unless shutdown() disabled it.
                mSyncingMetaData = false;
            }
        }
    }
}
