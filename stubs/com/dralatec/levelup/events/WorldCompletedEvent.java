// Stand-in for the levelup module's WorldCompletedEvent.
package com.dralatec.levelup.events;

/** Posted when a world was completed. */
public class WorldCompletedEvent {
    public final String WorldId;

    public WorldCompletedEvent(String worldId) { WorldId = worldId; }
}
