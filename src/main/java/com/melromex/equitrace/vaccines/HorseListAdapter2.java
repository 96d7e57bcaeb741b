/*
 * Shows each Horse of a list as a row with only its name and its sire and dam, plus a button that
 * passes that row's horse to the VaccineHorseConfirmFragment's removeHorse and then tells the list
 * to redraw. Rows use the horse_item2 layout and are recycled through a holder stored in each
 * row's tag, so child views are looked up only when a row is first inflated.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.R;

import java.util.List;

public class HorseListAdapter2 extends ArrayAdapter<Horse> {

    private final LayoutInflater layoutInflater;
    private final VaccineHorseConfirmFragment horseChoiceFragment;

    public HorseListAdapter2(Activity context, int resource, List<Horse> horses, VaccineHorseConfirmFragment horseChoiceFragment) {
        super(context, resource, horses);
        layoutInflater = LayoutInflater.from(context);
        this.horseChoiceFragment = horseChoiceFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HorseViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.horse_item2, parent, false);
            viewHolder = new HorseViewHolder();
            viewHolder.horseName = (TextView) convertView.findViewById(R.id.horseName);
            viewHolder.parents = (TextView) convertView.findViewById(R.id.horseParents);
            viewHolder.addButton = (Button) convertView.findViewById(R.id.addHorse);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HorseViewHolder) convertView.getTag();
        }

        Horse horse = getItem(position);
        if (horse != null) {
            viewHolder.horseName.setText(horse.getName());
            viewHolder.horse = horse;
            // Sire and dam are joined as "sire x dam", e.g. "Alpha" and "Beta" give "Alpha x
            // Beta"; a null value prints as "null".
            viewHolder.parents.setText(String.format("%s x %s", horse.getSire(), horse.getDam()));

            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    horseChoiceFragment.removeHorse(viewHolder.horse);
                    // Asking the list to redraw after removeHorse lets the rows reflect whatever
                    // the fragment changed.
                    HorseListAdapter2.this.notifyDataSetChanged();
                }

            });
        }
        return convertView;
    }

    private static class HorseViewHolder {
        public TextView horseName;
        public TextView parents;
        public Horse horse;
        public Button addButton;
    }
}
