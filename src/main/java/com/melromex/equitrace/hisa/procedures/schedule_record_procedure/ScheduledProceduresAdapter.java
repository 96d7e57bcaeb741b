/*
 * Shows scheduled procedures in a RecyclerView, each row giving the name, the next due date and
 * time and the repeat interval, plus edit and cancel buttons. Edit forwards the row's current
 * position and Procedure to the callback; cancel tells the callback first, then drops the row
 * locally. updateProcedures or insertAllProcedures replaces the list, clearAllProcedures empties
 * it and updateProcedure changes one item in place, each sending the matching RecyclerView change
 * notice.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.ArrayList;
import java.util.List;

public class ScheduledProceduresAdapter extends RecyclerView.Adapter<ScheduledProceduresAdapter.ViewHolder> {
    /**
     * Holds the list object passed to updateProcedures or insertAllProcedures, not a copy, so
     * clear and remove here change that caller's list.
     */
    private List<Procedure> procedures = new ArrayList<>();

    private DateTimeUtils dateTimeUtils;
    private Activity activity;

    private ScheduledProcedureListCallback scheduledProcedureListCallback;

    public ScheduledProceduresAdapter(Activity activity, ScheduledProcedureListCallback scheduledProcedureListCallback) {
        this.activity = activity;
        this.dateTimeUtils = new DateTimeUtils();
        this.scheduledProcedureListCallback = scheduledProcedureListCallback;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView procedureTitleTextView;
        public TextView procedureDateTextView;
        public TextView procedureRepeatTextView;
        public Button editButton;
        public Button cancelButton;
        public ViewHolder(View itemView) {
            super(itemView);

            procedureTitleTextView = itemView.findViewById(R.id.procedure_title_text_view);
            procedureDateTextView = itemView.findViewById(R.id.procedure_date_text_view);
            procedureRepeatTextView = itemView.findViewById(R.id.procedure_repeat_text_view);
            editButton = itemView.findViewById(R.id.edit_button);
            cancelButton = itemView.findViewById(R.id.cancel_button);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        View procedureCardView = layoutInflater.inflate(R.layout.scheduled_procedure_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(procedureCardView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Procedure procedure = procedures.get(position);
        if (procedure != null) {
            holder.procedureTitleTextView.setText(procedure.getName());

            // Start dates are in seconds, so they are multiplied by 1000 for isToday; the flag
            // passed is true when the start is not today.
            String dueDate = procedure.dueNextDateAndTimeString(dateTimeUtils, !DateUtils.isToday(procedure.getStartDate() * 1000));
            holder.procedureDateTextView.setText(dueDate);

            String repeatInterval = procedure.repeatIntervalAsString();
            holder.procedureRepeatTextView.setText(repeatInterval);

            holder.editButton.setOnClickListener(v -> {
                // The position is read at click time, so rows shifted by later removals still map
                // to the right item; clicks while the row has no position are ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    scheduledProcedureListCallback.editProcedure(adapterPosition, procedures.get(adapterPosition));
                }
            });

            // deleteProcedure ignores NO_POSITION the same way.
            holder.cancelButton.setOnClickListener(v -> deleteProcedure(holder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return procedures.size();
    }

    public void updateProcedures(List<Procedure> procedures) {
        this.procedures = procedures;
        notifyDataSetChanged();
    }

    public void clearAllProcedures() {
        // report every item as removed, then empty the list
        if (procedures.size() > 0) {
            // The size check skips a zero-count notice when the list is already empty.
            notifyItemRangeRemoved(0, procedures.size());
        }
        procedures.clear();
    }

    /**
     * Reports rows 0 to size - 1 as inserted, so it expects the adapter to be empty, as it is
     * after clearAllProcedures.
     */
    public void insertAllProcedures(List<Procedure> procedures) {
        this.procedures = procedures;
        notifyItemRangeInserted(0, procedures.size());
    }

    /**
     * index must already be in the list, as List.set throws otherwise.
     */
    public void updateProcedure(int index, Procedure procedure) {
        procedures.set(index, procedure);
        notifyItemChanged(index);
    }

    /**
     * The callback sees the procedure before it is removed; with no callback the row is still
     * removed.
     */
    private void deleteProcedure(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (scheduledProcedureListCallback != null) {
            scheduledProcedureListCallback.deleteProcedure(procedures.get(position));
        }
        procedures.remove(position);
        notifyItemRemoved(position);
    }

}
