/*
 * Lists the items due for one horse in a RecyclerView and lets the user stop, give, backdate or
 * skip each one through confirmation dialogs. Each item is either a HorsePendingAdminDrug dose or
 * another Procedure. Binding wires per-row buttons. The dialog handlers write to HorseDrugDB,
 * NotesDB, HfmDB, ProcedureDB and ReproDB, then reload the list through updateList and notify the
 * GiveProcedureCallback. The drugsGiven set is shared across rows so an item already given is
 * ignored on a repeat tap. For vaccines, batch and expiry entered in a popup are held on the drug
 * object, saved to shared preferences only when the dose is given, and reused for that drug's rows
 * on the same day.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.utils.EquitraceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The list handed to the constructor is kept by reference, so updateList(String, boolean) clears
 * and refills the caller's own list object, while updateList(List) swaps in a new reference.
 */
public class DueProceduresAdapter extends RecyclerView.Adapter<com.melromex.equitrace.DueProceduresAdapter.ViewHolder> {

    /**
     * Set by the batch/expiry popup's OK and not reset anywhere in this class. While it is false,
     * onBindViewHolder pre-fills vaccine rows from a batch saved today. Once it is true, giveDrug
     * saves the drug's batch and expiry to preferences.
     */
    private boolean batchExpiryUpdated;
    /**
     * Pk of the drug whose batch and expiry storeLastBatchExpiryForDrug last saved. The next bind
     * of that drug's row shows its own values and sets this to -1, so the match fires once.
     */
    private int batchExpiryDrugUpdated;
    private GiveProcedureCallback callback; // Notified when a drug has been given or a procedure should be given

    private Activity activity;
    private AlertDialog alertPopup;
    /**
     * Backing data for getItemCount and every adapter position. It can mix HorsePendingAdminDrug
     * entries with plain Procedure entries, depending on which loader last filled it.
     */
    private List<Procedure> pendingDrugs;
    private HorseDrugDB horseDrugDB;
    private String administeredString;
    private String batchString;
    private String expiryString;
    private UserDetails userDetails;
    /**
     * Copied onto each administered drug record as 1 or 0 by giveDrug and givenAtDrug.
     */
    private boolean scanned;
    private HorseDB horseDB;
    /**
     * Keys from uniqueKey or uniqueEarlisetGivenKey, added once a give, backdate or skip is
     * confirmed, or once a procedure is handed off. The give and given-at buttons return early
     * when their key is already present. Keys are never removed here, so a recorded item stays
     * blocked for the adapter's lifetime.
     */
    private HashSet<Long> drugsGiven;
    private DateTimeUtils dateTimeUtils;
    private DrugsDB drugsDB;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView drugName;
        public TextView drugDose;
        public TextView drugRoute;
        public Button stopButton;
        public Button giveButton;
        public Button batchExpiryButton;
        public Button givenAtButton;

