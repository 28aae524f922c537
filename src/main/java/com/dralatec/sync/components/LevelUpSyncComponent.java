/*
 * Stores the levelup meta-data as JSON text under dralatec.levelup.model and records its version,
 * and reports itself ready when a LevelUpInitializedEvent arrives on the bus the base class
 * registers it with in initialize.
 */
package com.dralatec.sync.components;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

/**
 * Syncs LevelUp's meta-data: its model, kept where LevelUp reads it. Ready once LevelUp is
 * initialized.
 */
public class LevelUpSyncComponent extends AbstractSyncComponent {

    private static final String TAG = "DRALATEC LevelUpSyncComponent";

    @Override
    protected boolean tryProcessMetaData(JSONObject metaData, long newVersion) {
        DralatecUtils.LogDebug(TAG, "metadata-levelup synced! updating lastUpdate");
        // The model is written before its version, so a stored version always follows stored data;
        // returning true lets the base class report FINISHED_UPDATED.
        KeyValueStorage.setValue("dralatec.levelup.model", metaData.toString());
        KeyValueStorage.setValue(keyMetaDataLastUpdate(), String.valueOf(newVersion));
        return true;
    }

    @Override
    public String getComponentName() {
        return "levelup";
    }

    @Subscribe
    public void onLevelUpInitialized(LevelUpInitializedEvent levelUpInitializedEvent) {
        DralatecUtils.LogDebug(TAG, "LevelUp Ready");
        // onComponentReady acts only the first time, so a repeated event changes nothing.
        onComponentReady();
    }
}
