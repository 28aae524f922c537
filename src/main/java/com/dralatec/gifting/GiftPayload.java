/*
 * Holds the item id and amount a gift transfers, plus whether the sender is debited, and converts
 * the first two to and from JSON under associatedItemId and itemsAmount.
 */
package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftPayload{

    private static final String TAG = "DRALATEC GiftPayload";

    private static final String ASSOCIATED_ITEM_ID = "associatedItemId";
    private static final String ITEMS_AMOUNT = "itemsAmount";

    public String AssociatedItemId;
    public int ItemsAmount;
    public boolean DeductFromUser;

    public GiftPayload(String associatedItemId, int itemsAmount, boolean deductFromUser) {
        AssociatedItemId = associatedItemId;
        ItemsAmount = itemsAmount;
        DeductFromUser = deductFromUser;
    }

    /**
     * DeductFromUser is not read here, so a payload built from JSON keeps the default false. A
     * missing or mistyped key is logged and rethrown as IllegalStateException.
     */
    public GiftPayload(JSONObject payloadObj) {
        try {
            this.AssociatedItemId = payloadObj.getString(ASSOCIATED_ITEM_ID);
            this.ItemsAmount = payloadObj.getInt(ITEMS_AMOUNT);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to generate gift payload from JSON: " + e.getLocalizedMessage());
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes only the id and amount, so DeductFromUser is left out of the JSON.
     */
    public JSONObject toJSONObject() {
        JSONObject payloadValue = new JSONObject();
        try {
            payloadValue.put(ASSOCIATED_ITEM_ID, this.AssociatedItemId);
            payloadValue.put(ITEMS_AMOUNT, this.ItemsAmount);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to generate JSON from gift payload: " + e.getLocalizedMessage());
            return null;
        }
        return payloadValue;
    }
}
