/*
 * Bus event, without data, marking that a gift retrieval has started.
 */
package com.dralatec.gifting.events;

public class GiftsRetrieveStartedEvent {
}
