/*
 * Binds one list of Procedure rows with a checkbox each, showing the horse (looked up by
 * microchip), time, route, dose and who recorded it. Selected rows live in checkedItems, and the
 * callback is handed that same set object, not a copy. Every toggle, select-all or delete sends
 * the set to treatmentsChanged when the item is a HorsePendingAdminDrug and to proceduresChanged
 * otherwise. deleteItem also detaches the record from its HISA record, saves it through
 * HorseDrugDB or ProcedureDB by type, and starts a sync. The list object is shared with
 * HisaRecordsAdapter, which uses it to resolve swipe-delete positions.
 */
package com.melromex.equitrace.hisa.procedures.hisa_records_to_send;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class HisaRecordItemsAdapter extends RecyclerView.Adapter<HisaRecordItemsAdapter.ViewHolder>
{

    Activity activity;

    /**
     * The same list object the outer adapter holds, so removals in deleteItem are seen by its
     * swipe lookups too.
     */
    ArrayList<Procedure> list;

    HorseDB horseDB;

    DateTimeUtils dateTimeUtils;

    HisaRecordItemCheckedCallback callback;

    /**
     * Selection state kept apart from the recycled views; membership depends on Procedure's equals
     * and hashCode. The callback receives this live set, so later changes are visible to it unless
     * it copies.
     */
    HashSet<Procedure> checkedItems;

    public HisaRecordItemsAdapter(Activity activity, ArrayList<Procedure> procedures, HisaRecordItemCheckedCallback callback)
    {
        this.activity = activity;
        list = procedures;
        horseDB = HorseDB.getInstance();
        dateTimeUtils = new DateTimeUtils(activity);
        this.callback = callback;
        checkedItems = new HashSet<>();
    }

    @NonNull
    @Override
    public HisaRecordItemsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.hisa_record_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HisaRecordItemsAdapter.ViewHolder holder, int position)
    {

        Procedure procedure = list.get(position);

        // Horses are looked up by microchip. When there is no match (null), the horse text views
        // are cleared in this bind.
        Horse horse = HorseDB.getInstance().getHorse(list.get(position).getMicrochip());

        if (horse != null)
        {
            holder.horseName.setText(horse.nonBlankName());
            holder.horseParents.setText(String.format(Locale.getDefault(), "%s x %s", horse.getSire(), horse.getDam()));
            holder.horseDetails.setText(String.format(Locale.getDefault(), "%d \t %s \t %s", horse.getYear(), horse.getColour(), horse.sexAsString()));
        }
        else
        {
            holder.horseName.setText("");
            holder.horseParents.setText("");
            holder.horseDetails.setText("");
        }

        holder.procedureName.setText(procedure.getName());
        // Given date is in seconds and scaled to milliseconds (1000L keeps the product long);
        // today's records show only the time, older ones date and time.
        holder.procedureTime.setText(DateUtils.isToday((list.get(position).getGivenDate() * 1000L))
                ? dateTimeUtils.formatTime((list.get(position).getGivenDate() * 1000L))
                : dateTimeUtils.formatDateTime(list.get(position).getGivenDate() * 1000L));
        holder.procedureRoute.setText(getRoute(procedure));
        holder.procedureDose.setText(getDose(procedure));
        holder.procedureRecordedBy.setText(getRecordedBy(procedure));

        // Tapping anywhere on the row flips the checkbox, which routes selection through the
        // checkbox listener below.
        holder.itemView.setOnClickListener(v -> holder.hisaRecordCheckBox.setChecked(!holder.hisaRecordCheckBox.isChecked()));

        // The old listener is cleared before setChecked so restoring a recycled view's state does
        // not call itemChecked for the row it showed before.
        holder.hisaRecordCheckBox.setOnCheckedChangeListener(null);
        // The checked state is rebuilt from checkedItems on every bind because the holder may have
        // shown a different row.
        holder.hisaRecordCheckBox.setChecked(checkedItems.contains(list.get(holder.getAdapterPosition())));
        // The position is read at click time, since the bound position can be stale after rows are
        // removed.
        holder.hisaRecordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            itemChecked(list.get(holder.getAdapterPosition()), isChecked);
        });

    }

    @Override
    public int getItemCount()
    {
        return list.size();
    }

    /**
     * Looks up the row's views once per inflated layout so each bind only sets text and state.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView horseName;

        public TextView horseParents;

        public TextView horseDetails;

        public TextView procedureTime;

        public TextView procedureDose;

        public TextView procedureName;

        public TextView procedureRoute;

        public TextView procedureRecordedBy;

        public CheckBox hisaRecordCheckBox;

        public ViewHolder(View view)
        {
            super(view);
            horseName = (TextView) view.findViewById(R.id.horse_name_text_view);
            horseParents = (TextView) view.findViewById(R.id.horse_parents_text_view);
            horseDetails = view.findViewById(R.id.horse_details_text_view);
            procedureTime = view.findViewById(R.id.procedure_details_time_text_view);
            procedureDose = view.findViewById(R.id.procedure_details_dose_text_view);
            procedureName = (TextView) view.findViewById(R.id.procedure_details_name_text_view);
            procedureRoute = (TextView) view.findViewById(R.id.procedure_route_text_view);
            procedureRecordedBy = view.findViewById(R.id.procedure_details_recorded_text_view);
            hisaRecordCheckBox = view.findViewById(R.id.hisa_record_checkbox);
        }
    }

    /**
     * Drug administrations show their route; other procedures show their result text in the same
     * slot.
     */
    private String getRoute(Procedure item)
    {
        if (item instanceof HorsePendingAdminDrug)
        {
            return ((HorsePendingAdminDrug) item).getRoute();
        }
        else
        {
            return item.getResult();
        }
    }

    /**
     * User and timestamp come from the drug record or the procedure; the seconds timestamp is
     * scaled to milliseconds, e.g. 60 becomes 60000, before short-date formatting.
     */
    private String getRecordedBy(Procedure item)
    {
        String user;
        Long ts;
        if (item instanceof HorsePendingAdminDrug)
        {
            user = ((HorsePendingAdminDrug) item).getUser();
            ts = ((HorsePendingAdminDrug) item).getTs() * 1000;
        }
        else
        {
            user = item.getUser();
            ts = item.getTs() * 1000;
        }
        return  String.format("Recorded by %s on %s", user, dateTimeUtils.formatShortDate(ts));
    }

    /**
     * Only drug administrations have a dose; any other procedure returns an empty string.
     */
    private String getDose(Procedure item)
    {
        if (item instanceof HorsePendingAdminDrug)
        {
            String unit = ((HorsePendingAdminDrug) item).getUnit();
            Drug d = ((HorsePendingAdminDrug) item).getDrugObject();

            // Units over four characters are shortened, with known words mapped and others cut to
            // their first four letters, e.g. "tablets" becomes "tabs" and "grams" becomes "gram";
            // "ml" stays as is.
            if (unit.length() > 4)
            {
                if (unit.equalsIgnoreCase("tablets"))
                {
                    unit = "tabs";
                }
                else if (unit.equalsIgnoreCase("capsules"))
                {
                    unit = "caps";
                }
                else if (unit.equalsIgnoreCase("puffs"))
                {
                    unit = "puff";
                }
                else if (unit.equalsIgnoreCase("sachets"))
                {
                    unit = "bags";
                }
                else
                {
                    unit = ((HorsePendingAdminDrug) item).getUnit().substring(0, 4);
                }
            }

            // A wormer with a negative amount shows "by wt" in place of a number, and the
            // shortened unit is dropped.
            if (d != null && d.isWormer() && ((HorsePendingAdminDrug) item).getAmount() < 0)
            {
                unit = String.format(Locale.getDefault(), "by wt");
            }
            else
            {
                // Dose and unit are joined with no space, e.g. a formatted dose "2" with "tablets"
                // gives "2tabs".
                unit = String.format(Locale.getDefault(), "%s%s", ((HorsePendingAdminDrug) item).formatDose(), unit);
            }

            return unit;
        }
        else
        {
            return "";
        }
    }

    /**
     * The position must index item in list. The row is removed and the record's HISA id blanked
     * and its updated time set, then saved by type and synced, and the callback gets the reduced
     * selection.
     */
    public void deleteItem(Procedure item, int position)
    {
        // Dropped from the selection first so the set sent to the callback no longer holds the
        // deleted row.
        checkedItems.remove(item);
        list.remove(position);
        notifyItemRemoved(position);
        //update item to show it is not associated with a hisa record.
        long ts = System.currentTimeMillis() / 1000;
        if (item instanceof HorsePendingAdminDrug)
        {
            item.setHorseHisaId("");
            item.setUpdated(ts);
            HorseDrugDB.getInstance().updateAdministeredHisaDetails((HorsePendingAdminDrug) item);
            HorseDrugDB.getInstance().syncRecords(null);
            callback.treatmentsChanged(checkedItems);
        }
        else
        {
            item.setHorseHisaId("");
            item.setUpdated(ts);
            ProcedureDB.getInstance().updateAdministeredHisaDetails(item);
            ProcedureDB.getInstance().syncRecords(null);
            callback.proceduresChanged(checkedItems);
        }
    }

    /**
     * Adds or removes the item, then reports the whole set by the item's type; adding a present
     * item or removing an absent one leaves the set unchanged but still notifies.
     */
    private void itemChecked(Procedure item, boolean checked)
    {
        if (checked)
        {
            checkedItems.add(item);
        }
        else
        {
            checkedItems.remove(item);
        }
        if (item instanceof HorsePendingAdminDrug)
        {
            callback.treatmentsChanged(checkedItems);
        }
        else
        {
            callback.proceduresChanged(checkedItems);
        }

    }

    /**
     * Clears the selection, then, if selectAll is true and the list is not empty, adds every row,
     * judging the list's type by its first row alone. Deselecting or an empty list clears without
     * calling the callback. notifyDataSetChanged rebinds so each checkbox matches.
     */
    public void selectAllItems(boolean selectAll)
    {
        checkedItems.clear();
        if (list.size() > 0 && selectAll)
        {
            checkedItems.addAll(list);

            if (list.get(0) instanceof HorsePendingAdminDrug)
            {
                callback.treatmentsChanged(checkedItems);
            }
            else
            {
                callback.proceduresChanged(checkedItems);
            }
        }

        notifyDataSetChanged();
    }
}
