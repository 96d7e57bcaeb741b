/*
 * Keeps a drug's treatment hours in line with its dosing frequency and picks the matching label
 * text. handleFrequencyChange normalises the drug's current hours and replaces them with the
 * frequency's hours when the counts differ. It then pushes the result into the
 * TreatmentTimesHandler and updates that handler's label. Frequency hours come from the user's
 * saved settings for that frequency and drug, or else from built-in defaults.
 */
package com.melromex.equitrace.treatments;

import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.UserDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class FrequencyHandler {

    private final HorsePendingAdminDrug drug;
    private final TreatmentTimesHandler treatmentTimesHandler;

    private final String onePastTimeLabel;
    private final String oneFutureTimeLabel;
    private final String manyTimesLabel;

    public FrequencyHandler(HorsePendingAdminDrug drug,
                            TreatmentTimesHandler treatmentTimesHandler,
                            String onePastTimeLabel,
                            String oneFutureTimeLabel,
                            String manyTimesLabel) {
        this.drug = drug;
        this.treatmentTimesHandler = treatmentTimesHandler;

        this.onePastTimeLabel = onePastTimeLabel;
        this.oneFutureTimeLabel = oneFutureTimeLabel;
        this.manyTimesLabel = manyTimesLabel;
    }

    /**
     * With more than one time, each is reduced modulo 24 and sorted, so {30, 8} becomes {6, 8}. If
     * the drug has any times but their count differs from the frequency's count, the frequency's
     * times replace them. An empty list is passed through unchanged.
     */
    public void handleFrequencyChange() {
        int[] treatmentTimes = drug.getListOfTreatmentTimes();
        if (treatmentTimes.length > 1) {
            ArrayList<Integer> adjustedTimes = new ArrayList<>();

            for (int time : treatmentTimes) {
                adjustedTimes.add(time % 24);
            }

            Collections.sort(adjustedTimes);
            treatmentTimes = adjustedTimes.stream().mapToInt(Integer::intValue).toArray();
        }

        int[] frequencyTimes = getTimesFromFrequencyDrug(drug.getFrequency(), drug.getPk());
        if (treatmentTimes.length > 0 && treatmentTimes.length != frequencyTimes.length) {
            treatmentTimesHandler.setTreatmentTimes(frequencyTimes);
        } else {
            treatmentTimesHandler.setTreatmentTimes(treatmentTimes);
        }
        treatmentTimesHandler.updateTreatmentTimesLabel(getLabelForTimes());
    }

    /**
     * Saved times for this frequency and drug pk come first. Only a null result falls back to the
     * defaults.
     */
    public static int[] getTimesFromFrequencyDrug(String frequency, int drugPk) {
        String times = UserDetails.getInstance().getTreatmentTimesForDrug(frequency, String.valueOf(drugPk));
        if (times != null) {
            return getTreatmentTimesFromString(times);
        }
        return getDefaultTimesFromFrequency(frequency);
    }

    /**
     * Parses colon-separated hours and sorts them, so "18:6" gives {6, 18}. A non-numeric piece
     * throws NumberFormatException.
     */
    public static int[] getTreatmentTimesFromString(String colonDelimitedTimes) {
        String[] timeStrings = colonDelimitedTimes.split(":");
        int[] intTimes = new int[timeStrings.length];
        for (int i = 0; i < timeStrings.length; i++) {
            intTimes[i] = Integer.parseInt(timeStrings[i]);
        }
        Arrays.sort(intTimes);
        return intTimes;
    }

    /**
     * Every q and h is stripped, so "q8h" becomes "8" and maps to three hours. once, and any value
     * not matched below, gives a single noon slot.
     */
    public static int[] getDefaultTimesFromFrequency(String frequency) {
        if ("once".equalsIgnoreCase(frequency)) {
            return new int[] {12};
        }

        String freqString = frequency
                .replace("q", "")
                .replace("h", "");

        if ("6".equalsIgnoreCase(freqString)) {
            return new int[] {6, 12, 18, 23};
        }
        if ("8".equalsIgnoreCase(freqString)) {
            return new int[] {6, 14, 22};
        }
        if ("12".equalsIgnoreCase(freqString)) {
            return new int[] {6, 18};
        }
        // catch other unknown times
        return new int[] {12};
    }

    /**
     * Reads the drug's own times rather than the handler's. No times gives an empty label and
     * several give the many-times label. A single time chooses the past or future label by
     * comparing the current time in seconds with the start date.
     */
    private String getLabelForTimes() {
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis() / 1000;
        if (drug.getListOfTreatmentTimes().length == 0)
            return "";

        if (drug.getListOfTreatmentTimes().length > 1) {
            return manyTimesLabel;
        }

        if (currentTimeInMillis > drug.getStartDate())
            return onePastTimeLabel;
        return oneFutureTimeLabel;
    }

}
