/*
 * Declares a single callback, goToToday, for returning a worklist to today's date.
 */
package com.melromex.equitrace.repro.worklists;

public interface WorklistDateSelect {
    void goToToday();
}
