// Stand-in for the profile module's ProfileInitializedEvent.
package com.dralatec.profile.events;

/** Posted when the profile finished initializing. */
public class ProfileInitializedEvent {
}
