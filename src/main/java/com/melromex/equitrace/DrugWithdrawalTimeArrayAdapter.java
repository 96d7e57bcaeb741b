/*
 * Lists drugs in a RecyclerView, each with an editable withdrawal time. Each row's id looks up a
 * CustomWithdrawalDrug, whose pk then looks up the Drug for name, units and trade names. The
 * customWithdrawalDrugById map is shared by the adapter and every view holder, so times typed into
 * a row are written straight into those CustomWithdrawalDrug objects and flagged as modified,
 * which red text shows.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

public class DrugWithdrawalTimeArrayAdapter
        extends RecyclerView.Adapter<DrugWithdrawalTimeArrayAdapter.DrugWithdrawalTimeViewHolder> {

    /**
     * The same map instance goes to each holder, so edits land in the objects it holds.
     */
    private final Map<Integer, CustomWithdrawalDrug> customWithdrawalDrugById;
    private Activity activity;
    private List<Integer> drugIds;
    private Map<Integer, Drug> drugsById;

    public DrugWithdrawalTimeArrayAdapter(Activity activity, List<Integer> drugIds, Map<Integer, Drug> drugs, Map<Integer, CustomWithdrawalDrug> customWithdrawalDrugsById) {
        this.activity = activity;
        this.drugIds = drugIds;
        this.drugsById = drugs;
        this.customWithdrawalDrugById = customWithdrawalDrugsById;
    }

    @NonNull
    @Override
    public DrugWithdrawalTimeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.drug_withdrawal_time_item, viewGroup, false);
        DrugWithdrawalTimeViewHolder vh = new DrugWithdrawalTimeViewHolder(this.customWithdrawalDrugById, this.activity, view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull DrugWithdrawalTimeViewHolder holder, int position) {
        Integer customKey = this.drugIds.get(position);
        // A null id or a missing Drug leaves the row unbound, so a recycled row keeps whatever it
        // last showed.
        if (customKey == null) {
            return;
        }

        CustomWithdrawalDrug customWithdrawalDrug = this.customWithdrawalDrugById.get(customKey);
        Drug drug = this.drugsById.get(customWithdrawalDrug.getPk());
        if (drug == null) {
            return;
        }

        // The holder needs the current id list because its watcher maps its adapter position back
        // to an id when text changes.
        holder.drugIdList = this.drugIds;
        holder.drugName.setText(drug.getDrugName());

        String doseAmount = String.format("%s %s", customWithdrawalDrug.getDose(), drug.getDoseUnits());
        holder.drugWithdrawalTimeDose.setText(doseAmount);

        // Detaching the watcher while the stored value is written keeps setText from running
        // afterTextChanged for this programmatic change; it is reattached once the colour is set.
        holder.drugWithdrawalTime.removeTextChangedListener(holder.withdrawalTimeWatcher);

        holder.drugWithdrawalTime.setText(String.valueOf(customWithdrawalDrug.getWithdrawal()));

        // Any nonzero modified flag shows red, matching what the watcher sets after an edit.
        if (customWithdrawalDrug.getModified() != 0) {
            holder.drugWithdrawalTime.setTextColor(this.activity.getColor(R.color.brightRed));
        } else {
            holder.drugWithdrawalTime.setTextColor(this.activity.getColor(R.color.black));
        }

        holder.drugWithdrawalTime.addTextChangedListener(holder.withdrawalTimeWatcher);

        holder.drugWithdrawalTradenames.setText(drug.getTradeNames());

        // The second dose and time line is hidden for every row.
        holder.secondLineLayout.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return this.drugIds.size();
    }

    public void updateDrugList(List<Integer> updatedData) {
        // Removal is announced with the old size before the swap and insertion with the new size
        // after it; swapping first would report the wrong counts.
        notifyItemRangeRemoved(0, this.drugIds.size());
        this.drugIds = updatedData;
        notifyItemRangeInserted(0, this.drugIds.size());
    }

    public static class DrugWithdrawalTimeViewHolder extends RecyclerView.ViewHolder {
        public TextView drugName;
        public TextView drugWithdrawalTradenames;
        public TextView drugWithdrawalTimeDose;
        public EditText drugWithdrawalTime;
        public LinearLayout secondLineLayout;
        public TextView drugWithdrawalTimeDose2;
        public EditText drugWithdrawalTime2;
        public List<Integer> drugIdList;
        public TextWatcher withdrawalTimeWatcher;

        /**
         * Takes the shared map and activity so the watcher can update records and choose colours
         * without reaching the adapter.
         */
        public DrugWithdrawalTimeViewHolder(Map<Integer, CustomWithdrawalDrug> customWithdrawalDrugsById, Activity activity, View itemView) {
            super(itemView);
            this.drugName = itemView.findViewById(R.id.drug_withdrawal_time_name);
            this.drugWithdrawalTimeDose = itemView.findViewById(R.id.drug_withdrawal_time_dose);
            this.drugWithdrawalTime = itemView.findViewById(R.id.drug_withdrawal_time);
            this.withdrawalTimeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field counts as 0; text that is not an int, such as a value above
                    // 2147483647, makes parseInt throw NumberFormatException.
                    String withdrawalTimeString = DrugWithdrawalTimeViewHolder.this.drugWithdrawalTime.getText().toString();
                    int withdrawalTime = 0;

                    if (!withdrawalTimeString.isEmpty()) {
                        withdrawalTime = Integer.parseInt(withdrawalTimeString);
                    }

                    // The record is found through the holder's adapter position and the id list
                    // set in onBindViewHolder.
                    CustomWithdrawalDrug customWithdrawalDrug = customWithdrawalDrugsById.get(DrugWithdrawalTimeViewHolder.this.drugIdList.get(getAdapterPosition()));
                    // Only a real change writes the value and sets modified to 1, and nothing here
                    // clears it: with 30 stored, typing 45 then 30 leaves 30 stored but still red.
                    if (customWithdrawalDrug != null && withdrawalTime != customWithdrawalDrug.getWithdrawal()) {
                        customWithdrawalDrug.setWithdrawal(withdrawalTime);
                        customWithdrawalDrug.setModified(1);
                    }

                    if (customWithdrawalDrug != null && customWithdrawalDrug.getModified() != 0) {
                        DrugWithdrawalTimeViewHolder.this.drugWithdrawalTime.setTextColor(activity.getColor(R.color.brightRed));
                    } else {
                        DrugWithdrawalTimeViewHolder.this.drugWithdrawalTime.setTextColor(activity.getColor(R.color.black));
                    }
                }
            };
            // Attached once here; onBindViewHolder detaches and reattaches this same watcher
            // around each bind.
            this.drugWithdrawalTime.addTextChangedListener(this.withdrawalTimeWatcher);
            this.drugWithdrawalTradenames = itemView.findViewById(R.id.drug_withdrawal_tradenames);
            this.secondLineLayout = itemView.findViewById(R.id.second_line_layout);
            this.drugWithdrawalTimeDose2 = itemView.findViewById(R.id.drug_withdrawal_time_dose2);
            this.drugWithdrawalTime2 = itemView.findViewById(R.id.drug_withdrawal_time2);
            this.drugWithdrawalTime2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
}
