/*
 * Formats each Horse in the backing list as one multi-line text row for a ListView. getView
 * inflates or reuses a row, caches its child views in a ViewHolder and fills them from itemString.
 * Rows whose horse reports a parse error get a translucent red background. Each row's delete
 * button removes that position from the same list the adapter was built on and then refreshes the
 * view.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class HorseArrayAdapter extends ArrayAdapter<Horse> {

	/**
	 * Created once from the constructor's context so that getView does not look up an inflater for
	 * every row.
	 */
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * The same list passed to super; delete and getCount act on it directly, so changes the caller
	 * makes to it show after a refresh.
	 */
	private ArrayList<Horse> list;
	
	public HorseArrayAdapter(Context context, int resource, ArrayList<Horse> list) {
		super(context,  resource, list);
		this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.list = list;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled row, so the layout is inflated and its
        // children are looked up once and stored in the tag; recycled rows reuse that tag.
        if (null == convertView) {
            convertView = layoutInflater.inflate(
                    R.layout.simple_list_item, parent, false);
            holder = new HorseArrayAdapter.ViewHolder();
            holder.title = convertView.findViewById(R.id.text1);
            holder.layout = convertView.findViewById(R.id.list_item);
            holder.deleteButton = convertView.findViewById(R.id.delete_btn);
            convertView.setTag(holder);
        } else {
            holder = (HorseArrayAdapter.ViewHolder) convertView.getTag();
        }

        // Text colour and background are set on every bind because a recycled row still carries
        // whatever the previous horse left on it.
        holder.title.setTextColor(Color.rgb(102, 102, 102));

        holder.title.setText(itemString(getItem(position)));

        if (getItem(position) != null && getItem(position).getParseError()) {
            holder.layout.setBackgroundColor(Color.argb(80, 255, 0, 0));
        } else {
            // Alpha 0 clears the red tint a recycled row may still show from a horse with a parse
            // error.
            holder.layout.setBackgroundColor(Color.argb(0, 255, 0, 0));
        }
        
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes from the backing list and then calls notifyDataSetChanged so the
				// ListView asks for getCount and rows again.
				list.remove(position);
				Log.i("EquiTrace", "Remove item at " + position);
				notifyDataSetChanged();
			}        	
        });

        return convertView;
    }

    public static class ViewHolder {
        public TextView title;
        protected LinearLayout layout;
        public ImageButton deleteButton;
    }
    
    /**
     * Builds the row text by inserting localized labels into a format string. Microchips are
     * joined with commas, skipping empty second and third chips; for example "A", "B", "" gives
     * "A,B". The colour label uses a separate string when the device locale's country is US,
     * compared case-insensitively. Locale.ENGLISH fixes how %d prints the year.
     */
    private String itemString(Horse horse) {
    	
		StringBuilder chips = new StringBuilder(horse.getMicrochip());
		if (horse.getMicrochip2() != null && horse.getMicrochip2().length() > 0) {
			chips.append(",").append(horse.getMicrochip2());
		}
		if (horse.getMicrochip3() != null && horse.getMicrochip3().length() > 0) {
			chips.append(",").append(horse.getMicrochip3());
		}
		
		String countryCode = context.getResources().getConfiguration().locale.getCountry();
		int colourId = (countryCode.compareToIgnoreCase("US") == 0) ? R.string.colour_US : R.string.colour;

		return String.format(Locale.ENGLISH,
				context.getString(R.string.microchips) + ":%s, " + context.getString(R.string.name) + ":%s  " +  context.getString(R.string.barn_pet) + ":%s\n" +
				context.getString(R.string.sire) + ":%s  " + context.getString(R.string.dam) + ":%s\n" +
						context.getString(R.string.sex) + ": %s  " + context.getString(colourId) + ": %s\n" +
						context.getString(R.string.year_of_birth) + ": %d  " + context.getString(R.string.breed) + ": %s",
				chips.toString(), horse.getName(), horse.getBrand(), horse.getSire(), horse.getDam(), horse.getSex(), horse.getColour(), horse.getYear(), horse.getBreed());


    }

	@Override
	public int getCount() {
		return list.size();
	}
}
