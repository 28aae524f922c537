// Stand-in for the levelup module's LevelUp: keeps the game's world/level/mission model.
package com.dralatec.levelup;

import android.content.Context;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.events.LevelUpInitializedEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * LevelUp's entry point. The model, kept under KeyValueStorage key "dralatec.levelup.model":
 * <pre>
 * {"mainWorld": {"itemId": "main", "className": "World",
 *     "worlds": [{"itemId": "l1", "className": "Level", ...}, ...],
 *     "missions": [{"itemId": "m1", ...}, ...]}}
 * </pre>
 * Each world (a level has className "Level") needs an itemId and may hold its own "worlds" and
 * "missions" arrays.
 */
public class LevelUp {

    /**
     * Keeps the model when none is kept yet (a model that meta-data sync applied stays), flags
     * "com.dralatec.HWMetaLevelUp" in the "store.prefs" preferences and posts
     * LevelUpInitializedEvent.
     */
    public static void initialize(JSONObject model) {
        if (model != null && KeyValueStorage.getValue("dralatec.levelup.model") == null) {
            KeyValueStorage.setValue("dralatec.levelup.model", model.toString());
        }
        DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("com.dralatec.HWMetaLevelUp", true).commit();
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
    }

    /** @return the kept model, or null when none or not JSON */
    public static JSONObject getLevelUpModel() {
        String model = KeyValueStorage.getValue("dralatec.levelup.model");
        try {
            return model == null ? null : new JSONObject(model);
        } catch (JSONException e) {
            return null;
        }
    }

    /** @return every world of the model (the main world and levels included) by itemId */
    public static HashMap<String, JSONObject> getWorlds(JSONObject model) throws JSONException {
        return walk(model.getJSONObject("mainWorld"), false, new HashMap<>());
    }

    /** @return the missions of every world of the model by itemId */
    public static HashMap<String, JSONObject> getMissions(JSONObject model) throws JSONException {
        return walk(model.getJSONObject("mainWorld"), true, new HashMap<>());
    }

    private static HashMap<String, JSONObject> walk(JSONObject world, boolean missions,
            HashMap<String, JSONObject> found) throws JSONException {
        if (!missions) {
            found.put(world.getString("itemId"), world);
        }
        JSONArray ms = world.optJSONArray("missions");
        for (int i = 0; missions && ms != null && i < ms.length(); i++) {
            found.put(ms.getJSONObject(i).getString("itemId"), ms.getJSONObject(i));
        }
        JSONArray inner = world.optJSONArray("worlds");
        for (int i = 0; inner != null && i < inner.length(); i++) {
            walk(inner.getJSONObject(i), missions, found);
        }
        return found;
    }
}
