// Stand-in for the levelup module's LevelUpInitializedEvent.
package com.dralatec.levelup.events;

/** Posted when LevelUp finished initializing. */
public class LevelUpInitializedEvent {
}
