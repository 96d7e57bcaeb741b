package com.melromex.equitrace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TemperatureListArrayAdapter extends ArrayAdapter<TempEntry> {

  private ArrayList<TempEntry> tempEntries = new ArrayList<>();
  private LayoutInflater layoutInflater;
  private TempEntry.TempUnits tempUnits;

  private static final int TYPE_ITEM = 0;
  private static final int TYPE_SEPARATOR = 1;
  private static final int TYPE_EMPTY = 2;

  public TemperatureListArrayAdapter(Context context,
                                     ArrayList<TempEntry> mHorses,
                                     TempEntry.TempUnits units) {
    super(context, 0);
    tempEntries = mHorses;
    tempUnits = units;

    layoutInflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return tempEntries.size();
  }

  @Override
  public TempEntry getItem(int i) {
    int index = tempEntries.size() - i - 1;
    return tempEntries.get(index);
  }

  public void updateTempsList(ArrayList<TempEntry> latestTempsList, TempEntry.TempUnits units) {
    this.tempEntries = latestTempsList;
    this.tempUnits = units;
    notifyDataSetChanged();
  }


  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public int getItemViewType(int position) {
    return TYPE_ITEM;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  /**
   * Inflates or reuses an item view and fills it with the entry at the given position,
   * newest entry first.
   *
   * @param position    Position of the item within the adapter's data set of the item view
   *                    whose view we want
   * @param convertView older view that we can reuse
   * @param parent      parent that this view will be attached to
   * @return a view corresponding to the data at the specified position
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    int type = getItemViewType(position);

    if(convertView == null) {
      holder = new ViewHolder();

      switch (type) {
        case TYPE_ITEM:
          convertView = layoutInflater.inflate(R.layout.temperaturelist_item, null);
          holder.dateView = (TextView) convertView.findViewById(R.id.dateText);
          holder.timeView = (TextView) convertView.findViewById(R.id.timeText);
          holder.temperatureView = (TextView) convertView.findViewById(R.id.tempText);
          break;
      }
      convertView.setTag(holder);

    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    if(type != TYPE_EMPTY) {
      int index = tempEntries.size() - position - 1;

      holder.dateView.setText(tempEntries.get(index).getDate());
      holder.timeView.setText(tempEntries.get(index).getTime());
      holder.temperatureView.setText(tempEntries.get(index).temperatureString(tempUnits, 2, true));
    }
    return convertView;
  }

  /**
   * ViewHolder pattern to improve performance - reduces use of findViewById.
   */
  public static class ViewHolder {
    public TextView dateView;
    public TextView timeView;
    public TextView temperatureView;
  }
}
