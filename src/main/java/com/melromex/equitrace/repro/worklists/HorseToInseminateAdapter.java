/*
 * Runs the insemination worklist on ReproListAdapter. It stores the schedule in the cover fields
 * of MareData, the same fields HorseToCoverAdapter uses. Row taps go through the backdate and
 * future-date checks before opening InseminationPageActivity with the mare. Clearing a mare zeroes
 * its cover due time and removes its row. Rescheduling recomputes that due time from an hour and a
 * day offset, and both paths save through ReproDB.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.insemination.InseminationPageActivity;

import java.util.Calendar;

public class HorseToInseminateAdapter extends ReproListAdapter
{
    public HorseToInseminateAdapter(int colour, boolean useHorseColour)
    {
        super(colour, 3, useHorseColour, true, true);
    }

    @Override
    public void onBindViewHolder(MareViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if(adapterPosition < 0)
                return;
            MareData mare = mares.get(adapterPosition);
            // Order matters here: backdated mode wins even when currentDate is in the future. The
            // future check compares currentDate against the clock in epoch seconds.
            if(backdated)
                backdateMareWithTime(mare);
            else if(currentDate > (System.currentTimeMillis()/1000L)) // Future Date Selected
                showCheckUnavailablePopup(currentDate);
            else
                handleClick(mare, "");
        });
    }

    @Override
    public void deleteMareCoverTS(MareData mare, int position)
    {
        mare.setCoverDueTS(0);
        ReproDB.getInstance().updateMareData(mare, false);
        mares.remove(mare);
        notifyItemRemoved(position);
        fragment.updateTitle(R.string.noHorsesToInseminate, mares.size());
    }

    @Override
    public void mareDataHourUpdated(MareData mare, int dayDifference, int hour, int position)
    {
        mare.setCoverHour(hour);
        // Getting our base time now BUt we need epoch base
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        mare.setCoverDueTS((time.getTime().getTime() / 1000L) + (dayDifference * 86400L));

        // Only an offset of exactly 1 removes the row. An offset of 0 or any other value keeps the
        // row in place and only redraws it through notifyItemChanged.
        if(dayDifference == 1)
        {
            // Removed from list as it's been moved to tomorrow
            mare.setCoverTimeLabelOriginal(Math.toIntExact(mare.getCoverTimeLabel()));
            mare.setCoverTimeLabel(CoverTime.Tomorrow.getValue());
            mares.remove(mare);
            notifyItemRemoved(position);
        }
        else
            notifyItemChanged(position);
        ReproDB.getInstance().updateMareData(mare, false);
    }

    @Override
    public void handleClick(MareData mare, String microchip)
    {
        // A null mare starts nothing. The microchip argument is not used; the mare's own microchip
        // is sent instead.
        if(mare != null)
        {
            Intent k_intent = new Intent(activity, InseminationPageActivity.class);
            k_intent.putExtra("microchip", mare.getMicrochip());
            k_intent.putExtra("MARE_DATA", mare);
            activity.startActivity(k_intent);
        }
    }
}
