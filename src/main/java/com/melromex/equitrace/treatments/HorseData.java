/*
 * Pairs one horse with the treatment time it is listed under and the pending drugs grouped for it.
 */
package com.melromex.equitrace.treatments;

import com.melromex.equitrace.Horse;

import java.util.ArrayList;
import java.util.List;

public class HorseData {

    private final Horse horse;
    private final int treatmentTime;
    /**
     * getDrugDataList returns this same list, so callers that add to it change this entry.
     */
    private final List<PendingDrug> drugDataList;

    public HorseData(Horse horse, int treatmentTime) {
        this.horse = horse;
        this.treatmentTime = treatmentTime;
        this.drugDataList = new ArrayList<>();
    }

    public Horse getHorse() {
        return horse;
    }

    public int getTreatmentTime() {
        return treatmentTime;
    }

    public List<PendingDrug> getDrugDataList() {
        return drugDataList;
    }

    public void addDrugData(PendingDrug drugData) {
        drugDataList.add(drugData);
    }

}
