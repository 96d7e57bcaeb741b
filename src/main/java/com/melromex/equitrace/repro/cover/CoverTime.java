package com.melromex.equitrace.repro.cover;

/**
 * When a scheduled cover (or tease, flush, transfer, collection) is due. The value is the time
 * label stored on the mare record and used for the work-list headings (ReproListAdapter.COVER_*);
 * the label is the lower-case English phrase used in booking messages.
 */
public enum CoverTime {
    Unassigned(0, ""),
    Immediately(1, "immediately"),
    Today(2, "today"),
    Evening(3, "this evening"),
    Tomorrow(4, "tomorrow"),
    TomorrowEvening(5, "tomorrow evening"),
    In2Days(6, "in two days");

    private final int value;
    private final String label;

    CoverTime(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
