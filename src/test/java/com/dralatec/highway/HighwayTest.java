/*
 * Tests Highway against the test GameServer. It covers connecting and keeping the uid across
 * background and foreground, the alive-touch and duration calls, and sending events to the
 * fastlane path once and in order. It also covers the local cache for events not yet sent, holding
 * events until the needed LevelUp meta is posted, shutting down when the game key is refused,
 * events reported by other components, and custom requests. setUp registers the test on the bus
 * before the activity starts, so onUidChanged counts every uid change. The helpers post,
 * scheduledThreads and event read results back for the assertions.
 */
package com.dralatec.highway;

import static com.dralatec.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dralatec.BusProvider;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.data.RewardStorage;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.server.GameServer;
import com.squareup.otto.Subscribe;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HighwayTest {

    private GameServer mServer;
    private ActivityController<Activity> mActivity;
    /**
     * The bus handler increments this and the await lambdas read it, so it is atomic. The first
     * change marks a finished connect.
     */
    private final AtomicInteger mUidChanges = new AtomicInteger();

    @Subscribe
    public void onUidChanged(HighwayUidChangedEvent event) {
        mUidChanges.incrementAndGet();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess("device-a");
        mServer = TestSupport.startServer(null);
        BusProvider.getInstance().register(this);
        mActivity = TestSupport.startActivity();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(mServer);
    }

    @Test
    public void connectKeepsTheUidAndTouchesWhileInTheForeground() throws Exception {
        // A baseline count of scheduled-executor threads, taken before Highway starts. After the
        // activity stops, the test can wait until the alive-touch threads are gone.
        long scheduledThreads = scheduledThreads();
        TestSupport.startHighway();
        await("connected", () -> mUidChanges.get() == 1);
        String uid = DralatecHighway.getInstance().getDralatecUID();
        // No profile is logged in, so the uid is a device one.
        assertEquals(HighwayUidType.DEVICE_ONLY, DralatecHighway.getInstance().getUIDType());
        await("alive touch", () -> !mServer.received("aliveTouch").isEmpty());
        assertEquals(uid, mServer.received("aliveTouch").get(0).getString("uid"));

        await("start duration", () -> !mServer.received("startDuration").isEmpty());
        // Pausing and stopping the activity puts the game in the background, which must report
        // stopDuration and end the touching.
        mActivity.pause().stop();
        await("stop duration", () -> !mServer.received("stopDuration").isEmpty());
        await("the stopped nagger's threads end", () -> scheduledThreads() <= scheduledThreads);
        // The first reconnect on coming back is refused with 500 but still carries the same uid.
        // Once the override is lifted with status 0 and no body, a third connect follows without
        // any test action and keeps that uid too.
        mServer.override("connect", 500, "{}");
        mActivity.start();
        await("refused reconnect", () -> mServer.received("connect").size() == 2);
        assertEquals(uid, mServer.received("connect").get(1).getString("uid"));
        mServer.override("connect", 0, null);
        await("reconnect", () -> mServer.received("connect").size() == 3);
        assertEquals(uid, mServer.received("connect").get(2).getString("uid"));
    }

    @Test
    public void eventsReachTheFastlaneOnceInTheOrderQueued() throws Exception {
        // Initializing without start only caches events: hw_init makes one event.* key and
        // before_start a second. Start then sends both, and after_start goes out directly, giving
        // three names in queue order.
        DralatecHighway.getInstance().initialize(TestSupport.SECRET, TestSupport.GAME_KEY);
        await("init cached", () -> KeyValueStorage.getCountForNonEncryptedQuery("event.*") == 1);
        DralatecHighway.getInstance().sendEvent("before_start", new JSONObject().put("n", 1));
        await("cached", () -> KeyValueStorage.getCountForNonEncryptedQuery("event.*") == 2);
        DralatecHighway.getInstance().start();
        await("cache sent", () -> mServer.eventNames().size() == 2);
        DralatecHighway.getInstance().sendEvent("after_start", null);
        await("event sent", () -> mServer.eventNames().size() == 3);

        assertEquals(List.of("hw_init", "before_start", "after_start"), mServer.eventNames());
        // The second fastlane body is before_start. It must carry the game key, the secret as
        // envKey, the current uid, the device id given to newProcess, and the extra JSON as sent.
        JSONObject event = mServer.received("fastlane").get(1);
        assertEquals(TestSupport.GAME_KEY, event.getString("gameKey"));
        assertEquals(TestSupport.SECRET, event.getString("envKey"));
        assertEquals(DralatecHighway.getInstance().getDralatecUID(), event.getString("uid"));
        assertEquals("device-a", event.getString("deviceId"));
        assertEquals(1, event.getJSONObject("extra").getInt("n"));
    }

    @Test
    public void aFailedSendStaysCachedAndDrainsInOrderOnTheNextConnect() throws Exception {
        TestSupport.startHighway();
        await("init sent", () -> mServer.eventNames().size() == 1);
        // With fastlane refusing, first is refused once. Sending second makes Highway retry first
        // from the cache, which is refused again, and after the pause both first and second are
        // left as cached keys.
        mServer.override("fastlane", 500, "{}");
        DralatecHighway.getInstance().sendEvent("first", null);
        await("first refused", () -> mServer.eventNames().size() == 2);
        DralatecHighway.getInstance().sendEvent("second", null);
        await("first retried from the cache", () -> mServer.eventNames().size() == 3);
        Thread.sleep(300);
        assertEquals(2, KeyValueStorage.getCountForNonEncryptedQuery("event.*"));

        // Lifting the override and toggling the network makes Highway connect a second time and
        // drain the cache. The last three names must be first, second and offline in that order,
        // and only two connects happen in the whole test.
        mServer.override("fastlane", 0, null);
        TestSupport.setNetwork(false);
        DralatecHighway.getInstance().sendEvent("offline", null);
        TestSupport.setNetwork(true);
        await("cache drained", () -> KeyValueStorage.getCountForNonEncryptedQuery("event.*") == 0);
        await("all sent", () -> mServer.eventNames().size() == 6);
        assertEquals(List.of("first", "second", "offline"), mServer.eventNames().subList(3, 6));
        assertEquals(2, mServer.received("connect").size());
    }

    @Test
    public void neededLevelUpModelIsPostedBeforeTheCache() throws Exception {
        // The server asks for the levelupModel meta and refuses metaAndState. No event reaches
        // fastlane within the wait, not even the cached hw_init.
        mServer.needMeta("levelupModel");
        mServer.override("metaAndState", 500, "{}");
        JSONObject model = new JSONObject().put("mainWorld", new JSONObject().put("itemId", "main").put("className", "World"));
        LevelUp.initialize(model);
        TestSupport.startHighway();
        await("meta refused", () -> !mServer.received("metaAndState").isEmpty());
        DralatecHighway.getInstance().sendEvent("held", null);
        Thread.sleep(500);
        assertTrue(mServer.eventNames().isEmpty()); // events wait for the needed meta

        mServer.override("metaAndState", 0, null);
        // Once LevelUp hands out its model again, metaAndState succeeds and the held events
        // follow. Index 0 is the refused first attempt, which already carried the model. The meta
        // path must come before the first fastlane path.
        LevelUp.initialize(model); // LevelUp starts again and hands its model out once more
        await("held event sent", () -> mServer.eventNames().contains("held"));
        assertEquals("main", mServer.received("metaAndState").get(0)
                .getJSONObject("levelupModel").getJSONObject("mainWorld").getString("itemId"));
        await("cache sent", () -> mServer.eventNames().contains("hw_init"));
        assertTrue(mServer.paths().indexOf("metaAndState") < mServer.paths().indexOf("fastlane"));
    }

    @Test
    public void unauthorizedShutsHighwayDown() throws Exception {
        // The server refuses the wrong game key. Afterwards, neither a 2.5 second wait nor a
        // reward change, which otherwise yields an event, leads to another connect or any event.
        DralatecHighway.getInstance().initialize(TestSupport.SECRET, "wrong-key");
        DralatecHighway.getInstance().start();
        await("refused", () -> mServer.received("connect").size() == 1);
        Thread.sleep(2500);
        RewardStorage.setRewardStatus("r1", true);
        Thread.sleep(300);
        assertEquals(1, mServer.received("connect").size());
        assertTrue(mServer.eventNames().isEmpty());
    }

    @Test
    public void componentsReportRewardsLevelUpAndProfiles() throws Exception {
        TestSupport.startHighway();
        await("connected", () -> DralatecHighway.getInstance().getDralatecUID() != null);
        String deviceUid = DralatecHighway.getInstance().getDralatecUID();

        // Giving and then taking a reward reports timesGiven 1 and then 0. The level-ended event
        // reads timesPlayed from the value stored under the level's key, here 3.
        RewardStorage.setRewardStatus("r1", true);
        RewardStorage.setRewardStatus("r1", false);
        KeyValueStorage.setValue("dralatec.levelup.levels.l1.timesPlayed", "3");
        BusProvider.getInstance().post(new LevelEndedEvent("l1"));
        await("component events", () -> mServer.eventNames().containsAll(
                List.of("co_reward_given", "co_reward_taken", "lu_level_ended")));
        assertEquals(1, event("co_reward_given").getJSONObject("extra").getInt("timesGiven"));
        assertEquals(0, event("co_reward_taken").getJSONObject("extra").getInt("timesGiven"));
        assertEquals(3, event("lu_level_ended").getJSONObject("extra").getInt("timesPlayed"));

        // Login switches to a social uid that differs from the device uid. Logout restores the
        // exact device uid and its type, and each step reports its profile event.
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "fb-1");
        await("social uid", () -> DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL
                && DralatecHighway.getInstance().getDralatecUID() != null);
        assertTrue(mServer.eventNames().contains("pr_login_finished"));
        assertNotEquals(deviceUid, DralatecHighway.getInstance().getDralatecUID());

        DralatecProfile.getInstance().logout(IProvider.Provider.FACEBOOK);
        await("device uid again", () -> deviceUid.equals(DralatecHighway.getInstance().getDralatecUID()));
        assertTrue(mServer.eventNames().contains("pr_logout_finished"));
        assertEquals(HighwayUidType.DEVICE_ONLY, DralatecHighway.getInstance().getUIDType());
    }

    @Test
    public void customRequestsMergeTheirDataAndReportFailures() throws Exception {
        DralatecHighway.getInstance().initialize(TestSupport.SECRET, TestSupport.GAME_KEY);
        // The highway request merges the handler's extra field into a body that already has the
        // game key. The answer field of the 200 response gives "ok 42".
        mServer.override("custom", 200, "{\"answer\":42}");
        assertEquals("ok 42", post(true, "custom"));
        JSONObject sent = mServer.received("custom").get(0);
        assertEquals("mine", sent.getString("extra"));
        assertEquals(TestSupport.GAME_KEY, sent.getString("gameKey"));

        // On the services side, a 500 reports its status. A body that is not JSON and an offline
        // network both reach onFail with a null response.
        mServer.override("gifts/fetch", 500, "{}");
        assertEquals("fail 500", post(false, "gifts/fetch"));
        mServer.override("gifts/fetch", 200, "not json");
        assertEquals("fail null", post(false, "gifts/fetch"));
        TestSupport.setNetwork(false);
        assertEquals("fail null", post(false, "gifts/fetch"));
    }

    private String post(boolean highway, String path) throws Exception {
        // A one-element array lets the anonymous handler hand its result out, and the await polls
        // it until a callback has run.
        String[] result = new String[1];
        HighwayUtils.ICustomRequestHandler handler = new HighwayUtils.ICustomRequestHandler() {
            @Override
            public void addCustomJSONData(JSONObject baseJSON) throws org.json.JSONException {
                baseJSON.put("extra", "mine");
            }

            @Override
            public void onSuccess(JSONObject responseData) {
                result[0] = "ok " + responseData.optInt("answer");
            }

            @Override
            public void onFail(String errorMessage, HttpResponse response) {
                // String concatenation prints the status code, or null when no response came.
                result[0] = "fail " + (response == null ? null : response.getStatusLine().getStatusCode());
            }
        };
        if (highway) {
            HighwayUtils.postCustomHighwayRequest(path, handler);
        } else {
            HighwayUtils.postCustomServicesRequest(path, handler);
        }
        await("custom request answered", () -> result[0] != null);
        return result[0];
    }

    /** Threads of scheduled executors, the alive-touch naggers' among them. */
    private static long scheduledThreads() {
        // Counts live threads that have any frame whose class name starts with
        // ScheduledThreadPoolExecutor's name. This includes its nested classes, such as the
        // delayed work queue that idle workers wait in.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ScheduledThreadPoolExecutor.class.getName()))).count();
    }

    /**
     * Returns the first fastlane body with that name; if there is none, the test fails.
     */
    private JSONObject event(String name) {
        for (JSONObject event : mServer.received("fastlane")) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        throw new AssertionError("No event " + name);
    }
}
