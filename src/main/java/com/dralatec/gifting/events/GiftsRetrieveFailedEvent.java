/*
 * Bus event for a failed gift retrieval, holding only the error message.
 */
package com.dralatec.gifting.events;

public class GiftsRetrieveFailedEvent {

    public final String ErrorMessage;

    public GiftsRetrieveFailedEvent(String errorMessage) {
        ErrorMessage = errorMessage;
    }
}
