/*
 * Adapts one horse's location history to a ListView, showing each HorseLocation's date, location
 * text and user, with a trash or undo icon that toggles the record's soft-delete flag. A toggle
 * marks the record unsynced, writes it back through HorseDrugDB, redraws the row with or without
 * the strike-through line and deleted-by text, and refreshes the activity's current-location
 * TextView from the database. Rows reuse inflated views through a StallFieldViewHolder kept in
 * each view's tag.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class StallFieldListAdapter extends ArrayAdapter<HorseLocation> {
    private final LayoutInflater layoutInflater;
    private final DateFormat dateFormatter;
    private final String deleteText;
    private final HorseDrugDB horseDrugDB;
    private final String microchip;
    private final Activity activity;
    private final UserDetails userDetails;
    private final TextView currentLocationView;

    /**
     * StallField is only passed on to ArrayAdapter; getView below inflates
     * stall_field_location_item itself.
     */
    public StallFieldListAdapter(Activity activity, int StallField,
                                 List<HorseLocation> objects, TextView currentLocationView, String microchip) {
        super(activity, StallField, objects);
        this.layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.dateFormatter = android.text.format.DateFormat.getDateFormat(activity);
        this.deleteText = activity.getResources().getString(R.string.deleteByUserDate);
        this.microchip = microchip;
        userDetails = UserDetails.getInstance();

        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        horseDrugDB = HorseDrugDB.getInstance(activity, prefs);

        // The activity's TextView showing the current location, rewritten after each delete or
        // undo.
        this.currentLocationView = currentLocationView;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        StallFieldViewHolder viewHolder;

        // A new row is inflated and its child views cached in the tag only when there is no
        // recycled view; otherwise the cached holder is reused.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.stall_field_location_item, parent, false);
            viewHolder = new StallFieldViewHolder();

            viewHolder.stallFieldDate = view.findViewById(R.id.stallFieldDate);
            viewHolder.stallFieldLocation = view.findViewById(R.id.stallFieldLocation);
            viewHolder.stallFieldUsername = view.findViewById(R.id.stallFieldUsername);
            viewHolder.stallFieldDeleteText = view.findViewById(R.id.stallFieldDeleteText);
            viewHolder.deleteImageView = view.findViewById(R.id.stallFieldDeleteImage);
            viewHolder.strikeThroughLine = view.findViewById(R.id.stallFieldStrikeThroughLine);
            viewHolder.deleteLayout = view.findViewById(R.id.deleteLayout);

            view.setTag(viewHolder);
        } else {
            viewHolder = (StallFieldViewHolder) view.getTag();
        }

        final HorseLocation horseLocation = getItem(position);

        //noinspection ConstantConditions
        if (horseLocation != null) {
            // Stored timestamps are seconds, so they are multiplied by 1000 for Date, which
            // expects milliseconds.
            viewHolder.stallFieldDate.setText(dateFormatter.format(new Date(horseLocation.getTs() * 1000)));
            viewHolder.stallFieldLocation.setText(horseLocation.asString(true));
            viewHolder.stallFieldUsername.setText(horseLocation.getUser());

            // Deleted state is applied on every bind because a recycled row may still show another
            // record's strike-through.
            if (horseLocation.isDeleted()) {
                showDeleteInformation(viewHolder, horseLocation);
            } else {
                hideDeleteInformation(viewHolder);
            }

            // A final copy lets the click handler reach this row's holder.
            final StallFieldViewHolder storeViewHolder = viewHolder;
            viewHolder.deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The record is marked unsynced before either branch saves it, so both delete
                    // and undo are written as unsynced changes.
                    horseLocation.setSynced(false);
                    if (horseLocation.isDeleted()) {
                        // Undo clears the flag together with the deletion time and user, then
                        // restores the trash icon.
                        horseLocation.setDeleted(false);
                        horseLocation.setDeletedTS(null);
                        horseLocation.setDeletedUser(null);
                        horseDrugDB.updateHorseLocation(horseLocation);
                        hideDeleteInformation(storeViewHolder);
                    } else {
                        horseLocation.setDeleted(true);
                        // The deletion time is stored in seconds, matching the other timestamps.
                        horseLocation.setDeletedTS(new Date().getTime() / 1000);
                        horseLocation.setDeletedUser(userDetails.getName());
                        horseDrugDB.updateHorseLocation(horseLocation);
                        showDeleteInformation(storeViewHolder, horseLocation);
                    }

                    // Deleting or restoring a record can change which location is current, so the
                    // label is read back from the database.
                    updateCurrentLocationView();

                    notifyDataSetChanged();
                }
            });
        }

        return view;
    }

    private void updateCurrentLocationView() {
        HorseLocation location = horseDrugDB.getCurrentHorseLocation(microchip);

        if (location == null) {
            // With no current location left, the label shows the no-location string instead.
            currentLocationView.setText(activity.getResources().getString(R.string.noLocation));
        } else {
            currentLocationView.setText(location.asString(true));
        }
    }

    private void hideDeleteInformation(StallFieldViewHolder viewHolder) {
        viewHolder.deleteLayout.setVisibility(View.GONE);
        viewHolder.strikeThroughLine.setVisibility(View.INVISIBLE);
        viewHolder.stallFieldDeleteText.setText("");
        viewHolder.deleteImageView.setImageResource(R.drawable.trash);
    }

    private void showDeleteInformation(StallFieldViewHolder viewHolder, HorseLocation horseLocation) {
        viewHolder.deleteLayout.setVisibility(View.VISIBLE);
        viewHolder.strikeThroughLine.setVisibility(View.VISIBLE);
        // Both placeholders in the localised text are filled with the deleting user and the
        // deletion date, whose stored seconds are multiplied by 1000 for Date.
        String actualDeleteText = deleteText
                .replace("${user_placeholder}", horseLocation.getDeletedUser())
                .replace("${date_placeholder}", dateFormatter.format(new Date(horseLocation.getDeletedTS() * 1000)));
        viewHolder.stallFieldDeleteText.setText(actualDeleteText);
        // The icon switches to undo so that the next tap restores the record.
        viewHolder.deleteImageView.setImageResource(R.drawable.undo);
    }

    /**
     * Caches a row's child views so getView does not repeat findViewById on recycled rows.
     */
    private static class StallFieldViewHolder {
        public TextView stallFieldDate;
        public TextView stallFieldLocation;
        public TextView stallFieldUsername;
        public TextView stallFieldDeleteText;
        public ImageView deleteImageView;
        public View strikeThroughLine;
        public LinearLayout deleteLayout;
    }
}
