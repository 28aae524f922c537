/*
 * Base of the DLC sync events, holding the id of the package concerned.
 */
package com.dralatec.dlc.events;

public abstract class BaseDLCPackageSyncEvent {

    public final String PackageId;

    protected BaseDLCPackageSyncEvent(String packageId) {
        PackageId = packageId;
    }
}
