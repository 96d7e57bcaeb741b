/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's callers
 * (HorseTemperatureActivity). MPAndroidChart is not served by any registry.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description line. The app only switches it off, so this stand-in carries no text
 * and draws nothing.
 */
public class Description extends ComponentBase {
}
