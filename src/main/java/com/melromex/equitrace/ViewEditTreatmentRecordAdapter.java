/*
 * Shows a list of administered-drug records as RecyclerView rows and lets the user delete, restore
 * or edit one record through dialogs. Each row shows the date, drug, dose and user. A status line
 * is picked from the record's deleted, edit, edited-time and scanned fields. The three actions
 * change the record object in place and then call saveChanges. saveChanges sorts the shared list
 * newest first, stamps the editor and the time, writes the record to the local database,
 * optionally pushes it to HFM, and redraws every row. Positions passed to the actions index the
 * list's current order, and that order can change after each save.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewEditTreatmentRecordAdapter extends RecyclerView.Adapter<ViewEditTreatmentRecordAdapter.AdministeredDrugViewHolder> {
    /**
     * The caller's list itself, not a copy; saveChanges sorts it in place, so the caller sees the
     * new order too.
     */
    private List<HorsePendingAdminDrug> administeredDrugs;
    private Activity activity;
    private DateTimeUtils dateTimeUtils;
    private HorseDrugDB horseDrugDB;
    private DrugsDB drugsDb;

    // Constructor
    public ViewEditTreatmentRecordAdapter(Activity activity, List<HorsePendingAdminDrug> administeredDrugs) {
        this.activity = activity;
        this.administeredDrugs = administeredDrugs;
        dateTimeUtils = new DateTimeUtils(activity);
        horseDrugDB = HorseDrugDB.getInstance();
        drugsDb = DrugsDB.getInstance(activity);
    }

    @NonNull
    @Override
    public AdministeredDrugViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.administered_drug_item, parent, false);
        return new AdministeredDrugViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdministeredDrugViewHolder holder, int position) {
        // A null entry skips all binding, so a recycled row keeps whatever text and strike-through
        // it showed before.
        HorsePendingAdminDrug administeredDrug = administeredDrugs.get(position);
        if (administeredDrug != null) {
            // Stored timestamps are in seconds and are multiplied by 1000 for formatting. When the
            // notes contain the bracketed backdated label, that label is added after the date with
            // a space.
            holder.administeredDate.setText(String.format(Locale.getDefault(), "%s%s",
                    dateTimeUtils.formatDateTime(administeredDrug.getAdministeredTS() * 1000L),
                    administeredDrug.getNotes().contains(activity.getString(R.string.brackets_backdated)) ? (" " + activity.getString(R.string.brackets_backdated)) : "")
            );
            holder.administeredDrug.setText(administeredDrug.getName());
            holder.administeredDose.setText(getDoseLabel(administeredDrug));
            holder.username.setText(administeredDrug.getUser());

            // A deleted flag of exactly 1 strikes through all four fields and replaces the status
            // line with who deleted the record and when; any other value is treated as not
            // deleted.
            if (administeredDrug.getDeleted() == 1) {
                holder.administeredDate.setPaintFlags(holder.administeredDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.administeredDrug.setPaintFlags(holder.administeredDrug.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.administeredDose.setPaintFlags(holder.administeredDose.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.username.setPaintFlags(holder.username.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.editedText.setText(activity.getString(R.string.deleteByUserDate)
                        .replace("${user_placeholder}", administeredDrug.getEditedBy())
                        .replace("${date_placeholder}", dateTimeUtils.formatDateTime(administeredDrug.getEditedTS() * 1000L))
                );
            } else {
                // The strike-through flag is cleared explicitly because holders are recycled; a
                // row that last showed a deleted record would otherwise stay struck through.
                holder.administeredDate.setPaintFlags(holder.administeredDate.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                holder.administeredDrug.setPaintFlags(holder.administeredDrug.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                holder.administeredDose.setPaintFlags(holder.administeredDose.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                holder.username.setPaintFlags(holder.username.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                // The status line is chosen in this order: edit text present, then edited time
                // above zero, then scanned at zero or more, then blank. For example, a restored
                // record that was never edited has an empty edit but an editedTS set by
                // saveChanges, so it takes the restored branch.
                if (administeredDrug.getEdit() != null && ! administeredDrug.getEdit().isEmpty()) {
                    holder.editedText.setText(activity.getString(R.string.scannedEditedByUserDate)
                            .replace("${scanned_placeholder}", administeredDrug.scannedNote(activity))
                            .replace("${user_placeholder}", administeredDrug.getEditedBy())
                            .replace("${date_placeholder}", dateTimeUtils.formatDateTime(administeredDrug.getEditedTS() * 1000L))
                            .replace("${text_placeholder}", administeredDrug.getEdit())
                    );
                } else if (administeredDrug.getEditedTS() > 0){
                    holder.editedText.setText(activity.getString(R.string.scannedTreatmentRestoredByUserDate)
                            .replace("${scanned_placeholder}", administeredDrug.scannedNote(activity))
                            .replace("${user_placeholder}", administeredDrug.getEditedBy())
                            .replace("${date_placeholder}", dateTimeUtils.formatDateTime(administeredDrug.getEditedTS() * 1000L))
                    );
                } else if (administeredDrug.getScanned() >= 0){
                    holder.editedText.setText(administeredDrug.scannedNote(activity));
                } else {
                    // Cleared rather than left alone so a recycled row does not keep a stale note.
                    holder.editedText.setText("");
                }
            }
        }
    }

    // Helper method for dose label
    private String getDoseLabel(HorsePendingAdminDrug administeredDrug) {
        // Joins dose, unit and route with single spaces; for example dose "10", unit "ml" and
        // route "IV" give "10 ml IV".
        return String.format("%s %s %s",
                administeredDrug.formatDose(),
                administeredDrug.getUnit(),
                administeredDrug.getRoute()
        );
    }

    /**
     * Asks for confirmation before marking the record at position as deleted. The dialog cannot be
     * dismissed by back or an outside tap, the work runs from the button labelled yes, and cancel
     * does nothing.
     */
    public void deleteElement(final int position) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.equitrace)
                .setMessage(R.string.confirmDeleteTreatmentRecord)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The record is looked up when the user confirms, not when the dialog
                        // opens.
                        HorsePendingAdminDrug administeredDrug =  administeredDrugs.get(position);
                        // Mark drug as deleted
                        administeredDrug.setDeleted(1);
                        // Sync delete to HFM
                        if(HfmDB.getInstance().isEnabled()){
                            // HFM gets its own delete call here, only when HFM is enabled, so the
                            // following saveChanges passes false and does not also send a full
                            // treatment update.
                            HfmDB.getInstance().deleteTreatment(administeredDrug.treatmentId(), administeredDrug.getMicrochip());
                            HfmDB.getInstance().syncData();
                        }

                        // Also update drug on local db
                        saveChanges(administeredDrug, false);
                    }
                })
                .setPositiveButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Mirrors deleteElement but sets the deleted flag back to 0 and sends an undelete to HFM.
     */
    public void undeleteElement(final int position) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.equitrace)
                .setMessage(R.string.confirm_undelete_treatment_record)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HorsePendingAdminDrug administeredDrug =  administeredDrugs.get(position);
                        // Mark drug as not deleted
                        administeredDrug.setDeleted(0);

                        // Sync undelete to HFM
                        if(HfmDB.getInstance().isEnabled()){
                            // As with delete, the HFM undelete is sent here, so saveChanges is
                            // told not to push the full record.
                            HfmDB.getInstance().undeleteTreatment(administeredDrug.treatmentId(), administeredDrug.getMicrochip());
                            HfmDB.getInstance().syncData();
                        }

                        // Also update drug on local db
                        saveChanges(administeredDrug, false);
                    }
                })
                .setPositiveButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * All three actions end here. updateHfm is true only from the edit dialog, where HFM needs the
     * changed dose, route and time.
     */
    private void saveChanges(HorsePendingAdminDrug administeredDrug, boolean updateHfm) {
        // Sort administered drugs and update Db
        Collections.sort(administeredDrugs, new Comparator<HorsePendingAdminDrug>() {
            public int compare(HorsePendingAdminDrug o1, HorsePendingAdminDrug o2) {
                // Compares the second record to the first, which sorts by administeredTS
                // descending; for timestamps 100 and 200, the 200 record comes first.
                return o2.getAdministeredTS().compareTo(o1.getAdministeredTS());
            }
        });
        // Update drug on local database
        long currentTime = new Date().getTime() / 1000;
        // Editor name and the current time in seconds are stamped on every save. This nonzero
        // editedTS is what later makes onBindViewHolder show the edited or restored status line.
        administeredDrug.setEditedBy(UserDetails.getInstance().getName());
        administeredDrug.setEditedTS(currentTime);
        administeredDrug.setUpdated(currentTime);
        // Writes the record locally first, then starts a sync of local records.
        horseDrugDB.updateAdministeredDrug(administeredDrug, false);
        horseDrugDB.syncRecords(null);
        if (updateHfm){
            // Builds the HFM entry from the saved record, with the current user's name and the
            // record's treatment id.
            HfmEntry entry = new HfmEntry(administeredDrug.getMicrochip(), UserDetails.getInstance().getName(), 0L, administeredDrug.treatmentId(), administeredDrug);
            HfmDB.getInstance().updateTreatmentRecord(entry);
            HfmDB.getInstance().syncData();
        }
        // A full refresh is needed because the sort can move any row, not only the edited one.
        notifyDataSetChanged();
    }

    /**
     * The one-element arrays hold the edited time, amount and route. Anonymous listeners can
     * capture only effectively final locals, yet they must change these values. Each slot starts
     * from the record, so a field the user leaves alone is saved unchanged.
     */
    public void editElement(final int position) {
        final Double[] administeredAmount = new Double[1];
        final String[] administeredRoute = new String[1];
        final Long[] administeredTS = new Long[1];
        final HorsePendingAdminDrug administeredDrug = administeredDrugs.get(position);
        // The drug supplies the route choices for the spinner below.
        Drug drug = drugsDb.getDrugById(administeredDrug.getPk());

        administeredTS[0] = administeredDrug.getAdministeredTS();
        administeredAmount[0] = administeredDrug.getAmount();
        administeredRoute[0] = administeredDrug.getRoute();

        LayoutInflater adb = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a non-null root attaches the layout to that new LinearLayout, and the
        // findViewById calls below search that tree.
        View view = adb.inflate(R.layout.edit_treatment_record, new LinearLayout(activity));

        final AlertDialog alert = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .create();

        // Drug name
        TextView drugName = view.findViewById(R.id.drug_name);
        drugName.setText(administeredDrug.getName());

        // Administered date
        final EditText administeredDate = view.findViewById(R.id.administered_date);
        administeredDate.setText(dateTimeUtils.formatDateTime(administeredTS[0] * 1000L));
        // TYPE_NULL keeps the soft keyboard away, so the date can change only through the pickers.
        administeredDate.setInputType(InputType.TYPE_NULL);
        administeredDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get current date
                final Calendar c = Calendar.getInstance(Locale.ENGLISH);
                final int mDay = c.get(Calendar.DAY_OF_MONTH);
                final int mMonth = c.get(Calendar.MONTH);
                final int mYear = c.get(Calendar.YEAR);
                final int mHour = c.get(Calendar.HOUR_OF_DAY);
                final int mMinute = c.get(Calendar.MINUTE);

                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                                // Chosen after the date; the final false argument makes the time
                                // picker use a 12-hour clock.
                                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // clear() zeroes seconds and milliseconds before the
                                        // chosen fields are set in the default time zone. The
                                        // result is in milliseconds, shown as is and stored
                                        // divided by 1000.
                                        Calendar cal = Calendar.getInstance();
                                        cal.clear();
                                        cal.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                                        long treatmentTime = cal.getTime().getTime();

                                        administeredDate.setText(dateTimeUtils.formatDateTime(treatmentTime));
                                        administeredTS[0] = treatmentTime / 1000;
                                    }
                                }, mHour, mMinute, false).show();
                            }
                        }, mYear, mMonth, mDay);
                // Days after today cannot be picked.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });

        // dose unit
        TextView doseUnit = view.findViewById(R.id.dose_unit);
        doseUnit.setText(administeredDrug.getShortUnit());

        // dose
        final EditText doseEditText = view.findViewById(R.id.dose);
        doseEditText.setText(String.valueOf(administeredDrug.getAmount()));
        doseEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text that does not parse, such as an empty field or "abc", leaves the last
                    // valid amount in place.
                    administeredAmount[0] = Double.parseDouble(doseEditText.getText().toString());
                } catch (NumberFormatException ignored) { }
            }
        });

        // route
        final Spinner routeSpinner = view.findViewById(R.id.route);
        List<String> routeOptions = new ArrayList<>();
        // Up to three route choices are collected in order; null or empty routes are skipped.
        addRouteOptions(drug.getRoute1(), routeOptions);
        addRouteOptions(drug.getRoute2(), routeOptions);
        addRouteOptions(drug.getRoute3(), routeOptions);

        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, routeOptions);
        routeSpinner.setAdapter(adapter);
        String administeredDrugRoute = administeredDrug.getRoute();
        // A stored route that is not among the choices falls back to showing the first choice.
        if (routeOptions.contains(administeredDrugRoute))
            routeSpinner.setSelection(routeOptions.indexOf(administeredDrugRoute));
        else routeSpinner.setSelection(0);
        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                administeredRoute[0] = routeSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // confirm button
        View confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The original dose, unit, route and date are recorded as edit text only on the
                // first edit. They are built before the setters below so they capture the old
                // values, and later edits keep that first record.
                if(administeredDrug.getEdit() == null || administeredDrug.getEdit().isEmpty()){
                    String edit = activity.getString(R.string.previousTreatmentDose)
                            .replace("${dose}", String.valueOf(administeredDrug.getAmount()))
                            .replace("${dose_unit}", administeredDrug.getShortUnit())
                            .replace("${route}", administeredDrug.getRoute())
                            .replace("${date}", dateTimeUtils.formatDateTime(administeredDrug.getAdministeredTS() * 1000L));

                    administeredDrug.setEdit(edit);
                }
                // Copies the dialog's values into the record only on confirm; cancelling leaves
                // the record untouched.
                administeredDrug.setAdministeredTS(administeredTS[0]);
                administeredDrug.setAmount(administeredAmount[0]);
                administeredDrug.setRoute(administeredRoute[0]);
                // Update drug on database
                saveChanges(administeredDrug, true);
                // Closed after saveChanges has already refreshed the list.
                alert.dismiss();
            }
        });

        // cancel button
        View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        // Sizes the dialog to its content and centers it.
        Window window = alert.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        alert.show();
    }

    private void addRouteOptions(String route, List<String> routeOptions) {
        // Skips null and empty route names so the spinner shows no blank choices.
        if(route != null && ! route.isEmpty())
            routeOptions.add(route);
    }

    @Override
    public int getItemCount() {
        return administeredDrugs.size();
    }

    /**
     * Reports whether the row at position is marked deleted, using the same flag value of 1 that
     * onBindViewHolder checks.
     */
    public boolean itemIsDeleted(int position){
        HorsePendingAdminDrug administeredDrug =  administeredDrugs.get(position);
        return administeredDrug.getDeleted() == 1;
    }

    // ViewHolder with TextViews
    public static class AdministeredDrugViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder so binding does not search the row's views again.
         */
        public TextView administeredDate, administeredDrug, administeredDose, username, editedText;

        public AdministeredDrugViewHolder(@NonNull View itemView) {
            super(itemView);
            administeredDate = itemView.findViewById(R.id.administered_date);
            administeredDrug = itemView.findViewById(R.id.administered_drug);
            administeredDose = itemView.findViewById(R.id.administered_dose);
            username = itemView.findViewById(R.id.username);
            editedText = itemView.findViewById(R.id.edited_text);
        }
    }
}
