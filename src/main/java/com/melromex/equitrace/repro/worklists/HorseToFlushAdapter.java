/*
 * Runs the embryo-flush worklist on ReproListAdapter's shared mares list and date state, working
 * on the flush fields of MareData. A tap either backdates the mare, refuses a future selected date
 * with a popup, or opens EmbryoFlushActivity carrying the microchip and the mare. Clearing zeroes
 * the flush due time, removes the row and then refreshes the fragment title from the remaining
 * count. Rescheduling sets the flush hour and due time, and saves after the list is updated.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.embryo_flush.EmbryoFlushActivity;

import java.util.Calendar;

public class HorseToFlushAdapter extends ReproListAdapter
{
    public HorseToFlushAdapter(int colour, boolean useHorseColour)
    {
        super(colour, 6, useHorseColour, true, true);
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
        mare.setFlushDueTS(0);
        ReproDB.getInstance().updateMareData(mare, false);
        mares.remove(mare);
        notifyItemRemoved(position);
        // Called after the removal, so the size passed is already the shrunk one and may be 0.
        fragment.updateTitle(R.string.noHorsesToFlush, mares.size());
    }

    @Override
    public void mareDataHourUpdated(MareData mare, int dayDifference, int hour, int position)
    {
        mare.setFlushHour(hour);
        // Getting our base time now BUt we need epoch base
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        mare.setFlushDueTS((time.getTime().getTime() / 1000L) + (dayDifference * 86400L));

        if(dayDifference == 1)
        {
            // Removed from list as it's been moved to tomorrow
            mare.setFlushTimeLabelOriginal(Math.toIntExact(mare.getFlushTimeLabel()));
            mare.setFlushTimeLabel(CoverTime.Tomorrow.getValue());
            mares.remove(mare);
            notifyItemRemoved(position);
        }
        else
            notifyItemChanged(position);
        // Saved in both branches after the list changes, so the stored flush time matches what the
        // row shows.
        ReproDB.getInstance().updateMareData(mare, false);
    }

    @Override
    public void handleClick(MareData mare, String microchip)
    {
        if(mare != null)
        {
            Intent k_intent = new Intent(activity, EmbryoFlushActivity.class);
            k_intent.putExtra("microchip", mare.getMicrochip());
            k_intent.putExtra("MARE_DATA", mare);
            activity.startActivity(k_intent);
        }
    }
}
