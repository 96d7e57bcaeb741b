/*
 * Lists the horses chosen for a medication record in a RecyclerView. Each row shows the horse's
 * name, reproductive status, current location, brand, competition rules and one line of withdrawal
 * times for the pending drugs. Withdrawal values come from a map keyed by microchip, and each list
 * in it runs parallel to horsePendingAdminDrugs, so index i of a horse's list belongs to drug i.
 * Removing a row reports the horse through MedicationHorseCallback and then deletes it from the
 * shared horse list. The edit button opens a dialog whose inner WithdrawalTimesListAdapter asks
 * this adapter to redraw the edited row by its position.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.Rule;
import com.melromex.equitrace.UsState;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * class MedicationHorseRecordsAdapter
 * <p>
 * Adapter listing the horses of a medication record with their withdrawal times
 */

public class MedicationHorseRecordsAdapter extends RecyclerView.Adapter<MedicationHorseRecordsAdapter.ViewHolder> {

    /**
     * Keeps the bound Horse alongside the views so the click listeners act on the horse this row
     * currently shows.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public Horse horse;
        public TextView horseName;
        public TextView reproString;
        public TextView location;
        public ImageButton removeButton;
        public TextView brand;
        public TextView competitionRule;
        public TextView withdrawals;
        public Button editWithdrawalsButton;

        /**
         * Looks up every child view once per inflated row, and onBindViewHolder only fills them
         * in.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            horseName = (TextView) itemView.findViewById(R.id.horse_name);
            reproString = (TextView) itemView.findViewById(R.id.horse_repro_text_view);
            removeButton = itemView.findViewById(R.id.remove_horse);
            location = itemView.findViewById(R.id.horse_location);
            brand = itemView.findViewById(R.id.horse_brand);
            competitionRule = itemView.findViewById(R.id.competition_rule);
            withdrawals = itemView.findViewById(R.id.withdrawals_text_view);
            editWithdrawalsButton = itemView.findViewById(R.id.edit_withdrawals_button);
        }
    }

    private Activity activity;
    private List<Horse> horseList;
    private List<HorsePendingAdminDrug> horsePendingAdminDrugs;
    /**
     * Maps a horse microchip to one withdrawal value per entry of horsePendingAdminDrugs, in the
     * same order; a negative value means no time is shown for that drug.
     */
    private HashMap<String, ArrayList<Integer>> withdrawalsHashMap;
    private HashMap<String, ArrayList<Integer>> originalWithdrawalsHashMap; // withdrawals prior to edit
    private HorseDB horseDB;
    private HorseDrugDB horseDrugDB;
    private ReproDB reproDB;
    private MedicationHorseCallback medicationHorseCallback;

    public interface MedicationHorseCallback {
        public void horseRemoved(Horse horse);
    }

    /**
     * Keeps the passed lists and maps by reference, so row removals done here also change the
     * caller's horseList object.
     */
    public MedicationHorseRecordsAdapter(Activity a, List<Horse> horseList, List<HorsePendingAdminDrug> horsePendingAdminDrugs,
                                         HashMap<String, ArrayList<Integer>> withdrawals,
                                         HashMap<String, ArrayList<Integer>> originalWithdrawals,
                                         MedicationHorseCallback medicationHorseCallback) {
        activity = a;
        this.horseList = horseList;
        this.horsePendingAdminDrugs = horsePendingAdminDrugs;
        this.withdrawalsHashMap = withdrawals;
        this.originalWithdrawalsHashMap = originalWithdrawals;
        horseDB = HorseDB.getInstance();
        horseDrugDB = HorseDrugDB.getInstance();
        reproDB = ReproDB.getInstance();
        this.medicationHorseCallback = medicationHorseCallback;

        // Loads horse locations for the user's farm up front, since each bind reads a horse's
        // current location from horseDrugDB.
        horseDrugDB.loadHorseLocationsForFarm(UserDetails.getInstance().getFarmCode());
    }

