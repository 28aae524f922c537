/*
 * Bus event for a DLC package whose sync has finished.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncFinishedEvent extends BaseDLCPackageSyncEvent {

    public DLCPackageSyncFinishedEvent(String packageId) {
        super(packageId);
    }
}
