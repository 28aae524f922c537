// Stand-in for the levelup module's LevelStartedEvent.
package com.dralatec.levelup.events;

/** Posted when a level started. */
public class LevelStartedEvent {
    public final String LevelId;

    public LevelStartedEvent(String levelId) { LevelId = levelId; }
}
