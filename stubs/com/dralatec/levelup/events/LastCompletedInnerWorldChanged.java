// Stand-in for the levelup module's LastCompletedInnerWorldChanged.
package com.dralatec.levelup.events;

/** Posted when a world's last completed inner world changed. */
public class LastCompletedInnerWorldChanged {
    public final String WorldId;
    public final String InnerWorldId;

    public LastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        WorldId = worldId;
        InnerWorldId = innerWorldId;
    }
}
