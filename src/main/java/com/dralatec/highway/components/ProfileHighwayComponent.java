/*
 * Otto @Subscribe handlers turn the profile module's login and logout events into Highway events
 * through the inherited sendEvent. Both handlers and addExtraInfoToHWJSON build their entries with
 * profileJSON, so the server sees one provider/profileId shape everywhere.
 */
package com.dralatec.highway.components;

import com.dralatec.DralatecUtils;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.LoginFinishedEvent;
import com.dralatec.profile.events.LogoutFinishedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays the profile module's logins and logouts to Highway, and hands the stored profiles to the
 * connect request so the server can answer with the player's social uid.
 */
public class ProfileHighwayComponent extends AbstractHighwayComponent {

    /**
     * Log tag, followed by the two event names this component sends to Highway.
     */
    private static final String TAG = "DRALATEC/ProfileHighwayComponent";
    private static final String EVENT_LOGIN_FINISHED = "pr_login_finished";
    private static final String EVENT_LOGOUT_FINISHED = "pr_logout_finished";

    @Override
    public void addExtraInfoToHWJSON(JSONObject jsonObject) {
        // The array is built even when no provider has a stored profile, in which case an empty
        // profiles array is sent.
        JSONArray profiles = new JSONArray();
        try {
            // Checks every provider and adds one entry for each that has a stored profile.
            for (IProvider.Provider provider : IProvider.Provider.values()) {
                UserProfile userProfile = DralatecProfile.getInstance().getStoredUserProfile(provider);
                if (userProfile != null) {
                    profiles.put(profileJSON(provider, userProfile.getProfileId()));
                }
            }
            jsonObject.put("profiles", profiles);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add profiles to extra info.");
        }
    }

    @Subscribe
    public void onLoginFinishedEvent(LoginFinishedEvent loginFinishedEvent) {
        // Starts empty, so if building the object throws, the login event is still sent with empty
        // extra info.
        JSONObject extraObj = new JSONObject();
        try {
            UserProfile userProfile = loginFinishedEvent.UserProfile;
            // For example, a Facebook login of player-1 gives {"provider": FACEBOOK.getValue(),
            // "profileId": "player-1"}.
            extraObj = profileJSON(userProfile.getProvider(), userProfile.getProfileId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LOGIN_FINISHED);
        }
        sendEvent(EVENT_LOGIN_FINISHED, extraObj);
    }

    @Subscribe
    public void onLogoutFinishedEvent(LogoutFinishedEvent logoutFinishedEvent) {
        // As with login, the logout event is sent even when the provider field could not be added.
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("provider", logoutFinishedEvent.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LOGOUT_FINISHED);
        }
        sendEvent(EVENT_LOGOUT_FINISHED, extraObj);
    }

    /**
     * Only the provider's value and the profile id go out; no other profile fields are sent.
     */
    private static JSONObject profileJSON(IProvider.Provider provider, String profileId) throws JSONException {
        JSONObject profile = new JSONObject();
        profile.put("provider", provider.getValue());
        profile.put("profileId", profileId);
        return profile;
    }
}
