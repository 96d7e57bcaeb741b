/*
 * Callback that reports an updated foetal photo together with an integer value.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

public interface PregnancyPhotosInterface {
    public void photoUpdated(FoetalPhoto photo, int correctVertebral);
}
