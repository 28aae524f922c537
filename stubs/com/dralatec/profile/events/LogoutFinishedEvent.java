// Stand-in for the profile module's LogoutFinishedEvent.
package com.dralatec.profile.events;

import com.dralatec.profile.domain.IProvider;

/** Posted when a logout from the provider finished. */
public class LogoutFinishedEvent {
    public final IProvider.Provider Provider;

    public LogoutFinishedEvent(IProvider.Provider provider) { Provider = provider; }
}
