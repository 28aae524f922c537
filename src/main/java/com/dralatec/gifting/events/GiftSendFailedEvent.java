/*
 * Bus event for a gift whose send failed, with the error message.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendFailedEvent {

    public final Gift Gift;
    public final String ErrorMessage;

    public GiftSendFailedEvent(Gift gift, String errorMessage) {
        Gift = gift;
        ErrorMessage = errorMessage;
    }
}
