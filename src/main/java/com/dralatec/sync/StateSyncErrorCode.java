/*
 * Each constant carries a fixed int code, 0 to 2, read back through getValue.
 */
package com.dralatec.sync;

public enum StateSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_STATE_ERROR(2);

    private final int mValue;

    StateSyncErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
