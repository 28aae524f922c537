// Stand-in for the store module's MarketItemsRefreshFinishedEvent.
package com.dralatec.store.events;

/** Posted when a market items refresh finished. */
public class MarketItemsRefreshFinishedEvent {
}
