/*
 * Turns each Horse in the list into a horse_item2 row showing its name and sire x dam, with a
 * button that asks the owning HorseSelectionConfirmFragment to remove that horse. Rows are reused,
 * and each reused row finds its child views through a holder stored in its tag.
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

public class HorseListAdapter2 extends ArrayAdapter<Horse> {
    private final LayoutInflater layoutInflater;
    private final HorseSelectionConfirmFragment horseChoiceFragment;

    public HorseListAdapter2(Activity context, int layoutResourceId, List<Horse> drugs, HorseSelectionConfirmFragment horseChoiceFragment) {
        super(context, layoutResourceId, drugs);
        layoutInflater = LayoutInflater.from(context);
        this.horseChoiceFragment = horseChoiceFragment;
    }

    /**
     * Caches a row's views so they are looked up only on inflation. The horse field tracks the
     * item the row currently shows, so the button acts on the current item after the row is
     * reused.
     */
    private static class DrugViewHolder {
        public TextView horseName;
        public TextView parents;
        public Button addButton;
        public Horse horse;
    }

    public View getView(int startPosition, View convertView, ViewGroup parent) {
        DrugViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.horse_item2, parent, false);
            holder = new DrugViewHolder();
            holder.horseName = (TextView) convertView.findViewById(R.id.horseName);
            holder.parents = (TextView) convertView.findViewById(R.id.horseParents);
            holder.addButton = (Button) convertView.findViewById(R.id.addHorse);

            convertView.setTag(holder);
        } else {
            holder = (DrugViewHolder) convertView.getTag();
        }

        Horse drug = getItem(startPosition);
        // For a null item the row is not rebound, so a reused row keeps its previous text and
        // click listener.
        if (drug != null) {
            holder.horseName.setText(drug.getName());
            holder.horse = drug;
            holder.parents.setText(String.format("%s x %s", drug.getSire(), drug.getDam()));
            final DrugViewHolder finalHolder = holder;
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedButton) {
                    // The holder's horse is read when the button is clicked, not when the row is
                    // bound, so the horse removed is the one the row shows at that moment.
                    horseChoiceFragment.removeHorse(finalHolder.horse);
                    // The list is redrawn after the fragment handles the removal, so every visible
                    // row is bound again.
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }
}
