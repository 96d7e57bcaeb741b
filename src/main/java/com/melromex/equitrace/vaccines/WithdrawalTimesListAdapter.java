/*
 * Shows each selected drug's name beside an editable withdrawal number in a RecyclerView. The
 * withdrawal list runs parallel to the drug list: entry i holds the value for drug i and is
 * rewritten on every edit. After each edit, the callback receives this adapter's cellPosition, so
 * the owner knows which outer cell changed. The withdrawal list must be at least as long as the
 * drug list.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.List;

public class WithdrawalTimesListAdapter extends RecyclerView.Adapter<WithdrawalTimesListAdapter.ViewHolder> {
    private Activity activity;


    private List<HorsePendingAdminDrug> selectedDrugs;
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView drugName;
        public EditText drugWithdrawal;
        /**
         * Kept so the old listener can be detached before the row is rebound.
         */
        public TextWatcher watcher;

        public ViewHolder(View itemView) {
            super(itemView);
            drugName =  itemView
                    .findViewById(R.id.drug_name);
            drugWithdrawal =  itemView
                    .findViewById(R.id.drug_withdrawal_edit_text);
        }
    }

    private ArrayList<Integer> withdrawal;
    private WithdrawalUpdatedCallback withdrawalUpdatedCallback;

    /**
     * Passed back unchanged in every callback to tell the owner which cell this adapter belongs
     * to.
     */
    private int cellPosition;

    public WithdrawalTimesListAdapter(Activity activity,
                                      int cellPosition,
                                      List<HorsePendingAdminDrug> drugs,
                                      ArrayList<Integer> withdrawals,
                                      WithdrawalUpdatedCallback withdrawalUpdatedCallback
                                      ) {
        this.activity = activity;
        this.cellPosition = cellPosition;
        this.selectedDrugs = drugs;
        this.withdrawal=withdrawals;
        this.withdrawalUpdatedCallback = withdrawalUpdatedCallback;
    }

    @Override
    public WithdrawalTimesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View itemView = inflater.inflate(R.layout.medication_withdrawal_times_item, parent, false);
        return new WithdrawalTimesListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        HorsePendingAdminDrug drug = this.selectedDrugs.get(position);
        holder.drugName.setText(drug.getName());
        // Without this, the setText below would fire the previous watcher and overwrite the old
        // position's value and call the callback.
        if (holder.watcher != null) {
            holder.drugWithdrawal.removeTextChangedListener(holder.watcher);
        }
        // The value is read by adapter position, the same index the watcher writes to.
        holder.drugWithdrawal.setText(String.valueOf(withdrawal.get(holder.getAdapterPosition())));
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field stores 0, so a blank entry becomes 0 instead of failing
                // parseInt.
                if(s.length()==0){
                    withdrawal.set(holder.getAdapterPosition(), 0);
                }
                else {
                    // Text that is not a whole number in int range makes parseInt throw
                    // NumberFormatException.
                    withdrawal.set(holder.getAdapterPosition(), Integer.parseInt(s.toString()));
                }

                withdrawalUpdatedCallback.withdrawalUpdated(cellPosition);
            }
        };
        holder.drugWithdrawal.addTextChangedListener(holder.watcher);
    }

    @Override
    public int getItemCount() {
        // Row count follows the drug list, not the withdrawal list.
        return this.selectedDrugs.size();
    }

    public void addToList(HorsePendingAdminDrug drug) {
        selectedDrugs.remove(drug);
    }

    /**
     * The owner learns which cell changed; the changed values are already in the shared withdrawal
     * list.
     */
    public interface WithdrawalUpdatedCallback{
        public void withdrawalUpdated(int index);
    }
}
