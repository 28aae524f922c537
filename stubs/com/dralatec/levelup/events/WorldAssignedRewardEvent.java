// Stand-in for the levelup module's WorldAssignedRewardEvent.
package com.dralatec.levelup.events;

/** Posted when a reward was assigned to a world. */
public class WorldAssignedRewardEvent {
    public final String WorldId;

    public WorldAssignedRewardEvent(String worldId) { WorldId = worldId; }
}
