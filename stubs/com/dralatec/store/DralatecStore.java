// Stand-in for the store module's DralatecStore: starts the store from an economy.
package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;

import org.json.JSONObject;

/** The store's entry point. */
public class DralatecStore {
    private static final DralatecStore sInstance = new DralatecStore();

    public static DralatecStore getInstance() {
        return sInstance;
    }

    /**
     * Stores the economy under "meta.storeinfo" when none is stored yet, loads the stored one and
     * posts DralatecStoreInitializedEvent.
     */
    public void initialize(JSONObject economy) {
        if (economy != null && KeyValueStorage.getValue("meta.storeinfo") == null) {
            KeyValueStorage.setValue("meta.storeinfo", economy.toString());
        }
        StoreInfo.loadFromDB();
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
    }

    /** There is no market here: posts the refresh started then finished events. */
    public void refreshMarketItemsDetails() {
        BusProvider.getInstance().post(new MarketItemsRefreshStartedEvent());
        BusProvider.getInstance().post(new MarketItemsRefreshFinishedEvent());
    }
}
