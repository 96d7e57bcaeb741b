/*
 * Runs the oocyte-collection worklist on ReproListAdapter, reusing the cover due time and hour
 * fields of MareData. A tap backdates the mare, warns when the selected date is in the future, or
 * opens OoctyeCollectionPageActivity with the mare's microchip and data. Clearing and rescheduling
 * both change the mare, adjust the shared mares list with matching RecyclerView notifications and
 * save through ReproDB, so the list and the store stay in step.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.ooctye_collection.OoctyeCollectionPageActivity;

import java.util.Calendar;

public class HorseToOocyteAdapter extends ReproListAdapter
{
    public HorseToOocyteAdapter(int colour, boolean useHorseColour)
    {
        super(colour, 3, useHorseColour, true, true);
    }

    @Override
    public void onBindViewHolder(MareViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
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
        // The mare is removed by object while the notification uses the given position, so
        // position must still be the mare's index when this is called.
        mares.remove(mare);
        notifyItemRemoved(position);
        fragment.updateTitle(R.string.noHorsesToCollection, mares.size());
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
        // dayDifference * 86400L is computed as a long, so a large offset cannot overflow an int.
        // An offset of 2 at hour 10 gives 10:00:00 two days from today.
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
        // Runs after the row update in both branches.
        ReproDB.getInstance().updateMareData(mare, false);
    }

    @Override
    public void handleClick(MareData mare, String microchip)
    {
        if(mare != null)
        {
            Intent k_intent = new Intent(activity, OoctyeCollectionPageActivity.class);
            k_intent.putExtra("microchip", mare.getMicrochip());
            k_intent.putExtra("MARE_DATA", mare);
            activity.startActivity(k_intent);
        }
    }
}
