/*
 * Adapter that holds a list of pending drugs, with name, dose and delete views in each holder; its
 * item count follows whatever list it currently holds.
 */
package com.melromex.equitrace.vaccines;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import java.util.ArrayList;

public class MedicationAdapter extends RecyclerView.Adapter<MedicationAdapter.ViewHolder> {

	ArrayList<HorsePendingAdminDrug> selectedDrugs = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView medicationName;
		public TextView medicationDose;
		public Button deleteButton;

		public ViewHolder(View v)
		{
			super(v);
			medicationName = v.findViewById(R.id.medication_name_text);
			medicationDose = v.findViewById(R.id.medication_dose_text);
			deleteButton = v.findViewById(R.id.medication_delete_button);
		}
    }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return null;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
	}

	@Override
	public int getItemCount()
	{
		return selectedDrugs.size();
	}

	/**
	 * Takes the caller's list itself rather than a copy, so later changes the caller makes to that
	 * list show up in getItemCount.
	 */
	public void updateSelectedDrugs(ArrayList<HorsePendingAdminDrug> selectedDrugs)
	{
		this.selectedDrugs = selectedDrugs;
	}
}
