/*
 * Binds the filtered mares to list rows showing name, current location, next breeding check or a
 * no-entry message, and brand, each row with a toggle. Toggling a mare that has a repro string
 * adds or removes its microchip in a selection set and notifies the activity through
 * SelectMaresCallback. Toggling a mare without one instead sets that single microchip and the
 * purpose as the activity result and finishes the activity. The activity replaces the list through
 * updateInformation on each search or sort, while the selection set, keyed by microchip, stays
 * intact.
 */
package com.melromex.equitrace.repro.select_mare;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This adapter class is used by the mare select screen.
 * Tapping a mare without breeding entries sets it as the result and closes the current
 * activity; otherwise the mare is added to or removed from the selection.
 */

public class SelectMareAdapterBase extends RecyclerView.Adapter<SelectMareAdapterBase.MareViewHolder> {
    private Activity activity;
    private List<Horse> mares;
    private HorseDrugDB horseDrugDB;
    private ReproDB reproDB;
    private SelectMaresCallback selectMaresCallback;
    private SelectMareActivity.AddHorsePurpose purpose;
    /**
     * Microchips of toggled-on mares. The set is kept across updateInformation, so a mare hidden
     * by a search stays selected and is still returned by the done button.
     */
    private HashSet<String> selectedMares;

    public SelectMareAdapterBase(Activity activity,
                                 SelectMareActivity.AddHorsePurpose addHorsePurpose,
                                 List<Horse> toAdapt,
                                 SelectMaresCallback selectMaresCallback) {
        this.activity = activity;
        // Copies the initial list; lists passed later to updateInformation are kept as given.
        mares = new ArrayList<>(toAdapt);
        this.purpose = addHorsePurpose;
        horseDrugDB = HorseDrugDB.getInstance();
        reproDB = ReproDB.getInstance();
        this.selectMaresCallback = selectMaresCallback;
        selectedMares = new HashSet<>();
    }

    @NonNull
    @Override
    public MareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.select_mare_item, parent, false);
        return new MareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MareViewHolder holder, int i) {
        final Horse curMare = mares.get(i);

        if (curMare != null) {
            holder.mareName.setText(curMare.nonBlankName());

            HorseLocation horseZoneStall = horseDrugDB.getCurrentHorseLocation(curMare.getMicrochip());
            if (horseZoneStall != null) {
                holder.mareLocation.setText(horseZoneStall.asString(false));
            } else {
                holder.mareLocation.setText("");
            }

            holder.mareParents.setText(
                    curMare.getReproString().isEmpty()
                            ? activity.getString(R.string.no_breeding_entry_yet)
                            : curMare.getReproString());
            holder.mareBrand.setVisibility(curMare.getBrand().length() > 0 ? View.VISIBLE : View.GONE);
            holder.mareBrand.setText(curMare.getBrand());
            // Detach the listener of a recycled view before restoring the checked state
            holder.addMareButton.setOnCheckedChangeListener(null);
            // Restores the toggle from the selection set, so a recycled row shows the state of the
            // mare now bound to it.
            holder.addMareButton.setChecked(selectedMares.contains(curMare.getMicrochip()));
            holder.addMareButton.setOnClickListener(v -> { });
            holder.addMareButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Reads the mare at the holder's current adapter position rather than the index
                // captured at bind time.
                if (!mares.get(holder.getAdapterPosition()).getReproString().isEmpty()) {
                    mares.get(holder.getAdapterPosition()).setSelected(isChecked);

                    if (isChecked) {
                        selectedMares.add(mares.get(holder.getAdapterPosition()).getMicrochip());
                    } else {
                        selectedMares.remove(mares.get(holder.getAdapterPosition()).getMicrochip());
                    }
                    selectMaresCallback.mareTapped();
                } else {
                    // A mare without a breeding entry is never added to the set; the tap ends the
                    // screen with a result carrying only this microchip.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("microchip", curMare.getMicrochip());
                    returnIntent.putExtra(SelectMareActivity.ADD_HORSE_PURPOSE, purpose.getValue());
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.finish();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mares.size();
    }

    public void updateInformation(List<Horse> mares) {
        // Holds the given list by reference. notifyDataSetChanged rebinds the visible rows, which
        // reapplies their checked states from selectedMares.
        this.mares = mares;
        notifyDataSetChanged();
    }

    /**
     * Returns the live set itself; the activity reads its size and contents.
     */
    public HashSet<String> getSelectedMares() {
        return selectedMares;
    }

    public interface SelectMaresCallback {
        void mareTapped();
    }

    /**
     * Looks up the row's views once per holder, so binding reuses them.
     */
    public static class MareViewHolder extends RecyclerView.ViewHolder {
        public TextView mareName;
        public TextView mareLocation;
        public TextView mareParents;
        public ToggleButton addMareButton;
        public TextView mareBrand;

        public MareViewHolder(View itemView) {
            super(itemView);

            mareName = itemView.findViewById(R.id.mare_name);
            mareLocation = itemView.findViewById(R.id.mare_location);
            mareParents = itemView.findViewById(R.id.mare_parents);
            addMareButton = itemView.findViewById(R.id.add_button);
            mareBrand = itemView.findViewById(R.id.mare_brand);

        }

    }
}
