// Stand-in for the store module's MarketItemsRefreshStartedEvent.
package com.dralatec.store.events;

/** Posted when a market items refresh started. */
public class MarketItemsRefreshStartedEvent {
}
