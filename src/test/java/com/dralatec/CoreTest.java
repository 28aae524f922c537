/*
 * Tests the core pieces: CacheStorage's ordered, prefix-scoped cache, foreground and background
 * tracking as activities start and stop, and the network events a connectivity broadcast triggers.
 * setUp first calls TestSupport.newProcess, which replaces the bus and resets the singletons, then
 * registers this test on the new bus. The subscribers append to mSeen in arrival order, so each
 * test compares the exact sequence of events it caused.
 */
package com.dralatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final List<String> mSeen = new ArrayList<String>();

    @Subscribe
    public void onForeground(AppToForegroundEvent event) {
        mSeen.add("foreground");
    }

    @Subscribe
    public void onBackground(AppToBackgroundEvent event) {
        mSeen.add("background");
    }

    @Subscribe
    public void onConnected(HighwayNetworkConnectedEvent event) {
        mSeen.add("connected");
    }

    @Subscribe
    public void onDisconnected(HighwayNetworkDisconnectedEvent event) {
        mSeen.add("disconnected");
    }

    @Before
    public void setUp() throws Exception {
        // newProcess must run before register because it swaps in a new Bus; registering first
        // would leave this test on the discarded one.
        TestSupport.newProcess("device-a");
        BusProvider.getInstance().register(this);
    }

    @Test
    public void cacheKeepsEventsInOrderUntilRemovedOrPurged() throws Exception {
        CacheStorage cache = new CacheStorage("test", "event.");
        assertTrue(cache.isEmpty());
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String name : new String[]{"a", "b", "c"}) {
            // createCachedObject wraps the given JSON, and putToCache stores it, so entries go in
            // as a, b, c.
            events.add(cache.createCachedObject(new JSONObject().put("name", name)));
            cache.putToCache(events.get(events.size() - 1));
        }
        // A key outside the cache's event. prefix, checked at the end to show purge leaves it
        // alone.
        KeyValueStorage.setValue("other.x", "kept");
        assertFalse(cache.isEmpty());
        // getNextCachedObject gives the oldest entry still present, so a comes first.
        assertEquals("a", nextName(cache));

        cache.removeFromCache(events.get(0));
        assertEquals("b", nextName(cache));
        // purge with a predicate drops entries whose postData matches, here b, so c becomes next
        // while the cache stays non-empty.
        cache.purge(postData -> "b".equals(postData.optString("name")));
        assertEquals("c", nextName(cache));
        assertFalse(cache.isEmpty());

        // purge with no argument empties the cache, after which getNextCachedObject gives null.
        cache.purge();
        assertTrue(cache.isEmpty());
        assertNull(cache.getNextCachedObject());
        assertEquals("kept", KeyValueStorage.getValue("other.x"));
    }

    @Test
    public void foregroundFollowsTheStartedActivities() {
        ActivityController<Activity> first = TestSupport.startActivity();
        ActivityController<Activity> second = TestSupport.startActivity();
        // With two activities started, stopping one keeps the app in the foreground; only stopping
        // the second moves it to the background.
        first.pause().stop();
        assertTrue(DralatecApp.ForegroundService.isForeground());
        second.pause().stop();
        assertTrue(DralatecApp.ForegroundService.isBackground());
        // Exactly one foreground and one background event, so the second start and first stop
        // posted nothing.
        assertEquals(Arrays.asList("foreground", "background"), mSeen);
    }

    @Test
    public void connectivityBroadcastPostsTheNetworkState() {
        DralatecHighway.getInstance().initialize(TestSupport.SECRET, TestSupport.GAME_KEY);
        // Network down then up must post disconnected then connected, in that order and nothing
        // else.
        TestSupport.setNetwork(false);
        assertFalse(NetworkStateReceiver.isNetworkAvailable());
        TestSupport.setNetwork(true);
        assertEquals(Arrays.asList("disconnected", "connected"), mSeen);
    }

    /**
     * Reads the name from the next cached object's postData, where createCachedObject put the
     * given JSON.
     */
    private static String nextName(CacheStorage cache) throws Exception {
        return cache.getNextCachedObject().getJSONObject("postData").getString("name");
    }
}
