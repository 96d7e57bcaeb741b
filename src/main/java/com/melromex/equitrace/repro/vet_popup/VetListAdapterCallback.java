/*
 * Receives the vet name from the row the user tapped in VetListAdapter.
 */
package com.melromex.equitrace.repro.vet_popup;

public interface VetListAdapterCallback {
    void vetSelected(String vetName);
}
