/*
 * Shows the drugs due now for one horse in a RecyclerView that sits inside a popup dialog, with
 * name, dose and route on each row. Each row also has Stop and Give buttons. Stopping asks for
 * confirmation, writes a "treatment stopped" note, stops the pending drug and reloads the list.
 * Giving asks for confirmation and then does several things: it stamps the pending drug with a
 * time and user, records an administered copy, saves a note and an HFM entry, syncs them, and may
 * flag the mare as not ovulated. Both actions finish by re-querying the due drugs through
 * `updateList(String)`, which replaces `pendingDrugs` and closes the popup once nothing is left.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.repro.db.ReproDB;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DueDrugsAdapter extends RecyclerView.Adapter<DueDrugsAdapter.ViewHolder> {
    private List<HorsePendingAdminDrug> pendingDrugs;
    private HorseDrugDB horseDrugDB;
    private Activity activity;
    /**
     * Dialog that hosts this list; `updateList` dismisses it when the reloaded list comes back
     * empty.
     */
    private AlertDialog alertPopup;
    private String administeredString;
    private String batchString;
    private String expiryString;
    private UserDetails userDetails;
    /**
     * Stored on every administered record as 1 or 0 by `giveDrug`.
     */
    private boolean scanned;
    private HorseDB horseDB;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView drugName;
        public TextView drugDose;
        public TextView drugRoute;
        public Button stopButton;
        public Button giveButton;

        public ViewHolder(View itemView) {
            super(itemView);
            drugName = itemView.findViewById(R.id.due_drug_name);
            drugDose = itemView.findViewById(R.id.due_drug_dose);
            drugRoute = itemView.findViewById(R.id.due_drug_route);
            stopButton = itemView.findViewById(R.id.stop_drug);
            giveButton = itemView.findViewById(R.id.give_drug);
        }
    }

    public DueDrugsAdapter(Activity activity, AlertDialog alertPopup, List<HorsePendingAdminDrug> pendingDrugs, boolean scanned) {
        this.activity = activity;
        this.alertPopup = alertPopup;
        this.pendingDrugs = pendingDrugs;
        this.horseDrugDB = HorseDrugDB.getInstance();
        this.administeredString = activity.getString(R.string.administered);
        this.batchString = activity.getString(R.string.batch);
        this.expiryString = activity.getString(R.string.expiry);
        this.userDetails = UserDetails.getInstance();
        this.scanned = scanned;
        this.horseDB = HorseDB.getInstance();
    }

    @Override
    public DueDrugsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(activity).inflate(R.layout.treatments_due_list_item, parent, false);
        return new ViewHolder(rowView);
    }


    private void addStoppedTreatmentNote(HorsePendingAdminDrug drug,
                                         int clientType) {
        // The drug name fills the localized "stopped" template with the default locale; the note's
        // timestamp below is in seconds, not milliseconds.
        String noteText = String.format(Locale.getDefault(), activity.getString(R.string.drug_treatment_stopped), drug.getName());
        UserDetails userDetails = UserDetails.getInstance();
        Note note = new Note(drug.getMicrochip(), noteText, userDetails.getName(), System.currentTimeMillis() / 1000,
            false, clientType, 0L,
            null, 0, 0, NoteCategory.STANDARD_NOTE);
        NotesDB.getInstance().addToLocalDB(activity, note, 0);
        // Syncs notes only for this horse's microchip.
        NotesDB.getInstance().syncNotes(Collections.singletonList(drug.getMicrochip()));
    }

    @Override
    public void onBindViewHolder(DueDrugsAdapter.ViewHolder holder, int position) {
        final HorsePendingAdminDrug pendingAdminDrug = pendingDrugs.get(position);
        if (pendingAdminDrug != null) {
            holder.drugName.setText(pendingAdminDrug.getName());
            // Amount and unit joined by a space with an English locale, e.g. amount 10 and unit
            // "ml" give "10 ml".
            holder.drugDose.setText(String.format(Locale.ENGLISH, "%s %s", pendingAdminDrug.getAmount(), pendingAdminDrug.getUnit()));
            holder.drugRoute.setText(pendingAdminDrug.getRoute());
            holder.stopButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     String confirmPlaceholderdText = activity.getString(R.string.stopDrug).replace("${drug_placeholder}", AddDrugFragment.getDoseLabel(pendingAdminDrug));
                     new AlertDialog.Builder(activity)
                     // Specifying a listener allows you to take an action before dismissing the dialog.
                     // The dialog is automatically dismissed when a dialog button is clicked.
                     .setTitle(R.string.stopThisDrug)
                     .setMessage(confirmPlaceholderdText)
                     .setCancelable(false)
                     .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             // The note is saved first, then the drug is stopped, then the list is
                             // reloaded from the database so the stopped drug drops out; if it was
                             // the last one, the popup closes.
                             addStoppedTreatmentNote(pendingAdminDrug, 0);
                             horseDrugDB.stopPendingDrug(pendingAdminDrug);
                             updateList(pendingAdminDrug.getMicrochip());
                             Toast.makeText(activity, activity.getString(R.string.changesSaved),
                                     Toast.LENGTH_LONG).show();
                         }
                     })
                     .setPositiveButton(R.string.cancel, null)
                     .create().show();
                 }
            });


                // Level 1 and level 2 users cannot stop a drug; INVISIBLE rather than GONE keeps
                // the row layout from shifting.
                holder.stopButton.setVisibility(
                    (userDetails.getUserType() == User.LEVEL_2
                            || userDetails.getUserType() == User.LEVEL_1)
                        ? View.INVISIBLE
                        : View.VISIBLE);
            holder.giveButton.setOnClickListener(
                v -> giveDrug(pendingAdminDrug));

        }
    }

    /**
     * Confirms, then records the pending drug as given now; can be called from outside the row
     * buttons with any pending drug.
     */
    public void giveDrug(HorsePendingAdminDrug pendingAdminDrug) {
        String drugDose = String.format(Locale.ENGLISH, "%s %s", pendingAdminDrug.getName(), AddDrugFragment.getDoseLabel(pendingAdminDrug));
        String confirmPlaceholderdText = activity.getString(R.string.giveNowDrug).replace("${drug_placeholder}", drugDose);
        new AlertDialog.Builder(activity)
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setTitle(R.string.administerDrug)
                .setMessage(confirmPlaceholderdText)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Despite its name this holds seconds, and the same value is used for
                        // lastGiven, updated, ts and the HFM entry so all records share one time.
                        long millis = System.currentTimeMillis() / 1000;
                        pendingAdminDrug.setLastGiven(millis);
                        pendingAdminDrug.setUpdated(millis);
                        pendingAdminDrug.setUser(userDetails.getName());
                        // The pending record is saved with its new lastGiven first; the same
                        // object is then tagged with scanned, HISA id and ts and inserted as the
                        // administered record.
                        horseDrugDB.updatePendingDrug(pendingAdminDrug, false);
                        pendingAdminDrug.setScanned(scanned ? 1 : 0);
                        Horse horse = horseDB.getSearchableHorse(pendingAdminDrug.getMicrochip());
                        pendingAdminDrug.setHorseHisaId(horse.getHisaID());
                        pendingAdminDrug.setTs(millis);
                        // The returned id of the administered record is passed on to both the note
                        // and the HFM entry.
                        final long drugId = horseDrugDB.insertAdministeredHorseDrug(pendingAdminDrug, false);
                        horseDrugDB.syncRecords(null);
                        saveNoteToDB(pendingAdminDrug, drugId);
                        // Reloading here may dismiss the popup before the remaining saves run; the
                        // dialog callback still completes.
                        updateList(pendingAdminDrug.getMicrochip());

                        HfmEntry hfmEntry = new HfmEntry(pendingAdminDrug.getMicrochip(), UserDetails.getInstance().getName(), millis, drugId, pendingAdminDrug);

                        HfmDB hfmDB = HfmDB.getInstance();
                        hfmDB.addToLocalDB(hfmEntry, -1, UserDetails.getInstance().getFarmCode());
                        hfmDB.syncData();

                        // Only drugs flagged as not-ovulated drugs change repro state, and only
                        // when ReproDB has mare data for this microchip.
                        if (pendingAdminDrug.isNotOvulatedDrug()) {
                            ReproDB reproDB = ReproDB.getInstance();
                            if (reproDB.mareDataForHorse(pendingAdminDrug.getMicrochip(), HorseDB.getInstance(), HorseDrugDB.getInstance()) != null) {
                                reproDB.setMareNotOvulated(pendingAdminDrug.getMicrochip());
                            }
                        }

                        Toast.makeText(activity, activity.getString(R.string.changesSaved),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setPositiveButton(R.string.cancel, null)
                .create().show();
    }


    /**
     * Re-queries the due drugs for the horse rather than editing the list in place, so any change
     * in the database is reflected; an empty result closes the popup instead of showing an empty
     * list.
     */
    public void updateList(String microchip) {
        this.pendingDrugs = horseDrugDB.drugsDueNow(microchip);
        if (pendingDrugs.isEmpty()) {
            // If list of due drugs is now empty, dismiss popup
            alertPopup.dismiss();
        } else {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Use when drugs get updated
     * @param drugs updated list
     */
    public void updateList(List<HorsePendingAdminDrug> drugs) {
        // Used as given with no copy; `getItemCount` reads it directly, so it must not be null.
        this.pendingDrugs = drugs;
        if (pendingDrugs.isEmpty()) {
            // If list of due drugs is now empty, dismiss popup
            alertPopup.dismiss();
        } else {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return pendingDrugs.size();
    }

    /**
     * Builds the note text from the pending drug and its catalogue entry looked up by pk; empty
     * text means no note is saved or synced.
     */
    private void saveNoteToDB(HorsePendingAdminDrug pendingAdminDrug, long drugId) {
        NotesDB notesDB = NotesDB.getInstance();
        long millis = System.currentTimeMillis() / 1000;
        String note_text = pendingAdminDrug.noteString(DrugsDB.getInstance(null).getDrugById(pendingAdminDrug.getPk()));

        if (!note_text.isEmpty()) {
            String microchip = pendingAdminDrug.getMicrochip();
            Note note = new Note(microchip, note_text, UserDetails.getInstance()
                    .getName(), millis, false, drugId, 0L, null, 0, 0);
            notesDB.addToLocalDB(activity, note, 0);
            notesDB.syncNotes(Collections.singletonList(microchip));
        }
    }
}
