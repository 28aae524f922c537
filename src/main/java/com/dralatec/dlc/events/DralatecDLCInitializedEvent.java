/*
 * Bus event, without data, marking that DLC has been initialized.
 */
package com.dralatec.dlc.events;

public class DralatecDLCInitializedEvent {
}
