/*
 * Supplies list rows for a list of weight readings, showing the last element of the list in the
 * first row. Each row shows a date, a time and the weight in the current units, plus an edit
 * button. The button hands the reading and its real list index to the activity's callback.
 * updateWeightsList swaps in a new list and units and asks the view to redraw.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class WeightListArrayAdapter extends ArrayAdapter<Weight> {
    private LayoutInflater layoutInflater;
    /**
     * This field holds the caller's list itself, not a copy, so changes the caller makes show up
     * on the next redraw.
     */
    private ArrayList<Weight> weightList = new ArrayList<Weight>();
    private Weight.WeightUnits weightUnits;
    private HorseWeightActivity.EditWeightCallback editWeightCallback;

    public WeightListArrayAdapter( Context context, ArrayList<Weight> weights, Weight.WeightUnits units, HorseWeightActivity.EditWeightCallback callback ) {
        // The superclass gets no resource and no items; getCount, getItem and getView are
        // overridden to read weightList directly.
        super( context, 0 );
        weightList = weights;
        weightUnits = units;
        layoutInflater = LayoutInflater.from( context );
        editWeightCallback = callback;
    }

    public static class ViewHolder {
        public TextView dateView;

        public TextView timeView;

        public TextView temperatureView;

        public Button editWeightButton;
    }

    // Only TYPE_ITEM rows are currently produced
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_EMPTY = 2;

    public int getCount() {
        return weightList.size();
    }

    /**
     * Rows are reversed: with 5 weights, position 0 maps to index 4 and position 4 maps to index
     * 0.
     */
    public Weight getItem( int position ) {
        int reversePosition = weightList.size() - position - 1;
        return weightList.get( reversePosition );
    }

    /**
     * The id is the row position, so an id does not follow a weight when the list changes.
     */
    public long getItemId( int position ) {
        return position;
    }

    /**
     * notifyDataSetChanged is needed after swapping the list; without it the view keeps showing
     * the old rows.
     */
    public void updateWeightsList( ArrayList<Weight> weights, Weight.WeightUnits weightUnits ) {

        this.weightList = weights;
        this.weightUnits = weightUnits;
        notifyDataSetChanged(); // This tells the View that the list has changed
    }


    /**
     * One view type tells the ListView that any recycled row can be reused for any position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }


    @Override
    public int getItemViewType( int position ) {
        return TYPE_ITEM;
    }

    public View getView( final int position, View convertView, ViewGroup parent ) {
        ViewHolder holder;
        int rowType = getItemViewType( position );

        // A new row is inflated and its child views are cached in a ViewHolder tag; recycled rows
        // reuse that tag and skip the findViewById lookups.
        if ( convertView == null ) {
            holder = new ViewHolder();

            if ( rowType == TYPE_ITEM ) {
                // Inflating with a null parent means the layout's root layout params are not
                // applied.
                convertView = layoutInflater.inflate( R.layout.weight_list_item, null );
                holder.dateView = (TextView) convertView.findViewById( R.id.dateText );
                holder.timeView = (TextView) convertView.findViewById( R.id.timeText );
                holder.temperatureView = (TextView) convertView.findViewById( R.id.tempText );
                holder.editWeightButton = (Button) convertView.findViewById( R.id.edit_weight_button );
            }
            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This is always true, because getItemViewType only ever returns TYPE_ITEM.
        if ( rowType != TYPE_EMPTY ) {
            final int index = weightList.size() - position - 1; // the index is now reversed i.e. the latest entries are shown first
            holder.dateView.setText( weightList.get( index ).getDate());
            holder.timeView.setText( weightList.get( index ).getTime());
            holder.temperatureView.setText( weightList.get( index ).weightString( weightUnits ));

            // The listener is replaced on every bind, so a recycled row's button always targets
            // the weight it currently shows.
            holder.editWeightButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // The callback receives the index in weightList, not the row position.
                    editWeightCallback.editWeight( weightList.get( index ), index );
                }
            } );
        }

        return convertView;
    }

}
