// Stand-in for the store module's StoreInventory: item balances kept on the device.
package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import java.util.HashMap;

/** Item balances, kept under KeyValueStorage key {@code "store.balance.<itemId>"}. */
public class StoreInventory {

    /** @return the item's balance, 0 when never set */
    public static synchronized int getVirtualItemBalance(String itemId)
            throws VirtualItemNotFoundException {
        if (!StoreInfo.isKnownItem(itemId)) {
            throw new VirtualItemNotFoundException(itemId);
        }
        return balance(itemId);
    }

    /** Adds amount to the balance and posts the item's balance-changed event. */
    public static void giveVirtualItem(String itemId, int amount)
            throws VirtualItemNotFoundException {
        change(itemId, amount);
    }

    /** Takes amount from the balance (not below 0) and posts the balance-changed event. */
    public static void takeVirtualItem(String itemId, int amount)
            throws VirtualItemNotFoundException {
        change(itemId, -amount);
    }

    /** @return every known item -> {"balance": n} */
    public static synchronized HashMap<String, HashMap<String, Object>> allItemsBalances() {
        HashMap<String, HashMap<String, Object>> all = new HashMap<>();
        for (String itemId : StoreInfo.getAllItemIds()) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("balance", balance(itemId));
            all.put(itemId, item);
        }
        return all;
    }

    /**
     * Sets each known item's balance to its "balance" in the map (0 when the item is absent);
     * no events. False, changing nothing, for a null map or a non-numeric "balance".
     */
    public static synchronized boolean resetAllItemsBalances(
            HashMap<String, HashMap<String, Object>> balances) {
        if (balances == null) {
            return false;
        }
        HashMap<String, Integer> values = new HashMap<>();
        for (String itemId : StoreInfo.getAllItemIds()) {
            HashMap<String, Object> item = balances.get(itemId);
            Object b = item == null ? null : item.get("balance");
            if (balances.containsKey(itemId) && !(b instanceof Number)) {
                return false;
            }
            values.put(itemId, b == null ? 0 : ((Number) b).intValue());
        }
        for (String itemId : values.keySet()) {
            KeyValueStorage.setValue(key(itemId), String.valueOf(values.get(itemId)));
        }
        return true;
    }

    private static void change(String itemId, int amount) throws VirtualItemNotFoundException {
        int balance;
        synchronized (StoreInventory.class) {
            balance = Math.max(0, getVirtualItemBalance(itemId) + amount);
            KeyValueStorage.setValue(key(itemId), String.valueOf(balance));
        }
        BusProvider.getInstance().post(StoreInfo.isCurrency(itemId)
                ? new CurrencyBalanceChangedEvent(itemId, balance, amount)
                : new GoodBalanceChangedEvent(itemId, balance, amount));
    }

    private static int balance(String itemId) {
        try {
            return Integer.parseInt(KeyValueStorage.getValue(key(itemId)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String key(String itemId) {
        return "store.balance." + itemId;
    }
}
