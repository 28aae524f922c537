/*
 * Holds a StateSyncErrorCode and a message, both final and set once by the constructor.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

public class StateSyncFailedEvent {

    public final StateSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public StateSyncFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
