// Stand-in for the profile module's IProvider: the social providers a user can log in with.
package com.dralatec.profile.domain;

/** A social provider. */
public interface IProvider {

    /** The known providers, each with its fixed integer value. */
    enum Provider {
        FACEBOOK(0), GOOGLE(1), TWITTER(2);

        private final int mValue;

        Provider(int value) { mValue = value; }

        public int getValue() { return mValue; }
    }
}
