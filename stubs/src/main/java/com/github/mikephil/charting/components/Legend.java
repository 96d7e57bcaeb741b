/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's callers
 * (HorseTemperatureActivity). MPAndroidChart is not served by any registry.
 */
package com.github.mikephil.charting.components;

/**
 * The key under the chart: one form and label per data set that has a label.
 */
public class Legend extends ComponentBase {
}
