/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's callers
 * (HorseTemperatureActivity). MPAndroidChart is not served by any registry.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis, with its labels above or below the plot.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
