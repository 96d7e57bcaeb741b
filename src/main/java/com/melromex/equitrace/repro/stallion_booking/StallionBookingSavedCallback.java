/*
 * Declares one no-argument callback, stallionBookingSaved, for implementers to receive.
 */
package com.melromex.equitrace.repro.stallion_booking;

public interface StallionBookingSavedCallback {
    void stallionBookingSaved();
}
