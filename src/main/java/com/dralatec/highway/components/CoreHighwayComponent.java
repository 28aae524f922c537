/*
 * Turns reward-given and reward-taken bus events into highway events named co_reward_given and
 * co_reward_taken, attaching the reward's stored history. The @Subscribe handlers only receive
 * events after the inherited onStart has registered the component on the bus.
 */
package com.dralatec.highway.components;

import com.dralatec.DralatecUtils;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/CoreHighwayComponent";
    private static final String EVENT_REWARD_GIVEN  = "co_reward_given";
    private static final String EVENT_REWARD_TAKEN  = "co_reward_taken";

    @Subscribe
    public void onRewardGivenEvent(RewardGivenEvent rewardGivenEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // If a put fails partway, the event is still sent with whatever keys were already
            // added.
            populateExtraObj(extraObj, rewardGivenEvent.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_REWARD_GIVEN);
        }
        sendEvent(EVENT_REWARD_GIVEN, extraObj);
    }

    @Subscribe
    public void onRewardTakenEvent(RewardTakenEvent rewardTakenEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            populateExtraObj(extraObj, rewardTakenEvent.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_REWARD_TAKEN);
        }
        sendEvent(EVENT_REWARD_TAKEN, extraObj);
    }

    private void populateExtraObj(JSONObject extraObj, String rewardId)
            throws JSONException {

        // The time and count come from RewardStorage at the moment the event is handled, not from
        // the event object.
        extraObj.put("rewardId", rewardId);
        extraObj.put("lastGivenTime", RewardStorage.getLastGivenTimeMillis(rewardId));
        extraObj.put("timesGiven", RewardStorage.getTimesGiven(rewardId));

        // An index of -1 or lower means no sequence index is recorded, so the key is left out
        // rather than sent as a negative number.
        if (RewardStorage.getLastSeqIdxGiven(rewardId) > -1) {
            extraObj.put("lastSeqIdxGiven", RewardStorage.getLastSeqIdxGiven(rewardId));
        }
    }
}
