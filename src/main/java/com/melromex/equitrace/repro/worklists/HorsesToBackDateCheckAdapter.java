/*
 * Lists mares for a backdated check, reusing the tease fields of MareData. Every row tap opens
 * TeaseActivity with the mare, with no backdate or future-date branch, and handleClick does
 * nothing. The lower-right label comes from the mare's check label for currentDate. Clearing and
 * rescheduling work on the tease due time and hour, and save through ReproDB.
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

public class HorsesToBackDateCheckAdapter extends ReproListAdapter
{
    public HorsesToBackDateCheckAdapter(int colour, boolean useHorseColour)
    {
        // Unlike the other worklists, the last super argument is false here.
        super(colour, 4, useHorseColour, true, false);
    }

    @Override
    public void onBindViewHolder(ReproListAdapter.MareViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
            // The intent is built before the position check, but it is only started when the row
            // still has a valid position.
            Intent k_intent = new Intent(activity, TeaseActivity.class);
            int pos = holder.getAdapterPosition();
            if (pos < 0)
                return;
            k_intent.putExtra("microchip", mares.get(pos).getMicrochip());
            k_intent.putExtra("MARE_DATA", mares.get(pos));

            activity.startActivity(k_intent);
        });
    }

    @Override
    public String lowerRightLabelString(MareData mare)
    {
        // Uses the check label for the selected date in place of the base class's label for the
        // lower right of the row.
        return mare.mareToCheckLabel(activity, currentDate, termsDB);
    }

    @Override
    public void deleteMareCoverTS(MareData mare, int position)
    {
        mare.setTeaseDueTS(0);
        ReproDB.getInstance().updateMareData(mare, false);
        mares.remove(mare);
        notifyItemRemoved(position);
        // Uses the generic noHorses string for the title count.
        fragment.updateTitle(R.string.noHorses, mares.size());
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
        // Hour 7 with dayDifference 1 gives 07:00:00 tomorrow, and that branch also takes the mare
        // out of this list.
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
    }
}
