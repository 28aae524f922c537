package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class HOLDs the information about a gift.
 */
public class Gift {

    private static final String TAG = "DRALATEC Gift";
    public static final String GIFT_ID = "giftId";
    public static final String FROM_UID = "fromUid";
    public static final String TO_PROVIDER = "toProvider";
    public static final String TO_PROFILE_ID = "toProfileId";
    public static final String PAYLOAD = "payload";

    /** Programmable variables **/

    public String ID = null;
    public String FromUID;
    public int ToProvider;
    public String ToProfileId;
    public GiftPayload Payload = null;

    /**
     * Constructor
     *
     * Creates a new gift to be sent
     *
     * @param fromUID The sender UID
     * @param toProvider The recipient provider
     * @param toProfileId The recipient profile id
     * @param payload The gift payload
     */
    public Gift(String fromUID, int toProvider, String toProfileId, GiftPayload payload) {
        this.FromUID = fromUID;
        this.ToProvider = toProvider;
        this.ToProfileId = toProfileId;
        this.Payload = payload;

        // Fields are assigned before the check, but the constructor throws, so no gift without a
        // payload reaches the caller.
        if (this.Payload == null) {
            throw new IllegalStateException("Unable to have a gift without payload");
        }
    }

    /**
     * Constructor
     *
     * Generates a gift from a JSON object
     * @param giftObj the JSON object describing the gift
     */
    public Gift(JSONObject giftObj) {
        try {
            // optString yields an empty string when the id is absent, since a gift being sent has
            // no id yet. All other fields are required.
            this.ID = giftObj.optString(GIFT_ID);
            this.FromUID = giftObj.getString(FROM_UID);
            this.ToProvider = giftObj.getInt(TO_PROVIDER);
            this.ToProfileId = giftObj.getString(TO_PROFILE_ID);

            this.Payload = new GiftPayload(giftObj.getJSONObject(PAYLOAD));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to generate gift from JSON: " + e.getLocalizedMessage());
            // Any missing or mistyped field aborts construction instead of leaving a partial gift.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Exposes the underlying JSON representation
     * @return JSON representation
     */
    public JSONObject toJSONObject() {
        // Returns null on failure, so callers must check. A null Payload here throws
        // NullPointerException, not JSONException.
        JSONObject payloadValue = new JSONObject();
        try {
            payloadValue.put(GIFT_ID, ID);
            payloadValue.put(FROM_UID, this.FromUID);
            payloadValue.put(TO_PROVIDER, this.ToProvider);
            payloadValue.put(TO_PROFILE_ID, this.ToProfileId);
            payloadValue.put(PAYLOAD, this.Payload.toJSONObject());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to generate JSON from gift: " + e.getLocalizedMessage());
            return null;
        }
        return payloadValue;
    }
}
