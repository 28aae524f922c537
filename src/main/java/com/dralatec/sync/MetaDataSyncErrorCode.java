/*
 * Each constant carries a fixed int code, 0 to 2, read back through getValue.
 */
package com.dralatec.sync;

public enum MetaDataSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_MODEL_ERROR(2);

    private final int mValue;

    MetaDataSyncErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
