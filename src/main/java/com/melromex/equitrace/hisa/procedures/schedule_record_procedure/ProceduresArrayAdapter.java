/*
 * Shows procedure names as buttons in a RecyclerView and reports the index of a tapped button to a
 * ProcedureItemSelectedCallback supplied by the caller. The caller can map that index back to a
 * name with getElement, and can swap the names with setList, which redraws every row.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;

import java.util.ArrayList;

public class ProceduresArrayAdapter extends RecyclerView.Adapter<ProceduresArrayAdapter.ProcedureViewHolder> {
    private LayoutInflater layoutInflater;
    private Activity activity;
    private ArrayList<String> list;
    private ProcedureItemSelectedCallback procedureItemSelectedCallback;

    public static class ProcedureViewHolder extends RecyclerView.ViewHolder {
        public Button procedureNameName;

        public ProcedureViewHolder(View itemView) {
            super(itemView);
            this.procedureNameName = (Button) itemView.findViewById(R.id.procedure_name_button);
        }
    }

    public ProceduresArrayAdapter(Activity activity, ArrayList<String> list, ProcedureItemSelectedCallback procedureItemSelectedCallback) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.list = list;
        this.procedureItemSelectedCallback = procedureItemSelectedCallback;
    }

    @Override
    public ProcedureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View procedureNameView = LayoutInflater.from(this.activity).inflate(R.layout.procedure_name_item, parent, false);
        return new ProcedureViewHolder(procedureNameView);
    }

    @Override
    public void onBindViewHolder(final ProcedureViewHolder holder, int position) {
        String procedureName = list.get(position);
        holder.procedureNameName.setText(procedureName);
        // The position is read when the button is tapped, not captured at bind time, so it stays
        // right after rows move; a holder no longer in the adapter yields NO_POSITION (-1), which
        // is passed on unchanged.
        holder.procedureNameName.setOnClickListener(v -> {
            procedureItemSelectedCallback.itemSelected(holder.getAdapterPosition());
        });
    }

    /**
     * A position outside the list, such as -1, makes the list access throw
     * IndexOutOfBoundsException.
     */
    public String getElement(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface ProcedureItemSelectedCallback {
        void itemSelected(int position);
    }

    public void setList(ArrayList<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so edits made through it appear only after the
     * adapter is notified.
     */
    public ArrayList<String> getList() {
        return list;
    }


}
