/*
 * Adapter for the list of mares due to foal. Each row shows the foal due date, and a tap opens the
 * mid- or late-pregnancy screen depending on the days since cover.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.latepregnancy.LatePregnancyActivity;
import com.melromex.equitrace.repro.midpregnancy.MidPregnancyActivity;

public class HorsesToFoalAdapter extends ReproListAdapter
{
    public HorsesToFoalAdapter(int colour, boolean onlyNomination)
    {
        super(colour, 9, onlyNomination, false, false);
    }

    @Override
    public void onBindViewHolder(MareViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        // The listener captures the bind-time position and looks up the mare from mares when the
        // row is tapped.
        holder.itemView.setOnClickListener(view -> handleClick(mares.get(position), ""));
    }

    @Override
    public String lowerRightLabelString(MareData mare)
    {
        // The foal due timestamp is in seconds, so it is scaled to milliseconds for formatting.
        return String.format("%s: %s", activity.getString(R.string.due),
                new DateTimeUtils(activity).formatShortDate(mare.getFoalDueTS() * 1000L));
    }

    @Override
    public void handleClick(MareData mare, String selectedStallion)
    {
        if (mare != null)
        {
            // Up to 274 days since cover opens MidPregnancyActivity; 275 or more opens
            // LatePregnancyActivity.
            Boolean mid = mare.daysSinceCover(System.currentTimeMillis() / 1000) <= 274;
            Intent intent = new Intent(activity, mid ? MidPregnancyActivity.class : LatePregnancyActivity.class);
            intent.putExtra("microchip", mare.getMicrochip());
            intent.putExtra("MARE_DATA", mare);
            activity.startActivity(intent);
        }
    }
}
