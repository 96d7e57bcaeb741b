/*
 * RecyclerView adapter for the drugs chosen so far, each a HorsePendingAdminDrug. Each row shows
 * the drug name and a dose line. For wormers the dose line is a fixed dose-by-weight message;
 * otherwise it is dose, unit and route. The delete icon does not change the list itself. It passes
 * the row's current position to ChosenDrugAction, and the owner must remove the item and notify
 * this adapter.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.Locale;

public class ChosenDrugsListAdapter extends RecyclerView.Adapter<ChosenDrugsListAdapter.ViewHolder> {
    /**
     * The caller's list is held by reference. Changes the owner makes to it show up here once the
     * adapter is notified.
     */
    private ArrayList<HorsePendingAdminDrug> selectedDrugs;
    private Activity activity;
    private  ChosenDrugAction chosenDrugAction;

    public ChosenDrugsListAdapter(Activity activity, ArrayList<HorsePendingAdminDrug> selectedDrugs, ChosenDrugAction chosenDrugAction) {
        this.activity = activity;
        this.selectedDrugs = selectedDrugs;
        this.chosenDrugAction = chosenDrugAction;

    }

    @NonNull
    @Override
    public ChosenDrugsListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from the activity, so rows use that activity's theme.
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View chosenDrug = layoutInflater.inflate(R.layout.chosen_drug_item, parent, false);
        ChosenDrugsListAdapter.ViewHolder viewHolder = new ChosenDrugsListAdapter.ViewHolder(chosenDrug);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChosenDrugsListAdapter.ViewHolder holder, int position) {
        HorsePendingAdminDrug pendingAdminDrug = selectedDrugs.get(position);
        holder.drugName.setText(pendingAdminDrug.getName());
        // Wormer doses are not shown as numbers because the row text only says the dose depends on
        // weight.
        if (pendingAdminDrug.getDrugObject().isWormer())
            holder.drugDose.setText(R.string.dose_according_to_weight);
        else
            holder.drugDose.setText(String.format(Locale.getDefault(), "%s %s %s", pendingAdminDrug.formatDose(), pendingAdminDrug.getUnit(), pendingAdminDrug.getRoute()));
        // The position is read when the icon is clicked, not when the row is bound. After earlier
        // rows are deleted, it still points at this row's current index. It can be
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.deleteDrug.setOnClickListener(v -> chosenDrugAction.deleteChosenDrug(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return selectedDrugs.size();
    }


    public void addToList(HorsePendingAdminDrug pendingAdministrationDrug) {
        this.selectedDrugs.remove(pendingAdministrationDrug);
    }

    /**
     * Looks up the three child views once per inflated row, so later binds can reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView drugName;
        public TextView drugDose;
        public ImageView deleteDrug;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            drugName = itemView.findViewById(R.id.drug_name);
            drugDose = itemView.findViewById(R.id.drug_dose);
            deleteDrug = itemView.findViewById(R.id.drug_delete_image);
        }
    }

    /**
     * Implemented by the screen that owns the list. It is called with the adapter position of the
     * row whose delete icon was tapped.
     */
    public interface ChosenDrugAction {
        void deleteChosenDrug(int position);
    }
}
