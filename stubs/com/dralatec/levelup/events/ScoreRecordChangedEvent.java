// Stand-in for the levelup module's ScoreRecordChangedEvent.
package com.dralatec.levelup.events;

/** Posted when a score's record changed. */
public class ScoreRecordChangedEvent {
    public final String ScoreId;

    public ScoreRecordChangedEvent(String scoreId) { ScoreId = scoreId; }
}
