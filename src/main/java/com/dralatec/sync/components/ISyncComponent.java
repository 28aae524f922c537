package com.dralatec.sync.components;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One part of the game's data (core, store, levelup) that Sync keeps in step with the server:
 * its meta-data (with a version) and its state.
 */
public interface ISyncComponent {

    enum ProcessResult {
        FAILED,
        FINISHED_UPDATED,
        FINISHED_NOT_UPDATED
    }

    /**
     * Starts the component; it tells DralatecSync once when it is ready.
     */
    void initialize();

    void shutdown();

    String getComponentName();

    /* Meta-data */

    boolean isReadyToMetaDataSync();

    /**
     * Adds this component's meta-data version to the meta-data sync request.
     */
    void addMetaDataSyncInfo(JSONObject metaData);

    boolean hasMetaDataToSync(JSONObject serverData);

    /**
     * Applies this component's part of the server's meta-data answer.
     */
    ProcessResult tryProcessMetaData(JSONObject serverData);

    void onPostMetaDataSync();

    /* State */

    void applyStateToJSON(JSONObject state);

    /**
     * @return true when the server's needed list asks for this component's state (or it has none)
     */
    boolean isComponentNeeded(JSONArray needed);

    void tryApplyNeededToJSON(JSONArray needed, JSONObject neededJSON);

    /**
     * Replaces the local state with this component's part of the given state.
     */
    ProcessResult tryResetState(JSONObject state);

    void clearState();
}
