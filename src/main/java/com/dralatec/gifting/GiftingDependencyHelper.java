package com.dralatec.gifting;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that handles many specific gifting cases used from DralatecGifting
 */
public class GiftingDependencyHelper {
    private static final String TAG = "DRALATEC GiftingDependencyHelper";

    /** Private members **/

    private int mUnreadyComponentsCount;

    /** Constructor **/

    public GiftingDependencyHelper() {
        // Counts the two dependencies awaited, profile and store. Each initialization event
        // decrements it once.
        mUnreadyComponentsCount = 2;

        BusProvider.getInstance().register(this);
    }

    /** Public functions **/

    /**
     * Clears events & shuts down
     */
    public void shutdown() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Adds gifting specific fetch data to the outgoing fetch request
     *
     * @param fetchData JSONObject
     */
    public void applyFetchData(JSONObject fetchData) {
        // Lists every provider with a stored profile as an object with toProvider and toProfileId.
        // A failure on one provider is logged and skipped so the others still go out.
        JSONArray availableProviders = new JSONArray();

        IProvider.Provider[] allProviders = IProvider.Provider.values();
        for (IProvider.Provider provider : allProviders) {
            try {
                UserProfile userProfile = DralatecProfile.getInstance().getStoredUserProfile(provider);
                if (userProfile != null) {
                    JSONObject providerObj = new JSONObject();
                    providerObj.put(Gift.TO_PROVIDER, provider.getValue());
                    providerObj.put(Gift.TO_PROFILE_ID, userProfile.getProfileId());

                    availableProviders.put(providerObj);
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Unable to process profile for " + provider.toString() + ": " + e.getLocalizedMessage());
            }
        }

        try {
            fetchData.put("providers", availableProviders);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to add providers to fetch data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Checks whether a gift can be sent
     *
     * @param gift pending gift
     * @return true If we can send this gift
     */
    public boolean isGiftApproved(Gift gift) {
        boolean isGiftProviderValid = false;
        IProvider.Provider[] allProviders = IProvider.Provider.values();
        for (IProvider.Provider provider : allProviders) {
            // The gift's provider must match the integer value of a known provider.
            if (provider.getValue() == gift.ToProvider) {
                isGiftProviderValid = true;
                break;
            }
        }

        if (!isGiftProviderValid) {
            DralatecUtils.LogError(TAG, "The gift provider " + gift.ToProvider + " is not a valid provider!");
            return false;
        }

        try {
            int itemBalance = StoreInventory.getVirtualItemBalance(gift.Payload.AssociatedItemId);
            // The balance is only required when the sender pays; otherwise the lookup just
            // confirms the item exists.
            if (gift.Payload.DeductFromUser && itemBalance < gift.Payload.ItemsAmount) {
                DralatecUtils.LogError(TAG, "Insufficient funds to send gift, need " + gift.Payload.ItemsAmount +
                        " of " + gift.Payload.AssociatedItemId);
                return false;
            }
        } catch (VirtualItemNotFoundException e) {
            DralatecUtils.LogError(TAG, "Unable to gift item " + gift.Payload.AssociatedItemId +
                    " since the item was not found!");
            return false;
        }

        return true;
    }

    /**
     * Called after we successfully deliver a gift
     *
     * @param gift the gift that was sent
     */
    public void onGiftSent(Gift gift) {
        // we should take the item from the user
        if (gift.Payload.DeductFromUser) {
            try {
                StoreInventory.takeVirtualItem(gift.Payload.AssociatedItemId, gift.Payload.ItemsAmount);
            } catch (VirtualItemNotFoundException e) {
                DralatecUtils.LogError(TAG, "Very weird item " + gift.Payload.AssociatedItemId
                        + " was not found although approved");
            }
        }
    }

    /**
     * Called when we receive a gift from the server
     *
     * @param gift the received gift
     */
    public void handleReceivedGift(Gift gift) {
        try {
            StoreInventory.giveVirtualItem(gift.Payload.AssociatedItemId, gift.Payload.ItemsAmount);
        } catch (VirtualItemNotFoundException e) {
            DralatecUtils.LogError(TAG, "Unable to give the received gift, since the item was not found");
        }
    }

    /**
     * Getter for Ready
     *
     * @return true if all components are ready
     */
    public boolean isReady() {
        return mUnreadyComponentsCount <= 0;
    }

    /** Event handlers **/

    @Subscribe
    public void onProfileInitialized(ProfileInitializedEvent profileInitializedEvent) {
        onComponentReady();
    }

    @Subscribe
    public void onStoreInitialized(DralatecStoreInitializedEvent storeInitializedEvent) {
        onComponentReady();
    }

    /** Private Utility functions **/

    private void onComponentReady() {
        // Uses <= 0 so that repeated initialization events still reach the callback. Each extra
        // event calls onDependenciesReady again, and isReady stays true below zero too.
        mUnreadyComponentsCount--;
        if (mUnreadyComponentsCount <= 0) {
            DralatecGifting.getInstance().onDependenciesReady();
        }
    }

}
