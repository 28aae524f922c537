/*
 * Bus event carrying the list of gifts that a retrieval brought back.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

import java.util.List;

public class GiftsRetrieveFinishedEvent {

    public final List<Gift> RetrievedGifts;

    public GiftsRetrieveFinishedEvent(List<Gift> retrievedGifts) {
        RetrievedGifts = retrievedGifts;
    }
}
