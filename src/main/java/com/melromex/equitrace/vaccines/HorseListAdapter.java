/*
 * Shows each Horse of a list as a row with its name, sire and dam, location and brand, and a
 * button that passes that row's horse to the HorseChoiceFragment's addHorse before telling the
 * list to redraw. Rows are inflated once and recycled; a holder kept in each row's tag caches the
 * child views and the bound horse, so later getView calls only rebind data.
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

public class HorseListAdapter extends ArrayAdapter<Horse> {

    private final LayoutInflater layoutInflater;
    private final HorseChoiceFragment horseChoiceFragment;

    public HorseListAdapter(Activity context, int resource, List<Horse> horses, HorseChoiceFragment horseChoiceFragment) {
        super(context, resource, horses);
        layoutInflater = LayoutInflater.from(context);
        this.horseChoiceFragment = horseChoiceFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HorseViewHolder viewHolder;
        // No recycled row is offered, so the layout is inflated without attaching it to the parent
        // (the list attaches it) and its children are looked up once into a new holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.horse_item, parent, false);
            viewHolder = new HorseViewHolder();
            viewHolder.horseName = (TextView) convertView.findViewById(R.id.horseName);
            viewHolder.parents = (TextView) convertView.findViewById(R.id.horseParents);
            viewHolder.addButton = (Button) convertView.findViewById(R.id.addHorse);
            viewHolder.location = (TextView) convertView.findViewById(R.id.horseLocation);
            viewHolder.brand = (TextView) convertView.findViewById(R.id.horseBrand);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HorseViewHolder) convertView.getTag();
        }

        // A null item skips binding, leaving a recycled row showing the text and horse it last
        // held.
        Horse horse = getItem(position);
        if (horse != null) {
            viewHolder.horseName.setText(horse.getName());
            viewHolder.horse = horse;
            viewHolder.parents.setText(String.format("%s x %s", horse.getSire(), horse.getDam()));
            viewHolder.location.setText(horse.getLocation());
            viewHolder.brand.setText(horse.getBrand());

            // A fresh listener replaces the old one on every bind; it reads the holder's horse
            // when clicked, so it acts on the horse the row shows at that moment.
            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    horseChoiceFragment.addHorse(viewHolder.horse);
                    HorseListAdapter.this.notifyDataSetChanged();
                }

            });
        }
        return convertView;
    }

    private static class HorseViewHolder {
        public TextView horseName;
        public TextView location;
        public TextView parents;
        public TextView brand;
        public Horse horse;
        public Button addButton;
    }
}
