/*
 * Collects pending drugs under one group label and merges them per horse name into HorseData
 * entries. getHorseDataList returns those entries sorted by treatment time, with the horse name
 * breaking ties.
 */
package com.melromex.equitrace.treatments;

import com.melromex.equitrace.Horse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupData {

    private final String label;
    /**
     * Keyed by the horse's non-blank name, so two horses with the same name share one entry.
     */
    private final Map<String, HorseData> horseDataByLabel;

    public GroupData(String label) {
        this.label = label;
        this.horseDataByLabel = new HashMap<>();
    }

    public List<HorseData> getHorseDataList() {
        ArrayList<HorseData> horseDataList = new ArrayList<>(horseDataByLabel.values());
        Collections.sort(horseDataList, new Comparator<HorseData>() {
            @Override
            public int compare(HorseData lhs, HorseData rhs) {
                // Equal times fall back to a name comparison through StringUtils.stringCompare.
                // Otherwise times sort ascending.
                if (lhs.getTreatmentTime() == rhs.getTreatmentTime()) {
                    return StringUtils.stringCompare(lhs.getHorse().getName(), rhs.getHorse().getName());
                }
                return compareInt(lhs.getTreatmentTime(), rhs.getTreatmentTime());
            }
        });
        return horseDataList;
    }


    private int compareInt(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public String getLabel() {
        return label;
    }

    /**
     * The first drug for a horse fixes that entry's treatment time, and later drugs join its list
     * even when their time differs. A drug with no horse is not added, because no entry is ever
     * created for it.
     */
    public void addPendingDrug(PendingDrug pendingDrug) {
        int treatmentTime = pendingDrug.getTreatmentTime();
        HorseData horseData = horseDataByLabel.get(pendingDrug.getHorseName());
        if (horseData == null) {
            Horse horse = pendingDrug.getHorse();
            if (horse != null) {
                horseData = new HorseData(horse, treatmentTime);
                horseDataByLabel.put(pendingDrug.getHorseName(), horseData);
                horseData.addDrugData(pendingDrug);
            }
        } else {
            horseData.addDrugData(pendingDrug);
        }
    }
}
