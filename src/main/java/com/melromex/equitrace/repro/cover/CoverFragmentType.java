package com.melromex.equitrace.repro.cover;

/**
 * What the cover bottom sheet schedules. The values are passed as the "coverType" int argument and
 * match the mare's cover type where one exists: natural cover 1, insemination 2, flush 4,
 * transfer 8 and oocyte collection 64. Teasing is not a cover type and uses 0.
 */
public enum CoverFragmentType {
    Tease(0),
    CoverNormal(1),
    Inseminate(2),
    Flush(4),
    Transfer(8),
    Collection(64);

    private final int value;

    CoverFragmentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give CoverNormal, the sheet's default.
     */
    public static CoverFragmentType fromInteger(int value) {
        for (CoverFragmentType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return CoverNormal;
    }
}
