/*
 * Bus event, without data, marking that gifting has been initialized.
 */
package com.dralatec.gifting.events;

public class DralatecGiftingInitializedEvent {
}