    @Override
    public MedicationHorseRecordsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflate the custom layout
        View recordView = inflater.inflate(R.layout.medication_horse_item, parent, false);
        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(recordView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MedicationHorseRecordsAdapter.ViewHolder viewHolder, int position) {
        Horse horse = horseList.get(position);
        if (horse != null) {
            HorseLocation hl = horseDrugDB.getCurrentHorseLocation(horse.getMicrochip());
            // Repro starts empty and is only filled for females, so a row bound to a male never
            // keeps a mare's text. For a mare, a stored repro string takes priority over the next
            // breeding check computed from mare data.
            String repro = "";
            if (horse.isFemale()) {
                if (horse.getReproString() != null)
                    repro = horse.getReproString();
                else {
                    MareData mareData = reproDB.mareDataForHorse(horse.getMicrochip(), null, null);
                    if (mareData != null)
                        repro = mareData.nextBreedingCheck(activity);
                }
            }

            viewHolder.horseName.setText(horse.nonBlankName());
            viewHolder.horse = horse;
            viewHolder.reproString.setText(repro);
            // A horse with no known location gets an empty string, which also clears any text left
            // from a recycled row.
            viewHolder.location.setText((hl == null) ? "" : hl.asString(false));
            viewHolder.brand.setText(horse.getBrand());

            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row that is being removed or is not yet laid out has no position, and the
                    // click is ignored then. Otherwise the callback receives the horse before it
                    // leaves the list.
                    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    medicationHorseCallback.horseRemoved(viewHolder.horse);
                    horseList.remove(viewHolder.getAdapterPosition());
                    notifyItemRemoved(viewHolder.getAdapterPosition());
                }
            });

            viewHolder.editWithdrawalsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWithdrawalTimesPopup(horseList.get(viewHolder.getAdapterPosition()), withdrawalsHashMap.get(horseList.get(viewHolder.getAdapterPosition()).getMicrochip()),
                            viewHolder.getAdapterPosition());
                }
            });

            // NONE and NOT_INVOLVED both show the not-in-competition text. Any other rule set is
            // named through HorseDetailsActivity.rulesString together with the horse's rule state.
            if (horse.getRulesSet() == Rule.NONE || horse.getRulesSet() == Rule.NOT_INVOLVED)
                viewHolder.competitionRule.setText(R.string.horseNotInvolvedInCompetition);
            else
                viewHolder.competitionRule.setText(String.format(activity.getString(R.string.competing_under_x_rules), HorseDetailsActivity.rulesString(UserDetails.getInstance(), horse.getRulesSet(), UsState.getStateByCode(horse.getRulesSetState()))));

            StringBuilder withdrawalString = new StringBuilder(activity.getString(R.string.withdrawals_colon));
            withdrawalString.append(" ");
            int counter = 0;
            // Values up to 95 are shown in hours and larger ones as whole days by integer
            // division, so 72 shows as 72 with the hour abbreviation and 130 shows as 5 with the
            // day abbreviation. A negative value shows only the drug name. The comma separator
            // follows every drug but the last.
            for (HorsePendingAdminDrug drug : horsePendingAdminDrugs) {
                int w = withdrawalsHashMap.get(horse.getMicrochip()).get(counter);
                if (w >= 0) {
                    withdrawalString.append(drug.getName());
                    withdrawalString.append(": ");
                    withdrawalString.append((w <= 95) ? (w) : (w / 24));
                    withdrawalString.append((w <= 95) ? (activity.getString(R.string.hour_abbreviated)) : (activity.getString(R.string.day_abbreviated)));
                } else {
                    withdrawalString.append(drug.getName());
                }
                if (counter != horsePendingAdminDrugs.size() - 1)
                    withdrawalString.append(", ");
                counter++;
            }
            viewHolder.withdrawals.setText(withdrawalString);
        }
    }

    /**
     * Replaces the whole horse list and redraws every row; the int overload below refreshes just
     * one row.
     */
    public void updateList(List<Horse> updatedHorses) {
        horseList = updatedHorses;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return horseList.size();
    }

    /**
     * The dialog cannot be closed by back or an outside touch, so the confirm button is what
     * dismisses it. The full width set in lp is applied only after show(), once the dialog window
     * exists.
     */
    private void showWithdrawalTimesPopup(Horse horse, ArrayList<Integer> withdrawals, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.medication_withdrawal_times_popup, new LinearLayout(activity));
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(popupView);
        dialog.setCancelable(false);
        dialog.create();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView horseName = popupView.findViewById(R.id.horse_name_text_view);
        horseName.setText(horse.nonBlankName());

        RecyclerView withDrawalsRecyclerView = popupView.findViewById(R.id.drug_withdrawals_list);
        withDrawalsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The inner adapter is given this row's position and calls back with a position, so
        // updateList(int) redraws only that horse's withdrawal line.
        withDrawalsRecyclerView.setAdapter(new WithdrawalTimesListAdapter(activity, position, horsePendingAdminDrugs, withdrawals, updatedPosition -> updateList(updatedPosition)));
        Button confirmButton = popupView.findViewById(R.id.confirm_withdrawals_button);
        confirmButton.setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Rebinds one row, which rebuilds its withdrawal text from withdrawalsHashMap.
     */
    private void updateList(int position) {
        notifyItemChanged(position);
    }
}
