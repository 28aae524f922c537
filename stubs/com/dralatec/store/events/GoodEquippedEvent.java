// Stand-in for the store module's GoodEquippedEvent.
package com.dralatec.store.events;

/** Posted when a good was equipped. */
public class GoodEquippedEvent {
    private final String mGoodItemId;

    public GoodEquippedEvent(String goodItemId) { mGoodItemId = goodItemId; }

    public String getGoodItemId() { return mGoodItemId; }
}
