package com.melromex.equitrace;

/**
 * A horse's temperature baselines as display strings: the morning (AM) and evening (PM) averages
 * of normal readings and the overall average. A value with no readings is "N/A".
 */
public class Baseline {

    private final String amAverage;
    private final String pmAverage;
    private final String overallAverage;

    public Baseline(String amAverage, String pmAverage, String overallAverage) {
        this.amAverage = amAverage;
        this.pmAverage = pmAverage;
        this.overallAverage = overallAverage;
    }

    public String getAmAverage() {
        return amAverage;
    }

    public String getPmAverage() {
        return pmAverage;
    }

    public String getOverallAverage() {
        return overallAverage;
    }
}
