// Stand-in for the store module's MarketItemsRefreshFailedEvent.
package com.dralatec.store.events;

/** Posted when a market items refresh failed. */
public class MarketItemsRefreshFailedEvent {
}
