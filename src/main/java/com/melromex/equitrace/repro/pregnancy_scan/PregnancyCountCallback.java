/*
 * Lets the fragment report which pregnancy-count button id was picked.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

public interface PregnancyCountCallback {
    public void pregnancyCountSelected(int buttonId);
}
