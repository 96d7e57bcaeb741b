/*
 * Shows the user's farms in a list, one row per farm with a name and a leave button. Rows are
 * recycled through a ViewHolder stored as the view tag, so each getView call resets the text and
 * the button visibility from the current Farm. Tapping leave hands that farm's name to
 * ManageFarmsActivity.leaveFarm. Owned farms show an owner label and no leave button.
 */
package com.melromex.equitrace;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class FarmListAdapter extends ArrayAdapter<Farm> {

    private LayoutInflater layoutInflater;
    private ArrayList<Farm> farmList;
    private ManageFarmsActivity manageFarmsActivity;
    private UserDetails userDetails;

    public FarmListAdapter(ManageFarmsActivity activity, int textViewResourceId, ArrayList<Farm> objects) {
        super(activity, textViewResourceId, objects);
        this.layoutInflater = LayoutInflater.from(activity);
        this.farmList = objects;
        this.manageFarmsActivity = activity;
        this.userDetails = UserDetails.getInstance();
    }


    @Override
    public int getCount() {
        return farmList.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.leave_farm_item, parent,false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.farm_name);
            viewHolder.leaveButton = convertView.findViewById(R.id.leave_button);

            // This first visibility is overwritten below on every bind, so recycled rows still end
            // up in the right state.
            if (farmList.size() == 1) {
                viewHolder.leaveButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.leaveButton.setVisibility(View.VISIBLE);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Farm item = getItem(position);
        if (item != null) {
            viewHolder.name.setText(item.getFarm());
        }

        // Owned farms hide the button and show the name through the farm_owner format string
        // instead.
        if (item.isOwner()) {
            viewHolder.leaveButton.setVisibility(View.INVISIBLE);
            viewHolder.name.setText(String.format(manageFarmsActivity.getString(R.string.farm_owner), item.getFarm()));
        } else {
            // With only one farm in the list the button is hidden, so the user is never offered a
            // way to leave their last farm.
            viewHolder.leaveButton.setVisibility(farmList.size() == 1 ? View.INVISIBLE : View.VISIBLE);
            viewHolder.leaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up by position at tap time, so the name comes from the
                    // list as it is when the user taps.
                    Farm farm = getItem(position);
                    String farmName = farm.getFarm();
                    manageFarmsActivity.leaveFarm(farmName);
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the row's two views so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView name;
        public Button leaveButton;
    }
}
