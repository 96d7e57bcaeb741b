/*
 * Runs the embryo-transfer recipient worklist on ReproListAdapter, working on the transfer fields
 * of MareData. Taps follow the same backdate, future-date and open sequence as the other
 * worklists, but open ETRecipientActivity and also pass the selected date. Clearing zeroes the
 * transfer due time, saves it, removes the row and refreshes the title count. Rescheduling sets
 * the transfer hour and due time, moves the label to Tomorrow for a one-day shift and saves.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.et_recipient.ETRecipientActivity;

import java.util.Calendar;

public class HorseToTransferAdapter extends ReproListAdapter
{
    public HorseToTransferAdapter(int colour, boolean useHorseColour)
    {
        // Unlike the other worklists, the fourth super argument is false here.
        super(colour, 7, useHorseColour, false, true);
    }

    @Override
    public void onBindViewHolder(MareViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
            // The current adapter position is read when the tap happens, because the bound
            // position can be stale after rows are removed.
            int currentPosition = holder.getAdapterPosition();
            if(currentPosition < 0)
                return;
            MareData mare = mares.get(currentPosition);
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
        mare.setTransferDueTS(0);
        ReproDB.getInstance().updateMareData(mare, false);
        mares.remove(mare);
        notifyItemRemoved(position);
        fragment.updateTitle(R.string.noHorsesToTransfer, mares.size());
    }

    @Override
    public void mareDataHourUpdated(MareData mare, int dayDifference, int hour, int position)
    {
        mare.setTransferHour(hour);
        // Getting our base time now BUt we need epoch base
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        // Hour 9 with dayDifference 1 gives tomorrow at 09:00:00 local time in epoch seconds.
        // Milliseconds are lost in the division by 1000.
        mare.setTransferDueTS((time.getTime().getTime() / 1000L) + (dayDifference * 86400L));
        if(dayDifference == 1)
        {
            // Removed from list as it's been moved to tomorrow
            mare.setTransferTimeLabelOriginal(Math.toIntExact(mare.getTransferTimeLabel()));
            mare.setTransferTimeLabel(CoverTime.Tomorrow.getValue());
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
            Intent k_intent = new Intent(activity, ETRecipientActivity.class);
            // Only this worklist passes currentDate to the page it opens, under CURRENT_DATE.
            k_intent.putExtra("CURRENT_DATE", currentDate);
            k_intent.putExtra("microchip", mare.getMicrochip());
            k_intent.putExtra("MARE_DATA", mare);
            activity.startActivity(k_intent);
        }
    }
}
