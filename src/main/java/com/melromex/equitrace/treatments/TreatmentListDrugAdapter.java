/*
 * Binds one horse's pending treatments into rows showing time, dose, drug name and route, for use
 * as the inner list of a horse card. Every row opens the horse details screen for the single
 * microchip given at construction, so all rows in one adapter lead to the same horse. Rows whose
 * procedure is a pending drug get a formatted dose and route, and other procedures show only their
 * name.
 */
package com.melromex.equitrace.treatments;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.text.DecimalFormat;
import java.util.List;

public class TreatmentListDrugAdapter extends RecyclerView.Adapter<TreatmentListDrugAdapter.ViewHolder> {

    private Activity activity;
    /**
     * Prints up to two decimals and drops trailing zeros, so 2.50 shows as 2.5 and 3.0 shows as 3.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.##");
    private List<PendingDrug> drugDataList;
    private final DateTimeUtils dateTimeUtils;
    private final String microchip;

    public TreatmentListDrugAdapter(Activity activity, String microchip, List<PendingDrug> drugDataList) {
        this.activity = activity;
        this.microchip = microchip;
        this.drugDataList = drugDataList;
        this.dateTimeUtils = new DateTimeUtils(activity);
    }

    @Override
    public TreatmentListDrugAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(activity)
                .inflate(R.layout.treatment_list_drug_item, parent, false);
        return new TreatmentListDrugAdapter.ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(TreatmentListDrugAdapter.ViewHolder holder, int position) {
        PendingDrug drugData = drugDataList.get(position);
        if (drugData != null) {
            // Only a positive time is written. Otherwise the time view keeps whatever text it
            // already holds from an earlier binding of this holder.
            if (drugData.getTreatmentTime() > 0) {
                holder.time.setText(dateTimeUtils.formatHour(drugData.getTreatmentTime()));
            }
            if (drugData.getProcedure() instanceof HorsePendingAdminDrug) {
                HorsePendingAdminDrug drug = (HorsePendingAdminDrug) drugData.getProcedure();
                // A wormer with a negative amount shows the by-weight abbreviation instead of a
                // number. A negative amount on any other drug is still formatted, so -1 with unit
                // ml gives "-1 ml".
                if (drug.getDrugObject() != null && drug.getDrugObject().isWormer() && drug.getAmount() < 0) {
                    holder.dose.setText(R.string.by_weight_abrev);
                } else {
                    // An amount of 2.5 with unit "ml" gives "2.5 ml".
                    holder.dose.setText(String.format("%s %s", decimalFormat.format(drug.getAmount()), drug.getUnit()));
                }
                holder.drugName.setText(drug.getName());
                holder.route.setText(drug.getRoute());
            } else {
                Procedure procedure = drugData.getProcedure();
                // Dose and route are cleared because a recycled holder may still show the values
                // of a drug it was bound to before.
                holder.dose.setText("");
                holder.drugName.setText(procedure.getName());
                holder.route.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return drugDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView drugName, route, dose, time;

        public ViewHolder(View view) {
            super(view);
            LinearLayout drugLayout = (LinearLayout) view.findViewById(R.id.drug_layout);
            // The listener uses the adapter's microchip, not the row position, so any row gives
            // the same result.
            drugLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, HorseDetailsActivity.class);
                    intent.putExtra("microchip", microchip);
                    activity.startActivity(intent);
                }
            });
            time = view.findViewById(R.id.treatment_list_time);
            dose = view.findViewById(R.id.treatment_list_dose);
            drugName = view.findViewById(R.id.treatment_list_drug_name);
            route = view.findViewById(R.id.treatment_list_route);
        }
    }
}
