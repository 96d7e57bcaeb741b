/*
 * Fills a dialog's list with BluetoothScanner entries, one row per scanner showing its name and a
 * select button. Pressing the button hands that scanner to MainActivity.connectToDevice and then
 * cancels the dialog passed in, so the adapter needs both when it is built. remove drops every
 * entry whose device address matches, ignoring case, and refreshes the list only when something
 * was taken out.
 */
package com.melromex.equitrace;

import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melromex.scannersdk.BluetoothScanner;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<BluetoothScanner> {

    private List<BluetoothScanner> devices;

    private LayoutInflater layoutInflater;

    private final MainActivity activity;
    private final Dialog dialog;

    public DeviceListAdapter(MainActivity ctx, Dialog dlg, int resourceId, List<BluetoothScanner> objects) {
        super(ctx, resourceId, objects);

        layoutInflater = LayoutInflater.from(ctx);
        // The same list object is given to super and kept here, so remove and getCount work on
        // exactly what the adapter displays.
        devices = objects;
        activity = ctx;
        dialog = dlg;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only when
        // no reusable row is handed in.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.device_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.device_name);
            viewHolder.approveButton = convertView.findViewById(R.id.select_device_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final BluetoothScanner device = getItem(position);
        if (device != null) {

            if (device.getName() != null) {
                viewHolder.name.setText(device.getName());
            } else {
                // A scanner with no name is still listed, labelled "Unknown".
                viewHolder.name.setText("Unknown");
            }
        }

        viewHolder.approveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The item is looked up again by the captured position at click time, not taken
                // from the device read when the row was bound.
                BluetoothScanner device = getItem(position);
                Log.i("EquiTrace", String.format("Want to connect to %s", device.getName()));
                activity.connectToDevice(device);
                dialog.cancel();
            }
        });

        return convertView;
    }

    void remove(String thisAddress) {
        boolean modified = false;
        for(int i = 0; i<devices.size();i++) {
            if(devices.get(i).getDevice().getAddress().compareToIgnoreCase(thisAddress) == 0) {
                devices.remove(i);
                // Stepping back keeps the loop on the element that shifted into slot i. For
                // addresses A, B, B, index 1 matches and is removed, i drops to 0, and the loop's
                // increment returns it to 1, where the second B now sits and is removed too.
                i--;
                modified = true;
            }
        }
        if (modified) {
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder {
        public TextView name;
        public Button approveButton;

    }
}
