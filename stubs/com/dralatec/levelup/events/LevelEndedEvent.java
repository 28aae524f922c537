// Stand-in for the levelup module's LevelEndedEvent.
package com.dralatec.levelup.events;

/** Posted when a level ended. */
public class LevelEndedEvent {
    public final String LevelId;

    public LevelEndedEvent(String levelId) { LevelId = levelId; }
}
