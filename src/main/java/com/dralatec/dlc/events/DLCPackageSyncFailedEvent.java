/*
 * Bus event for a failed DLC package sync; besides the package id, it carries one
 * DLCSyncErrorCodes value and a message.
 */
package com.dralatec.dlc.events;

import com.dralatec.dlc.DLCSyncErrorCodes;

public class DLCPackageSyncFailedEvent extends BaseDLCPackageSyncEvent {

    public final DLCSyncErrorCodes ErrorCode;
    public final String ErrorMessage;

    public DLCPackageSyncFailedEvent(String packageId, DLCSyncErrorCodes errorCode, String errorMessage) {
        super(packageId);
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
