package com.calmebex.iapnative.core.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps objects under int ids, so the native side can refer to them by number. Thread-safe.
 */
public final class AN_HashStorage {

    private static final Map<Integer, Object> objects = new HashMap<>();
    private static int lastId = 0;

    private AN_HashStorage() {
    }

    /**
     * Stores the object and returns its new id; ids start at 1 and are never reused.
     */
    public static synchronized int add(Object object) {
        lastId++;
        objects.put(lastId, object);
        return lastId;
    }

    /**
     * Returns the object stored under the id, or null when there is none.
     */
    public static synchronized Object get(int id) {
        return objects.get(id);
    }
}
