/*
 * Holds the state shared by the procedure and medication screens that create a record or a
 * schedule: the chosen horses, procedures per horse, selected drugs and withdrawal figures.
 * Subclasses supply navigation and error display through the abstract methods, and the is* checks
 * sort the concrete screen by its class. initialiseWithdrawals must run after the horse set and
 * drug list are filled. It applies rules to each horse, sets a breeding-check string on mares with
 * repro data, and works out one withdrawal per drug per horse from a dose count based on frequency
 * and duration.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import androidx.fragment.app.FragmentActivity;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.UsState;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.treatments.StringUtils;
import com.melromex.equitrace.vaccines.RecordMedicationActivity;
import com.melromex.equitrace.vaccines.ScheduleMedicationBaseActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class CreateProcedureActivity extends FragmentActivity {
    public long ts = 0L;
    public String vet = "";
    public String vetHISAId = "";
    public String enteredBy = "";
    protected String procedureName = "";
    protected Horse horse;
    /**
     * Sorted by nameComparator, then by microchip. A TreeSet treats horses that the comparator
     * ranks equal as a single entry.
     */
    protected TreeSet<Horse> selectedHorseSet = new TreeSet<>(nameComparator().thenComparing(Horse::getMicrochip));

    protected Map<String, Procedure> horseProcedure = new HashMap<>();

    protected ArrayList<HorsePendingAdminDrug> selectedDrugs = new ArrayList<>();
    /**
     * Keyed by microchip; each list lines up with selectedDrugs, so entry i is the withdrawal for
     * drug i on that horse.
     */
    protected HashMap<String, ArrayList<Integer>> withdrawalsForHorse = new HashMap<>();
    /**
     * Filled with the same values as withdrawalsForHorse but held in separate lists, so changing
     * one never changes the other.
     */
    protected HashMap<String, ArrayList<Integer>> originalWithdrawalsForHorse = new HashMap<>();

    protected abstract void horseListNextPressed();

    public abstract void showErrorDialog(String message);

    /**
     * Go to the next activity in the flow.
     */
    public abstract void moveToNextScreen();

    /**
     * Returns the field itself, so callers that change the list change this activity's state.
     */
    public ArrayList<HorsePendingAdminDrug> getSelectedDrugs() {
        return selectedDrugs;
    }

    public HashMap<String, ArrayList<Integer>> getWithdrawalsForHorse() {
        return withdrawalsForHorse;
    }

    public HashMap<String, ArrayList<Integer>> getOriginalWithdrawalsForHorse() {
        return originalWithdrawalsForHorse;
    }

    public Set<Horse> getSelectedHorseSet() {
        return selectedHorseSet;
    }

    /**
     * True only for the two record screens. isSchedule and isMedication work the same way, so a
     * new subclass gets false from all three until it is added to these checks.
     */
    public boolean isRecord() {
        return (this instanceof RecordProcedureActivity || this instanceof RecordMedicationActivity);
    }

    public boolean isSchedule() {
        return (this instanceof ScheduleProceduresBaseActivity || this instanceof ScheduleMedicationBaseActivity);
    }

    public boolean isMedication() {
        return (this instanceof RecordMedicationActivity || this instanceof ScheduleMedicationBaseActivity);
    }

    /**
     * Initialise the treatment withdrawals calculations.
     */
    protected void initialiseWithdrawals() {
        HorseDB hdb = HorseDB.getInstance();
        HorseDrugDB hddb = HorseDrugDB.getInstance();
        ReproDB reproDb = ReproDB.getInstance();

        // Walks the set in comparator order and changes each Horse in place, so the same objects
        // seen through getSelectedHorseSet carry the applied rules and repro string afterwards.
        for (Horse h : getSelectedHorseSet()) {

            // Apply the rules to the horse object
            hddb.applyRulesToHorse(h);

            if (h.isFemale()) {
                // Get the mare reproductive data
                MareData md = reproDb.mareDataForHorse(h.getMicrochip(), hdb, hddb);
                if (md != null) {
                    String reproString = md.nextBreedingCheck(this);
                    h.setReproString(reproString);
                }
            }

            ArrayList<Integer> withdrawals = new ArrayList<>();
            ArrayList<Integer> originalWithdrawals = new ArrayList<>();

            // The lists go into the maps before they are filled; the maps hold these same objects,
            // so the adds below fill the map entries as well.
            withdrawalsForHorse.put(h.getMicrochip(), withdrawals);
            originalWithdrawalsForHorse.put(h.getMicrochip(), originalWithdrawals);

            for (HorsePendingAdminDrug pad : getSelectedDrugs()) {
                int w = pad.getDrugObject().regulatoryWithdrawal(doseCount(pad), pad, h, h.getRulesSet(),
                        UsState.getStateByCode(h.getRulesSetState()), true).getWithdrawal();
                withdrawals.add(w);
                originalWithdrawals.add(w);
            }
        }
    }

    /**
     * Turns a duration in days into a dose count: 5 days every 12 hours gives 5 * 24 / 12 = 10.
     * Integer division drops the remainder, so 5 days every 7 hours gives 17. A zero frequency
     * counts as one dose.
     */
    private static int doseCount(HorsePendingAdminDrug phad)
    {
        int freqInHrs = frequencyInHours(phad);
        if (freqInHrs == 0) {
            return 1;
        }
        else
        {
            return ((phad.getDuration() * 24) / freqInHrs);
        }
    }

    /**
     * Returns 0 for an empty or "once" frequency, and the number itself for a string
     * StringUtils.isIntegerNumeric accepts. Otherwise it parses what remains after dropping the
     * first and last characters, and Integer.parseInt throws NumberFormatException if that is not
     * an integer.
     */
    private static int frequencyInHours(HorsePendingAdminDrug phad)
    {
        String freqString = phad.getFrequency();

        if ((freqString.length() == 0) || (freqString.compareToIgnoreCase("once") == 0)) {
            return 0;
        }

        if (StringUtils.isIntegerNumeric(freqString))
        {
            return Integer.parseInt(freqString);
        }
        else
        {
            String s = freqString.substring(1, freqString.length() - 1);
            return Integer.parseInt(s);
        }
    }

    /**
     * Return the horse name comparator that is to be used for all lists of horses in medications.
     */
    private Comparator<Horse> nameComparator()
    {
        // Named horses sort before unnamed ones. Two named horses compare by exact, case-sensitive
        // name, so "b" sorts after "Z"; two unnamed horses fall back to nonBlankName.
        return (o1, o2) -> {
            if((o1.getName().length() > 0) && (o2.getName().length() > 0))
            {
                return o1.getName().compareTo(o2.getName());
            }
            else if (o1.getName().length() > 0)
            {
                return -1;
            }
            else if (o2.getName().length() > 0)
            {
                return 1;
            }
            else
            {
                return o1.nonBlankName().compareTo(o2.nonBlankName());
            }
        };
    }
}
