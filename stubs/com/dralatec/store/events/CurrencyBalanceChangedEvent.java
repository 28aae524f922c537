// Stand-in for the store module's CurrencyBalanceChangedEvent.
package com.dralatec.store.events;

/** Posted after a currency's balance changed; amountAdded is negative for a take. */
public class CurrencyBalanceChangedEvent {
    private final String mItemId;
    private final int mBalance;
    private final int mAmountAdded;

    public CurrencyBalanceChangedEvent(String itemId, int balance, int amountAdded) {
        mItemId = itemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public String getCurrencyItemId() { return mItemId; }
    public int getBalance() { return mBalance; }
    public int getAmountAdded() { return mAmountAdded; }
}
