// Stand-in for the store module's GoodUpgradeEvent.
package com.dralatec.store.events;

/** Posted when a good's current upgrade changed (null when none). */
public class GoodUpgradeEvent {
    private final String mGoodItemId;
    private final String mCurrentUpgrade;

    public GoodUpgradeEvent(String goodItemId, String currentUpgrade) {
        mGoodItemId = goodItemId;
        mCurrentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() { return mGoodItemId; }
    public String getCurrentUpgrade() { return mCurrentUpgrade; }
}
