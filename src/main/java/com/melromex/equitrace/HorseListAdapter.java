/*
 * Turns each Horse in the list into a horse_item row showing its name, sire x dam and location,
 * with a button that hands that horse to the owning HorseChoiceFragment. Rows are reused, and each
 * reused row finds its child views through a holder stored in its tag.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class HorseListAdapter extends ArrayAdapter<Horse> {
    private final LayoutInflater layoutInflater;
    private final HorseChoiceFragment horseChoiceFragment;

    public HorseListAdapter(Activity context, int layoutResourceId, List<Horse> drugs, HorseChoiceFragment horseChoiceFragment) {
        super(context, layoutResourceId, drugs);
        layoutInflater = LayoutInflater.from(context);
        this.horseChoiceFragment = horseChoiceFragment;
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated. The horse
     * field records which item the row is bound to now, so the button acts on the current item
     * even after the row has been reused.
     */
    private static class DrugViewHolder {
        public TextView horseName;
        public TextView parents;
        public Button addButton;
        public Horse horse;
        public TextView location;
    }

    public View getView(int startPosition, View convertView, ViewGroup parent) {
        DrugViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.horse_item, parent, false);
            holder = new DrugViewHolder();
            holder.horseName = (TextView) convertView.findViewById(R.id.horseName);
            holder.parents = (TextView) convertView.findViewById(R.id.horseParents);
            holder.addButton = (Button) convertView.findViewById(R.id.addHorse);
            holder.location = (TextView) convertView.findViewById(R.id.horseLocation);
            convertView.setTag(holder);
        } else {
            holder = (DrugViewHolder) convertView.getTag();
        }

        Horse drug = getItem(startPosition);
        // For a null item the row is not rebound. A reused row then keeps the text and click
        // listener it was last given.
        if (drug != null) {
            holder.horseName.setText(drug.getName());
            holder.horse = drug;
            // Shows the parents as "sire x dam", for example "A x B". A null sire or dam is
            // formatted as the text "null".
            holder.parents.setText(String.format("%s x %s", drug.getSire(), drug.getDam()));
            holder.location.setText(drug.getLocation());
            final DrugViewHolder finalHolder = holder;
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedButton) {
                    horseChoiceFragment.addHorse(finalHolder.horse);
                    // The list is redrawn after the fragment handles the added horse, so every row
                    // is bound again from the adapter's current items.
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }
}
