/*
 * Adapts mare rows for the breeding mares list, passing list type 11 to the base adapter, and
 * turns a row tap into the horse details screen. Each tap looks up the horse, loads notes for that
 * horse alone and starts HorseDetailsActivity with its microchip. The lower-right label shows the
 * mare's next breeding check.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.db.MareData;

import java.util.Collections;

public class HorseBreedingMaresAdapter extends ReproListAdapter {

    public HorseBreedingMaresAdapter(int resource, boolean allowMultiSelect) {
        super(resource, 11, allowMultiSelect, false, false);
    }

    @Override
    public void onBindViewHolder(@NonNull MareViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The listener keeps the position from bind time and passes the row's own microchip, so
        // handleClick takes the microchip from mareData whenever the row's mare is not null.
        holder.itemView.setOnClickListener(view -> {
            MareData mareData = mares.get(position);
            handleClick(mareData, mareData.getMicrochip());
        });
    }

    @Override
    public void handleClick(MareData mareData, String microchip) {
        // The microchip comes from mareData when one is given, otherwise from the parameter. Notes
        // are set up first for a farm list holding only this horse, then for its microchip, before
        // the details screen starts.
        Horse curHorse = HorseDB.getInstance().getHorse(mareData != null ? mareData.getMicrochip() : microchip);
        NotesDB.getInstance().initializeForFarm(UserDetails.getInstance(), Collections.singletonList(curHorse), null);
        NotesDB.getInstance().initializeForHorse(mareData != null ? mareData.getMicrochip() : microchip);

        Intent intent = new Intent(activity, HorseDetailsActivity.class);
        intent.putExtra("microchip", mareData != null ? mareData.getMicrochip() : microchip);
        activity.startActivity(intent);
    }

    @Override
    public String lowerRightLabelString(MareData md) {
        return md.nextBreedingCheck(activity);
    }
}
