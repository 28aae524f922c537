// Stand-in for the store module's DralatecStoreInitializedEvent.
package com.dralatec.store.events;

/** Posted when the store finished initializing. */
public class DralatecStoreInitializedEvent {
}
