/*
 * Receives the view id of each tapped ToggleButtonGroup button.
 */
package com.melromex.equitrace.repro;

public interface ToggleButtonGroupCallback {
    void toggleGroupButtonPressed(int buttonId);
}
