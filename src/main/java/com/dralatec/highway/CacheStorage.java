/*
 * Keeps JSON events in a persistent key-value store under keys made of a fixed prefix plus a
 * per-event UUID, so several caches can share one store by using different prefixes.
 * createCachedObject wraps an event with its UUID, putToCache writes the wrapper,
 * getNextCachedObject reads one back and removeFromCache deletes it by the same UUID-derived key.
 * Every query uses the prefix followed by a wildcard, and mIsEmpty caches the result of those
 * queries.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheStorage {

    private boolean mIsDisabled = false;
    private int mMaxCacheCount = 0;
    private String mCacheKeyPrefix = "";
    private String mCacheName = "";
    /**
     * Set false by a write, and true by an empty fetch or a recount of zero; removeFromCache
     * leaves it as it is.
     */
    private boolean mIsEmpty = true;

    private static final int MAX_CACHE_COUNT = 10000;

    public CacheStorage(String i_cacheName, String i_keyPrefix) {
        this(i_cacheName, i_keyPrefix, MAX_CACHE_COUNT);
    }
    public CacheStorage(String i_cacheName, String i_keyPrefix, int i_maxCacheCount) {
        mCacheKeyPrefix = i_keyPrefix;
        mMaxCacheCount = i_maxCacheCount;
        mCacheName = i_cacheName;

        // Counts entries left in the store from earlier runs, so isEmpty is correct before any put
        // or fetch.
        updateIsEmpty();
    }

    /**
     * The result is {"uuid": random UUID, "postData": event}; getStorageKeyForEvent reads that
     * uuid, so this wrapper, not the bare event, must be passed to putToCache and removeFromCache.
     */
    public JSONObject createCachedObject(JSONObject eventJSON) throws JSONException {
        JSONObject cachedEvent = new JSONObject();

        String uuid = UUID.randomUUID().toString();
        cachedEvent.put("uuid", uuid);
        cachedEvent.put("postData", eventJSON);

        return cachedEvent;
    }

    public JSONObject getNextCachedObject() {
        JSONObject retJSON = null;
        // Entries are matched by the key prefix plus a wildcard; the query yields the oldest stored
        // event first. An empty result also resets the empty flag.
        String cachedValue = KeyValueStorage.getOneForNonEncryptedQuery(keyObject("*"));
        if (TextUtils.isEmpty(cachedValue)) {
            mIsEmpty = true;
            return null;
        }
        try {
            retJSON = new JSONObject(cachedValue);
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't create cached event. string value: " + cachedValue);
        }
        return retJSON;
    }

    public void putToCache(JSONObject eventObject) {
        if (isDisabled()) {
            return;
        }

        // A write is skipped only when the count already exceeds the limit: with the limit 10000,
        // a store holding 10000 entries still accepts one more.
        int currentCacheCount = KeyValueStorage.getCountForNonEncryptedQuery(keyObject("*"));
        if (currentCacheCount > mMaxCacheCount) {
            return;
        }

        String event = eventObject.toString();

        DralatecUtils.LogDebug(tag(), "Caching event: " + event);

        // A wrapper without a "uuid" yields null here, so the event is not stored.
        String keyToWriteIn = getStorageKeyForEvent(eventObject);

        if (TextUtils.isEmpty(keyToWriteIn)) {
            DralatecUtils.LogError(tag(), "This is bad! Can't get storage key for event");
            return;
        }

        KeyValueStorage.setNonEncryptedKeyValue(keyToWriteIn, event);
        mIsEmpty = false;
    }

    public void removeFromCache(JSONObject eventObject) {
        KeyValueStorage.deleteNonEncryptedKeyValue(getStorageKeyForEvent(eventObject));
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    public void purge() {
        purge(null);
    }

    public void purge(Predicate<JSONObject> predicate) {
        HashMap<String, String> cachedEvents = KeyValueStorage.getNonEncryptedQueryValues(keyObject("*"));

        // A predicate sees the wrapper's "postData", possibly null; an entry whose text doesn't
        // parse keeps fitForDelete true and is deleted. Without a predicate every entry under the
        // prefix is deleted.
        for (String key : cachedEvents.keySet()) {
            boolean fitForDelete = true;
            if (predicate != null) {
                String value = cachedEvents.get(key);
                try {
                    JSONObject valueJSON = new JSONObject(cachedEvents.get(key));
                    fitForDelete = predicate.apply(valueJSON.optJSONObject("postData"));
                } catch (JSONException e) {
                    DralatecUtils.LogDebug(tag(), "Unable to parse event from cache: " + value + " reason: " + e.getLocalizedMessage());
                }
            }

            if (fitForDelete) {
                KeyValueStorage.deleteNonEncryptedKeyValue(key);
            }
        }

        updateIsEmpty();
    }

    public void enable() {
        mIsDisabled = false;
    }

    public void disable() {
        mIsDisabled = true;
    }

    public synchronized boolean isDisabled() {
        return mIsDisabled;
    }


    /* Private Helper Methods */

    private void updateIsEmpty() {
        int currentCacheCount = KeyValueStorage.getCountForNonEncryptedQuery(keyObject("*"));
        mIsEmpty = (currentCacheCount <= 0);
    }

    private String getStorageKeyForEvent(JSONObject eventObject) {
        String uuid = null;
        try {
            uuid = eventObject.getString("uuid");
            return keyObject(uuid);
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't get storage key for event!");
            return null;
        }
    }

    /**
     * Prefix "ev_" with "abc" gives "ev_abc"; passing "*" forms the query pattern that matches
     * every entry of this cache.
     */
    private String keyObject(String key) {
        return mCacheKeyPrefix + key;
    }

    private String tag() {
        return "DRALATEC CacheStorage (" + mCacheName + ")";
    }
}
