/*
 * Callback interface reporting whether a notes update succeeded or failed.
 */
package com.melromex.equitrace;

public interface NotesDBdelegate {
    void notesUpdated();
    void notesUpdateFailed();
}
