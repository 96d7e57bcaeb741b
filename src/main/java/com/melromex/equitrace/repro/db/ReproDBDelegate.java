/*
 * Callbacks for the outcome of an update: succeeded, skipped or failed.
 */
package com.melromex.equitrace.repro.db;

public interface ReproDBDelegate {
    void updateSuccesful();
    void updateSkipped();
    void updateFailed();
}
