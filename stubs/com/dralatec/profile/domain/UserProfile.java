// Stand-in for the profile module's UserProfile: a user's id with one provider.
package com.dralatec.profile.domain;

/** A user's profile id with one provider. */
public class UserProfile {
    private final IProvider.Provider mProvider;
    private final String mProfileId;

    public UserProfile(IProvider.Provider provider, String profileId) {
        mProvider = provider;
        mProfileId = profileId;
    }

    public IProvider.Provider getProvider() { return mProvider; }
    public String getProfileId() { return mProfileId; }
}
