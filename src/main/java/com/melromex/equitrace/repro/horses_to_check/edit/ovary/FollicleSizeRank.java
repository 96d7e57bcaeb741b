/*
 * Ranks for follicle findings; each constant carries an explicit integer from 0 to 10, returned by
 * value(), that matches its declaration order.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

public enum FollicleSizeRank {
    SIZERANK_NOTSET(0),
    SIZERANK_MF(1),
    SIZERANK_MSF(2),
    SIZERANK_NA(3),
    SIZERANK_ANOVULATORY(4),
    SIZERANK_HEMORRHAGIC(5),
    SIZERANK_SIZE(6),
    SIZERANK_OCL(7),
    SIZERANK_CL(8),
    SIZERANK_CH(9),
    SIZERANK_OVULATION(10);

    private int mValue;

    private FollicleSizeRank(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

}
