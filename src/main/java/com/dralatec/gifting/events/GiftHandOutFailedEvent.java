/*
 * Bus event for a gift that could not be handed out, with the error message.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftHandOutFailedEvent {

    public final Gift Gift;
    public final String ErrorMessage;

    public GiftHandOutFailedEvent(Gift gift, String errorMessage) {
        Gift = gift;
        ErrorMessage = errorMessage;
    }
}
