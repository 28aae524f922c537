/*
 * Tests DralatecSync against the test GameServer. Meta data sync updates the store and LevelUp
 * models, keeps the old ones when new meta cannot load, and stops after a 403. A meta answer is
 * held until the store's refresh ends. State sync sends balance changes live and pulls the remote
 * state on a new device. Offline changes are replayed or settled by the conflict resolver, and
 * reset clears both sides. The @Subscribe methods copy sync events into mEvents for awaitEvent.
 * startGame gives the start order each test uses, and awaitSynced and reconnect add short pauses
 * so the syncer settles after posting.
 */
package com.dralatec.sync;

import static com.dralatec.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.server.GameServer;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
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
public class SyncTest {

    private GameServer mServer;
    private final List<Object> mEvents = new CopyOnWriteArrayList<Object>();

    @Subscribe
    public void onMetaFinished(MetaDataSyncFinishedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onMetaFailed(MetaDataSyncFailedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onStateFinished(StateSyncFinishedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onStateFailed(StateSyncFailedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onResetFinished(StateResetFinishedEvent event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess("device-a");
        mServer = TestSupport.startServer(null);
        // The server is told to need the balances state, which the first test waits to see sent.
        mServer.expectState("balances");
        TestSupport.startActivity();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(mServer);
    }

    @Test
    public void metaDataSyncAppliesWhatIsNewerAndRollsBackWhatCannotLoad() throws Exception {
        // The server's meta adds the good gem and a w2 main world. Both flags report a change, gem
        // appears with balance 0, and once synced the balances sent to the server include gem.
        mServer.setMeta("store", economy("coin", "gem"));
        mServer.setMeta("levelup", new JSONObject().put("mainWorld", new JSONObject().put("itemId", "w2")));
        startGame(true, true);
        MetaDataSyncFinishedEvent finished = awaitEvent(MetaDataSyncFinishedEvent.class);
        assertTrue(finished.IsStoreMetaDataChanged() && finished.IsLevelupMetaDataChanged());
        assertEquals(0, StoreInventory.getVirtualItemBalance("gem"));
        assertEquals("w2", LevelUp.getLevelUpModel().getJSONObject("mainWorld").getString("itemId"));
        awaitSynced();
        await("needed state sent", () -> mServer.state(uid()).optJSONObject("balances") != null);
        assertTrue(mServer.state(uid()).getJSONObject("balances").has("gem"));

        // Currencies that are not a list cannot load. The sync fails with UPDATE_MODEL_ERROR, and
        // the stored store meta and its last-update marker stay as the previous sync left them.
        mServer.setMeta("store", new JSONObject().put("currencies", "not a list"));
        restartGame(true, true);
        assertEquals(MetaDataSyncErrorCode.UPDATE_MODEL_ERROR, awaitEvent(MetaDataSyncFailedEvent.class).ErrorCode);
        assertTrue(KeyValueStorage.getValue("meta.storeinfo").contains("gem"));
        assertEquals("1", KeyValueStorage.getValue(DralatecSync.SYNC_DB_KEY_PREFIX + "store.meta.lastUpdate"));

        // A 403 on the meta path gives SERVER_ERROR, and after the state sync, meta sync is no
        // longer available.
        mServer.override("hotlanes/meta", 403, "{}");
        restartGame(true, true);
        assertEquals(MetaDataSyncErrorCode.SERVER_ERROR, awaitEvent(MetaDataSyncFailedEvent.class).ErrorCode);
        awaitSynced();
        assertFalse(DralatecSync.getInstance().isMetaDataSyncAvailable());
    }

    @Test
    public void finalizeAppliesAnAnswerThatWaitedForTheStore() throws Exception {
        mServer.setMeta("store", economy("coin", "gem"));
        DralatecHighway.getInstance().initialize(TestSupport.SECRET, TestSupport.GAME_KEY);
        // Only meta sync is on, and the store's refresh is marked as started before the store
        // loads. The meta answer arrives, but no sync event follows while the refresh runs.
        DralatecSync.getInstance().initialize(true, false);
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new MarketItemsRefreshStartedEvent());
        DralatecStore.getInstance().initialize(economy("coin"));
        LevelUp.initialize(new JSONObject());
        await("meta answer", () -> !mServer.received("hotlanes/meta").isEmpty());
        Thread.sleep(300);
        assertTrue(mEvents.isEmpty());

        BusProvider.getInstance().post(new MarketItemsRefreshFinishedEvent());
        // After the refresh finishes, each poll calls finalizeMetaDataSync until the held answer
        // has been applied and its event recorded.
        await("finalized", () -> {
            DralatecSync.getInstance().finalizeMetaDataSync();
            return !mEvents.isEmpty();
        });
        assertTrue(((MetaDataSyncFinishedEvent) mEvents.get(0)).IsStoreMetaDataChanged());
    }

    @Test
    public void stateSyncSendsWhatIsNeededAndTakesTheRemoteState() throws Exception {
        startGame(false, true);
        awaitSynced();
        String deviceUid = uid();
        // A balance change is sent live, named sync_c_balance_changed, until the server holds 5
        // for the device uid. A login then moves the state to the social uid with the same 5.
        StoreInventory.giveVirtualItem("coin", 5);
        await("live balance", () -> balanceAtServer(deviceUid) == 5);
        assertEquals("sync_c_balance_changed", mServer.received("hotlanes/state/live").get(0).getString("name"));

        DralatecProfile.getInstance().login(IProvider.Provider.GOOGLE, "g-1");
        await("social state", () -> DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL
                && balanceAtServer(uid()) == 5);

        // A new device sets the server URLs again and logs in as the same profile before starting,
        // so its first sync pulls the remote state. Only the store changes, and the local balance
        // becomes 5.
        TestSupport.newDevice("device-b");
        HighwayConfig.getInstance().setUrls(mServer.highwayUrl(), mServer.servicesUrl());
        DralatecProfile.getInstance().login(IProvider.Provider.GOOGLE, "g-1");
        startGame(false, true);
        StateSyncFinishedEvent pulled = awaitSynced();
        assertEquals(List.of("store"), pulled.ChangedComponents);
        assertEquals(5, StoreInventory.getVirtualItemBalance("coin"));
    }

    @Test
    public void offlineChangesReplayOrGoToTheResolver() throws Exception {
        startGame(false, true);
        awaitSynced();
        String uid = uid();

        // Offline +1 with no server write leaves a dump, and reconnecting replays it so the server
        // has 1. Each later round adds 1 locally while the server is set to 9, which is a
        // conflict. LOCAL pushes the local 2, the remote resolver makes the local balance 9, and
        // CUSTOM puts 20 on both sides. The dump is gone at the end.
        changeOffline(1, -1);
        assertNotNull(KeyValueStorage.getValue("dralatec.sync.state.dump"));
        reconnect();
        await("replayed", () -> balanceAtServer(uid) == 1);

        // A resolver that answers at once with LOCAL and no custom state.
        DralatecSync.getInstance().StateConflictResolver = (remote, local, conflict, callback) ->
                callback.onResolve(IStateConflictResolver.ConflictResolveStrategy.LOCAL, null);
        changeOffline(1, 9);
        reconnect();
        await("local kept", () -> balanceAtServer(uid) == 2);

        DralatecSync.getInstance().StateConflictResolver = IStateConflictResolver.ResolveWithRemote;
        changeOffline(1, 9);
        reconnect();
        await("remote taken", () -> StoreInventory.getVirtualItemBalance("coin") == 9);

        DralatecSync.getInstance().StateConflictResolver = (remote, local, conflict, callback) -> {
            try {
                callback.onResolve(IStateConflictResolver.ConflictResolveStrategy.CUSTOM,
                        new JSONObject().put("balances", balances(20)));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        };
        changeOffline(1, 7);
        reconnect();
        await("custom state", () -> balanceAtServer(uid) == 20 && StoreInventory.getVirtualItemBalance("coin") == 20);
        assertNull(KeyValueStorage.getValue("dralatec.sync.state.dump"));
    }

    @Test
    public void resetClearsBothStatesAndForbiddenShutsStateSyncDown() throws Exception {
        startGame(false, true);
        awaitSynced();
        // After 3 coins reach the server, resetState must bring both the local and the server
        // balance to 0.
        StoreInventory.giveVirtualItem("coin", 3);
        await("live balance", () -> balanceAtServer(uid()) == 3);

        DralatecSync.getInstance().resetState();
        awaitEvent(StateResetFinishedEvent.class);
        assertEquals(0, StoreInventory.getVirtualItemBalance("coin"));
        assertEquals(0, balanceAtServer(uid()));

        // A 403 on the state connect gives SERVER_ERROR and shuts state sync down. The later coin
        // is not sent, so the only live request is the one for the 3 coins.
        mServer.override("hotlanes/state/connect", 403, "{}");
        reconnect();
        assertEquals(StateSyncErrorCode.SERVER_ERROR, awaitEvent(StateSyncFailedEvent.class).ErrorCode);
        await("state sync shut down", () -> !DralatecSync.getInstance().isStateSyncAvailable());
        StoreInventory.giveVirtualItem("coin", 1);
        Thread.sleep(300);
        assertEquals(1, mServer.received("hotlanes/state/live").size());
    }

    /**
     * Registration comes before the store and LevelUp start, so the sync events they cause are
     * recorded; Highway starts last.
     */
    private void startGame(boolean syncMetaData, boolean syncState) throws Exception {
        mEvents.clear();
        DralatecHighway.getInstance().initialize(TestSupport.SECRET, TestSupport.GAME_KEY);
        DralatecSync.getInstance().initialize(syncMetaData, syncState);
        BusProvider.getInstance().register(this);
        DralatecStore.getInstance().initialize(economy("coin"));
        LevelUp.initialize(new JSONObject());
        DralatecHighway.getInstance().start();
    }

    private void restartGame(boolean syncMetaData, boolean syncState) throws Exception {
        // A new process for the same device id; the server URLs are set again before the usual
        // start.
        TestSupport.newProcess("device-a");
        HighwayConfig.getInstance().setUrls(mServer.highwayUrl(), mServer.servicesUrl());
        startGame(syncMetaData, syncState);
    }

    /** The coin balance changes while offline, and the server's copy is set meanwhile when serverBalance >= 0. */
    private void changeOffline(int amount, int serverBalance) throws Exception {
        mEvents.clear();
        TestSupport.setNetwork(false);
        StoreInventory.giveVirtualItem("coin", amount);
        if (serverBalance >= 0) {
            // The direct post to hotlanes/state/send acts as another writer. The tests rely on it
            // reaching the server while the game's network is marked off, and a serverBalance of
            // -1 skips it.
            JSONObject body = HighwayUtils.generateDefaultHighwayJSON().put("balances", balances(serverBalance));
            NetUtils.post(body, HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/send"));
        }
        Thread.sleep(200);
    }

    private void reconnect() throws Exception {
        mEvents.clear();
        TestSupport.setNetwork(false);
        TestSupport.setNetwork(true);
        // Toggling the network triggers a state connect. Any recorded event ends the wait, and the
        // same pause as awaitSynced follows.
        await(StateSyncFinishedEvent.class.getSimpleName(), () -> !mEvents.isEmpty());
        Thread.sleep(300);
    }

    /** A state sync finished; the syncer marks the state synced just after posting it. */
    private StateSyncFinishedEvent awaitSynced() throws Exception {
        StateSyncFinishedEvent event = awaitEvent(StateSyncFinishedEvent.class);
        Thread.sleep(300);
        return event;
    }

    private <T> T awaitEvent(Class<T> type) throws Exception {
        return TestSupport.awaitEvent(mEvents, type);
    }

    private int balanceAtServer(String uid) {
        JSONObject balances = mServer.state(uid).optJSONObject("balances");
        // Returns -1 when the server has no coin balance for the uid, so a missing entry differs
        // from 0.
        return balances == null || !balances.has("coin") ? -1 : balances.optJSONObject("coin").optInt("balance");
    }

    private static String uid() {
        return DralatecHighway.getInstance().getDralatecUID();
    }

    private static JSONObject balances(int coins) throws org.json.JSONException {
        return new JSONObject().put("coin", new JSONObject().put("balance", coins));
    }

    /**
     * economy("coin", "gem") gives one currency, coin, and one good, gem; with no goods the list
     * is empty.
     */
    private static JSONObject economy(String currency, String... goods) throws org.json.JSONException {
        JSONArray goodsJSON = new JSONArray();
        for (String good : goods) {
            goodsJSON.put(new JSONObject().put("itemId", good));
        }
        return new JSONObject().put("currencies", new JSONArray().put(new JSONObject().put("itemId", currency)))
                .put("goods", goodsJSON);
    }
}
