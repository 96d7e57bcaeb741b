/*
 * ListView adapter that shows pending drugs, with a delete icon on each row. Rows are recycled,
 * and each row's DrugViewHolder is stored in the view's tag. Tapping delete removes that drug from
 * the backing list and redraws the list.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melromex.equitrace.Drug;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import java.util.ArrayList;

public class DrugListAdapter extends ArrayAdapter<HorsePendingAdminDrug> {
    private final LayoutInflater layoutInflater;
    private final Activity activity;

    /**
     * This is the same list object passed to the ArrayAdapter constructor, which displays from it
     * directly. Removing from it here changes what getItem and getCount return.
     */
    private ArrayList<HorsePendingAdminDrug> drugList;

    public DrugListAdapter(Activity activity, int resource, ArrayList<HorsePendingAdminDrug> valueList) {
        super(activity, resource, valueList);
        this.layoutInflater = LayoutInflater.from(activity);
        this.drugList = valueList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public View  getView(int position, View convertView, @NonNull ViewGroup parent) {

        DrugViewHolder holder;
        // A row is inflated only when no recycled view is offered. The holder is kept in the tag
        // so that recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.vaccine_item, parent, false);
            holder = new DrugViewHolder();
            holder.drugName = (TextView) convertView.findViewById(R.id.vaccineName);
            holder.dose = (TextView) convertView.findViewById(R.id.vaccineDose);
            holder.deleteImageView = (ImageView) convertView.findViewById(R.id.vaccineDeleteImage);

            convertView.setTag(holder);
        } else
            holder = (DrugViewHolder) convertView.getTag();

        // When the item is null, the body is skipped and a recycled row keeps the text and
        // listener from its previous item.
        final HorsePendingAdminDrug drug = getItem(position);
        if (null != drug) {
            holder.drugName.setText(drug.getDrug());
            holder.drug = drug.getDrugObject();
            if (drug.getDrugObject().isWormer())
                holder.dose.setText(activity.getString(R.string.dose_according_to_weight));
            else
                holder.dose.setText(String.format("%s %s %s", drug.getAmount(), drug.getUnit(), drug.getRoute()));
            // A new listener is set on each bind and captures this position's drug. A recycled row
            // therefore deletes the item it currently shows, not the one it showed before.
            holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List.remove(Object) removes the first element equal to this drug.
                    // notifyDataSetChanged then redraws the rows.
                    drugList.remove(drug);
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    private static class DrugViewHolder {
        public TextView drugName;
        public TextView dose;
        public ImageView deleteImageView;
        public Drug drug;
    }
}
