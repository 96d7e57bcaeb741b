/*
 * Shows one card per horse with name, sire x dam, birth year, colour and sex, and nests a drug
 * list inside each card. Binding a card builds a new TreatmentListDrugAdapter from that horse's
 * microchip and pending drugs and attaches it to the card's inner RecyclerView. That RecyclerView
 * gets its layout manager once, when the holder is created. Tapping a card opens the horse details
 * screen for the horse at the holder's current position.
 */
package com.melromex.equitrace.treatments;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.R;

import java.util.List;

public class TreatmentListHorseAdapter extends RecyclerView.Adapter<TreatmentListHorseAdapter.ViewHolder> {

    private Activity activity;
    private List<HorseData> horseDataList;

    public TreatmentListHorseAdapter(Activity activity, List<HorseData> horseDataList) {
        this.activity = activity;
        this.horseDataList = horseDataList;
    }

    @Override
    public TreatmentListHorseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(activity)
                .inflate(R.layout.treatment_list_horse_item, parent, false);
        return new TreatmentListHorseAdapter.ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(TreatmentListHorseAdapter.ViewHolder holder, int position) {
        HorseData horseData = horseDataList.get(position);
        if (horseData != null) {
            Horse horse = horseData.getHorse();
            holder.horseName.setText(horse.nonBlankName());
            // Produces "sire x dam", so sire A and dam B give "A x B".
            holder.horseSireDam.setText(String.format("%s x %s",
                    horse.getSire(), horse.getDam()));
            holder.horseBirthYear.setText(String.valueOf(horse.getYear()));
            holder.horseColour.setText(horse.getColour());
            holder.horseSex.setText(horse.sexAsString());
            // A fresh inner adapter is made on every bind, replacing whatever drugs the recycled
            // holder showed before.
            TreatmentListDrugAdapter treatmentListDrugAdapter = new TreatmentListDrugAdapter(activity,
                    horseData.getHorse().getMicrochip(),
                    horseData.getDrugDataList());
            holder.drugList.setAdapter(treatmentListDrugAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return horseDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView horseName, horseSireDam, horseBirthYear, horseColour, horseSex;
        public RecyclerView drugList;

        public ViewHolder(View view) {
            super(view);
            CardView cardView = (CardView) view.findViewById(R.id.treatment_list_horse_cardview);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time so it matches the current list. It is
                    // NO_POSITION while the holder is not bound to an item, and the click is then
                    // ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    HorseData horseData = horseDataList.get(position);
                    Intent intent = new Intent(activity, HorseDetailsActivity.class);
                    intent.putExtra("microchip", horseData.getHorse().getMicrochip());
                    activity.startActivity(intent);
                }
            });
            horseName = view.findViewById(R.id.treatment_list_horse_name);
            horseSireDam = view.findViewById(R.id.treatment_list_horse_sire_dam);
            horseBirthYear = view.findViewById(R.id.horse_birth_year);
            horseColour = view.findViewById(R.id.horse_colour);
            horseSex = view.findViewById(R.id.horse_sex);
            drugList = view.findViewById(R.id.treatment_list_drug_list);
            // Each inner list needs its own layout manager, so it is set here once per holder
            // rather than on each bind.
            drugList.setLayoutManager(new LinearLayoutManager(activity));
            drugList.setHasFixedSize(true);
        }
    }
}
