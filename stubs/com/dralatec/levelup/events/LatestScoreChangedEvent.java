// Stand-in for the levelup module's LatestScoreChangedEvent.
package com.dralatec.levelup.events;

/** Posted when a score's latest value changed. */
public class LatestScoreChangedEvent {
    public final String ScoreId;

    public LatestScoreChangedEvent(String scoreId) { ScoreId = scoreId; }
}
