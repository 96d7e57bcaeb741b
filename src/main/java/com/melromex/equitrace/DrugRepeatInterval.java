/*
 * Turns a drug's repeat value into display text from string resources: 0 and the codes -1 to -4
 * have fixed texts, and any other value is shown as a number of days.
 */
package com.melromex.equitrace;

import java.util.HashMap;
import java.util.Map;

public class DrugRepeatInterval {

    private static final Map<Integer, String> DESCRIPTION_BY_ID;
    /**
     * Read once in the static initializer, so EquiTrace.getContext() must already work when this
     * class is first used.
     */
    private static final String everyNDays;

    static {
        DESCRIPTION_BY_ID = new HashMap<>();

        everyNDays = EquiTrace.getContext().getResources().getString(R.string.everyNDays);
        String delayStart = EquiTrace.getContext().getResources().getString(R.string.delayStart);
        String startOfEachMonth = EquiTrace.getContext().getResources().getString(R.string.startOfEachMonth);
        String noRepeatOrDelay = EquiTrace.getContext().getResources().getString(R.string.noRepeatOrDelay);
        String every6Months = EquiTrace.getContext().getResources().getString(R.string.every6Months);
        String every12Months = EquiTrace.getContext().getResources().getString(R.string.every12Months);

        DESCRIPTION_BY_ID.put(-4, delayStart);
        DESCRIPTION_BY_ID.put(-3, every12Months);
        DESCRIPTION_BY_ID.put(-2, every6Months);
        DESCRIPTION_BY_ID.put(-1, startOfEachMonth);
        DESCRIPTION_BY_ID.put(0, noRepeatOrDelay);
    }

    public static String getDescription(int repeat) {
        String description = "";
        if ((description = DESCRIPTION_BY_ID.get(repeat)) == null) {
            // Example: 14 is not a key, so "${N_placeholder}" in the template becomes "14"; -5
            // likewise gives "-5".
            description = everyNDays.replace("${N_placeholder}", String.valueOf(repeat));
        }

        return description;
    }

}
