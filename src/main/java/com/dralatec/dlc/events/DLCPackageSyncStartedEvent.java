/*
 * Bus event for a DLC package whose sync has started.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncStartedEvent extends BaseDLCPackageSyncEvent {

    public DLCPackageSyncStartedEvent(String packageId) {
        super(packageId);
    }
}
