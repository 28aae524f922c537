package com.dralatec.data;

import com.dralatec.BusProvider;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;

/**
 * The counters of each reward, kept in {@link KeyValueStorage}. Giving or taking a reward goes
 * through {@link #setRewardStatus}, which posts {@link RewardGivenEvent} or {@link RewardTakenEvent}.
 */
public class RewardStorage {

    private static final String DB_REWARD_KEY_PREFIX = "dralatec.reward.";

    public static void setRewardStatus(String rewardId, boolean give) {
        int times = getTimesGiven(rewardId);
        if (give) {
            KeyValueStorage.setValue(keyReward(rewardId, "timesGiven"), String.valueOf(times + 1));
            KeyValueStorage.setValue(keyReward(rewardId, "lastGiven"), String.valueOf(System.currentTimeMillis()));
            BusProvider.getInstance().post(new RewardGivenEvent(rewardId));
        } else {
            KeyValueStorage.setValue(keyReward(rewardId, "timesGiven"), String.valueOf(Math.max(times - 1, 0)));
            BusProvider.getInstance().post(new RewardTakenEvent(rewardId));
        }
    }

    public static int getTimesGiven(String rewardId) {
        return (int) getLong(keyReward(rewardId, "timesGiven"), 0);
    }

    public static long getLastGivenTimeMillis(String rewardId) {
        return getLong(keyReward(rewardId, "lastGiven"), 0);
    }

    /**
     * @return the index last given of a sequence reward, -1 when none was given
     */
    public static int getLastSeqIdxGiven(String rewardId) {
        return (int) getLong(keyReward(rewardId, "lastSeqIdxGiven"), -1);
    }

    private static long getLong(String key, long defaultValue) {
        String val = KeyValueStorage.getValue(key);
        return val == null ? defaultValue : Long.parseLong(val);
    }

    private static String keyReward(String rewardId, String field) {
        return DB_REWARD_KEY_PREFIX + rewardId + "." + field;
    }
}
