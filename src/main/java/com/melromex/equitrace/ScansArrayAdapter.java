/*
 * Turns each Scan into one list row. getView inflates scan_list_item only when no view is recycled
 * and caches the row's TextViews in a ViewHolder set as the view's tag. It then fills the date and
 * user, and picks the detail and temperature by the scan's horse state. Leave and return rows show
 * a fixed label and no temperature; others show the location, plus the scanned chip when it
 * differs.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists one horse's scans from ScanDB, newest first as ScanDB gives them: when, who, where (or
 * the property move it records) and the temperature read with it.
 */
public class ScansArrayAdapter extends ArrayAdapter<Scan> {

    /**
     * Stored as a row's tag so recycled rows reuse these views instead of calling findViewById
     * again.
     */
    public static class ViewHolder {
        public TextView date, user, detail, temperature;
    }

    private final List<Scan> scans;
    private final LayoutInflater layoutInflater;
    private final Context context;

    /**
     * Rows use R.layout.scan_list_item; resourceId is passed on to ArrayAdapter only.
     */
    public ScansArrayAdapter(Context context, int resourceId, List<Scan> scans) {
        super(context, resourceId, scans);
        this.context = context;
        this.scans = scans;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return scans.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.scan_list_item, parent, false);
            holder = new ViewHolder();
            holder.date = view.findViewById(R.id.scan_item_date);
            holder.user = view.findViewById(R.id.scan_item_user);
            holder.detail = view.findViewById(R.id.scan_item_detail);
            holder.temperature = view.findViewById(R.id.scan_item_temperature);
            view.setTag(holder);
        } else {
            // The tag was set when this view was first inflated here, so it holds this row's
            // ViewHolder.
            holder = (ViewHolder) view.getTag();
        }

        Scan scan = getItem(position);
        // A null item leaves the recycled row showing whatever it held before.
        if (scan == null) {
            return view;
        }

        holder.date.setText(scan.scanDate(context));
        // A null user is passed as an empty string, so the formatted text never reads null.
        holder.user.setText(context.getString(R.string.scan_row_user, scan.getUser() == null ? "" : scan.getUser()));

        // A missing state counts as NO_CHANGE and takes the default branch.
        Scan.HorseState state = scan.getHorseState() == null ? Scan.HorseState.NO_CHANGE : scan.getHorseState();
        switch (state) {
            case LEFT_PROPERTY:
                holder.detail.setText(R.string.leftProperty);
                // Cleared because a recycled row may still show an earlier scan's reading.
                holder.temperature.setText("");
                break;
            case RETURNED_TO_PROPERTY:
                holder.detail.setText(R.string.returnedToProperty);
                holder.temperature.setText("");
                break;
            default:
                String detail = scan.scanLocationAsString();
                // The reader's text is shown when the horse is kept under another of its chips.
                if (!scan.getScannedMicrochip().equalsIgnoreCase(scan.getMicrochip())) {
                    detail = detail + "\n" + context.getString(R.string.scan_row_scanned_as, scan.getScannedMicrochip());
                }
                holder.detail.setText(detail);
                // Below 0.1 there was no reading.
                holder.temperature.setText(scan.getTemperature() < 0.1 ? ""
                        : scan.temperatureString(UserDetails.getInstance().getTempUnits()));
                break;
        }
        return view;
    }
}
