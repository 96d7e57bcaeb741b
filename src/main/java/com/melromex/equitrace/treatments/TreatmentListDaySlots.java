/*
 * Time slots used to group treatments in the list; their declaration order is the order in which
 * sections appear when sorting by time. Each constant's localized text is fetched once, when the
 * enum is first initialized, through the application context.
 */
package com.melromex.equitrace.treatments;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;

public enum TreatmentListDaySlots {
        overdue(R.string.overdue),
        now(R.string.now),
        morning(R.string.morning),
        afternoon(R.string.afternoon),
        laterToday(R.string.laterToday),
        evening(R.string.evening),
        noSpecificTime(R.string.noSpecificTime);

        private final String description;

        TreatmentListDaySlots(int id) {
                description = EquiTrace.getContext().getResources().getString(id);
        }

        public String getDescription() {
                return description;
        }
}
