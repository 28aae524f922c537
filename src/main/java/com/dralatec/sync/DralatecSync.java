package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.components.CoreSyncComponent;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.components.LevelUpSyncComponent;
import com.dralatec.sync.components.StoreSyncComponent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.DralatecSyncInitializedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * "Main Class" of Dralatec sync library.
 * Sets up the sync components and drives the meta-data and state syncers.
 */
public class DralatecSync {

    private static final String TAG = "DRALATEC DralatecSync";

    public static final String SYNC_DB_KEY_PREFIX = "dralatec.sync.";

    /** Events **/
    public static final String EVENT_DRALATEC_SYNC_INITIALIZED = "sync_init";
    
    /** Members **/
    private static DralatecSync sInstance = null;

    private boolean mSyncInitialized = false;
    private int mUnreadyComponentsCount = 0;

    private boolean mSyncMetaData = false;
    private boolean mSyncState = false;

    private Set<ISyncComponent> mSyncComponents;

    public IStateConflictResolver StateConflictResolver = IStateConflictResolver.ResolveWithRemote;

    public static DralatecSync getInstance() {
        synchronized (DralatecSync.class) {
            if (sInstance == null) {
                sInstance = new DralatecSync();
            }
        }
        return sInstance;
    }

    public DralatecSync() {
        mSyncComponents = new HashSet<ISyncComponent>();
    }

    /**
     * Initializes the sync module with the given meta-data and state sync configuration,
     * registers to the event bus and sets up the sync components.
     *
     */
    public synchronized void initialize(boolean syncMetaData, boolean syncState) {
        // Repeated calls are ignored, so the first call's flags stay in effect and components are
        // not added twice.
        if (mSyncInitialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec Sync can't be initialized twice !");
            return;
        }
        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initializing...");
        mSyncMetaData = syncMetaData;
        mSyncState = syncState;
        // Registered before components are set up so bus events fired during their setup reach
        // this object.
        BusProvider.getInstance().register(this);

        setupSyncComponents();

        // Marked initialized only after components exist, so the initialized event reflects a
        // complete component set.
        mSyncInitialized = true;

        fireDralatecSyncInitialized();
    }

    /**
     * Called each time a component becomes ready for operation.
     * So right before running any sync operations, we need to know that we're not running any
     * sync on empty or default data, or any data that we haven't decided it's ready yet.
     * Once all components are ready, the configured sync operations are started.
     *
     */
    public synchronized void checkComponentsReady() {
        // Each component calls this once when it becomes ready; the count starts at the number
        // added in setupSyncComponents, so sync starts only on the call that brings it to zero.
        mUnreadyComponentsCount--;

        if (allComponentsReady()) {
            if (mSyncMetaData) {
                MetaDataSyncer.getInstance().start();
            }
            else {
                DralatecUtils.LogDebug(TAG, "Skipping meta-data sync (configuration)");
            }

            if (mSyncState) {
                // When meta-data sync is on, state sync waits for it and starts from
                // onMetaDataSyncFinished, or from onMetaDataSyncShutdown if meta-data sync is
                // disabled.
                if (!mSyncMetaData) {
                    StateSyncer.getInstance().sync();
                }
                else {
                    DralatecUtils.LogDebug(TAG, "Skipping state sync (waiting for meta-data to sync)");
                }
            }
            else {
                DralatecUtils.LogDebug(TAG, "Skipping state sync (configuration)");
            }
        }
    }

    /**
     * Should be called if we need to force finalizing the meta-data sync. Will check if it
     * is needed and if so, will run it.
     *
     */
    public synchronized void finalizeMetaDataSync() {
        // Only finalizes when meta-data sync is configured and has not completed yet; the syncer
        // also refuses if a request is running.
        if (mSyncMetaData && !MetaDataSyncer.getInstance().isMetaDataSynced()) {
            MetaDataSyncer.getInstance().finalizeSync();
        }
        else {
            DralatecUtils.LogDebug(TAG, "Decided not to finalize meta-data sync, no need.");
        }
    }

    private synchronized boolean allComponentsReady() {
        return mUnreadyComponentsCount == 0;
    }

    public synchronized void sendStateSyncEvent(String eventName, JSONObject eventJSON) {
        if (mSyncState) {
            StateSyncer.getInstance().sendEvent(eventName, eventJSON);
        }
    }

    public synchronized void resetState() {
        if (mSyncState) {
            StateSyncer.getInstance().resetState();
        }
    }

    /**
     * Meta-data sync is off for the rest of the session, so state sync no longer waits for it.
     */
    public void onMetaDataSyncShutdown() {
        mSyncMetaData = false;
        tryStartStateSync();
    }

    /**
     * Turns off all sync: components are shut down and the bus stops delivering the uid, meta-data
     * and network events to this object.
     */
    public void onStateSyncShutdown() {
        mSyncState = false;

        for (ISyncComponent component : getSyncComponents()) {
            component.shutdown();
        }

        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent highwayUidChangedEvent) {
        // A uid change only restarts state sync when meta-data is not blocking it, either not
        // configured or already applied.
        if (!mSyncMetaData || MetaDataSyncer.getInstance().isMetaDataSynced()) {
            tryStartStateSync();
        }
    }

    @Subscribe
    public void onMetaDataSyncFinished(MetaDataSyncFinishedEvent metaDataSyncFinishedEvent) {
        tryStartStateSync();
    }

    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent networkDisconnectedEvent) {
        if (mSyncState) {
            StateSyncer.getInstance().networkDisconnected();
        }
    }

    private synchronized void tryStartStateSync() {
        // Even when triggered by an event, state sync still waits until every component has
        // reported ready.
        if (mSyncState && allComponentsReady()) {
            DralatecUtils.LogDebug(TAG, "Decided to sync state.");
            StateSyncer.getInstance().sync();
        }
        else {
            DralatecUtils.LogDebug(TAG, "Decided not to sync state. mSyncState: " + mSyncState + " allComponentsReady: " + allComponentsReady());
        }
    }

    /**
     * Posts the initialized event to the event bus and reports it to Highway.
     *
     */
    private void fireDralatecSyncInitialized() {
        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initialized!");

        BusProvider.getInstance().post(new DralatecSyncInitializedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_DRALATEC_SYNC_INITIALIZED, new JSONObject());
    }
    
    private void setupSyncComponents() {
        DralatecUtils.LogDebug(TAG, "Adding valid Sync components");

        // Adds components that would always be a part of the sync engine
        addComponent(new CoreSyncComponent());

        // Adding optional components only if they are available (their jar has been added by the dev)
        if (HighwayUtils.isStoreComponentAvailable()) {
            addComponent(new StoreSyncComponent());
        }

        if (HighwayUtils.isLevelUpComponentAvailable()) {
            addComponent(new LevelUpSyncComponent());
        }

        // Components are initialized only after all have been added, so the unready count already
        // covers every one of them before any can report ready.
        for (ISyncComponent syncComponent : mSyncComponents) {
            syncComponent.initialize();
        }
    }

    public Collection<ISyncComponent> getSyncComponents() {
        // Read-only view; components are added only through addComponent, which also keeps the
        // unready count in step.
        return Collections.unmodifiableCollection(mSyncComponents);
    }

    private void addComponent(ISyncComponent component) {
        mSyncComponents.add(component);
        // Each added component counts as unready until it calls checkComponentsReady.
        mUnreadyComponentsCount++;
    }

    public synchronized boolean isStateSyncAvailable() {
        return mSyncState;
    }

    public synchronized boolean isMetaDataSyncAvailable() {
        return mSyncMetaData;
    }
}
