// Stand-in for the levelup module's ScoreStorage: reads a score's latest and record values.
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/** Reads KeyValueStorage key {@code "dralatec.levelup.scores.<scoreId>.<latest|record>"}. */
public class ScoreStorage {

    public static double getLatestScore(String scoreId) { return read(scoreId, "latest"); }
    public static double getRecordScore(String scoreId) { return read(scoreId, "record"); }

    private static double read(String id, String field) {
        String value = KeyValueStorage.getValue("dralatec.levelup.scores." + id + "." + field);
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
