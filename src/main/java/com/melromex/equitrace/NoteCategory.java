/*
 * Lists note categories, each carrying the number written into a note's serialised record.
 */
package com.melromex.equitrace;

public enum NoteCategory {
    STANDARD_NOTE(0),
    REPRO_NOTE(1),
    TEASING_NOTE_URINATING_IMMEDIATELY(2),
    TEASING_NOTE_URINATING_SHORT_TIME(3),
    TEASING_NOTE_URINATING_WINKING(4),
    TEASING_NOTE_URINATING_QUIETER(5),
    TEASING_NOTE_URINATING_OUT_OF_HEAT(6);

    private final int val;

    NoteCategory(int val){
        this.val = val;
    }

    public int getVal(){
        return val;
    }

    /**
     * Matches on ordinal rather than val, which are equal for every constant here; an id outside 0
     * to 6 returns null.
     */
    public static NoteCategory getById(int id) {
        for (NoteCategory category : NoteCategory.values()) {
            if (category.ordinal() == id) {
                return category;
            }
        }
        return null;
    }

}