        public ViewHolder(View v) {
            super(v);
            drugName = v.findViewById(R.id.due_drug_name);
            drugDose = v.findViewById(R.id.due_drug_dose);
            drugRoute = v.findViewById(R.id.due_drug_route);
            stopButton = v.findViewById(R.id.stop_drug);
            giveButton = v.findViewById(R.id.give_drug);
            batchExpiryButton = v.findViewById(R.id.drug_batch_expiry);
            givenAtButton = v.findViewById(R.id.drug_given_at);

        }
    }

    /**
     * Caches the string resources and database singletons up front so binding and the dialog
     * handlers do not repeat the lookups. The list is stored as given, not copied.
     */
    public DueProceduresAdapter(Activity activity, AlertDialog alertPopup, List<Procedure> pendingDrugs, boolean scanned, GiveProcedureCallback callback) {
        this.activity = activity;
        this.alertPopup = alertPopup;
        this.pendingDrugs = pendingDrugs;
        horseDrugDB = HorseDrugDB.getInstance();
        administeredString = activity.getString(R.string.administered);
        batchString = activity.getString(R.string.batch);
        expiryString = activity.getString(R.string.expiry);
        userDetails = UserDetails.getInstance();
        this.scanned = scanned;
        horseDB = HorseDB.getInstance();
        this.callback = callback;
        this.drugsGiven = new HashSet<>();
        dateTimeUtils = new DateTimeUtils(activity);
        drugsDB = DrugsDB.getInstance(activity);

    }

    // Create new views (invoked by the layout manager)
    @Override
    public com.melromex.equitrace.DueProceduresAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.treatments_due_list_item, parent, false);
        com.melromex.equitrace.DueProceduresAdapter.ViewHolder vh = new com.melromex.equitrace.DueProceduresAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final com.melromex.equitrace.DueProceduresAdapter.ViewHolder holder, int position) {

        // - get element from your dataset at this position
        final Procedure pendingAdminDrug = pendingDrugs.get(position);

        // Drug rows get dose, route, stop and give controls, plus either vaccine batch controls or
        // given-at controls. Other procedures get only name, stop and give. Both branches set the
        // visibility of batchExpiryButton and givenAtButton, so a recycled row never keeps
        // controls from its previous item.
        if(pendingAdminDrug instanceof HorsePendingAdminDrug){
            if (pendingAdminDrug != null) {
                // - replace the contents of the view with that element
                holder.drugName.setText(pendingAdminDrug.getName());

                // Amount and unit are joined with a space using an English locale, e.g. amount 5
                // and unit ml show as "5 ml".
                holder.drugDose.setText(String.format(Locale.ENGLISH, "%s %s", ((HorsePendingAdminDrug) pendingAdminDrug).getAmount(), ((HorsePendingAdminDrug) pendingAdminDrug).getUnit()));
                holder.drugRoute.setText(((HorsePendingAdminDrug) pendingAdminDrug).getRoute());
                holder.stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The resource text contains a literal ${drug_placeholder} token, which is
                        // replaced with the dose label by plain string replacement, not by format
                        // specifiers.
                        String stopMessage = activity.getString(R.string.stopDrug).replace("${drug_placeholder}", AddDrugFragment.getDoseLabel((HorsePendingAdminDrug) pendingAdminDrug));

                        // The confirming action is wired to the negative slot labelled yes, and
                        // cancel to the positive slot. Because the dialog is not cancelable, the
                        // user must pick one of the two.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.stopThisDrug)
                                .setMessage(stopMessage)
                                .setCancelable(false)
                                .setNegativeButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // The stop note is written before the database stop,
                                                // while the drug's name and microchip are still at
                                                // hand. updateList then reloads the drugs due for
                                                // this horse, so the stopped drug drops out of the
                                                // list.
                                                addStoppedTreatmentNote((HorsePendingAdminDrug) pendingAdminDrug, 0);

                                                horseDrugDB.stopPendingDrug((HorsePendingAdminDrug) pendingAdminDrug);
                                                updateList(pendingAdminDrug.getMicrochip(), false);
                                                Toast.makeText(activity, activity.getString(R.string.changesSaved), Toast.LENGTH_LONG).show();
                                                if (callback != null) callback.drugGiven();
                                            }
                                        })
                                .setPositiveButton(R.string.cancel, null).create().show();

                    }
                });

                // LEVEL_2 and LEVEL_1 users cannot stop a drug. INVISIBLE hides the button but
                // keeps its space, so the row layout does not shift between user types.
                holder.stopButton.setVisibility(userDetails.getUserType() == User.LEVEL_2 || userDetails.getUserType() == User.LEVEL_1 ? View.INVISIBLE : View.VISIBLE);

                // giveDrug adds this key only when yes is pressed, so this guard stops a second
                // give after a confirmed one, not a second dialog.
                holder.giveButton.setOnClickListener(v -> {
                    if (drugsGiven.contains(pendingAdminDrug.uniqueKey()))
                        return; // only give one drug at a time in case user double tapped.
                    giveDrug((HorsePendingAdminDrug) pendingAdminDrug);
                });

                // Backdating uses its own key, uniqueEarlisetGivenKey, so recording the missed
                // earlier dose does not block giving the current dose, and vice versa.
                holder.givenAtButton.setOnClickListener(v -> {
                    if (drugsGiven.contains(((HorsePendingAdminDrug) pendingAdminDrug).uniqueEarlisetGivenKey()))
                        return; // only give one drug at a time in case user double tapped.
                    givenAtDrug((HorsePendingAdminDrug) pendingAdminDrug);
                });

                // The full drug record is fetched by pk on every bind so that the isVaccine test
                // below can pick the row layout.
                if(DrugsDB.getInstance(activity)!=null)
                    ((HorsePendingAdminDrug) pendingAdminDrug).setDrugObject(drugsDB.getDrugById(((HorsePendingAdminDrug) pendingAdminDrug).getPk()));

                // Vaccine rows always show the batch/expiry button and hide the given-at button,
                // so vaccines cannot be backdated from this list.
                if(((HorsePendingAdminDrug) pendingAdminDrug).getDrugObject()!=null && ((HorsePendingAdminDrug) pendingAdminDrug).getDrugObject().isVaccine()){
                    // This runs once right after a confirmed give has stored this drug's batch, so
                    // the row shows the batch and expiry the drug now carries.
                    if(batchExpiryUpdated && batchExpiryDrugUpdated == ((HorsePendingAdminDrug) pendingAdminDrug).getPk()) { // handle active update if batch updated for drug
                        holder.batchExpiryButton.setText(String.format(Locale.getDefault(), activity.getString(R.string.batch_expiry), ((HorsePendingAdminDrug) pendingAdminDrug).getBatch(), ((HorsePendingAdminDrug) pendingAdminDrug).getExpiry()));
                        batchExpiryDrugUpdated = -1;
                    }
                    // Until the popup has been used, a batch saved today for this drug's pk is
                    // shown and copied onto the drug, so a later give records it. For example, a
                    // batch saved this morning for pk 12 pre-fills every pk 12 row today, while
                    // one saved yesterday does not.
                    if(!batchExpiryUpdated && recentBatchAssignedToDrug((HorsePendingAdminDrug) pendingAdminDrug)){
                        holder.batchExpiryButton.setText(String.format(Locale.getDefault(), activity.getString(R.string.batch_expiry), lastBatchForDrug((HorsePendingAdminDrug) pendingAdminDrug), lastExpiryForDrug((HorsePendingAdminDrug) pendingAdminDrug)));
                        ((HorsePendingAdminDrug) pendingAdminDrug).setBatch(lastBatchForDrug((HorsePendingAdminDrug) pendingAdminDrug));
                        ((HorsePendingAdminDrug) pendingAdminDrug).setExpiry(lastExpiryForDrug((HorsePendingAdminDrug) pendingAdminDrug));
                    } else{
                        // With both batch and expiry empty, the row shows a prompt instead of an
                        // empty formatted pair.
                        if(((HorsePendingAdminDrug) pendingAdminDrug).getBatch().contentEquals("") && ((HorsePendingAdminDrug) pendingAdminDrug).getExpiry().contentEquals("")){
                            holder.batchExpiryButton.setText(R.string.change_batch_or_expiry);
                        } else {
                            holder.batchExpiryButton.setText(String.format(Locale.getDefault(), activity.getString(R.string.batch_expiry), ((HorsePendingAdminDrug) pendingAdminDrug).getBatch(), ((HorsePendingAdminDrug) pendingAdminDrug).getExpiry()));
                        }
                    }
                    holder.batchExpiryButton.setVisibility(View.VISIBLE);
                    holder.batchExpiryButton.setOnClickListener(view -> {
                        // The position is read at click time, not bind time, so the popup writes
                        // back to the slot the row occupies when it is tapped.
                        showBatchExpiryPopup(((HorsePendingAdminDrug) pendingAdminDrug), holder.getAdapterPosition());
                    });
                    holder.givenAtButton.setVisibility(View.GONE);
                } else {
                    // A positive earliestNextTreatment, in seconds and multiplied by 1000 for the
                    // millisecond date helpers, marks an earlier scheduled dose not yet recorded.
                    // The given-at button then shows that time: time only when it is today,
                    // otherwise day, month and time.
                    if(pendingAdminDrug.getEarliestNextTreatment()>0){
                        holder.batchExpiryButton.setVisibility(View.GONE);
                        holder.givenAtButton.setVisibility(View.VISIBLE);
                        holder.giveButton.setText(R.string.given_now);
                        if(DateUtils.isToday(pendingAdminDrug.getEarliestNextTreatment()*1000)){
                            holder.givenAtButton.setText(String.format(activity.getString(R.string.given_at_nl_x), dateTimeUtils.formatTime(pendingAdminDrug.getEarliestNextTreatment() * 1000)));
                        }else{
                            holder.givenAtButton.setText(String.format(activity.getString(R.string.given_at_nl_x), dateTimeUtils.formatDayMonthTime(pendingAdminDrug.getEarliestNextTreatment() * 1000)));
                        }
                        // Give now is enabled and green only when isOnlyLastTreatmentMissed is
                        // true. Otherwise it is disabled and grey, leaving given-at as the only
                        // action on the row.
                        holder.giveButton.setEnabled(pendingAdminDrug.isOnlyLastTreatmentMissed());
                        holder.giveButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(pendingAdminDrug.isOnlyLastTreatmentMissed() ? R.color.givenButton : R.color.lightGrey)));
                    } else {
                        // Enabled state and tint are restored here because a recycled row may have
                        // been disabled and greyed by the branch above.
                        holder.giveButton.setText(R.string.given);
                        holder.giveButton.setEnabled(true);
                        holder.giveButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.givenButton)));
                        holder.batchExpiryButton.setVisibility(View.GONE);
                        holder.givenAtButton.setVisibility(View.GONE);
                    }

                }

            }
        } else if (pendingAdminDrug != null) {
            // - replace the contents of the view with that element
            holder.drugName.setText(pendingAdminDrug.getName());

            // The procedure's name is put into the localized question with a format specifier,
            // unlike the drug branch's token replacement.
            holder.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String stopMessage = String.format(Locale.getDefault(), activity.getString(R.string.do_you_want_to_stop_the_x_procedure), pendingAdminDrug.getName());

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.stop_this_procedure)
                            .setMessage(stopMessage)
                            .setCancelable(false)
                            .setNegativeButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            addStoppedProcedureNote(pendingAdminDrug);

                                            // The procedure row is removed from the list directly
                                            // instead of being reloaded through updateList.
                                            ProcedureDB.getInstance().stopPendingProcedure(pendingAdminDrug);
                                            pendingDrugs.remove(holder.getAdapterPosition());
                                            notifyItemRemoved(holder.getAdapterPosition());
                                            Toast.makeText(activity, activity.getString(R.string.changesSaved), Toast.LENGTH_LONG).show();
                                            if (callback != null) callback.drugGiven();
                                        }
                                    })
                            .setPositiveButton(R.string.cancel, null).create().show();

                }
            });

            // LEVEL_2 and LEVEL_1 users cannot stop a procedure, the same rule as for drug rows.
            holder.stopButton.setVisibility(userDetails.getUserType() == User.LEVEL_2 || userDetails.getUserType() == User.LEVEL_1 ? View.INVISIBLE : View.VISIBLE);

            // Procedures open no dialog here. giveProcedure marks the key and hands the procedure
            // to the callback, which does the actual giving.
            holder.giveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drugsGiven.contains(pendingAdminDrug.uniqueKey())){
                        return; // only give one drug at a time in case user double tapped.
                    }
                    giveProcedure(pendingAdminDrug);
                }
            });

            // Procedure rows never use the batch or given-at controls.
            holder.batchExpiryButton.setVisibility(View.GONE);
            holder.givenAtButton.setVisibility(View.GONE);
        }
    }

    /**
     * Pre-fills the popup from the drug, lets the expiry field open a date picker, and on OK
     * writes both values onto the drug object and rebinds the row. Nothing reaches preferences
     * until giveDrug confirms a give.
     */
    private void showBatchExpiryPopup(final HorsePendingAdminDrug drug, final int position) {

        LayoutInflater popupInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, this inflate overload attaches the layout to the new LinearLayout
        // and returns that LinearLayout, which becomes the dialog's view. findViewById then finds
        // the fields among its children.
        final View layout = popupInflater.inflate(R.layout.batch_expiry_popup, new LinearLayout(activity));
        final EditText batchInput = (EditText) layout.findViewById(R.id.batch_number);
        final EditText expiryInput = (EditText) layout.findViewById(R.id.expiry_date);
        batchInput.setText(drug.getBatch());
        expiryInput.setText(drug.getExpiry());

        expiryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day, month, year;
                // The picker always opens on today's date, not on the date already in the expiry
                // field.
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                month = calendar.get(Calendar.MONTH);
                year = calendar.get(Calendar.YEAR);
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // clear() zeroes the time fields so the result is local midnight of the
                        // chosen day. DatePicker months are 0-based like Calendar's, so picking 3
                        // March passes month 2 straight through.
                        Calendar calendar = Calendar.getInstance();
                        calendar.clear();
                        calendar.set(year, month, dayOfMonth);
                        expiryInput.setText(dateTimeUtils.formatFullDate(calendar.getTime().getTime()));
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        // The only button is OK, and the dialog cannot be cancelled, so every close commits
        // whatever is in the two fields, even if unchanged.
        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AlertLightGreyBackground)
                .setTitle(R.string.batchNumberExpiryDate)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        drug.setBatch(batchInput.getText().toString());
                        drug.setExpiry(expiryInput.getText().toString());
                        // The same object is put back in its slot. notifyItemChanged rebinds the
                        // row, and with batchExpiryUpdated now true, that bind shows the drug's
                        // own batch and expiry.
                        pendingDrugs.set(position, drug);
                        batchExpiryUpdated = true;
                        notifyItemChanged(position);
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Builds a standard note naming the stopped drug, timestamped now in epoch seconds. It is
     * stored locally, then a sync is started for this horse's microchip only. productionNoteType
     * is passed into the Note as given.
     */
    private void addStoppedTreatmentNote(HorsePendingAdminDrug drug, int productionNoteType) {

        String stoppedMessage = String.format(Locale.getDefault(), activity.getString(R.string.drug_treatment_stopped), drug.getName());

        UserDetails userDetails = UserDetails.getInstance();
        String microchip = drug.getMicrochip();
        Note note = new Note(microchip, stoppedMessage, userDetails.getName(), System.currentTimeMillis() / 1000, false, productionNoteType, 0, null, 0, 0, NoteCategory.STANDARD_NOTE);
        NotesDB.getInstance().addToLocalDB(activity, note, 0);
        NotesDB.getInstance().syncNotes(Collections.singletonList(microchip));

    }

    /**
     * Same as the treatment note but for any Procedure, with the note type fixed at 0.
     */
    private void addStoppedProcedureNote(Procedure procedure) {

        String stoppedMessage = String.format(Locale.getDefault(), activity.getString(R.string.drug_treatment_stopped), procedure.getName());

        UserDetails userDetails = UserDetails.getInstance();
        String microchip = procedure.getMicrochip();
        Note note = new Note(microchip, stoppedMessage, userDetails.getName(), System.currentTimeMillis() / 1000, false, 0, 0, null, 0, 0, NoteCategory.STANDARD_NOTE);
        NotesDB.getInstance().addToLocalDB(activity, note, 0);
        NotesDB.getInstance().syncNotes(Collections.singletonList(microchip));

    }

    /**
     * After confirmation, the steps are: save an edited batch, mark the key, advance the pending
     * drug and store it, then reuse the same object as the administered record. That record is
     * inserted and synced, and a note is linked to its id. Finally the list reloads, an Hfm entry
     * and any repro change are written, and the callback fires.
     */
    public void giveDrug(HorsePendingAdminDrug pendingAdminDrug) {

        // For example, name "Bute" with dose label "2 g" gives "Bute 2 g".
        String doseLabel = String.format(Locale.ENGLISH, "%s %s", pendingAdminDrug.getName(), AddDrugFragment.getDoseLabel(pendingAdminDrug));
        String giveMessage = activity.getString(R.string.giveNowDrug).replace("${drug_placeholder}", doseLabel);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.administerDrug)
                .setMessage(giveMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                long createdTS = System.currentTimeMillis() / 1000;

                                // Only a batch edited in the popup is saved, so the same-day
                                // pre-fill always comes from a batch that was actually given.
                                if (batchExpiryUpdated) { // store batch and expiry now we've successfully given it
                                    storeLastBatchExpiryForDrug(pendingAdminDrug, pendingAdminDrug.getBatch(), pendingAdminDrug.getExpiry());
                                }

                                // Read before any of the setters below change the drug.
                                long pk = pendingAdminDrug.treatmentId(); // record id used to generate Hfm entry
                                drugsGiven.add(pendingAdminDrug.uniqueKey()); // set giving of drug in progress
                                pendingAdminDrug.setLastGiven(createdTS); // record right now as last given for drug
                                pendingAdminDrug.setUpdated(createdTS); // note that record has been updated locally
                                pendingAdminDrug.setUser(userDetails.getName()); // note current user to take drug
                                // givenAtDrug appends the backdated marker. It is removed here so
                                // a dose given on time does not carry it.
                                if(pendingAdminDrug.getNotes().contains(activity.getString(R.string.brackets_backdated))) // remove backdated from version actually given at right time
                                    pendingAdminDrug.setNotes(pendingAdminDrug.getNotes().replace(activity.getString(R.string.brackets_backdated),"").trim());
                                // The pending drug is stored before scanned, HISA id, ts and
                                // location are set, so those fields reach only the administered
                                // record inserted below.
                                horseDrugDB.updatePendingDrug(pendingAdminDrug, false); // update drug details in database
                                pendingAdminDrug.setScanned(scanned ? 1 : 0); // note how chip was entered
                                Horse horse = horseDB.getSearchableHorse(pendingAdminDrug.getMicrochip()); // lookup to find associated HISA ID
                                pendingAdminDrug.setHorseHisaId(horse.getHisaID());// set HISA ID to the drug record

                                pendingAdminDrug.setTs(createdTS); // note that drug record has been created right now
                                pendingAdminDrug.setLatitude((float) ScannerManager.getInstance().privacyLatitude());
                                pendingAdminDrug.setLongitude((float) ScannerManager.getInstance().privacyLongitude());

                                // The returned id is passed to saveNoteToDB, which links the note
                                // to this administered record.
                                long noteId = horseDrugDB.insertAdministeredHorseDrug(pendingAdminDrug, false); // save administered drug record in database
                                horseDrugDB.syncRecords(null);

                                saveNoteToDB(pendingAdminDrug, noteId);

                                // Reloading rebinds all rows, and with storeLastBatchExpiryForDrug
                                // having run, the edited drug's row shows its stored batch.
                                updateList(pendingAdminDrug.getMicrochip(), false);

                                // The Hfm entry uses the treatment id read before the updates and
                                // the same createdTS as the administered record.
                                HfmEntry hfmEntry = new HfmEntry(pendingAdminDrug.getMicrochip(), UserDetails.getInstance().getName(), createdTS, pk, pendingAdminDrug);
                                HfmDB hfmDB = HfmDB.getInstance();
                                hfmDB.addToLocalDB(hfmEntry, -1, UserDetails.getInstance().getFarmCode());
                                hfmDB.syncData();

                                // Drugs flagged isNotOvulatedDrug mark the mare as not ovulated,
                                // but only when ReproDB has mare data for this microchip.
                                if(pendingAdminDrug.isNotOvulatedDrug()){
                                    ReproDB reproDB = ReproDB.getInstance();
                                    if(reproDB.mareDataForHorse(pendingAdminDrug.getMicrochip(), HorseDB.getInstance(), HorseDrugDB.getInstance())!=null)
                                        reproDB.setMareNotOvulated(pendingAdminDrug.getMicrochip());
                                }

                                Toast.makeText(activity, activity.getString(R.string.changesSaved), Toast.LENGTH_LONG).show();
                                if (callback != null) callback.drugGiven();
                            }
                        })
                .setPositiveButton(R.string.cancel, null).create().show();
    }

    /**
     * Handles the earlier missed dose at its scheduled time, earliestNextTreatment, in epoch
     * seconds. Yes inserts a backdated administered record with its note, Hfm entry and repro
     * update. Skipped only moves lastGiven forward. Cancel changes nothing.
     */
    public void givenAtDrug(HorsePendingAdminDrug pendingAdminDrug) {

        String doseLabel = String.format(Locale.ENGLISH, "%s %s", pendingAdminDrug.getName(), AddDrugFragment.getDoseLabel(pendingAdminDrug));
        // Uses the same today-or-other-day time formatting as the row's given-at button, so the
        // dialog shows the time the user tapped.
        String timeString = DateUtils.isToday(pendingAdminDrug.getEarliestNextTreatment()*1000) ? dateTimeUtils.formatTime(pendingAdminDrug.getEarliestNextTreatment()*1000) : dateTimeUtils.formatDayMonthTime(pendingAdminDrug.getEarliestNextTreatment()*1000);
        String givenAtMessage = String.format(activity.getString(R.string.record_drug_given_at), doseLabel, timeString);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.record_previous_dose)
                .setMessage(givenAtMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.yes,
                        (dialog, id) -> {
                            // The scheduled time, not now, is used for lastGiven, the record ts
                            // and the Hfm entry. Only the updated field takes the current time.
                            long createdTS = pendingAdminDrug.getEarliestNextTreatment();

                            long pk = pendingAdminDrug.treatmentId(); // record id used to generate Hfm entry
                            drugsGiven.add(pendingAdminDrug.uniqueEarlisetGivenKey()); // set giving of drug in progress
                            pendingAdminDrug.setLastGiven(createdTS); // record the scheduled time as last given for drug
                            pendingAdminDrug.setUpdated(System.currentTimeMillis() / 1000); // note that record has been updated locally now
                            pendingAdminDrug.setUser(userDetails.getName()); // note current user to take drug
                            // The marker is appended only when absent, so repeated backdating
                            // never stacks it. giveDrug strips it again on an on-time give.
                            if(!pendingAdminDrug.getNotes().contains(activity.getString(R.string.brackets_backdated))) {// mark this version as backdated
                                pendingAdminDrug.setNotes(pendingAdminDrug.getNotes().concat(" " + activity.getString(R.string.brackets_backdated)));
                            }
                            horseDrugDB.updatePendingDrug(pendingAdminDrug, false); // update drug details in database
                            pendingAdminDrug.setScanned(scanned ? 1 : 0); // note how chip was entered
                            Horse horse = horseDB.getSearchableHorse(pendingAdminDrug.getMicrochip()); // lookup to find associated HISA ID
                            pendingAdminDrug.setHorseHisaId(horse.getHisaID());// set HISA ID to the drug record

                            pendingAdminDrug.setTs(createdTS); // note that drug record was created at the scheduled time
                            pendingAdminDrug.setLatitude((float) ScannerManager.getInstance().privacyLatitude());
                            pendingAdminDrug.setLongitude((float) ScannerManager.getInstance().privacyLongitude());

                            long noteId = horseDrugDB.insertAdministeredHorseDrug(pendingAdminDrug, false); // save administered drug record in database
                            // Unlike giveDrug, no syncRecords call is made before the note is
                            // saved.
                            saveBackdatedNoteToDB(pendingAdminDrug, noteId);

                            updateList(pendingAdminDrug.getMicrochip(), false);

                            HfmEntry hfmEntry = new HfmEntry(pendingAdminDrug.getMicrochip(), UserDetails.getInstance().getName(), createdTS, pk, pendingAdminDrug);
                            HfmDB hfmDB = HfmDB.getInstance();
                            hfmDB.addToLocalDB(hfmEntry, -1, UserDetails.getInstance().getFarmCode());
                            hfmDB.syncData();

                            if(pendingAdminDrug.isNotOvulatedDrug()){
                                ReproDB reproDB = ReproDB.getInstance();
                                if(reproDB.mareDataForHorse(pendingAdminDrug.getMicrochip(), HorseDB.getInstance(), HorseDrugDB.getInstance())!=null)
                                    reproDB.setMareNotOvulated(pendingAdminDrug.getMicrochip());
                            }

                            Toast.makeText(activity, activity.getString(R.string.changesSaved), Toast.LENGTH_LONG).show();
                            if (callback != null) callback.drugGiven();
                        })
                .setNeutralButton(R.string.skipped,
                        (dialog, id) -> {
                            // Skipping writes no administered record, note or Hfm entry and does
                            // not notify the callback. It only advances the pending drug so the
                            // missed dose stops being due, with updated set to the scheduled time.
                            long createdTS = pendingAdminDrug.getEarliestNextTreatment();
                            drugsGiven.add(pendingAdminDrug.uniqueEarlisetGivenKey()); // set giving of drug in progress
                            pendingAdminDrug.setLastGiven(createdTS); // record the scheduled time as last given for drug
                            pendingAdminDrug.setUpdated(createdTS); // note that record has been updated locally
                            pendingAdminDrug.setUser(userDetails.getName()); // note current user to take drug
                            horseDrugDB.updatePendingDrug(pendingAdminDrug, false); // update drug details in database
                            updateList(pendingAdminDrug.getMicrochip(), false);
                        }
                )
                .setPositiveButton(R.string.cancel, null).create().show();
    }


    /**
     * The key is added before the callback runs, so a repeat tap on the give button is ignored
     * even while the callback's own flow is still open.
     */
    public void giveProcedure(Procedure procedure) {
        drugsGiven.add(procedure.uniqueKey());
        if(callback!=null)
            callback.giveProcedure(procedure);
    }

    /**
     * Reloads the due items for one microchip into the existing list: true takes all procedures
     * due now from ProcedureDB, false takes only drugs due now from horseDrugDB. Every call in
     * this class passes false, so after any stop, give or skip the list holds drugs only.
     */
    public void updateList(String microchip, boolean showAllProcedures) {

        if(showAllProcedures){
            ArrayList<Procedure> pendingProcedures = ProcedureDB.getInstance().getProceduresDueNow(microchip);
            pendingDrugs.clear();
            pendingDrugs.addAll(pendingProcedures);
        } else {

            List<HorsePendingAdminDrug> pendingAdminDrugs = horseDrugDB.drugsDueNow(microchip);
            pendingDrugs.clear();
            pendingDrugs.addAll(pendingAdminDrugs);
        }


        // A full refresh is used because every entry may have changed or moved.
        notifyDataSetChanged();
    }

    /**
     * Reads the "LastBatchExpiryTS-<pk>" time in epoch seconds, with 0 when nothing is stored, and
     * checks whether it falls on the same day as now.
     */
    private boolean recentBatchAssignedToDrug(HorsePendingAdminDrug drug) {
        long batchSetTS = PreferenceManager.getDefaultSharedPreferences(activity).getLong(String.format(Locale.getDefault(), "LastBatchExpiryTS-%d", drug.getPk()),0);
        return EquitraceUtils.isSameDay(batchSetTS, System.currentTimeMillis()/1000);
    }

    /**
     * Returns an empty string when no batch has been stored for this pk.
     */
    private String lastBatchForDrug(HorsePendingAdminDrug drug) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(String.format(Locale.getDefault(), "LastBatch-%d", drug.getPk()),"");
    }

    /**
     * Returns an empty string when no expiry has been stored for this pk.
     */
    private String lastExpiryForDrug(HorsePendingAdminDrug drug) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(String.format(Locale.getDefault(), "LastExpiry-%d", drug.getPk()),"");
    }

    /**
     * Saves batch, expiry and the current time in seconds under three keys built from the drug's
     * pk. apply() writes to disk in the background. Setting batchExpiryDrugUpdated makes the next
     * bind of this drug show the stored values.
     */
    private void storeLastBatchExpiryForDrug(HorsePendingAdminDrug drug, String batch, String expiry) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.putString(String.format(Locale.getDefault(), "LastBatch-%d", drug.getPk()), batch);
        e.putString(String.format(Locale.getDefault(), "LastExpiry-%d", drug.getPk()), expiry);
        e.putLong(String.format(Locale.getDefault(), "LastBatchExpiryTS-%d", drug.getPk()), System.currentTimeMillis()/1000);
        e.apply();
        batchExpiryDrugUpdated = drug.getPk();
    }

    /**
     * Adopts the caller's list as the new backing list, without copying, and redraws every row.
     */
    public void updateList(List<Procedure> proceduresDueNow) {
        pendingDrugs = proceduresDueNow;
        notifyDataSetChanged();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts every entry in the backing list, drugs and other procedures alike.
        return pendingDrugs.size();
    }

    /**
     * drugGiven fires after a confirmed stop, give or backdate. giveProcedure receives non-drug
     * procedures, which this adapter does not record itself.
     */
    public interface GiveProcedureCallback {
        void drugGiven();
        void giveProcedure(Procedure procedure);
    }

    /**
     * On-time variant, timestamped with the current time.
     */
    private void saveNoteToDB(HorsePendingAdminDrug pendingAdminDrug, long noteId) {
        saveNoteToDB(pendingAdminDrug, noteId, false);
    }

    /**
     * Backdated variant, used by givenAtDrug.
     */
    private void saveBackdatedNoteToDB(HorsePendingAdminDrug pendingAdminDrug, long noteId) {
        saveNoteToDB(pendingAdminDrug, noteId, true);
    }

    /**
     * The note text comes from the drug together with its DrugsDB record. When that text is empty,
     * no note is stored or synced. Otherwise the note carries noteId, is added locally, and a sync
     * is started for the horse's microchip.
     */
    private void saveNoteToDB(HorsePendingAdminDrug pendingAdminDrug, long noteId, boolean isBackdated) {
        NotesDB db = NotesDB.getInstance();
        long ts = isBackdated ? noteId : System.currentTimeMillis() / 1000;

        String noteText = pendingAdminDrug.noteString(DrugsDB.getInstance(null).getDrugById(pendingAdminDrug.getPk()));

        if (!noteText.isEmpty()) {
            String microchip = pendingAdminDrug.getMicrochip();
            Note note = new Note(microchip, noteText, UserDetails.getInstance().getName(), ts, false, noteId, 0, null, 0, 0);
            db.addToLocalDB(activity, note, 0);
            db.syncNotes(Collections.singletonList(microchip));
        }
    }
}
