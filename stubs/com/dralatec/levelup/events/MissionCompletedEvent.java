// Stand-in for the levelup module's MissionCompletedEvent.
package com.dralatec.levelup.events;

/** Posted when a mission was completed. */
public class MissionCompletedEvent {
    public final String MissionId;

    public MissionCompletedEvent(String missionId) { MissionId = missionId; }
}
