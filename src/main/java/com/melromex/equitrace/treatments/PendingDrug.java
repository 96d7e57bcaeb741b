/*
 * Describes one drug procedure due for a horse, with its treatment hour, its overdue flag and
 * where the horse is kept. The location text is worked out once, in the constructor.
 */
package com.melromex.equitrace.treatments;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

public class PendingDrug {

    private final Horse horse;
    private final Procedure procedure;
    private final int treatmentTime;
    private boolean overdue;
    private boolean noSpecificTime;
    private final HorseLocation location;
    private final String stall;
    private final String barn;
    private final String barnAndStall;

    public PendingDrug(Horse horse, Procedure procedure, int treatmentTime, HorseLocation location, boolean overdue) {
        this.horse = horse;
        this.procedure = procedure;
        this.treatmentTime = treatmentTime;
        this.location = location;
        // A null location gives an empty stall and barn, so barnAndStall becomes a single space
        // that getBarnAndStall trims to empty.
        this.stall = location == null ? "" : location.getStall();
        this.barn = location == null ? "" : location.getBarn();
        // Stall comes before barn in the joined text.
        this.barnAndStall = stall + " " + barn;
        this.overdue = overdue;
        // Any negative treatment time marks the drug as having no specific time.
        this.noSpecificTime = treatmentTime < 0;
    }

    public Horse getHorse() {
        return horse;
    }

    public Procedure getProcedure() {
        return procedure;
    }

    public boolean noSpecificTime() {
        return noSpecificTime;
    }

    public int getTreatmentTime() {
        return treatmentTime;
    }

    public String getStall() {
        return stall;
    }

    public boolean isOverdue() {
        return overdue;
    }

    /**
     * Null when there is no horse. GroupData uses this value as its map key.
     */
    public String getHorseName() {
        return horse == null ? null : horse.nonBlankName();
    }

    public HorseLocation getLocation() {
        return location;
    }

    public String getBarnAndStall() {
        return barnAndStall.trim();
    }
}
