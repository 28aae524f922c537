// Stand-in for the store module's GoodUnEquippedEvent.
package com.dralatec.store.events;

/** Posted when a good was unequipped. */
public class GoodUnEquippedEvent {
    private final String mGoodItemId;

    public GoodUnEquippedEvent(String goodItemId) { mGoodItemId = goodItemId; }

    public String getGoodItemId() { return mGoodItemId; }
}
