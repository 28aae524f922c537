package com.dralatec.highway;

/**
 * The kind of uid the server gave: one bound to a social profile, or one for this device only.
 */
public enum HighwayUidType {
    SOCIAL(0),
    DEVICE_ONLY(1);

    private final int mValue;

    HighwayUidType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @throws IllegalArgumentException for a value no type has
     */
    public static HighwayUidType valueOf(int value) {
        for (HighwayUidType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No HighwayUidType for value " + value);
    }
}
