/*
 * Gives each cover-due reset kind an integer code from 0 to 6, with 0 meaning none, and
 * fromInteger maps a code back to its constant.
 */
package com.melromex.equitrace.repro.db;

public enum ResetCoverDueType {
    RESET_COVER_DUE_NONE(0),
    RESET_COVER_DUE_NORMAL(1),
    RESET_COVER_DUE_TEASE(2),
    RESET_COVER_DUE_INSEMINATE(3),
    RESET_COVER_DUE_TRANSFER(4),
    RESET_COVER_DUE_FLUSH(5),
    RESET_COVER_DUE_COLLECTION(6);

    /**
     * fromInteger holds these codes again as literal cases, so adding a constant needs a matching
     * case there too.
     */
    private final int value;

    ResetCoverDueType(int value){
        this.value=value;
    }

    public int getValue(){return value;}

    /**
     * Any code outside 0 to 6, for example -1 or 7, matches no case and returns null instead of
     * throwing.
     */
    public static ResetCoverDueType fromInteger(int x){
        switch(x){
            case 0:
                return ResetCoverDueType.RESET_COVER_DUE_NONE;
            case 1:
                return ResetCoverDueType.RESET_COVER_DUE_NORMAL;
            case 2:
                return ResetCoverDueType.RESET_COVER_DUE_TEASE;
            case 3:
                return ResetCoverDueType.RESET_COVER_DUE_INSEMINATE;
            case 4:
                return ResetCoverDueType.RESET_COVER_DUE_TRANSFER;
            case 5:
                return ResetCoverDueType.RESET_COVER_DUE_FLUSH;
            case 6:
                return ResetCoverDueType.RESET_COVER_DUE_COLLECTION;
        }
        return null;
    }
}
