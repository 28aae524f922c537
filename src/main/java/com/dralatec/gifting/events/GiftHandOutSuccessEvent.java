/*
 * Bus event carrying a gift that was handed out.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftHandOutSuccessEvent {

    public final Gift Gift;

    public GiftHandOutSuccessEvent(Gift gift) {
        Gift = gift;
    }
}
