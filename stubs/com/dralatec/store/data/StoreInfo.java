// Stand-in for the store module's StoreInfo: the economy's known currencies and goods.
package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The economy, kept as JSON under KeyValueStorage key "meta.storeinfo":
 * {"currencies":[{"itemId":"coin"}], "goods":[{"itemId":"sword"}]}.
 */
public class StoreInfo {
    private static Set<String> sCurrencies = new LinkedHashSet<>();
    private static Set<String> sGoods = new LinkedHashSet<>();

    /**
     * Loads the stored economy. False when it is missing, not JSON, lacks an array or an entry
     * lacks its itemId; the economy loaded before then stays as it was.
     */
    public static synchronized boolean loadFromDB() {
        String json = KeyValueStorage.getValue("meta.storeinfo");
        if (json == null) {
            return false;
        }
        try {
            JSONObject economy = new JSONObject(json);
            Set<String> currencies = ids(economy.getJSONArray("currencies"));
            sGoods = ids(economy.getJSONArray("goods"));
            sCurrencies = currencies;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static synchronized boolean isKnownItem(String itemId) {
        return sCurrencies.contains(itemId) || sGoods.contains(itemId);
    }

    public static synchronized boolean isCurrency(String itemId) {
        return sCurrencies.contains(itemId);
    }

    /** @return the ids of all known items, currencies first */
    public static synchronized List<String> getAllItemIds() {
        List<String> all = new ArrayList<>(sCurrencies);
        all.addAll(sGoods);
        return all;
    }

    private static Set<String> ids(JSONArray items) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("itemId"));
        }
        return ids;
    }
}
