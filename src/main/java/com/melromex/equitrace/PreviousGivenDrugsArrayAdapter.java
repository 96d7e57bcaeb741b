/*
 * Fills a list with previously given drugs, one row per HorsePendingAdminDrug, showing its name
 * and a dose summary and handing a tapped drug to the AddDrugFragment. Each time a row is bound,
 * the drug itself is reset for a fresh administration: timestamp set to now, administered time and
 * start date cleared and then recomputed, repeat count zeroed. The fromRepro flag picks the row
 * border.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melromex.equitrace.treatments.TreatmentTimesHandler;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PreviousGivenDrugsArrayAdapter
        extends ArrayAdapter<HorsePendingAdminDrug> {
    private LayoutInflater layoutInflater;
    private AddDrugFragment addDrugFragment;
    private boolean fromRepro;

    public PreviousGivenDrugsArrayAdapter(Activity activity, AddDrugFragment addDrugFragment, int resourceId, List<HorsePendingAdminDrug> horsePendingAdminDrugs, boolean fromRepro) {
        super(activity, resourceId, horsePendingAdminDrugs);
        this.layoutInflater = LayoutInflater.from(activity);
        this.addDrugFragment = addDrugFragment;
        this.fromRepro = fromRepro;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        PreviouslyGivenDrugsViewHolder viewHolder;

        // Only new rows are inflated and wired; recycled rows reuse the holder stored in the tag.
        // The background is set only here, which is enough because fromRepro is fixed for the
        // adapter's lifetime.
        if (null == convertView) {
            convertView = layoutInflater.inflate(R.layout.previous_given_drug_item, parent, false);
            viewHolder = new PreviouslyGivenDrugsViewHolder();
            viewHolder.drugName = convertView.findViewById(R.id.prev_drug_name);
            viewHolder.drugDetails = convertView.findViewById(R.id.prev_drug_details);
            viewHolder.layout = convertView.findViewById(R.id.layout_previous_given_drug_item);
            viewHolder.layout.setBackground(ContextCompat.getDrawable(getContext(), fromRepro ? R.drawable.border_prev_drugs_repro : R.drawable.border_prev_drugs));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PreviouslyGivenDrugsViewHolder) convertView.getTag();
        }

        HorsePendingAdminDrug drug = getItem(position);

        // Binding changes the drug object held by the list, so the resets below repeat whenever
        // the row is redrawn, stamping ts again with the current time in seconds.
        if (drug != null) {
            viewHolder.drugName.setText(drug.getName());
            // A negative amount prints as "by wt"; otherwise an amount of 5.0 with unit ml prints
            // "5.0 ml" followed by route and frequency.
            viewHolder.drugDetails.setText(String.format(Locale.ENGLISH, "%s %s %s %s", drug.getAmount() < 0 ? "by wt" : drug.getAmount(), drug.getUnit(), drug.getRoute(), drug.frequencyString()));

            //Set default start date to now and remove fixed administered time.
            drug.setTs((new Date().getTime()/1000));
            drug.setAdministeredTS(null);
            // The start date is nulled before getStartTSFromDrug is called, so that call sees the
            // drug without its old start date.
            drug.setStartDate(null);
            drug.setStartDate(TreatmentTimesHandler.getStartTSFromDrug(drug));

            //Reset the repeat count.
            drug.setRepeat(0);

            // The listener captures this row's drug; joint drugs go to the joint selector first,
            // the rest straight to the drug details.
            convertView.setOnClickListener(v -> {
                addDrugFragment.setSelectedHorsePendingAdminDrug(drug);
                if (drug.getDrugObject() != null && drug.getDrugObject().isJointDrug()) {
                    addDrugFragment.showJointSelector();
                } else {
                    addDrugFragment.showSelectedDrugInformation();
                }
            });

        }

        return convertView;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    public static class PreviouslyGivenDrugsViewHolder {
        public TextView drugName;
        public LinearLayout layout;
        public TextView drugDetails;
    }
}
