/*
 * Keeps the state of the registered sync components in step with a remote state service and relays
 * live events to it, persisting enough in KeyValueStorage to survive restarts. sync() runs
 * startSyncStrategy, which uses the UID history to choose between pushing local state and pulling
 * the remote one through AsyncStateSyncer. That task posts to the connect endpoint and reads the
 * remote "state" and the "needed" list. It then either overwrites local state or, when live events
 * were cached, compares the remote state with a dump taken when caching began and hands real
 * conflicts to DralatecSync's resolver. sendEvent sends directly only while the state is synced
 * and the cache is empty; otherwise events join mLiveEventsCache, which processCache drains one at
 * a time through AsyncLiveEventSender, while mSomeoneIsSyncing blocks overlapping runs and an HTTP
 * 403 shuts everything down.
 */
package com.dralatec.sync;

import static com.dralatec.DralatecUtils.LogDebug;
import static com.dralatec.DralatecUtils.LogError;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the local state of the sync components with the State Sync services and sends
 * live events to them.
 */
public class StateSyncer {

    private static final String TAG = "DRALATEC StateSyncer"; //used for Log messages

    /**
     * Keys read from the connect response: "needed" lists entries the server asks the client to
     * send, and "state" holds the remote state object.
     */
    private static final String SYNC_NEEDED_JSON = "needed";
    private static final String SYNC_STATE_JSON = "state";

    private static final String DB_KEY_DRALATEC_UID = "dralatec.sync.uid"; //the uid is saved with this key on local storage
    /**
     * Holds a JSON snapshot of the local state, taken when live events start being cached or the
     * network drops; conflict handling compares the remote state against it.
     */
    private static final String DB_KEY_STATE_DUMP = "dralatec.sync.state.dump";
	/**
	 * Any non-empty value stored under this key means a social UID has been seen before; see
	 * loadSocialUIDArrived.
	 */
	private static final String DB_KEY_SOCIAL_UID_ARRIVED = "dralatec.sync.social.uid.arrived";
	/**
	 * Stores HighwayUidType.getValue() as a decimal string, which loadUID parses back.
	 */
	private static final String DB_KEY_DRALATEC_UID_TYPE = "dralatec.sync.uid.type";

    private static StateSyncer sInstance = null;

    private boolean mIsDisabled = false; //used if user is not allowed to use state sync
    /**
     * Guard against overlapping runs: set by sync and resetState, checked in isReady, and cleared
     * at the end of every completion path, including the conflict resolver callback.
     */
    private boolean mSomeoneIsSyncing = false;
    /**
     * While false, sendEvent caches events instead of sending them and processCache does nothing.
     */
    private boolean mStateSynced = false; // has state been synced on server
    /**
     * Set the first time the state is marked synced and cleared on network disconnect or shutdown;
     * startSyncStrategy uses it to choose the social re-login branch.
     */
    private boolean mSyncedInSession = false;
    /**
     * Single-consumer lock for draining mLiveEventsCache; taken in processCache and released by
     * AsyncLiveEventSender when a send finishes.
     */
    private boolean mIsProcessingCache = false;
    /**
     * Events that could not be sent right away wait here until processCache sends them.
     */
    private CacheStorage mLiveEventsCache = null;

	/**
	 * Loaded from storage in the constructor; after that it is only ever set to true.
	 */
	private boolean mSocialUIDArrived;
    /**
     * UID and type from the last saveUID call; a null UID means none was ever saved, which
     * isUidChanged treats as no change.
     */
    private String mSavedUID = null;
	private HighwayUidType mSavedUIDType = null;

    /**
     * Names under which each milestone is also reported through DralatecHighway.sendEvent.
     */
    public static final String STATE_SYNC_STARTED = "state_sync_started";
    public static final String STATE_SYNC_FAILED = "state_sync_failed";
    public static final String STATE_SYNC_FINISHED = "state_sync_finished";
    public static final String STATE_RESET_STARTED = "state_reset_started";
    public static final String STATE_RESET_FAILED = "state_reset_failed";
    public static final String STATE_RESET_FINISHED = "state_reset_finished";

    /**
     * Paths relative to the services base; the connect and live paths are resolved with
     * HighwayConfig.getFullServicesUrl, and the send and reset paths are passed to
     * postCustomServicesRequest.
     */
    private static final String STATE_SYNC_REL_URL = "hotlanes/state";
    private static final String STATE_SYNC_LIVE_EVENT_URL = "hotlanes/state/live";
    private static final String STATE_SYNC_CONNECT_URL = "hotlanes/state/connect";
    private static final String STATE_SYNC_SEND_DATA_URL = "hotlanes/state/send";
    private static final String STATE_SYNC_RESET_URL = "hotlanes/state/reset";

    /**
     * Creates the single instance lazily under the class lock, so concurrent first callers share
     * one object.
     */
    public static StateSyncer getInstance() {
        synchronized (StateSyncer.class) {
            if (sInstance == null) {
                sInstance = new StateSyncer();
            }
        }
        return sInstance;
    }

    /**
     * Reads the persisted UID, UID type and social flag up front, so isUidChanged still detects a
     * UID change across app restarts.
     */
    private StateSyncer() {
        mLiveEventsCache = new CacheStorage("SYNCLiveEvents", "sync.event.");
        loadUID();
		loadSocialUIDArrived();
    }

    /**
     * Starts a full sync if isReady allows it. Marking the state unsynced first makes sendEvent
     * and processCache cache events instead of sending them until the sync marks it synced again.
     */
    public synchronized void sync() {
        if (!isReady()) return;

        setStateSynced(false);
        mSomeoneIsSyncing = true;

        startSyncStrategy();
    }

