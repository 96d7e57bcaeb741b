/*
 * Reports the pregnant or not-pregnant choice made on the pregnancy page.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

public interface PregnancyStatusCallback {
    void pregnant();

    void notPregnant();
}
