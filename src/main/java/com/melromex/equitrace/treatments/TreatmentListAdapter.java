/*
 * Groups pending drugs into labelled sections and shows each section as a row holding a nested
 * list of horses. updateInformation stores the sort type, drugs and selected date, rebuilds the
 * groups and redraws the list; it must run before the list is first laid out, since groups starts
 * unset. Grouping keys come from getLabelFromSortType: stall, drug name, horse name, or a
 * TreatmentListDaySlots name when sorting by time. Sections are then ordered by number or string
 * for stalls, by string for drug and name, and by slot order for time.
 */
package com.melromex.equitrace.treatments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreatmentListAdapter extends RecyclerView.Adapter<TreatmentListAdapter.ViewHolder>  {
    /**
     * Hour thresholds on the 24-hour clock: hour 12 starts the afternoon slots and hour 18 starts
     * the evening slot.
     */
    private static final int NOON = 12;
    private static final int EVENING = 18;
    private Activity activity;

    private List<PendingDrug> drugs;
    private List<GroupData> groups;
    private TreatmentListSortType sortType;
    /**
     * Only its calendar day matters, because getTimeLabelForDrug compares its short date with
     * today's.
     */
    private long selectedDateInMillis;
    private final String noLocationString;

    private DateTimeUtils dateTimeUtils;


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public RecyclerView horseList;

        public ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.treatment_list_label);
            horseList = itemView.findViewById(R.id.treatment_list_horse_list);

            // use a linear layout manager
            horseList.setLayoutManager(new LinearLayoutManager(activity));
            // Fixed size tells the nested RecyclerView that its own size does not depend on the
            // adapter's contents.
            horseList.setHasFixedSize(true);
        }
    }

    public TreatmentListAdapter(Activity activity) {
        this.activity = activity;
        noLocationString = activity.getString(R.string.noLocation);
        dateTimeUtils = new DateTimeUtils(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.treatment_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        GroupData groupData = groups.get(position);
        if (groupData != null) {
            // When sorting by time, the stored label is an enum constant name, so it is turned
            // back into the slot and the slot's localized description is shown.
            if (TreatmentListSortType.Time != sortType) {
                holder.label.setText(groupData.getLabel());
            }
            else {
                TreatmentListDaySlots labelName = TreatmentListDaySlots.valueOf(groupData.getLabel());
                holder.label.setText(labelName.getDescription());
            }
            // Each bind builds a new nested adapter for this section's horses.
            TreatmentListHorseAdapter horseAdapter = new TreatmentListHorseAdapter(activity,groupData.getHorseDataList());
            holder.horseList.setAdapter(horseAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public void updateInformation(TreatmentListSortType sortType, List<PendingDrug> drugs, long selectedDateInMillis)
    {
        this.drugs = drugs;
        this.selectedDateInMillis = selectedDateInMillis;
        this.sortType = sortType;
        groups = getGroupByLabels(sortType, drugs);
        this.notifyDataSetChanged();
    }

    /**
     * Drugs without a horse are skipped. Drugs with equal labels share one GroupData, and the
     * HashMap's iteration order is replaced by the sort below.
     */
    private List<GroupData> getGroupByLabels(TreatmentListSortType sortType, List<PendingDrug> drugList) {
        Map<String, GroupData> groupData = new HashMap<>();

        for (PendingDrug pendingDrug: drugList) {

            if (pendingDrug.getHorse() == null) {
                continue;
            }

            // make sure time is cleared out so that we aren't comparing time.
            Calendar calendar = Calendar.getInstance();
            // Each drug gets a fresh calendar at the current time with minutes, seconds and
            // milliseconds zeroed; the hour stays, and getTimeLabelForDrug compares treatment
            // hours against it.
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            String label = getLabelFromSortType(sortType,pendingDrug, calendar);

            GroupData data = groupData.get(label);
            if (data == null) {
                data = new GroupData(label);
                groupData.put(label, data);
            }
            data.addPendingDrug(pendingDrug);
        }

        List<GroupData> groupDataList = new ArrayList<GroupData>(groupData.values());

        // sort list by the labels.
        if (TreatmentListSortType.Stall == sortType) {
            Collections.sort(groupDataList, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData o1, GroupData o2) {
                    try {
                        // Labels that parse as positive integers compare by value, so "2" comes
                        // before "10", which string order would reverse; since both are positive,
                        // the subtraction can't overflow. A label that is not a number, or is zero
                        // or negative, falls back to string comparison.
                        int stall1 = Integer.parseInt(o1.getLabel());
                        int stall2 = Integer.parseInt(o2.getLabel());
                        if (stall1 > 0 && stall2 > 0) {
                            // numeric stall names sort by number
                            return stall1 - stall2;
                        }
                    }
                    catch (NumberFormatException ignore) { }

                    // otherwise compare the labels as strings
                    return StringUtils.stringCompare(o1.getLabel(), o2.getLabel());
                }
            });
        }
        else if (TreatmentListSortType.Time != sortType){
            // sort by label, if not sorting by time
            Collections.sort(groupDataList, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData o1, GroupData o2) {
                    return StringUtils.stringCompare(o1.getLabel(), o2.getLabel());
                }
            });
        }
        else {
            // Time sections follow the enum's declaration order: overdue, now, morning, afternoon,
            // laterToday, evening, noSpecificTime.
            Collections.sort(groupDataList, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData o1, GroupData o2) {
                    return Integer.compare(
                            TreatmentListDaySlots.valueOf(o1.getLabel()).ordinal(),
                            TreatmentListDaySlots.valueOf(o2.getLabel()).ordinal());
                }
            });
        }
        return groupDataList;
    }


    /**
     * Stall falls back to the no-location text when barn and stall are missing; a sort type not
     * handled here yields null.
     */
    private String getLabelFromSortType(TreatmentListSortType sortType, PendingDrug pendingDrug, Calendar calendar) {
        switch (sortType) {

            case Stall:
                String label = pendingDrug.getBarnAndStall();
                if (label == null) {
                    label = noLocationString;
                }

                return label;
            case Drug:
                return pendingDrug.getProcedure().getName();
            case Time:

                return getTimeLabelForDrug(pendingDrug,calendar).name();
            case Name:
                return pendingDrug.getHorse().nonBlankName();
            default:
                return null;
        }
    }

    /**
     * Determine time slot to display name for selected day.
     */
    public TreatmentListDaySlots getTimeLabelForDrug(PendingDrug pendingDrug, Calendar calendar) {
        // The passed calendar holds today, so the first branch runs only when the selected date
        // formats to today's short date. There, noSpecificTime and overdue are checked first; then
        // a treatment hour equal to the current hour, or the next hour once the current minute
        // reaches 30, counts as now. For example, at 14:40 a 15:00 dose is now, but at 14:10 it
        // falls in laterToday.
        Calendar rightNow = Calendar.getInstance();
        // The minute comes from a separate calendar because the passed one has its minutes zeroed.
        int minute = rightNow.get(Calendar.MINUTE);

        // compare times if in the same day.
        String selectedDay = dateTimeUtils.formatShortDate( calendar.getTimeInMillis());
        String selectedDate =  dateTimeUtils.formatShortDate(selectedDateInMillis);

        if (selectedDay.equals(selectedDate)) {
            if (pendingDrug.noSpecificTime()) {
                return TreatmentListDaySlots.noSpecificTime;
            }
            else if (pendingDrug.isOverdue()) {
                return TreatmentListDaySlots.overdue;
            }
            else if (pendingDrug.getTreatmentTime() == calendar.get(Calendar.HOUR_OF_DAY) ||
                    // from the half hour on, the next hour also counts as now
                    (pendingDrug.getTreatmentTime() == calendar.get(Calendar.HOUR_OF_DAY) + 1 && minute >= 30)) {
                return TreatmentListDaySlots.now;
            }
            else if (pendingDrug.getTreatmentTime() >= EVENING) {
                return TreatmentListDaySlots.evening;
            }
            else if (pendingDrug.getTreatmentTime() >= NOON && pendingDrug.getTreatmentTime() < EVENING) {
                return TreatmentListDaySlots.laterToday;
            }
            else {
                return TreatmentListDaySlots.morning;
            }
        }
        else {
            // On any other day, overdue and now are never chosen; hours split into evening from
            // 18, afternoon from 12, and morning before that.
            if (pendingDrug.noSpecificTime()) {
                return TreatmentListDaySlots.noSpecificTime;
            }
            else if (pendingDrug.getTreatmentTime() >= EVENING) {
                return TreatmentListDaySlots.evening;
            }
            else if (pendingDrug.getTreatmentTime() >= NOON && pendingDrug.getTreatmentTime() < EVENING) {
                return TreatmentListDaySlots.afternoon;
            }
            else {
                return TreatmentListDaySlots.morning;
            }
        }
    }
}
