/*
 * Runs a three-page vaccination flow in a ViewPager: choose vaccines, choose horses, then confirm.
 * The activity owns selectedDrugs and selectedHorses and hands the same list objects to the
 * fragments, so every page reads and edits one shared selection. On confirm, drugs are grouped by
 * repeat interval and one VaccineList is stored per group. Then one pending drug record is written
 * for each horse and drug pair, records are synced and the activity finishes. A saved list can be
 * loaded through VaccineLoadListActivity, which fills the selection and jumps to the confirmation
 * page, and a barcode scan picks a drug on the first page.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melromex.equitrace.BarcodeDrug;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugScanner;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VaccinesActivity extends AppCompatActivity {

    public static final int LOAD_LIST = 1;

    private VaccineChoiceFragment fragment1;
    private HorseChoiceFragment fragment2;
    private VaccineHorseConfirmFragment fragment3;

    private DrugScanner drugScanner;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    /**
     * Seconds since the epoch. It is replaced by a loaded list's id and incremented once per
     * stored group in confirmVaccines.
     */
    private long listId;

    private ArrayList<HorsePendingAdminDrug> selectedDrugs;
    private ArrayList<Horse> selectedHorses;


    private static final int BARCODE_READER_ACTIVITY_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vaccine_layout);
        selectedDrugs = new ArrayList<>();
        selectedHorses = new ArrayList<>();

        drugScanner = new DrugScanner(this);

        fragment1 = new VaccineChoiceFragment();
        fragment1.setParent(this);
        fragment2 = new HorseChoiceFragment();
        fragment2.setParent(this);
        // Gets the same list objects as the other fragments, so refresh shows the current picks.
        fragment3 = new VaccineHorseConfirmFragment(selectedDrugs, selectedHorses);
        fragment3.setParent(this);
        // The list id defaults to the current time in seconds
        listId = (new Date()).getTime()/1000;

        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // These setters share the activity's lists with the choice pages rather than giving them
        // their own copies.
        fragment1.setDrugList(selectedDrugs);
        fragment2.setHorseArrayList(selectedHorses);
    }

    public void showHorseChoice(){
        viewPager.setCurrentItem(1,true);
    }

    public void showConfirmation(){
        // Page 2 is the confirmation page in ScreenSlidePagerAdapter; refresh rebuilds it from the
        // shared lists.
        viewPager.setCurrentItem(2, true);
        fragment3.refresh();
    }

    public void selectVaccineList(VaccineList chosenList){

        // Reusing the loaded id means groups confirmed from this list are stored starting at that
        // id.
        listId = chosenList.listId;
        DrugsDB drugsDB = DrugsDB.getInstance(this);
        HorseDB horseDB = HorseDB.getInstance();
        UserDetails userDetails = UserDetails.getInstance();
        Integer[] vaccineDrugs = chosenList.getDrugs();

        for(Integer drugId: vaccineDrugs){
            Drug drug = drugsDB.getDrugById(drugId);
            // Each stored drug id is looked up and wrapped as a pending drug carrying the farm
            // code and the user's name, appended to any drugs already selected.
            selectedDrugs.add(
                    new HorsePendingAdminDrug(drug, userDetails.getFarmCode(),
                            userDetails.getName(), drug.getDrugName()));
        }
        // Iterate over horses and select the appropriate horses.
        String[] microchips = chosenList.getMicrochips();

        for(String microchip: microchips) {
            // Find the horse and add to the array list.
            selectedHorses.add(horseDB.getHorse(microchip));
        }
        // Goes straight to confirmation, skipping the horse page, because the horses come from the
        // loaded list.
        viewPager.setCurrentItem(2,true);
        fragment3.refresh();
    }

    public void confirmVaccines(){
        Date ts = new Date();
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        // First create a map of the repeat dates:
        Map<Integer, ArrayList<HorsePendingAdminDrug>> repeatMap = new HashMap<>() ;
        Map<Integer, Integer> reminderMap = new HashMap<>();
        // Example: repeats 365, 365 and 180 with reminder days 14, 30 and 7 give repeatMap {365:
        // [a, b], 180: [c]} and reminderMap {365: 30, 180: 7}.
        for(HorsePendingAdminDrug drug: selectedDrugs){
            Integer repeat = drug.getRepeat();
            if(repeatMap.get(repeat)==null){
                ArrayList<HorsePendingAdminDrug> drugsList = new ArrayList<>();
                drugsList.add(drug);
                repeatMap.put(repeat, drugsList);
                reminderMap.put(repeat, drug.getReminderDays());
            }
            else{
                repeatMap.get(drug.getRepeat()).add(drug);
                // The group keeps its largest reminder, so the list falls due early enough for
                // every drug in it.
                if(drug.getReminderDays()>reminderMap.get(repeat))
                    reminderMap.put(repeat,drug.getReminderDays());
            }
        }
        Date nowTS = new Date();
        Calendar cal = new GregorianCalendar();
        Calendar remindCal = new GregorianCalendar();
        // One microchip array is built once and shared by every group's list.
        String[] microchips = new String[selectedHorses.size()];
        int inc = 0;
        for(Horse horse: selectedHorses){
            microchips[inc++] = horse.getMicrochip();
        }
        UserDetails userDetails = UserDetails.getInstance();
        // HashMap order is unspecified, so which group receives which consecutive id is not fixed.
        for(Integer repeatTime: repeatMap.keySet()){
            // Calendar.DATE adds whole days, counted from now for every group.
            cal.setTime(nowTS);
            cal.add(Calendar.DATE, repeatTime);
            Date repeatDate = cal.getTime();
            // The list falls due the group's reminder days before its repeat date.
            remindCal.setTime(repeatDate);
            remindCal.add(Calendar.DATE, -reminderMap.get(repeatTime));
            // Example: repeat 365 with 30 reminder days gives a repeat date 365 days from now and
            // a remind date 335 days from now.
            Date remindDate = remindCal.getTime();
            ArrayList<HorsePendingAdminDrug> drugs = repeatMap.get(repeatTime);
            // The sync time is the confirmation moment in whole seconds.
            VaccineList vaccineList = new VaccineList(microchips, drugs, listId, nowTS.getTime()/1000,
                    false,repeatDate, remindDate);
            horseDrugDB.addVaccineList(vaccineList,
                    userDetails.getFarmCode(), false );
            // A base id N gives the groups N, N+1 and so on.
            listId++;
        }
        int[] treatmentTimes = {};
        // Writes one record per horse and drug pair, so 2 horses and 3 drugs give 6 inserts; the
        // same drug objects are reset with each horse's microchip before each insert.
        for(Horse horse: selectedHorses){
            for(HorsePendingAdminDrug drug: selectedDrugs){
                drug.setMicrochip(horse.getMicrochip());
                // Start and timestamp both use ts, captured at the start of the method, in whole
                // seconds; the duration is 0 and the treatment times are empty.
                drug.setStartDate(ts.getTime()/1000);
                drug.setTs(ts.getTime()/1000);
                drug.setDuration(0);
                drug.setUpdated(nowTS.getTime()/1000);
                drug.setTreatmentTimes(treatmentTimes);
                horseDrugDB.insertPendingHorseDrug(drug,false);
            }
        }
        horseDrugDB.syncRecords(null);
        finish();

    }

    public void loadVaccineList(View v){
        Intent intent = new Intent(this, VaccineLoadListActivity.class);
        // The chosen list comes back through loadListResultLauncher.
        loadListResultLauncher.launch(intent);
    }
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> loadListResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    // The id falls back to 0 if the result carries no "vaccineListId" extra.
                    long listId = intent.getLongExtra("vaccineListId", 0);
                    HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
                    VaccineList vaccineList = horseDrugDB.getVaccineListById(listId);
                    selectVaccineList(vaccineList);
                }
            });

    ActivityResultLauncher<Intent> barcodeReaderResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    processBarcodeInformation(intent);
                }
            });

    private void processBarcodeInformation(Intent intent) {
        List<BarcodeDrug> drugs = drugScanner.getDrugCodeFromResult(intent);
        // Only the first decoded drug is used; a null or empty result shows a "drug not found"
        // dialog instead.
        if (drugs != null && drugs.size() > 0) {
            Drug drug = drugs.get(0).getDrug();
            fragment1.selectDrug(drug);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert11 = builder.setTitle(R.string.drugNotFound).create();
            alert11.show();
        }


    }

    public void scanBarcode(View v) {
        drugScanner.launchScanner(barcodeReaderResultLauncher);

    }

    /**
     * Page order is fixed: 0 vaccines, 1 horses, 2 confirmation. showHorseChoice, showConfirmation
     * and selectVaccineList depend on these indexes.
     */
    private class ScreenSlidePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.vaccines);
            } else if (position == 1) {
                return getString(R.string.horses);
            } else {
                return getString(R.string.confirmation);
            }
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Returns the fragments built in onCreate, so their shared lists and parent links stay
            // in place.
            if (position == 0) {
                return fragment1;
            } else if (position == 1) {
                return fragment2;
            } else {
                return fragment3;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

}
