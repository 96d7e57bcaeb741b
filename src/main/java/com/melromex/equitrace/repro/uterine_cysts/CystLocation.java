package com.melromex.equitrace.repro.uterine_cysts;

/**
 * Where on the uterus diagram a cyst was marked. The value is the first field of the encoded cyst.
 */
public enum CystLocation {
    Cyst_Location_Not_Set(0),
    L_Horn(1),
    R_Horn(2),
    Cyst_Body(3),
    Cyst_Bifurcation(4);

    private final int value;

    CystLocation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give Cyst_Location_Not_Set.
     */
    public static CystLocation fromInteger(int value) {
        for (CystLocation location : values()) {
            if (location.value == value) {
                return location;
            }
        }
        return Cyst_Location_Not_Set;
    }
}
