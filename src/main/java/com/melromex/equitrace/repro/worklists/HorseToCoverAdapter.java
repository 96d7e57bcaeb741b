/*
 * Runs the worklist of mares due for cover on top of ReproListAdapter, sharing its mares list,
 * backdated flag, currentDate, activity and fragment. A row tap backdates the mare when backdated
 * is set, shows a popup when the selected date is after now, and otherwise opens CoverMareActivity
 * with the mare. Clearing a mare zeroes its cover due time, saves it and drops the row.
 * Rescheduling rebuilds the due time from an hour and a day offset, then saves it.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.cover_mare.CoverMareActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.Calendar;

public class HorseToCoverAdapter extends ReproListAdapter
{
    public HorseToCoverAdapter(int colour, boolean useHorseColour)
    {
        super(colour, 3, useHorseColour, true, true);
    }

    @Override
    public void onBindViewHolder(MareViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured from position, because rows
            // shift after removals. RecyclerView gives -1 once the row is unbound, so that tap is
            // dropped.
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
        mare.setCoverDueTS(0);
        ReproDB.getInstance().updateMareData(mare, false);
        mares.remove(mare);
        notifyItemRemoved(position);
        fragment.updateTitle(R.string.noHorsesToCover, mares.size());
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
        // Minutes and seconds are zeroed and the division drops milliseconds. Hour 8 with
        // dayDifference 1 gives today at 08:00:00 local time plus 86400, which is tomorrow at
        // 08:00.
        mare.setCoverDueTS((time.getTime().getTime() / 1000L) + (dayDifference * 86400L));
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
        if(mare != null)
        {
            Intent k_intent = new Intent(activity, CoverMareActivity.class);
            k_intent.putExtra("microchip", mare.getMicrochip());
            k_intent.putExtra("MARE_DATA", mare);
            activity.startActivity(k_intent);
        }
    }
}
