/*
 * Lists the keys by which a treatment list can be ordered.
 */
package com.melromex.equitrace.treatments;

public enum TreatmentListSortType {
    Stall,
    Drug,
    Name,
    Time
}
