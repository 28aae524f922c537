// Stand-in for the profile module's DralatecProfile: logins kept per provider on the device.
package com.dralatec.profile;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.LoginFinishedEvent;
import com.dralatec.profile.events.LogoutFinishedEvent;
import com.dralatec.profile.events.ProfileInitializedEvent;

/** Keeps profile ids under {@code "dralatec.profile.<provider value>"}. */
public class DralatecProfile {
    private static final DralatecProfile sInstance = new DralatecProfile();

    public static DralatecProfile getInstance() {
        return sInstance;
    }

    /** Posts ProfileInitializedEvent. */
    public void initialize() {
        BusProvider.getInstance().post(new ProfileInitializedEvent());
    }

    /** Keeps the provider's profile id and posts LoginFinishedEvent. */
    public void login(IProvider.Provider provider, String profileId) {
        KeyValueStorage.setValue(key(provider), profileId);
        UserProfile profile = new UserProfile(provider, profileId);
        BusProvider.getInstance().post(new LoginFinishedEvent(profile));
    }

    /** Removes the provider's profile and posts LogoutFinishedEvent. */
    public void logout(IProvider.Provider provider) {
        KeyValueStorage.deleteKeyValue(key(provider));
        BusProvider.getInstance().post(new LogoutFinishedEvent(provider));
    }

    /** @return the provider's kept profile, or null */
    public UserProfile getStoredUserProfile(IProvider.Provider provider) {
        String profileId = KeyValueStorage.getValue(key(provider));
        return profileId == null ? null : new UserProfile(provider, profileId);
    }

    private static String key(IProvider.Provider provider) {
        return "dralatec.profile." + provider.getValue();
    }
}
