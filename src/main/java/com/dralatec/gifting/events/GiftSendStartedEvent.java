/*
 * Bus event carrying a gift whose send has started.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendStartedEvent {

    public final Gift Gift;

    public GiftSendStartedEvent(Gift gift) {
        Gift = gift;
    }
}
