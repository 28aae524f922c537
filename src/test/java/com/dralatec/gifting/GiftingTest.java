/*
 * Tests gifting virtual currency between two profiles through the test GameServer. The sender's
 * coins are taken when the send finishes, and the server keeps the gift pending. The receiver's
 * device then hands the gift out and has the server delete it. The @Subscribe methods only copy
 * bus events into mEvents, which startPlayer clears and which awaitEvent and count read. Before
 * each test, setUp gives a fresh process, server and activity; startPlayer then brings the
 * components up, logs a profile in and returns once Gifting has fetched its gifts.
 */
package com.dralatec.gifting;

import static com.dralatec.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.TestSupport;
import com.dralatec.gifting.events.DralatecGiftingInitializedEvent;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.server.GameServer;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.sync.DralatecSync;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GiftingTest {

    /**
     * sendGift takes the provider as an int, so the enum's value is used here, and another int can
     * be passed to test refusal.
     */
    private static final int FACEBOOK = IProvider.Provider.FACEBOOK.getValue();

    private GameServer mServer;
    /**
     * The bus handlers fill this list while awaitEvent and count iterate it, and the copy-on-write
     * list lets iteration go on while a handler adds.
     */
    private final List<Object> mEvents = new CopyOnWriteArrayList<Object>();

    @Subscribe
    public void onInitialized(DralatecGiftingInitializedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onRetrieved(GiftsRetrieveFinishedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onSent(GiftSendFinishedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onSendFailed(GiftSendFailedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onHandedOut(GiftHandOutSuccessEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onHandOutFailed(GiftHandOutFailedEvent event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess("device-a");
        mServer = TestSupport.startServer(null);
        TestSupport.startActivity();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(mServer);
    }

    @Test
    public void aGiftReachesTheOtherPlayerOnceThroughTheServer() throws Exception {
        startPlayer("fb-a");
        assertEquals(1, count(DralatecGiftingInitializedEvent.class));
        // The sender starts with 10 coins, so sending 3 must leave 7. The server's first pending
        // gift for fb-b must carry the same id as the finished event.
        StoreInventory.giveVirtualItem("coin", 10);
        assertTrue(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "coin", 3));
        Gift sent = awaitEvent(GiftSendFinishedEvent.class).Gift;
        assertEquals(mServer.pendingGifts(FACEBOOK, "fb-b").get(0).getString("giftId"), sent.ID);
        assertEquals(7, StoreInventory.getVirtualItemBalance("coin"));

        // A second device with its own inventory, starting at 0, logs in as fb-b against the same
        // server. Fetching hands out the one gift, giving 3 coins, and the gift is no longer
        // pending on the server.
        TestSupport.newDevice("device-b");
        startPlayer("fb-b");
        assertEquals(sent.ID, awaitEvent(GiftHandOutSuccessEvent.class).Gift.ID);
        assertEquals(3, StoreInventory.getVirtualItemBalance("coin"));
        assertTrue(mServer.pendingGifts(FACEBOOK, "fb-b").isEmpty());

        // Turning the network off and on makes Gifting fetch again. The deleted gift is not
        // retrieved a second time, so the balance stays at 3.
        mEvents.clear();
        TestSupport.setNetwork(false);
        TestSupport.setNetwork(true);
        assertTrue(awaitEvent(GiftsRetrieveFinishedEvent.class).RetrievedGifts.isEmpty());
        assertEquals(3, StoreInventory.getVirtualItemBalance("coin"));
    }

    @Test
    public void sendGiftRefusalsAndServerFailures() throws Exception {
        // The send is refused while nothing has been initialized yet.
        assertFalse(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "coin", 1));
        startPlayer("fb-a");
        DralatecStore.getInstance().initialize(null); // the store starts again: Gifting stays ready
        // Three refusals in turn: an unknown provider value, an item the store does not define,
        // and 5 coins against a balance of 0. With the extra true argument the same send is
        // accepted, and the balance is still 0 once it finishes.
        assertFalse(DralatecGifting.getInstance().sendGift(99, "fb-b", "coin", 1));
        assertFalse(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "unknown", 1));
        assertFalse(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "coin", 5));
        assertTrue(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "coin", 5, true));
        awaitEvent(GiftSendFinishedEvent.class);
        assertEquals(0, StoreInventory.getVirtualItemBalance("coin"));

        // A 500 from gifts/new fails only that send, so the next send is still accepted. After a
        // 403 failure and a short wait, the next send is refused.
        mServer.override("gifts/new", 500, "{}");
        assertTrue(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "coin", 1, true));
        awaitEvent(GiftSendFailedEvent.class);
        mEvents.clear();
        mServer.override("gifts/new", 403, "{}");
        assertTrue(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "coin", 1, true));
        awaitEvent(GiftSendFailedEvent.class);
        Thread.sleep(200);
        assertFalse(DralatecGifting.getInstance().sendGift(FACEBOOK, "fb-b", "coin", 1, true));
    }

    @Test
    public void aGiftWhoseDeleteFailsIsNotGiven() throws Exception {
        // The gift is built and posted straight to the server before any player starts, so
        // HighwayConfig needs the secret and game key here. Its payload asks for 2 coins for fb-b.
        HighwayConfig.getInstance().initialize(TestSupport.SECRET, TestSupport.GAME_KEY);
        JSONObject gift = HighwayUtils.generateDefaultHighwayJSON("sender").put("toProvider", FACEBOOK)
                .put("toProfileId", "fb-b").put("payload", new JSONObject().put("associatedItemId", "coin").put("itemsAmount", 2));
        NetUtils.post(gift, HighwayConfig.getInstance().getFullServicesUrl("gifts/new"));
        // With gifts/delete failing, the fetched gift must not be handed out: no coins arrive and
        // the gift stays pending on the server.
        mServer.override("gifts/delete", 500, "{}");

        startPlayer("fb-b");
        awaitEvent(GiftHandOutFailedEvent.class);
        assertEquals(0, count(GiftHandOutSuccessEvent.class));
        assertEquals(0, StoreInventory.getVirtualItemBalance("coin"));
        assertEquals(1, mServer.pendingGifts(FACEBOOK, "fb-b").size());
    }

    /** The game's start with a logged-in player, until Gifting has fetched the player's gifts. */
    private void startPlayer(String profileId) throws Exception {
        // Clearing first means count sees only this start's events, which is how the first test
        // expects exactly one initialized event.
        mEvents.clear();
        HighwayConfig.getInstance().setUrls(mServer.highwayUrl(), mServer.servicesUrl());
        DralatecHighway.getInstance().initialize(TestSupport.SECRET, TestSupport.GAME_KEY);
        DralatecSync.getInstance().initialize(false, true);
        // Registering before Gifting, Store and Profile start lets the handlers catch the
        // initialized and retrieve events that follow.
        BusProvider.getInstance().register(this);
        DralatecGifting.getInstance().initialize();
        DralatecStore.getInstance().initialize(new JSONObject().put("goods", new JSONArray())
                .put("currencies", new JSONArray().put(new JSONObject().put("itemId", "coin"))));
        DralatecProfile.getInstance().initialize();
        LevelUp.initialize(new JSONObject());
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, profileId);
        DralatecHighway.getInstance().start();
        awaitEvent(GiftsRetrieveFinishedEvent.class);
    }

    private int count(Class<?> type) {
        // isInstance also counts subclasses of the given type.
        return (int) mEvents.stream().filter(type::isInstance).count();
    }

    private <T> T awaitEvent(Class<T> type) throws Exception {
        return TestSupport.awaitEvent(mEvents, type);
    }
}
