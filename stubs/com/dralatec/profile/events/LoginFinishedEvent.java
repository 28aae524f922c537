// Stand-in for the profile module's LoginFinishedEvent.
package com.dralatec.profile.events;

import com.dralatec.profile.domain.UserProfile;

/** Posted when a login finished, with the logged-in profile. */
public class LoginFinishedEvent {
    public final UserProfile UserProfile;

    public LoginFinishedEvent(UserProfile userProfile) { UserProfile = userProfile; }
}
