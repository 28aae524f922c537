// Stand-in for the levelup module's LevelStorage: reads a level's play counters.
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads KeyValueStorage key {@code "dralatec.levelup.levels.<levelId>.<field>"}, field
 * timesStarted, timesPlayed, timesCompleted, fastest or slowest (millis); 0 when unset.
 */
public class LevelStorage {

    public static int getTimesStarted(String id) { return (int) read(id, "timesStarted"); }
    public static int getTimesPlayed(String id) { return (int) read(id, "timesPlayed"); }
    public static int getTimesCompleted(String id) { return (int) read(id, "timesCompleted"); }
    public static long getFastestDurationMillis(String id) { return read(id, "fastest"); }
    public static long getSlowestDurationMillis(String id) { return read(id, "slowest"); }

    private static long read(String id, String field) {
        try {
            String key = "dralatec.levelup.levels." + id + "." + field;
            return Long.parseLong(KeyValueStorage.getValue(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
