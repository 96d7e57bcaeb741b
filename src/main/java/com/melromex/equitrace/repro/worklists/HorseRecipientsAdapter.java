/*
 * Adapts mare rows for the recipients list, passing list type 10 to the base adapter. A row tap
 * loads the mare's notes and opens HorseDetailsActivity. The lower-right label sums up ovulation
 * status: in heat, days since ovulation, or not ovulated.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.db.MareData;

import java.util.Collections;
import java.util.Locale;

public class HorseRecipientsAdapter extends ReproListAdapter {

    public HorseRecipientsAdapter(int resource, boolean allowMultiSelect) {
        super(resource, 10, allowMultiSelect, false, false);
    }

    @Override
    public void onBindViewHolder(@NonNull MareViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        holder.itemView.setOnClickListener(view -> {
            MareData mareData = mares.get(position);
            // An empty microchip is passed because handleClick reads the microchip from mareData
            // whenever mareData is not null.
            handleClick(mareData, "");
        });
    }

    @Override
    public void handleClick(MareData mareData, String microchip) {
        // Follows the same path as the other worklist adapters: horse lookup, notes for a
        // one-horse farm list and for this microchip, then the details screen.
        Horse curHorse = HorseDB.getInstance().getHorse(mareData != null ? mareData.getMicrochip() : microchip);
        NotesDB.getInstance().initializeForFarm(UserDetails.getInstance(), Collections.singletonList(curHorse), null);
        NotesDB.getInstance().initializeForHorse(mareData != null ? mareData.getMicrochip() : microchip);

        Intent intent = new Intent(activity, HorseDetailsActivity.class);
        intent.putExtra("microchip", mareData != null ? mareData.getMicrochip() : microchip);
        activity.startActivity(intent);
    }

    @Override
    public String lowerRightLabelString(MareData mareData) {
        // A negative day count is treated as no ovulation recorded.
        int ovDays = mareData.daysSinceOvulation();
        // The in-heat label is shown only when no ovulation is counted and the flag is exactly 1.
        if (ovDays < 0 && mareData.getInHeat() == 1) {
            return activity.getString(R.string.in_heat);
        }

        // For example, an ovDays of 1 fills the pattern with 1 and the singular day string, while
        // 0 or 3 use the plural. Locale.ENGLISH formats the number in ASCII digits.
        return ovDays >= 0
                ? String.format(Locale.ENGLISH, activity.getString(R.string.ovulated_days_day), ovDays, ovDays == 1 ? activity.getString(R.string.day) : activity.getString(R.string.days))
                : activity.getString(R.string.not_ovulated);
    }
}
