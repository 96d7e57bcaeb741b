/*
 * Shows each farm name as a button and paints the button for the current farm green. Tapping a
 * button asks for confirmation before handing that farm to the owning activity's changeFarm. The
 * current farm name is held here, and changeFarm replaces it and redraws the list so the highlight
 * moves.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

public class FarmSelectListAdapter extends ArrayAdapter<String> {

    public static class ViewHolder {
        public Button farm_button;
    }

    private LayoutInflater layoutInflater;
    private ArrayList<String> farmList;
    private Activity activity;
    private String currentFarm;
    private ChangeFarmActivity changeFarmActivity;

    /**
     * The activity serves as the inflater context, the source of resources and strings, and the
     * owner of the dialog, so the same object fills three fields.
     */
    public FarmSelectListAdapter(ChangeFarmActivity context,
                                 int resource,
                                 ArrayList<String> farmList,
                                 String currentFarm) {
        super(context, resource, farmList);
        this.layoutInflater = LayoutInflater.from(context);
        this.farmList = farmList;
        this.activity = context;
        this.currentFarm = currentFarm;
        this.changeFarmActivity = context;
    }

    @Override
    public int getCount() { return farmList.size(); }

    /**
     * Updating the stored name and notifying the list makes the visible rows redraw and re-check
     * which button is green.
     */
    public void changeFarm(String newFarm) {
        currentFarm = newFarm;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows keep their ViewHolder in the tag, so inflation and findViewById run only
        // when a row is first created.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.change_farm_item, parent, false);

            holder = new FarmSelectListAdapter.ViewHolder();
            holder.farm_button = (Button) view.findViewById(R.id.farm_button);

            view.setTag(holder);
        }
        else {
            holder = (FarmSelectListAdapter.ViewHolder) view.getTag();
        }

        String item = getItem(position);

        if (item != null) {
            holder.farm_button.setText(item);
        }

        // The match ignores case, so "North Field" and "north field" both count as the current
        // farm.
        if (farmList.get(position).compareToIgnoreCase(currentFarm) == 0) {
            holder.farm_button.setBackground(activity.getResources().getDrawable(R.drawable.large_rounded_button_green, null));
        }
        else {
            holder.farm_button.setBackground(activity.getResources().getDrawable(R.drawable.large_rounded_button, null));
        }

        // setup button listener:
        holder.farm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The farm is read at click time from the captured position. Nothing changes until
                // the user confirms in the dialog, and cancel only closes it.
                final String farm = getItem(position);
                new AlertDialog.Builder(changeFarmActivity)
                        .setTitle(R.string.equitrace)
                        .setMessage(String.format(activity.getString(R.string.switch_farm_to_farm), farm))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                changeFarmActivity.changeFarm(farm);
                            }})
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });

        return view;
    }
}
