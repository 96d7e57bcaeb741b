/*
 * Adapts mare rows for the checked-horses list, passing list type 2 to the base adapter. Tapping a
 * row loads that mare's notes and opens HorseDetailsActivity, and the lower-right label shows the
 * mare's last check text.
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

public class HorseCheckedAdapter extends ReproListAdapter {

    public HorseCheckedAdapter(int resource, boolean allowMultiSelect) {
        super(resource, 2, allowMultiSelect, false, false);
    }

    @Override
    public void onBindViewHolder(@NonNull MareViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        holder.itemView.setOnClickListener(view -> {
            // The position is read at bind time, and both arguments identify the same mare.
            MareData mareData = mares.get(position);
            handleClick(mareData, mareData.getMicrochip());
        });
    }

    @Override
    public String lowerRightLabelString(MareData md) {
        // getLastCheck must not return null. An empty value gives an empty label, so either way
        // the result is the last check text.
        if (!md.getLastCheck().isEmpty()) {
            return md.getLastCheck();
        }
        return "";
    }

    @Override
    public void handleClick(MareData mareData, String microchip) {
        // Uses mareData's microchip when mareData is present, otherwise the one given. Notes are
        // loaded for a one-horse farm list and then for that microchip before HorseDetailsActivity
        // receives it under the microchip key.
        Horse curHorse = HorseDB.getInstance().getHorse(mareData != null ? mareData.getMicrochip() : microchip);
        NotesDB.getInstance().initializeForFarm(UserDetails.getInstance(), Collections.singletonList(curHorse), null);
        NotesDB.getInstance().initializeForHorse(mareData != null ? mareData.getMicrochip() : microchip);

        Intent intent = new Intent(activity, HorseDetailsActivity.class);
        intent.putExtra("microchip", mareData != null ? mareData.getMicrochip() : microchip);
        activity.startActivity(intent);
    }
}
