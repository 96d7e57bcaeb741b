/*
 * Runs the tease worklist on ReproListAdapter, working on the tease due time, hour and label
 * fields of MareData. A row tap backdates the mare in backdated mode, shows the unavailable popup
 * for a future selected date, or else opens TeaseActivity with the mare. Clearing zeroes the tease
 * due time and drops the row. Moving a mare to tomorrow also drops it, while other hour changes
 * only redraw the row, and every change is saved through ReproDB.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.tease.TeaseActivity;

import java.util.Calendar;

public class HorseToTeaseAdapter extends ReproListAdapter
{
    public HorseToTeaseAdapter(int colour, boolean useHorseColour)
    {
        // The fourth and fifth super arguments are true here, as in most of these worklists; only
        // the transfer and backdate-check adapters pass a false.
        super(colour, 4, useHorseColour, true, true);
    }

    @Override
    public void onBindViewHolder(MareViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
            // A negative adapter position means the row has been removed or unbound since it was
            // drawn, so nothing happens.
            int pos = holder.getAdapterPosition();
            if(pos < 0)
                return;
            MareData mare = mares.get(pos);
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
        mare.setTeaseDueTS(0);
        ReproDB.getInstance().updateMareData(mare, false);
        mares.remove(mare);
        notifyItemRemoved(position);
        fragment.updateTitle(R.string.noHorsesToTease, mares.size());
    }

    @Override
    public void mareDataHourUpdated(MareData mare, int dayDifference, int hour, int position)
    {
        mare.setTeaseHour(hour);
        // Getting our base time now BUt we need epoch base
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        // Hour 18 with dayDifference 0 gives 18:00:00 today in epoch seconds. The row then stays
        // and is redrawn.
        mare.setTeaseDueTS((time.getTime().getTime() / 1000L) + (dayDifference * 86400L));

        if(dayDifference == 1)
        {
            // Removed from list as it's been moved to tomorrow
            mare.setTeaseTimeLabelOriginal(Math.toIntExact(mare.getTeaseTimeLabel()));
            mare.setTeaseTimeLabel(CoverTime.Tomorrow.getValue());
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
        if(mare != null)
        {
            Intent k_intent = new Intent(activity, TeaseActivity.class);
            k_intent.putExtra("microchip", mare.getMicrochip());
            k_intent.putExtra("MARE_DATA", mare);
            activity.startActivity(k_intent);
        }
    }
}