    /**
     * Sends the given event with extra information to the live reporting service.
     * This doesn't make sure that the event actually arrived at the server; if it can't be sent
     * now (for example when the user is offline) it is saved in the local cache and sent later.
     *
     * @param eventName  the event name
     * @param eventExtra extra information to send with the event, may be null
     */
    public void sendEvent(final String eventName, final JSONObject eventExtra) {
        if (mIsDisabled) {
            LogError(TAG, "Unable to send state sync event, since state sync is disabled");
            return;
        }

        LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: " + eventExtra);
        // Building the event and choosing its route run on a new thread, so the caller never waits
        // on storage or the network.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject eventDict = buildEventJSON(eventName, eventExtra);
                if (eventDict == null) {
                    LogError(TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }

                // A direct send needs an empty cache, a synced state and a UID, so a new event
                // never goes out ahead of cached ones; in every other case it is cached and
                // processCache is tried at once.
                if (mLiveEventsCache.isEmpty() && mStateSynced &&
                        !TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
                    HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), eventDict, false);
                } else {
                    putToCache(eventDict, true);
                }
            }
        });
        thread.start();
    }

    /**
     * Reset requires a synced state and a UID. It asks the server to reset; on success it clears
     * every component locally and pushes that cleared state, firing the finished event once the
     * push completes.
     */
    public synchronized void resetState() {
        if (!isReady() || !mStateSynced) {
            LogDebug(TAG, "Unable to reset state, since either not ready or state is not synced");
            return;
        }

        mSomeoneIsSyncing = true;
        fireStateResetStarted();

        HighwayUtils.postCustomServicesRequest(STATE_SYNC_RESET_URL, new HighwayUtils.ICustomRequestHandler() {
            @Override
            public void addCustomJSONData(JSONObject object) throws JSONException {
                // no extra data is sent with a reset request
            }

            @Override
            public void onSuccess(JSONObject response) {
                clearCurrentState();
                sendCurrentStateToServer(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the push whether it succeeds or fails, because the
                        // single-Runnable overload uses it for both outcomes.
                        fireStateResetFinished();
                    }
                });
            }

            @Override
            public void onFail(String errorDescription, HttpResponse response) {
                // Every failure releases the guard so a later reset or sync can start; a 403 also
                // shuts state sync down through handleForbidden.
                fireStateResetFailed(StateSyncErrorCode.SERVER_ERROR, errorDescription);
                handleForbidden(response);
                mSomeoneIsSyncing = false;
            }
        });
    }

    /**
     * Called on connectivity loss. Marking the state unsynced routes later events into the cache,
     * clearing mSyncedInSession makes the next sync count as a new session, and saveDump snapshots
     * the current state unless a snapshot already exists.
     */
    public void networkDisconnected() {
        if (mIsDisabled) {
            LogError(TAG, "Unable process network disconnection, since state sync is disabled");
            return;
        }

        mSyncedInSession = false;
        mSomeoneIsSyncing = false;
        setStateSynced(false);

        saveDump();
    }

    /**
     * Checks disabled, then already running, then missing UID; both sync and resetState rely on
     * it, and its UID check is what lets isUidChanged call equals on a non-empty UID.
     */
    private synchronized boolean isReady() {
        if (mIsDisabled) {
            LogError(TAG, "Unable to start operation, since sync it's disabled");
            return false;
        }

        if (mSomeoneIsSyncing) {
            LogDebug(TAG, "Couldn't start operation, since sync already running");
            return false;
        }

        if (TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
            LogDebug(TAG, "Unable to start operation without a UID, waiting for connection");
            return false;
        }

        return true;
    }

    /**
     * Chooses push or pull from the UID history. A UID changed to a device-only one pushes local
     * state; social to social clears local state and pulls; any other change pulls. With an
     * unchanged UID, an earlier social login, a synced session and a connected social account,
     * local state is cleared and pushed; otherwise it pulls.
     */
    private synchronized void startSyncStrategy() {

        fireStateSyncStarted();

        if (isUidChanged()) {
			// Captured before saveUID overwrites mSavedUIDType, because the branch below needs the
			// type of the old UID.
			final HighwayUidType previousUidType = mSavedUIDType;
            saveUID();
            if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.DEVICE_ONLY) {
                LogDebug(TAG, "Got a device uid while having a UID already");
                // just send current state as it is since device_only means no need to resolve
                // conflict
                sendCurrentStateToServer(new Runnable() {
                    @Override
                    public void run() {
                        fireStateSyncFinishedNoneUpdated();
                    }
                });
            }
            else {
				// it's either a social uid or a developer defined uid
	            // if a social uid was used before
	            if (previousUidType == HighwayUidType.SOCIAL) {
		            // if a social uid is used now and there's a change, there's a remote state
		            // per social account, and local save is just cache
		            if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL) {
			            // in this case we clear the local state, so that the server state is pulled
						clearCurrentState();
		            }
	            }

	            // AsyncStateSyncer pulls the remote state, and it, not this method, clears
	            // mSomeoneIsSyncing on these paths.
	            refreshState();
            }
        } else {
            /**
             * if it's the first time the user is ever here, we want to get his dralatec UID and state
             * saved on our device.
             */
            if (TextUtils.isEmpty(mSavedUID)) {
                // First run ever: mSavedUID is null, so isUidChanged returned false, and this
                // stores the current UID as the baseline.
                saveUID();
            }

            /**
             * If the social uid already arrived, we already synced in this session and a social
             * uid is used while connected to the social network, the local state is cleared and
             * then sent to the server.
             */
			if (hasSocialUIDArrived() && mSyncedInSession &&
                    DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL &&
		            DralatecHighway.getInstance().isSocialConnect()) {

				// The cleared state is what gets pushed, so the server copy is overwritten with it
				// and every component is reported updated.
				clearCurrentState();
                sendCurrentStateToServer(new Runnable() {
                    @Override
                    public void run() {
                        fireStateSyncFinishedAllUpdated();
                    }
                });
            }
			/**
			 * otherwise we pull the remote state.
			 */
            else {
                refreshState();
            }
        }

		// Flagged only after the branch above, so hasSocialUIDArrived inside this call reflects
		// earlier syncs, not the current one.
		if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL) {
			flagSocialUIDArrived();
		}
    }

    /**
     * Asks each registered component to drop its local state; callers then push or pull.
     */
    private void clearCurrentState() {
        LogDebug(TAG, "Clearing local state!");
        Collection<ISyncComponent> components = DralatecSync.getInstance().getSyncComponents();
        for(ISyncComponent component : components) {
            component.clearState();
        }
    }

    private void sendCurrentStateToServer() {
        sendCurrentStateToServer(null, null);
    }

    /**
     * Passes one Runnable for both outcomes, so the caller is notified whether the push succeeds
     * or fails.
     */
    private void sendCurrentStateToServer(final Runnable onFinished) {
        sendCurrentStateToServer(onFinished, onFinished);
    }

    /**
     * Snapshots local state and starts the upload, then at once purges cached events, marks the
     * state synced (which also deletes the dump) and releases the guard; none of these steps wait
     * for the server's answer.
     */
    private void sendCurrentStateToServer(final Runnable onSuccess, final Runnable onError) {
        JSONObject state = getCurrentState();
        LogDebug(TAG, "Overriding state on server and clearing events " + state);
        sendStateToServer(state, onSuccess, onError);
        mLiveEventsCache.purge();
        setStateSynced(true);
        mSomeoneIsSyncing = false;
    }

    /**
     * Runs the pull as an AsyncTask so the network call stays off the caller's thread.
     */
    private void refreshState() {
        HighwayUtils.asyncTaskExecute(new AsyncStateSyncer());
    }

    /**
     * Persists the current UID and its type together; the type is stored as its numeric value so
     * loadUID can parse it back.
     */
    private void saveUID() {
        mSavedUID = DralatecHighway.getInstance().getDralatecUID();
        KeyValueStorage.setValue(DB_KEY_DRALATEC_UID, mSavedUID);
		mSavedUIDType = DralatecHighway.getInstance().getUIDType();
		KeyValueStorage.setValue(DB_KEY_DRALATEC_UID_TYPE, String.valueOf(mSavedUIDType.getValue()));
    }

    /**
     * Loads the stored UID of the user (if exists and not null).
     */
    private void loadUID() {
        String uid = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID);
        if (!TextUtils.isEmpty(uid)) {
            mSavedUID = uid;
	        String type = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID_TYPE);
	        if (!TextUtils.isEmpty(type)) {
		        try {
			        // NumberFormatException from parseInt is an IllegalArgumentException, so a
			        // non-numeric stored type also ends up here, leaving the type null while the
			        // UID is still loaded.
			        mSavedUIDType = HighwayUidType.valueOf(Integer.parseInt(type));
		        } catch (IllegalArgumentException e) {
					mSavedUIDType = null;
			        LogDebug(TAG, e.getLocalizedMessage());
		        }
	        }
        }
    }

    /**
     * Keeps only the first snapshot: an existing dump is left untouched, so it still shows the
     * state from when caching began or the network first dropped.
     */
    private void saveDump() {
        if (isStateDumped()) return;

        JSONObject state = getCurrentState();
        LogDebug(TAG, "Saving state dump " + state.toString());
        KeyValueStorage.setValue(DB_KEY_STATE_DUMP, state.toString());
    }

    /**
     * Moves each needed key with the "sync." prefix from dumpJSON into a new object, changing
     * dumpJSON. Example: needed ["sync.gold","other"] with dump {"gold":5,"xp":2} returns
     * {"gold":5} and leaves {"xp":2}; "other" is skipped because it lacks the prefix.
     */
    private JSONObject removeNeeded(JSONObject dumpJSON, JSONArray needed) {
        JSONObject neededJSON = new JSONObject();


        for (int i = 0; i < needed.length(); i++) {
            try {
                String neededStr = needed.getString(i);
                if (neededStr.startsWith("sync.")) {
                    // replace removes every occurrence of "sync." in the entry, not only the
                    // leading one.
                    neededStr = neededStr.replace("sync.", "");
                    Object removed = dumpJSON.remove(neededStr);
                    if (removed != null) {
                        neededJSON.put(neededStr, removed);
                    }
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped; the rest of the array is still
                // processed.
                LogDebug(TAG, "Unable to parse needed from server: " + e.getLocalizedMessage());
            }
        }

        return neededJSON;
    }

    /**
     * Each component writes its own part into one shared object, which is the form both sent to
     * the server and compared during conflict checks.
     */
    private JSONObject getCurrentState() {
        JSONObject state = new JSONObject();
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            component.applyStateToJSON(state);
        }
        return state;
    }

    /**
     * Reads and deletes the dump in one step, so at most one conflict check consumes it. Returns
     * null when none is stored or it fails to parse; the key is deleted in both cases.
     */
    private JSONObject removeDump() {
        JSONObject dumpJSON = null;
        String dumpRaw = KeyValueStorage.getValue(DB_KEY_STATE_DUMP);

        if (!TextUtils.isEmpty(dumpRaw)) {
            try {
                dumpJSON = new JSONObject(dumpRaw);
                LogDebug(TAG, "State dump loaded " + dumpJSON.toString());
            } catch (JSONException e) {
                LogDebug(TAG, "Unable to load dump from storage: " + e.getLocalizedMessage());
            }
        }

        LogDebug(TAG, "Clearing state dump");
        KeyValueStorage.deleteKeyValue(DB_KEY_STATE_DUMP);

        return dumpJSON;
    }

    /**
     * Any non-empty stored value counts as a dump.
     */
    private boolean isStateDumped() {
        return !TextUtils.isEmpty(KeyValueStorage.getValue(DB_KEY_STATE_DUMP));
    }

    /**
     * A null mSavedUID means no UID was ever saved and counts as unchanged, so startSyncStrategy
     * takes its first-run branch.
     */
    private boolean isUidChanged() {
        return mSavedUID != null && !DralatecHighway.getInstance().getDralatecUID().equals(mSavedUID);
    }

    /**
     * The first event into an empty cache triggers saveDump, so the snapshot shows the state
     * before any cached event; a disabled cache, as after shutdown, drops the event.
     */
    private void putToCache(JSONObject liveEventPostData, boolean tryImmediateProcess) {
        if (mLiveEventsCache.isDisabled()) {
            LogDebug(TAG, "Live events cache are disabled, dumping event " + liveEventPostData.toString());
            return;
        }

        boolean wasEmpty = mLiveEventsCache.isEmpty();
        if (wasEmpty) {
            saveDump();
        }

        mLiveEventsCache.putToCache(liveEventPostData);

        // Failed direct sends pass false here, so such an event is not retried at once and waits
        // for the next processCache call.
        if (tryImmediateProcess) {
            processCache();
        }
    }

    /**
     * Sends at most one cached event per call. The flag stays set while that send is in flight;
     * AsyncLiveEventSender clears it when done and, on success, calls this again, so the cache
     * drains one event at a time.
     */
    private synchronized void processCache() {
        if (!mIsProcessingCache && mStateSynced) {
            mIsProcessingCache = true;
            JSONObject liveEventPostDataFromCache = mLiveEventsCache.getNextCachedObject();
            if (liveEventPostDataFromCache != null) {
                LogDebug(TAG, "Processing cached event: " + liveEventPostDataFromCache);
                HighwayUtils.changeOldDataOnEvent(liveEventPostDataFromCache);
                HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), liveEventPostDataFromCache, true);
            } else {
                // Nothing left in the cache: release the flag so a later call can start.
                mIsProcessingCache = false;
            }
        } else {
            LogDebug(TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
        }
    }

    /**
     * Build the event POST data as JSON Object.
     *
     * @param eventName  event name
     * @param eventExtra extra info for the event
     * @return the event's post data json object
     */
    private JSONObject buildEventJSON(String eventName, JSONObject eventExtra) {
        // A null extra becomes an empty object, so the event JSON always carries an "extra" field.
        if (eventExtra == null) {
            eventExtra = new JSONObject();
            LogDebug(TAG, "No extra info for event: " + eventName);
        }

        try {
            JSONObject jsonObj = HighwayUtils.generateDefaultHighwayJSON();

            if (jsonObj == null) {
                LogError(TAG, "Couldn't build event postData.");
                return null;
            }

            jsonObj.put("name", eventName);
            jsonObj.put("extra", eventExtra);

            // The wrapped object is what both the direct send and the cache hold;
            // AsyncLiveEventSender posts its "postData" member.
            return mLiveEventsCache.createCachedObject(jsonObj);
        } catch (JSONException e) {
            LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns the needed list minus entries whose key was just sent. If nothing was sent, the
     * original array comes back unchanged; otherwise only "sync." entries can remain. Example:
     * needed ["sync.gold","sync.xp","other"] with neededJSON {"gold":5} gives ["sync.xp"].
     */
    private JSONArray removeSentFromNeeded(JSONArray needed, JSONObject neededJSON) {
        if (neededJSON.length() <= 0) return needed;

        JSONArray ret = new JSONArray();

        for (int i = 0; i < needed.length(); i++) {
            try {
                String neededStr = needed.getString(i);
                if (neededStr.startsWith("sync.")) {
                    String check = neededStr.replace("sync.", "");
                    if (!neededJSON.has(check)) {
                        ret.put(neededStr);
                    }
                }
            } catch (JSONException e) {
                LogDebug(TAG, "(removeSentFromNeeded) Unable to parse needed: " + e.getLocalizedMessage());
            }
        }

        return ret;
    }

    /**
     * Components fill in the values the server listed as needed, and that object is posted; an
     * empty result posts nothing.
     */
    private void sendNeededToServer(JSONArray needed) {
        JSONObject neededJSON = getNeededToSend(needed);
        sendStateToServer(neededJSON);
    }

    private JSONObject getNeededToSend(JSONArray needed) {
        JSONObject neededJSON = new JSONObject();
        for (ISyncComponent comp : DralatecSync.getInstance().getSyncComponents()) {
            comp.tryApplyNeededToJSON(needed, neededJSON);
        }
        return neededJSON;
    }

    private void sendStateToServer(JSONObject stateSyncPostJSON) {
        sendStateToServer(stateSyncPostJSON, null, null);
    }

    /**
     * Posts the given pairs through postCustomServicesRequest, where addCustomJSONData copies
     * every top-level entry into the request object it is handed; onSuccess and onError may be
     * null.
     */
    private void sendStateToServer(final JSONObject stateSyncPostJSON,
                                   final Runnable onSuccess, final Runnable onError) {
        // An empty object sends no request and runs neither callback, so a caller relying on those
        // Runnables gets no call in that case.
        if (stateSyncPostJSON.length() <= 0) return;

        HighwayUtils.postCustomServicesRequest(STATE_SYNC_SEND_DATA_URL, new HighwayUtils.ICustomRequestHandler() {
            @Override
            public void addCustomJSONData(JSONObject object) throws JSONException {
                Iterator<String> stateJSONKeys = stateSyncPostJSON.keys();
                while (stateJSONKeys.hasNext()) {
                    String key = stateJSONKeys.next();
                    Object value = stateSyncPostJSON.get(key);
                    object.put(key, value);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                LogDebug(TAG, "Succeeded in sending state to server!");

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onFail(String errorDescription, HttpResponse response) {
                LogError(TAG, "Failed to send state to server, reason: " + errorDescription);
                // On a 403 this shuts state sync down before onError runs.
                handleForbidden(response);

                if (onError != null) {
                    onError.run();
                }
            }
        });
    }

    /**
     * A missing response maps to -1 and never triggers shutdown. Only HTTP 403 disables state
     * sync, and it stays disabled for the life of this instance: the cache is disabled, the dump
     * is deleted and DralatecSync is notified.
     */
    private boolean handleForbidden(HttpResponse response) {
        int responseCode = response == null ? -1 : response.getStatusLine().getStatusCode();
        if (responseCode == HttpStatus.SC_FORBIDDEN) {
            LogError(TAG, "This application is not allowed to State Sync, shutting down State Sync!");
            shutdown();
            return true;
        }

        return false;
    }

    /**
     * Resets every flag and disables the cache, after which putToCache drops new events and
     * sendEvent, isReady and networkDisconnected refuse because mIsDisabled is set; removeDump
     * deletes any stored snapshot.
     */
    private void shutdown() {
        LogDebug(TAG, "Shutting down State Sync!");
        mSomeoneIsSyncing = false;
        mStateSynced = false;
        mSyncedInSession = false;
        mIsProcessingCache = false;
        mIsDisabled = true;
        mLiveEventsCache.purge();
        mLiveEventsCache.disable();
        removeDump();
        DralatecSync.getInstance().onStateSyncShutdown();
    }

    /**
     * Each fire method posts a bus event and reports the same milestone to
     * DralatecHighway.sendEvent under its public constant name.
     */
    private void fireStateResetStarted() {
        LogDebug(TAG, "State reset started!");
        BusProvider.getInstance().post(new StateResetStartedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_RESET_STARTED, new JSONObject());
    }

    /**
     * Failure reports carry the numeric error code in the extra; if it cannot be added, the event
     * is still sent with an empty extra.
     */
    private void fireStateResetFailed(StateSyncErrorCode errorCode, String errorDesc) {
        LogError(TAG, "State reset failed (" + errorCode + "): " + errorDesc);
        BusProvider.getInstance().post(new StateResetFailedEvent(errorCode, errorDesc));

        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            LogError(TAG, "Couldn't prepare extra info for event: " + STATE_RESET_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(STATE_RESET_FAILED, extra);
    }

    private void fireStateResetFinished() {
        LogDebug(TAG, "State reset successfully!");
        BusProvider.getInstance().post(new StateResetFinishedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_RESET_FINISHED, new JSONObject());
    }

    private void fireStateSyncStarted() {
        LogDebug(TAG, "State sync started!");
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_STARTED, new JSONObject());
    }

    /**
     * Used when local state was kept, so no component changed.
     */
    private void fireStateSyncFinishedNoneUpdated() {
        fireStateSyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Used when local state was cleared and pushed, so every registered component is listed as
     * updated.
     */
    private void fireStateSyncFinishedAllUpdated() {
        List<String> updated = new ArrayList<String>();
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            updated.add(component.getComponentName());
        }

        fireStateSyncFinished(updated, new ArrayList<String>());
    }

    private void fireStateSyncFinished
            (List<String> updatedComponentNames, List<String> failedComponentNames) {
        LogDebug(TAG, "State synced successfully!");
        BusProvider.getInstance().post(new StateSyncFinishedEvent(updatedComponentNames,
                failedComponentNames));
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FINISHED, new JSONObject());
    }

    private void fireStateSyncFailed(StateSyncErrorCode errorCode, String errorDesc) {
        LogError(TAG, "State sync failed (" + errorCode + "): " + errorDesc);
        BusProvider.getInstance().post(new StateSyncFailedEvent(errorCode, errorDesc));

        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            LogError(TAG, "Couldn't prepare extra info for event: " + STATE_SYNC_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FAILED, extra);
    }

    /**
     * Marking synced records that this session has synced and deletes the dump, which is then
     * outdated; marking unsynced keeps any dump.
     */
    private void setStateSynced(boolean synced) {
        mStateSynced = synced;
        if (mStateSynced) {
            if (!mSyncedInSession) {
                mSyncedInSession = true;
            }
            removeDump();
        }
    }

	/**
	 * Sets the flag once and persists it; nothing later in this class sets it back to false.
	 */
	private synchronized void flagSocialUIDArrived() {
		if (mSocialUIDArrived) return;

		mSocialUIDArrived = true;
		KeyValueStorage.setValue(DB_KEY_SOCIAL_UID_ARRIVED, "true");
	}

	private void loadSocialUIDArrived() {
		// Any non-empty stored value means a social UID arrived in an earlier run.
		mSocialUIDArrived = !TextUtils.isEmpty(KeyValueStorage.getValue(DB_KEY_SOCIAL_UID_ARRIVED));
	}

	public synchronized boolean hasSocialUIDArrived() {
		return mSocialUIDArrived;
	}

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncStateSyncer extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            syncState();
            return null;
        }

        private void syncState() {
            // Without a network the pull fails at once and releases the guard.
            if (!NetworkStateReceiver.isNetworkAvailable()) {
                fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR,
                        "Unable to perform state sync since network is unavailable");
                mSomeoneIsSyncing = false;
                return;
            }

            try {
                JSONObject response = null;
                HttpResponse resp = null;
                boolean hadCachedEvents = false;
                try {
                    JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();

                    resp = NetUtils.post(postData,
                            HighwayConfig.getInstance().getFullServicesUrl(STATE_SYNC_CONNECT_URL));
                    // Only a 200 counts as success; any other status, or a null response reported
                    // as -1, fires the failure event.
                    if (resp != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String respStr = EntityUtils.toString(resp.getEntity());
                        LogDebug(TAG, "(AsyncStateSyncer) Got a success response from server with data: " + respStr);

                        response = new JSONObject(respStr);
                        JSONObject stateJSON = response.optJSONObject(SYNC_STATE_JSON);
                        // Either key may be absent; optJSONObject and optJSONArray return null
                        // instead of throwing.
                        JSONArray needed = response.optJSONArray(SYNC_NEEDED_JSON);

                        boolean allComponentsNeeded = allComponentsNeeded(needed);

                        // No conflict check is made when every component reports itself needed or
                        // when no live events were cached, so the remote state wins outright.
                        // Example: two components, both needed, with three cached events: the
                        // events are purged and local state is overwritten.
                        if (allComponentsNeeded || mLiveEventsCache.isEmpty()) {
                            sendReceiveState(stateJSON, needed);

                            if (!mLiveEventsCache.isEmpty()) {
                                mLiveEventsCache.purge();
                            }

                            // Marks synced after the overwrite, which also deletes the dump now
                            // that the cached events are gone.
                            setStateSynced(true);
                        } else {
                            LogDebug(TAG,
                                    "There are conflicts between local state and remote state, trying to resolve");
                            hadCachedEvents = true;
                            handleServerClientConflicts(stateJSON, needed);
                        }
                    } else {
                        int status = resp == null ? -1 : resp.getStatusLine().getStatusCode();
                        fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR,
                                "Got a server error or status code different than 200 or no response: " +
                                        status);
                        // A 403 here shuts state sync down.
                        handleForbidden(resp);
                    }

                    // conflict handling resets the syncing flag by itself
                    if (hadCachedEvents) {
                        // Returning skips the guard reset below, leaving mSomeoneIsSyncing set
                        // until the conflict path clears it, possibly later from the resolver
                        // callback; until then isReady refuses new syncs and resets.
                        return;
                    }
                } catch (Exception e) {
                    // An exception, including one thrown inside conflict handling before its
                    // return, lands here and falls through to release the guard below.
                    fireStateSyncFailed(StateSyncErrorCode.GENERAL_ERROR, "Unable to sync state " +
                            e.getLocalizedMessage());
                }
            } catch (Throwable t) {
                // Errors that the inner catch does not take still release the guard before
                // propagating.
                mSomeoneIsSyncing = false;
                throw t;
            }
            mSomeoneIsSyncing = false;
        }

        /**
         * True only if every component reports itself needed; with no components at all it is
         * true.
         */
        private boolean allComponentsNeeded(JSONArray needed) {
            for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
                if (!component.isComponentNeeded(needed)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * The needed values are read from local components before overrideLocalState replaces
         * them, so the server receives the local values.
         */
        private void sendReceiveState(JSONObject remoteState, JSONArray needed) {
            sendNeededToServer(needed);
            overrideLocalState(remoteState);
        }

        /**
         * Each component tries to adopt the given state; components left unchanged appear in
         * neither list.
         */
        private void overrideLocalState(JSONObject remoteState) {
            LogDebug(TAG, "Resetting local state with state " + remoteState);
            List<String> updatedComponents = new ArrayList<String>();
            List<String> failedComponents = new ArrayList<String>();

            for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
                ISyncComponent.ProcessResult result = component.tryResetState(remoteState);
                if (result == ISyncComponent.ProcessResult.FAILED) {
                    failedComponents.add(component.getComponentName());
                } else if (result == ISyncComponent.ProcessResult.FINISHED_UPDATED) {
                    updatedComponents.add(component.getComponentName());
                }
            }

            // The sync counts as failed only when every component failed; a partial failure still
            // fires finished with the failed names. With no components at all, 0 equals 0 and the
            // failure event fires.
            if (failedComponents.size() == DralatecSync.getInstance().getSyncComponents().size()) {
                fireStateSyncFailed(StateSyncErrorCode.UPDATE_STATE_ERROR,
                        "Unable to update state for: " + failedComponents.toString());
            } else {
                fireStateSyncFinished(updatedComponents, failedComponents);
            }
        }

        /**
         * Reached only when events were cached and not every component is needed. Consumes the
         * dump and diffs it against the remote state; if they match, the server has not changed
         * since caching began, so the cached events can simply be replayed.
         */
        private void handleServerClientConflicts(JSONObject remoteState, JSONArray needed) {
            JSONObject dumpedState = removeDump();

            if (dumpedState == null) {
                LogDebug(TAG, "That's weird no dump but have cached events, will resolve against current state");
                resolveConflictAgainstCurrentState(remoteState, needed);
                return;
            }

            // Keys the server needs are moved out of the dump before diffing, so their absence on
            // the server is not counted as a change.
            JSONObject dumpedNeeded = removeNeeded(dumpedState, needed);
            JSONObject conflictState = getStateDiff(remoteState, dumpedState);
            // A null diff also results when getStateDiff caught an exception, which takes this
            // branch too.
            if (conflictState == null || conflictState.length() == 0) {
                LogDebug(TAG, "State has not changed since last live, sending my cache");

                // Must come before processCache, which does nothing while the state is unsynced.
                setStateSynced(true);

                if (dumpedNeeded.length() > 0) {
                    // Dumped values go first, and processCache runs only after the server accepts
                    // them, so replayed events follow them; on failure the events stay cached for
                    // a later call.
                    sendStateToServer(dumpedNeeded, new Runnable() {
                        @Override
                        public void run() {
                            processCache();
                        }
                    }, null);

                    // Keys already sent from the dump are dropped, so sendNeededToServer below
                    // does not send them again from the current state.
                    needed = removeSentFromNeeded(needed, dumpedNeeded);
                } else {
                    processCache();
                }

                sendNeededToServer(needed);
                fireStateSyncFinishedNoneUpdated();
                mSomeoneIsSyncing = false;
            } else {
                LogDebug(TAG, "State has changed since last live, will resolve against current state " +
                        conflictState.toString());
                // The server state changed since caching began, so the cached events cannot be
                // replayed; resolution runs against the live local state instead.
                resolveConflictAgainstCurrentState(remoteState, needed);
            }
        }

        /**
         * Diffs remote state against current local state minus the needed keys. With a difference,
         * DralatecSync's resolver picks REMOTE, LOCAL or a custom state through the callback; with
         * no resolver, remote wins. Every outcome purges cached events, marks synced and releases
         * the guard.
         */
        private void resolveConflictAgainstCurrentState(final JSONObject remoteState, final JSONArray neededByServer) {
            final JSONObject currentState = getCurrentState();
            // The return value is dropped; the call is made for its side effect of removing needed
            // keys from currentState itself, so they stay out of the diff.
            removeNeeded(currentState, neededByServer);
            JSONObject conflictState = getStateDiff(remoteState, currentState);
            if (conflictState != null && conflictState.length() > 0) {
                LogDebug(TAG, "Remote state is different than the local state, resolving via resolver " +
                        conflictState.toString());
                //there's a difference
                if (DralatecSync.getInstance().StateConflictResolver != null) {
                    DralatecSync.getInstance().StateConflictResolver.resolveConflict(
                            remoteState, currentState, conflictState, new IStateConflictResolver.IStateConflictResolverCallback() {
                        @Override
                        public void onResolve(IStateConflictResolver.ConflictResolveStrategy strategy, JSONObject customState) {
                            if (strategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                LogDebug(TAG, "Conflict resolved with server state");
                                // REMOTE: sends the needed values and then overwrites local state;
                                // overrideLocalState fires finished or failed.
                                sendReceiveState(remoteState, neededByServer);
                                mLiveEventsCache.purge();
                            } else if (strategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                LogDebug(TAG, "Conflict resolved with local state");
                                // LOCAL: local state is pushed unchanged, so no component is
                                // reported updated.
                                sendStateToServer(currentState);
                                mLiveEventsCache.purge();
                                fireStateSyncFinishedNoneUpdated();
                            } else {
                                LogDebug(TAG, "Conflict resolved with custom state");
                                // Custom: the resolver's state goes to the server and is then
                                // applied locally.
                                sendStateToServer(customState);
                                mLiveEventsCache.purge();
                                overrideLocalState(customState);
                            }

                            setStateSynced(true);
                            mSomeoneIsSyncing = false;
                        }
                    });
                } else {
                    LogDebug(TAG, "No resolver was found using server state");
                    sendReceiveState(remoteState, neededByServer);
                    mLiveEventsCache.purge();
                    setStateSynced(true);
                    mSomeoneIsSyncing = false;
                }
            } else {
                LogDebug(TAG, "WOW! the state on the server is exactly the same as the local one");
                // Same state: only the needed values are sent, and cached events are discarded.
                sendNeededToServer(neededByServer);
                mLiveEventsCache.purge();
                fireStateSyncFinishedNoneUpdated();
                setStateSynced(true);
                mSomeoneIsSyncing = false;
            }
        }

        /**
         * Creates a diff json object between two json objects.
         * Note Only to be used in conflict resolve
         *
         * @param remoteStyleJSON the remote json object
         * @param localStyleJSON  the local json object
         * @return the diff json object - <b>null</b> if there isn't and most importantly if we
         * don't know how to compare
         */
        private JSONObject getStateDiff(JSONObject remoteStyleJSON, JSONObject localStyleJSON) {
            // Walks the union of both key sets. Nested objects and arrays recurse, unequal leaves
            // become {"remote":..,"local":..}, and keys found only locally are ignored. Example:
            // remote {"a":1,"b":{"c":2}} and local {"a":1,"b":{"c":3},"d":4} give
            // {"b":{"c":{"remote":2,"local":3}}}.
            JSONObject diffObject = new JSONObject();

            try {
                // create a set of all the keys of both json object, we'll go through them
                Set<String> keys = new HashSet<String>();
                keys.addAll(getKeysJSON(remoteStyleJSON));
                keys.addAll(getKeysJSON(localStyleJSON));

                // go over each key
                for (String k : keys) {
                    Object remoteObj = remoteStyleJSON.opt(k);
                    Object localObj = localStyleJSON.opt(k);

                    // if they are both not null
                    if (remoteObj != null && localObj != null) {
                        // if they are both instances of JSON objects, we will go deep only then!
                        if (remoteObj instanceof JSONObject && localObj instanceof JSONObject) {
                            JSONObject child = getStateDiff((JSONObject) remoteObj, (JSONObject) localObj);
                            if (child != null) {
                                diffObject.put(k, child);
                            }
                        } else if (remoteObj instanceof JSONArray && localObj instanceof JSONArray) {
                            JSONArray diffArray = getJSONArrayDiff((JSONArray) remoteObj, (JSONArray) localObj);

                            if (diffArray != null) {
                                diffObject.put(k, diffArray);
                            }
                        }
                        // if they are different classes they have a diff (unless they are equal numbers of different types)
                        else if (remoteObj.getClass() != localObj.getClass()) {
                            // compare as double, long or float
                            try {
                                // Mixed numeric types are compared by parsing both string forms,
                                // checking Double, then Long, then Float. Example: Integer 5
                                // against Long 5 both parse to 5L, so there is no diff; 1.5
                                // against 2 parses to 1.5 and 2.0 and is a diff.
                                if (remoteObj instanceof Double || localObj instanceof Double) {
                                    Double rDou = Double.parseDouble(remoteObj.toString());
                                    Double lDou = Double.parseDouble(localObj.toString());
                                    if (!rDou.equals(lDou)) {
                                        diffObject.put(k, createMergeObject(rDou, lDou));
                                    }
                                }
                                else if (remoteObj instanceof Long || localObj instanceof Long) {
                                    Long rLong = Long.parseLong(remoteObj.toString());
                                    Long lLong = Long.parseLong(localObj.toString());
                                    if (!rLong.equals(lLong)) {
                                        diffObject.put(k, createMergeObject(rLong, lLong));
                                    }
                                }
                                else if (remoteObj instanceof Float || localObj instanceof Float) {
                                    Float rFlo = Float.parseFloat(remoteObj.toString());
                                    Float lFlo = Float.parseFloat(localObj.toString());
                                    if (!rFlo.equals(lFlo)) {
                                        diffObject.put(k, createMergeObject(rFlo, lFlo));
                                    }
                                }
                                else {
                                    // Reached when neither side is a Double, Long or Float, for
                                    // example an Integer against a String; the pair is recorded as
                                    // a diff.
                                    LogDebug(TAG, "Unable to handle different types " + remoteObj + " (" + remoteObj.getClass().getName() + ") " +
                                            localObj + "(" + localObj.getClass().getName() + ")");
                                    diffObject.put(k, createMergeObject(remoteObj, localObj));
                                }
                            } catch (NumberFormatException e) {
                                // A side that does not parse as the chosen number type, such as
                                // "abc" against a Long, is recorded as a diff.
                                LogDebug(TAG, "Unable to handle different types " + remoteObj + " (" + remoteObj.getClass().getName() + ") " +
                                        localObj + "(" + localObj.getClass().getName() + ")");
                                diffObject.put(k, createMergeObject(remoteObj, localObj));
                            }
                        } else {
                            // they're both of the same class
                            if (!remoteObj.equals(localObj)) {
                                diffObject.put(k, createMergeObject(remoteObj, localObj));
                            }
                        }
                    }
                    // if only the remote one exists
                    else if (localObj == null && remoteObj != null) {
                        // The local value is null, and JSONObject.put with a null value stores
                        // nothing, so this merge object holds only "remote".
                        diffObject.put(k, createMergeObject(remoteObj, null));
                    }
                }
            } catch (Exception e) {
                // Any exception aborts the whole diff and yields null, which the conflict handlers
                // above read the same as no difference.
                LogError(TAG, "Problem while creating diff state, stopping");
                return null;
            }

            // An empty diff is returned as null, so a recursive caller adds nothing for matching
            // children.
            if (diffObject.length() == 0) return null;

            return diffObject;
        }

        /**
         * Compares elements by index up to the longer length; extra local elements are ignored,
         * and extra remote ones become remote-only merge objects. Differences are appended in
         * order, so their positions in the result do not match the source indices. Example: remote
         * [1,2,3] and local [1,5] give [{"remote":2,"local":5},{"remote":3}].
         */
        private JSONArray getJSONArrayDiff(JSONArray remoteArray, JSONArray localArray) throws JSONException {
            JSONArray diffArr = new JSONArray();

            int arrLength = Math.max(remoteArray.length(), localArray.length());

            for (int i = 0; i < arrLength; i++) {
                Object remoteObj = remoteArray.length() > i ? remoteArray.get(i) : null;
                Object localObj = localArray.length() > i ? localArray.get(i) : null;

                // if they are both not null
                if (remoteObj != null && localObj != null) {
                    // if they are both instances of JSON objects, we will go deep only then!
                    if (remoteObj instanceof JSONObject && localObj instanceof JSONObject) {
                        JSONObject child = getStateDiff((JSONObject) remoteObj, (JSONObject) localObj);
                        if (child != null) {
                            diffArr.put(child);
                        }
                    } else if (remoteObj instanceof JSONArray && localObj instanceof JSONArray) {
                        JSONArray diffArray = getJSONArrayDiff((JSONArray) remoteObj, (JSONArray) localObj);

                        if (diffArray != null) {
                            diffArr.put(diffArray);
                        }
                    }
                    // if they are not equal they have a diff
                    else if (!remoteObj.equals(localObj)) {
                        diffArr.put(createMergeObject(remoteObj, localObj));
                    }
                } else if (localObj == null && remoteObj != null) {
                    diffArr.put(createMergeObject(remoteObj, null));
                }
            }

            if (diffArr.length() == 0) return null;

            return diffArr;
        }

        /**
         * Note Only to be used in conflict resolve
         *
         * @param remoteObj remote
         * @param localObj  local
         * @return merge object with "remote":remoteObj and "local":localObj
         * @throws JSONException
         */
        private JSONObject createMergeObject(Object remoteObj, Object localObj) throws JSONException {
            JSONObject mergeObj = new JSONObject();
            mergeObj.put("remote", remoteObj);
            mergeObj.put("local", localObj);
            return mergeObj;
        }

        /**
         * Note Only to be used in conflict resolve
         *
         * @param jsonObject the json object to take the keys from
         * @return a collection of all keys in the given jsonObject
         */
        private Collection<String> getKeysJSON(JSONObject jsonObject) {
            ArrayList<String> keys = new ArrayList<String>();

            Iterator<String> keysIter = jsonObject.keys();
            while (keysIter.hasNext()) {
                keys.add(keysIter.next());
            }

            return keys;
        }
    }

    /**
     * Posts one live event; whether it came from the cache decides how success and failure are
     * handled.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncLiveEventSender extends AsyncTask<Object, Object, Object> {
        @Override
        protected String doInBackground(Object... objects) {
            // Expects exactly two parameters, the cached event object and a Boolean fromCache
            // flag, as passed by sendEvent and processCache.
            sendLiveEvent((JSONObject) objects[0], (Boolean) objects[1]);
            return null;
        }

        private void sendLiveEvent(JSONObject sync_event_obj, boolean fromCache) {
            try {
                HttpResponse resp = NetUtils.post(sync_event_obj.getJSONObject("postData"),
                        HighwayConfig.getInstance().getFullServicesUrl(STATE_SYNC_LIVE_EVENT_URL));
                if (resp != null) {
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        LogDebug(TAG, "Got a success response for sendEvent!");
                        // Only a cached event has to be removed; releasing the lock before calling
                        // processCache lets that call take the next event.
                        if (fromCache) {
                            mLiveEventsCache.removeFromCache(sync_event_obj);
                            mIsProcessingCache = false;
                            processCache();
                        }
                    } else {
                        LogDebug(TAG, "Something went wrong with sendEvent. Got response: " +
                                resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());
                        // A 403 shuts everything down, so no further handling is needed.
                        if (handleForbidden(resp)) return;
                        // A cached event stays in the cache and the lock is released for a later
                        // attempt; a direct event joins the cache without immediate processing.
                        if (fromCache) {
                            mIsProcessingCache = false;
                        } else {
                            putToCache(sync_event_obj, false);
                        }
                    }
                } else {
                    // No response fails like an unreachable server, in the catch below.
                    throw new IOException("No response to the live event");
                }
            } catch (Exception ex) {
                // Same handling as a non-200 status, except that no 403 check is made.
                if (fromCache) {
                    mIsProcessingCache = false;
                } else {
                    putToCache(sync_event_obj, false);
                }
                LogError(TAG, ex.toString());
            }
        }
    }
}
