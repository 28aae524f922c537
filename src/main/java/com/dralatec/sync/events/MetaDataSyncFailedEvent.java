/*
 * Holds a MetaDataSyncErrorCode and a message, both final and set once by the constructor.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.MetaDataSyncErrorCode;

public class MetaDataSyncFailedEvent {

    public final MetaDataSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public MetaDataSyncFailedEvent(MetaDataSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
