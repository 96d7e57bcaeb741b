/*
 * Lets the intro dialog's toggles share one validation and error display.
 */
package com.melromex.equitrace.repro;

import android.widget.ToggleButton;

abstract class ToggleSelected {
    public abstract void showError(boolean show);

    public abstract void toggleSelected(ToggleButton tb);
}
