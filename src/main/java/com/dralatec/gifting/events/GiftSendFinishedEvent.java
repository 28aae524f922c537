/*
 * Bus event carrying a gift whose send has finished.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendFinishedEvent {

    public final Gift Gift;

    public GiftSendFinishedEvent(Gift gift) {
        Gift = gift;
    }
}
