/*
 * Syncs the store economy: new economy meta-data is written under "meta.storeinfo" and reloaded,
 * with the previous value restored if the reload fails. Item balances serve as the component
 * state, both when reported and when reset. Store events become named sync events with JSON extra
 * info. Until a post-sync refresh begins, market item refresh events switch readiness for
 * meta-data sync off and on; the store-initialized event marks the component ready.
 */
package com.dralatec.sync.components;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is an implementation for AbstractSyncComponent.
 * This is the class that's responsible for syncing Economy (Store).
 */
public class StoreSyncComponent extends AbstractSyncComponent {
    private static final String TAG = "DRALATEC StoreSyncComponent";
    private static final String SYNC_EVENT_GOOD_BALANCE_CHANGED = "sync_g_balance_changed";
    private static final String SYNC_EVENT_GOOD_EQUIPPED = "sync_g_equipped";
    private static final String SYNC_EVENT_GOOD_UNEQUIPPED = "sync_g_unequipped";
    private static final String SYNC_EVENT_GOOD_UPGRADE = "sync_g_upgrade";
    private static final String SYNC_EVENT_CURRENCY_BALANCE_CHANGED = "sync_c_balance_changed";

    /**
     * Starts true so refresh events gate meta-data readiness; onPostMetaDataSync clears it and
     * nothing here sets it back, so later refresh handlers return early.
     */
    private boolean mCheckRefreshMarketItems = true;


    /**
     * For the Store, sync meta-data means updating economy.
     */
    @Override
    protected boolean tryProcessMetaData(JSONObject metaData, long newVersion) {
        // The old economy is read first so a failed load can restore it; false is returned either
        // way, so the stored last-update version keeps its old value.
        try {
            String originalStoreInfo = KeyValueStorage.getValue("meta.storeinfo");
            KeyValueStorage.setValue("meta.storeinfo", metaData.toString());

            if (!StoreInfo.loadFromDB()) {
                DralatecUtils.LogError(TAG, "well that's weird, can't initialize from DB after " +
                        "metadata-economy sync. reverting !");
                KeyValueStorage.setValue("meta.storeinfo", originalStoreInfo);
                // The restored economy is loaded again so the in-memory store matches the reverted
                // storage; a second failure is only logged.
                if (StoreInfo.loadFromDB()) {
                    DralatecUtils.LogDebug(TAG, "reverting metadata-economy succeeded! (not updating lastUpdate)");
                } else {
                    DralatecUtils.LogError(TAG, "couldn't revert metadata-economy. ERROR!");
                }
                return false;
            } else {
                DralatecUtils.LogDebug(TAG, "metadata-economy synced! updating lastUpdate");
                // Written only after a successful load, so the version advances only when the new
                // economy actually loaded.
                KeyValueStorage.setValue(keyMetaDataLastUpdate(), String.valueOf(newVersion));
                return true;
            }
        } catch (Exception ex) {
            // Any exception thrown by the storage or load steps above ends this sync attempt with
            // false.
            DralatecUtils.LogError(TAG, "Unable to update meta data for: " + getComponentName() + " reason: " + ex.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void onPostMetaDataSync() {
        // Cleared before the refresh starts, so the refresh triggered here cannot mark meta-data
        // sync as not ready through the handlers below.
        mCheckRefreshMarketItems = false;

        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean privResetState(JSONObject state){
        // The state JSON is turned into a hash of item balances and every balance is reset from
        // it; the reset's boolean result is returned unchanged.
        return StoreInventory.resetAllItemsBalances(HighwayUtils.hashFromJSON(state));
    }

    @Override
    protected JSONObject getComponentState() {
        // Reports all current item balances as JSON, the same shape privResetState turns back into
        // a hash.
        return HighwayUtils.jsonFromHash(StoreInventory.allItemsBalances());
    }


    @Override
    public String getComponentName() {
        // Must stay "store": MetaDataSyncFinishedEvent.IsStoreMetaDataChanged looks up this exact
        // string in its changed-components list.
        return "store";
    }

    @Override
    protected String getStateComponentName() {
        return "balances";
    }


    @Subscribe
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent dralatecStoreInitializedEvent) {
        DralatecUtils.LogDebug(TAG, "Store Ready");
        onComponentReady();
    }

    @Subscribe
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        if (!mCheckRefreshMarketItems) {
            return;
        }

        DralatecUtils.LogDebug(TAG, "Market Items refresh started, making meta-data sync wait");
        // While the refresh runs, meta-data sync is held as not ready, so economy data is not
        // replaced during a refresh.
        changeReadyToMetaDataState(false);
    }

    @Subscribe
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        if (!mCheckRefreshMarketItems) {
            return;
        }

        DralatecUtils.LogDebug(TAG, "Market Items refresh finished, ok to sync meta-data");
        // A finished refresh releases the hold set when the refresh started.
        changeReadyToMetaDataState(true);
    }

    @Subscribe
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent marketItemsRefreshFailedEvent) {
        if (!mCheckRefreshMarketItems) {
            return;
        }

        DralatecUtils.LogDebug(TAG, "Market Items refresh failed, ok to sync meta-data");
        // Failure also sets ready to true, so a failed refresh cannot leave meta-data sync
        // blocked.
        changeReadyToMetaDataState(true);
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        // If a put throws, the error is logged and the event is still sent with whatever keys were
        // added before the failure.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            extraInfo.put("balance", currencyBalanceChangedEvent.getBalance());
            // amountAdded travels with the new balance, so a receiver sees both the change and the
            // resulting total.
            extraInfo.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        } catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_CURRENCY_BALANCE_CHANGED);
        }

        sendEvent(SYNC_EVENT_CURRENCY_BALANCE_CHANGED, extraInfo);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            extraInfo.put("balance", goodBalanceChangedEvent.getBalance());
            extraInfo.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        } catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_BALANCE_CHANGED);
        }

        sendEvent(SYNC_EVENT_GOOD_BALANCE_CHANGED, extraInfo);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            // Only the item id is sent; equip and unequip carry no balance.
            extraInfo.put("itemId", goodEquippedEvent.getGoodItemId());
        } catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_EQUIPPED);
        }

        sendEvent(SYNC_EVENT_GOOD_EQUIPPED, extraInfo);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", goodUnEquippedEvent.getGoodItemId());
        } catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_UNEQUIPPED);
        }

        sendEvent(SYNC_EVENT_GOOD_UNEQUIPPED, extraInfo);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", goodUpgradeEvent.getGoodItemId());
            String currentUpgrade = goodUpgradeEvent.getCurrentUpgrade();
            // TextUtils.isEmpty is true for null or a zero-length string, so an item with no
            // current upgrade is reported as "none" rather than an empty or missing value.
            if (TextUtils.isEmpty(currentUpgrade)) {
                currentUpgrade = "none";
            }
            extraInfo.put("currentUpgradeItemId", currentUpgrade);
        } catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_UPGRADE);
        }

        // Sent even if building the extra info failed, matching the other handlers.
        sendEvent(SYNC_EVENT_GOOD_UPGRADE, extraInfo);
    }
}
