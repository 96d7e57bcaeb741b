package com.melromex.equitrace.repro.embryo_flush;

/**
 * Development stage of a flushed embryo. The value is what Embryo writes into its encoded string.
 */
public enum EmbryoStage {
    STAGE_NOT_SET(0),
    MORULA(1),
    EARLY_BLASTOCYST(2),
    BLASTOCYST(3);

    private final int value;

    EmbryoStage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give STAGE_NOT_SET.
     */
    public static EmbryoStage fromInteger(int value) {
        for (EmbryoStage stage : values()) {
            if (stage.value == value) {
                return stage;
            }
        }
        return STAGE_NOT_SET;
    }
}
