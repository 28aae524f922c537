package com.dralatec.sync.components;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.DralatecSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the sync components. In the meta-data request each component puts
 * {"<name>": {"lastUpdate": version}}, and the server answers {"<name>": {"data": ..., "lastUpdate":
 * version}} for what is newer. In the state each component with state keeps its part under its
 * state name, which the server asks for as "sync.&lt;state name&gt;".
 */
public abstract class AbstractSyncComponent implements ISyncComponent {

    private static final String TAG = "DRALATEC AbstractSyncComponent";

    private boolean mReady = false;
    private boolean mReadyToMetaDataSync = true;

    @Override
    public void initialize() {
        BusProvider.getInstance().register(this);
    }

    @Override
    public void shutdown() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Tells DralatecSync, once, that this component is ready.
     */
    protected void onComponentReady() {
        synchronized (this) {
            if (mReady) {
                return;
            }
            mReady = true;
        }
        DralatecSync.getInstance().checkComponentsReady();
    }

    protected synchronized void changeReadyToMetaDataState(boolean ready) {
        mReadyToMetaDataSync = ready;
    }

    @Override
    public synchronized boolean isReadyToMetaDataSync() {
        return mReadyToMetaDataSync;
    }

    @Override
    public void addMetaDataSyncInfo(JSONObject metaData) {
        try {
            JSONObject info = new JSONObject();
            String lastUpdate = KeyValueStorage.getValue(keyMetaDataLastUpdate());
            info.put("lastUpdate", lastUpdate == null ? -1 : Long.parseLong(lastUpdate));
            metaData.put(getComponentName(), info);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add meta-data info of " + getComponentName());
        }
    }

    @Override
    public boolean hasMetaDataToSync(JSONObject serverData) {
        return serverData.has(getComponentName());
    }

    @Override
    public ProcessResult tryProcessMetaData(JSONObject serverData) {
        JSONObject componentData = serverData.optJSONObject(getComponentName());
        if (componentData == null) {
            return ProcessResult.FINISHED_NOT_UPDATED;
        }
        JSONObject metaData = componentData.optJSONObject("data");
        if (metaData == null || !tryProcessMetaData(metaData, componentData.optLong("lastUpdate"))) {
            return ProcessResult.FAILED;
        }
        return ProcessResult.FINISHED_UPDATED;
    }

    /**
     * Applies this component's new meta-data and keeps its version.
     *
     * @return false when it couldn't be applied
     */
    protected boolean tryProcessMetaData(JSONObject metaData, long newVersion) {
        return false;
    }

    @Override
    public void onPostMetaDataSync() {
    }

    protected String keyMetaDataLastUpdate() {
        return DralatecSync.SYNC_DB_KEY_PREFIX + getComponentName() + ".meta.lastUpdate";
    }

    /**
     * @return the name of this component's part of the state, null when it has no state
     */
    protected String getStateComponentName() {
        return null;
    }

    protected JSONObject getComponentState() {
        return null;
    }

    /**
     * Replaces the local state with the given one.
     *
     * @return false when it couldn't
     */
    protected boolean privResetState(JSONObject state) {
        return false;
    }

    @Override
    public void applyStateToJSON(JSONObject state) {
        String stateName = getStateComponentName();
        if (stateName == null) {
            return;
        }
        try {
            state.put(stateName, getComponentState());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add state of " + getComponentName());
        }
    }

    @Override
    public boolean isComponentNeeded(JSONArray needed) {
        String stateName = getStateComponentName();
        if (stateName == null) {
            return true;
        }
        for (int i = 0; needed != null && i < needed.length(); i++) {
            if (("sync." + stateName).equals(needed.optString(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tryApplyNeededToJSON(JSONArray needed, JSONObject neededJSON) {
        if (isComponentNeeded(needed)) {
            applyStateToJSON(neededJSON);
        }
    }

    @Override
    public ProcessResult tryResetState(JSONObject state) {
        String stateName = getStateComponentName();
        JSONObject componentState = state == null || stateName == null ? null : state.optJSONObject(stateName);
        if (componentState == null) {
            return ProcessResult.FINISHED_NOT_UPDATED;
        }
        return privResetState(componentState) ? ProcessResult.FINISHED_UPDATED : ProcessResult.FAILED;
    }

    @Override
    public void clearState() {
        if (getStateComponentName() != null) {
            privResetState(new JSONObject());
        }
    }

    /**
     * Sends a live event of this component to the state sync server.
     */
    protected void sendEvent(String eventName, JSONObject extraInfo) {
        DralatecSync.getInstance().sendStateSyncEvent(eventName, extraInfo);
    }
}
