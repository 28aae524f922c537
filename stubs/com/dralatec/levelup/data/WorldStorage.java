// Stand-in for the levelup module's WorldStorage: reads a world's completion and reward.
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads KeyValueStorage keys {@code "dralatec.levelup.worlds.<worldId>.completed"} ("true" when
 * completed) and {@code "dralatec.levelup.worlds.<worldId>.reward"} (reward id or unset).
 */
public class WorldStorage {

    public static boolean isCompleted(String worldId) {
        return Boolean.parseBoolean(KeyValueStorage.getValue(key(worldId, "completed")));
    }

    /** @return the world's assigned reward id, or null */
    public static String getAssignedReward(String worldId) {
        return KeyValueStorage.getValue(key(worldId, "reward"));
    }

    private static String key(String id, String field) {
        return "dralatec.levelup.worlds." + id + "." + field;
    }
}
