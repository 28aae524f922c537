// Stand-in for the levelup module's MissionCompletionRevokedEvent.
package com.dralatec.levelup.events;

/** Posted when a mission's completion was revoked. */
public class MissionCompletionRevokedEvent {
    public final String MissionId;

    public MissionCompletionRevokedEvent(String missionId) { MissionId = missionId; }
}
