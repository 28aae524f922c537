/*
 * Reasons a DLC package sync can fail; each carries a fixed int from 0 to 3.
 */
package com.dralatec.dlc;

public enum DLCSyncErrorCodes {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    DOWNLOAD_ERROR(2),
    DELETE_ERROR(3);

    private final int mValue;

    DLCSyncErrorCodes(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
