/*
 * Holds a StateSyncErrorCode and a message, both final and set once by the constructor.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

public class StateResetFailedEvent {

    public final StateSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public StateResetFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
