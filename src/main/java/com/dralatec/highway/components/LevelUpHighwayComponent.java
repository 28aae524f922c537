/*
 * Reports LevelUp progress to the highway. Each @Subscribe handler turns one LevelUp bus event
 * into a named highway event, with details read from the LevelUp storage classes when the event is
 * handled. checkNeeded raises mIHaveNeeds when the server's needs list contains "levelupModel".
 * retrieveComponentMeta then supplies the stored model, but only while a preferences flag is set,
 * and it clears that flag. getCurrentComponentState condenses the model into completion and play
 * counts, which the base class merges into its conversion stats.
 */
package com.dralatec.highway.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.MissionStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateClosedEvent;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/LevelUpHighwayComponent";
    private static final String EVENT_GATE_OPENED   = "lu_gate_opened";
    private static final String EVENT_GATE_CLOSED   = "lu_gate_closed";

    private static final String EVENT_LEVEL_ENDED   = "lu_level_ended";
    private static final String EVENT_LEVEL_STARTED = "lu_level_started";

    private static final String EVENT_MISSION_COMPLETED = "lu_mission_completed";
    private static final String EVENT_MISSION_COMPLETION_REVOKED = "lu_mission_completion_revoked";

    private static final String EVENT_SCORE_LATEST_CHANGED = "lu_score_latest_changed";
    private static final String EVENT_SCORE_RECORD_CHANGED = "lu_score_record_changed";

    private static final String EVENT_WORLD_ASSIGNED_REWARD = "lu_world_assigned_reward";
    private static final String EVENT_WORLD_COMPLETED = "lu_world_completed";

    private static final String EVENT_LAST_COMPLETED_INNER_WORLD = "lu_last_completed_inner_world";

    private static final String EVENT_LEVEL_UP_INITIALIZED = "lu_init";

    /**
     * Key of a boolean in the "store.prefs" preferences. While it is true, the stored LevelUp
     * model counts as available to send as metadata. retrieveComponentMeta resets it to false.
     */
    private static final String META_LEVELUP_INITIALIZED = "com.dralatec.HWMetaLevelUp";
    /**
     * Used both as the need name that checkNeeded looks for and as the key the model is sent under
     * in the metadata object.
     */
    private static final String META_LEVELUP_MODEL = "levelupModel";

    @Override
    public void checkNeeded(List<String> needs) {

        // Each call replaces the previous state rather than adding to it. A later needs list
        // without "levelupModel" clears the pending flag, so shouldPreventEvents returns false
        // again.
        if (needs.contains(META_LEVELUP_MODEL)) {
            mIHaveNeeds = true;
        } else {
            mIHaveNeeds = false;
        }
    }

    @Override
    protected JSONObject retrieveComponentMeta() {

        JSONObject metaData = null;

        String levelupModelStr = null;
        SharedPreferences prefs = null;
        boolean levelupInitialized = false;

        // The model is kept as a raw JSON string in key-value storage and is parsed only when it
        // is sent.
        levelupModelStr = KeyValueStorage.getValue("dralatec.levelup.model");

        // Any exception while reading the preferences leads to a null return, so trySendNeededMeta
        // returns false and mIHaveNeeds stays set.
        try {
            prefs = DralatecApp.getAppContext().getSharedPreferences(
                    "store.prefs",
                    Context.MODE_PRIVATE);
            levelupInitialized = prefs.getBoolean(META_LEVELUP_INITIALIZED, false);

        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Something happen when tried to get levelup " +
                    "initialization status for HW. error: " + e.getMessage());
            return metaData;
        }

        // Both the flag and the stored model are required. Without either one, null is returned
        // and nothing is sent.
        if (!levelupInitialized || levelupModelStr == null) {
            return metaData;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The flag is cleared and committed synchronously before the JSON is built. So each time
        // the flag is set, this method returns a non-null result at most once, whatever happens to
        // the send.
        editor.putBoolean(META_LEVELUP_INITIALIZED, false);
        editor.commit();

        metaData = new JSONObject();

        try {
            // A model string that fails to parse is logged, and the empty metaData object is still
            // returned, not null.
            metaData.put(META_LEVELUP_MODEL, new JSONObject(levelupModelStr));

        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }

        return metaData;
    }

    @Override
    protected JSONObject getCurrentComponentState() {

        // With no model there is no state, so null is returned and generateConversionStats skips
        // this component.
        JSONObject ret = LevelUp.getLevelUpModel();
        if (ret == null) { return ret; }

        try {
            // Every entry in the worlds map is counted toward completedWorlds. Entries whose
            // className is "Level" are also counted as levels below.
            HashMap<String,JSONObject> worlds = LevelUp.getWorlds(ret);

            JSONObject timesCompletedSummary = new JSONObject();
            int totalTimesCompleted = 0;

            JSONObject timesPlayedSummary = new JSONObject();
            int totalTimesPlayed = 0;

            int completedLevels = 0;
            int completedWorlds = 0;
            int playedLevels = 0;

            for (Iterator<JSONObject> iter = worlds.values().iterator(); iter.hasNext(); ) {
                JSONObject world = iter.next();

                DralatecUtils.LogError(TAG, "world: " + world.getString("itemId"));

                // Example: a completed Level entry and a completed non-level entry give
                // completedWorlds 2 and completedLevels 1.
                if (WorldStorage.isCompleted(world.getString("itemId"))) {
                    completedWorlds++;

                    if (world.getString("className").equals("Level")) {
                        completedLevels++;

                        // get times completed per level
                        int timesCompleted = LevelStorage.getTimesCompleted(world.getString("itemId"));
                        // Per-level completion counts are recorded only for completed levels,
                        // while play counts below are recorded for every level, including zero.
                        timesCompletedSummary.put(world.getString("itemId"), timesCompleted);
                        totalTimesCompleted += timesCompleted;
                    }
                }

                if (world.getString("className").equals("Level")) {

                    int timesPlayed = LevelStorage.getTimesPlayed(world.getString("itemId"));
                    // playedLevels counts levels with at least one play, while the total sums all
                    // plays. Plays of 3, 0 and 2 give playedLevels 2 and totalTimesPlayed 5.
                    if (timesPlayed > 0) {
                        playedLevels++;
                    }

                    totalTimesPlayed += timesPlayed;

                    // get times played per level
                    timesPlayedSummary.put(world.getString("itemId"), timesPlayed);
                }
            }

            HashMap<String,JSONObject> missions = LevelUp.getMissions(ret);
            int completedMissions = 0;
            for (Iterator<JSONObject> iter = missions.values().iterator(); iter.hasNext(); ) {
                JSONObject mission = iter.next();

                // A mission is counted only if MissionStorage marks it completed; the model itself
                // holds no completion state.
                if (MissionStorage.isCompleted(mission.getString("itemId"))) {
                    completedMissions++;
                }
            }
            
            // The summary replaces the raw model as the returned state, so none of the model's own
            // keys reach the conversion stats. The summary has top-level counts, and
            // timesCompletedLevels and timesPlayedLevels each hold a "total" and a per-level
            // "levels" map keyed by itemId.
            JSONObject finalRet = new JSONObject();
            JSONObject timesCompletedLevels = new JSONObject();
            JSONObject timesPlayedLevels = new JSONObject();

            timesCompletedLevels.put("total", totalTimesCompleted);
            timesCompletedLevels.put("levels", timesCompletedSummary);

            timesPlayedLevels.put("total", totalTimesPlayed);
            timesPlayedLevels.put("levels", timesPlayedSummary);

            finalRet.put("completedWorlds", completedWorlds);
            finalRet.put("completedLevels", completedLevels);
            finalRet.put("playedLevels", playedLevels);
            finalRet.put("timesCompletedLevels", timesCompletedLevels);
            finalRet.put("timesPlayedLevels", timesPlayedLevels);
            finalRet.put("completedMissions", completedMissions);

            ret = finalRet;
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "couldn't parse model JSON. error: " +  e.getLocalizedMessage());
            return null;
        }

        return ret;
    }

    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent gateOpenedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            // If the put fails, the event is still sent with an empty extra object.
            extraObj.put("id", gateOpenedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GATE_OPENED);
        }

        sendEvent(EVENT_GATE_OPENED, extraObj);
    }

    @Subscribe
    public void onGateClosedEvent(GateClosedEvent gateClosedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", gateClosedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GATE_OPENED);
        }

        sendEvent(EVENT_GATE_CLOSED, extraObj);
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent levelEndedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", levelEndedEvent.LevelId);
            // Completion, counts and durations are read from storage when the event is handled;
            // the event object supplies only the level id.
            extraObj.put("isCompleted", WorldStorage.isCompleted(levelEndedEvent.LevelId));
            extraObj.put("timesPlayed", LevelStorage.getTimesPlayed(levelEndedEvent.LevelId));
            extraObj.put("timesStarted", LevelStorage.getTimesStarted(levelEndedEvent.LevelId));
            extraObj.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelEndedEvent.LevelId));
            extraObj.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelEndedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_ENDED);
        }

        sendEvent(EVENT_LEVEL_ENDED, extraObj);
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent levelStartedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", levelStartedEvent.LevelId);
            // Carries the same counters as the ended event but no isCompleted field.
            extraObj.put("timesPlayed", LevelStorage.getTimesPlayed(levelStartedEvent.LevelId));
            extraObj.put("timesStarted", LevelStorage.getTimesStarted(levelStartedEvent.LevelId));
            extraObj.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelStartedEvent.LevelId));
            extraObj.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelStartedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_STARTED);
        }

        sendEvent(EVENT_LEVEL_STARTED, extraObj);
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent missionCompletedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", missionCompletedEvent.MissionId);
            // Completion is read from storage rather than assumed, so the completed and revoked
            // events report the same fields with the current stored values.
            extraObj.put("isCompleted", MissionStorage.isCompleted(missionCompletedEvent.MissionId));
            extraObj.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETED);
        }

        sendEvent(EVENT_MISSION_COMPLETED, extraObj);
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent missionCompletionRevokedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", missionCompletionRevokedEvent.MissionId);
            extraObj.put("isCompleted", MissionStorage.isCompleted(missionCompletionRevokedEvent.MissionId));
            extraObj.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletionRevokedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETION_REVOKED);
        }

        sendEvent(EVENT_MISSION_COMPLETION_REVOKED, extraObj);
    }

    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent latestScoreChangedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", latestScoreChangedEvent.ScoreId);
            // Only the latest score is attached. The record score has its own event below.
            extraObj.put("latestScore", ScoreStorage.getLatestScore(latestScoreChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_LATEST_CHANGED);
        }

        sendEvent(EVENT_SCORE_LATEST_CHANGED, extraObj);
    }

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent scoreRecordChangedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", scoreRecordChangedEvent.ScoreId);
            extraObj.put("recordScore", ScoreStorage.getRecordScore(scoreRecordChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_RECORD_CHANGED);
        }

        sendEvent(EVENT_SCORE_RECORD_CHANGED, extraObj);
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent worldAssignedRewardEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("worldId", worldAssignedRewardEvent.WorldId);
            // The event carries only the world id; the assigned reward id is looked up in
            // WorldStorage.
            extraObj.put("rewardId", WorldStorage.getAssignedReward(worldAssignedRewardEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_ASSIGNED_REWARD);
        }

        sendEvent(EVENT_WORLD_ASSIGNED_REWARD, extraObj);
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent worldCompletedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", worldCompletedEvent.WorldId);
            // isCompleted is read back from WorldStorage rather than taken from the event.
            extraObj.put("isCompleted", WorldStorage.isCompleted(worldCompletedEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_COMPLETED);
        }

        sendEvent(EVENT_WORLD_COMPLETED, extraObj);
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged lastCompletedInnerWorldChanged) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", lastCompletedInnerWorldChanged.WorldId);
            // Both ids come straight from the event with no storage lookup.
            extraObj.put("lastCompletedInnerWorld", lastCompletedInnerWorldChanged.InnerWorldId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LAST_COMPLETED_INNER_WORLD);
        }

        sendEvent(EVENT_LAST_COMPLETED_INNER_WORLD, extraObj);
    }

    @Subscribe
    public void onLevelUpInitializedEvent(LevelUpInitializedEvent levelUpInitializedEvent) {
        JSONObject extraObj = new JSONObject();
        // The event carries no fields. Because it goes through sendEvent, it still triggers a
        // pending metadata send first when mIHaveNeeds is set.
        sendEvent(EVENT_LEVEL_UP_INITIALIZED, extraObj);
    }
}
