/*
 * Receives the name typed or chosen in VetPopup, or an empty string when the user cancels.
 */
package com.melromex.equitrace.repro.vet_popup;

public interface VetPopupCallback {
    void vetEntered(String s);
}
