// Stand-in for the levelup module's MissionStorage: reads a mission's completion.
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads KeyValueStorage keys {@code "dralatec.levelup.missions.<missionId>.completed"}
 * ("true" when completed) and {@code "dralatec.levelup.missions.<missionId>.timesCompleted"}.
 */
public class MissionStorage {

    public static boolean isCompleted(String missionId) {
        return Boolean.parseBoolean(KeyValueStorage.getValue(key(missionId, "completed")));
    }

    public static int getTimesCompleted(String missionId) {
        try {
            return Integer.parseInt(KeyValueStorage.getValue(key(missionId, "timesCompleted")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String key(String id, String field) {
        return "dralatec.levelup.missions." + id + "." + field;
    }
}
