/*
 * Callbacks a host implements to receive activity button presses and unit changes.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

public interface SizeTabInterface {
    public void sizeSelected(int buttonTag);
    public void unitsChanged(Follicle.Units units);
}
