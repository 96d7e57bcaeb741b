/*
 * Lets the user wipe one local data store at a time and download it again, while showing how many
 * records in each store are still unsynced. Each button opens a confirmation dialog. OK runs a
 * delete method, which shows a shared blocking progress dialog, clears the store and starts its
 * sync. The store's delegate callback then shows a result dialog, closes the progress dialog and
 * calls refreshUI, which reruns updateUI on the UI thread so each button's count and colour match
 * the new state. HFM and documents pass no callback, so their progress dialog closes when the user
 * taps OK on a notice shown right after the sync call returns.
 */
package com.melromex.equitrace;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.db.ReproDBDelegate;

import java.util.ArrayList;
import java.util.Locale;

public class ResetDBsActivity extends AppCompatActivity {
	/**
	 * Each button starts a reset and also shows its store's status, because updateUI rewrites its
	 * text and background colour.
	 */
	private Button horsesButton;
	private Button treatmentsButton;
	private Button proceduresButton;
	private Button reproButton;
	private Button notesButton;
	private Button scansButton;
	private Button weightsButton;
	private Button hfmButton;
	private Button documentsButton;

	/**
	 * Static, so the reference is shared by every instance of this activity. It is set by
	 * showProgressDialog and nulled by cancelProgressDialog, and null means there is no dialog to
	 * close.
	 */
	private static ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_dbs);
		// Must follow setContentView so that findViewById finds the inflated views. The button
		// fields it fills are read by updateUI from onResume, which runs after onCreate, so they
		// are non-null by then.
		setupScreen();
	}

	private void setupScreen() {
		horsesButton = findViewById(R.id.sync_horses_button);
		horsesButton.setOnClickListener(v -> horsesPressed());
		treatmentsButton = findViewById(R.id.sync_treatments_button);
		treatmentsButton.setOnClickListener(v -> treatmentsPressed());
		reproButton = findViewById(R.id.sync_repro_button);
		reproButton.setOnClickListener(v -> reproPressed());
		proceduresButton = findViewById(R.id.sync_procedures_button);
		proceduresButton.setOnClickListener(v -> proceduresPressed());
		notesButton = findViewById(R.id.sync_notes_button);
		notesButton.setOnClickListener(v -> notesPressed());
		scansButton = findViewById(R.id.sync_scans_button);
		scansButton.setOnClickListener(v -> scansPressed());
		weightsButton = findViewById(R.id.sync_weights_button);
		weightsButton.setOnClickListener(v -> weightsPressed());
		hfmButton = findViewById(R.id.sync_hfm_button);
		// The HFM button is hidden when HfmDB reports it is not enabled. updateUI still sets its
		// text and colour while it is hidden.
		hfmButton.setVisibility(HfmDB.getInstance().isEnabled() ?View.VISIBLE:View.GONE);
		hfmButton.setOnClickListener(v -> hfmPressed());
		documentsButton = findViewById(R.id.sync_documents_button);
		documentsButton.setOnClickListener(v -> documentsPressed());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts are read again each time the screen returns to the foreground, so records synced
		// while the user was elsewhere show up.
		updateUI();
	}

	/**
	 * For each store, reads the number of unsynced records. A count above zero picks the formatted
	 * "x unsynced" string and the unsynced colour, and zero picks the all-synced string and
	 * colour. For example, 3 unsynced weights give weights_x_unsynced formatted with 3 on a
	 * reset_db_unsynced background. It touches views, so it must run on the UI thread. Callbacks
	 * reach it through refreshUI for that reason.
	 */
	public void updateUI(){

		// Horses
		int horses = HorseDB.getInstance().numberUnSyncedRecords(UserDetails.getInstance().getFarmCode());
		String horsesString = horses > 0 ?
				String.format(Locale.getDefault(), getString(R.string.horses_x_unsynced), horses):
				getString(R.string.horses_all_synced);
		horsesButton.setText(horsesString);
		horsesButton.setBackgroundColor(getColor(horses > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// Treatments
		int treatments = HorseDrugDB.getInstance().numberUnSyncedRecords();
		String treatmentsString = treatments > 0 ?
				String.format(Locale.getDefault(), getString(R.string.treatments_x_unsynced), treatments):
				getString(R.string.treatments_all_synced);
		treatmentsButton.setText(treatmentsString);
		treatmentsButton.setBackgroundColor(getColor(treatments > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// Repro
		int mating = ReproDB.getInstance().numberUnSyncedRecords(UserDetails.getInstance().getFarmCode());
		String matingString = mating > 0 ?
				String.format(Locale.getDefault(), getString(R.string.repro_x_unsynced), mating):
				getString(R.string.repro_all_synced);
		reproButton.setText(matingString);
		reproButton.setBackgroundColor(getColor(mating > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// Procedures
		int procedures = ProcedureDB.getInstance().numberUnSyncedRecords();
		String proceduresString = procedures > 0 ?
				String.format(Locale.getDefault(), getString(R.string.procedures_x_unsynced), procedures):
				getString(R.string.procedures_all_synced);
		proceduresButton.setText(proceduresString);
		proceduresButton.setBackgroundColor(getColor(procedures > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// Notes
		int notes = NotesDB.getInstance().numberUnSyncedRecords();
		String notesString = notes > 0 ?
				String.format(Locale.getDefault(), getString(R.string.notes_x_unsynced), notes):
				getString(R.string.notes_all_synced);
		notesButton.setText(notesString);
		notesButton.setBackgroundColor(getColor(notes > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// Scans
		int scans = ScanDB.getInstance().numberUnSyncedRecords();
		String scansString = scans > 0 ?
				String.format(Locale.getDefault(), getString(R.string.scans_x_unsynced), scans):
				getString(R.string.scans_all_synced);
		scansButton.setText(scansString);
		scansButton.setBackgroundColor(getColor(scans > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// Weights
		int weights = WeightDB.getInstance().numberUnSyncedRecords();
		String weightsString = weights > 0 ?
				String.format(Locale.getDefault(), getString(R.string.weights_x_unsynced), weights):
				getString(R.string.weights_all_synced);
		weightsButton.setText(weightsString);
		weightsButton.setBackgroundColor(getColor(weights > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// HFM
		int hfm = HfmDB.getInstance().numberUnSyncedRecords();
		String hfmString = hfm > 0 ?
				String.format(Locale.getDefault(), getString(R.string.hfm_x_unsynced), hfm):
				getString(R.string.hfm_all_synced);
		hfmButton.setText(hfmString);
		hfmButton.setBackgroundColor(getColor(hfm > 0 ? R.color.reset_db_unsynced: R.color.reset_db_all_synced));

		// Documents
		int docs = DocumentDB.getInstance().numberUnSyncedRecords();
		// Documents always use the local-docs wording and the all-synced colour, whatever the
		// count. A count of 0 is still formatted into the string.
		String docsString = String.format(Locale.getDefault(), getString(R.string.documents_x_local_docs), docs);
		documentsButton.setText(docsString);
		documentsButton.setBackgroundColor(getColor(R.color.reset_db_all_synced));

	}

	/**
	 * Nothing is deleted unless OK is tapped. Cancel, the back key or a tap outside the dialog
	 * (setCancelable(true)) only dismisses it. The other Pressed methods follow the same pattern
	 * with their own message and action.
	 */
	public void horsesPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_horses_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteAndSyncHorses())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void deleteAndSyncHorses(){
		// The progress dialog goes up before the clear, and it is not cancellable, so the screen
		// stays blocked until a delegate callback closes it.
		showProgressDialog(this);
		HorseDB.getInstance().clearAndAddNewDatabase();
		// Reloads horses for the current farm. The outcome arrives later through the delegate
		// built below, and the final true flag is passed through as is.
		HorseDB.getInstance().initializeForFarm(UserDetails.getInstance().getFarmCode(),UserDetails.getInstance(),getHorseDbDelegate(),true );
	}

	/**
	 * Every one of the seven callbacks closes the progress dialog and refreshes the counts, so the
	 * blocking dialog comes down whichever outcome HorseDB reports. Only the update callbacks show
	 * a dialog: skipped and failed show the same failure text, and the horseCheck callbacks close
	 * silently.
	 */
	private HorseDBdelegate getHorseDbDelegate(){
		return new HorseDBdelegate() {
			@Override
			public void updateSuccesful(long newRecordCount, long totalReceived) {
				// Reports totalReceived in the message. With 120 received, for example, 120 is
				// formatted into your_horses_have_been_synced_total_received.
				showMessage(getString(R.string.complete),String.format(Locale.getDefault(),getString(R.string.your_horses_have_been_synced_total_received),totalReceived));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void updateFailed() {
				showErrorDialog(getString(R.string.horse_database_failed_to_sync));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void updateSkipped() {
				showErrorDialog(getString(R.string.horse_database_failed_to_sync));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void horseCheckFound(Horse horse) {
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void horseCheckAuthFail() {
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void horseCheckFailed() {
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void horseCheckNotFound() {
				cancelProgressDialog();
				refreshUI();
			}

		};
	}


	private void treatmentsPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_treatment_records_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteAndSyncTreatments())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void deleteAndSyncTreatments(){
		showProgressDialog(this);
		HorseDrugDB.getInstance().clearAndAddNewDatabase();
		// The delegate goes straight to syncRecords, whose outcome ends the reset through the
		// callbacks below.
		HorseDrugDB.getInstance().syncRecords(getHorseDrugsDbDelegate());
	}

	/**
	 * Skipped and failed are treated alike: both show treatments_failed_to_sync before closing the
	 * progress dialog.
	 */
	private HorseDrugsDBdelegate getHorseDrugsDbDelegate(){
		return new HorseDrugsDBdelegate() {
			@Override
			public void horseDrugsDBupdateSuccessful() {
				showMessage(getString(R.string.complete),getString(R.string.treatments_synced));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void horseDrugsDBupdateFailed() {
				showErrorDialog(getString(R.string.treatments_failed_to_sync));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void horseDrugsDBupdateSkipped() {
				showErrorDialog(getString(R.string.treatments_failed_to_sync));
				cancelProgressDialog();
				refreshUI();
			}
		};
	}

	private void reproPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_mare_data_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteAndSyncRepro())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void deleteAndSyncRepro(){
		showProgressDialog(this);
		ReproDB.getInstance().clearAndAddNewDatabase();
		// Same clear-then-sync order as treatments. Clearing first means the download fills an
		// empty store.
		ReproDB.getInstance().syncRecords(getReproDBDelegate());
	}

	/**
	 * Success shows the mare-data message, and skipped or failed share one error text. Each of the
	 * three paths closes the progress dialog and refreshes.
	 */
	private ReproDBDelegate getReproDBDelegate(){
		return new ReproDBDelegate() {
			@Override
			public void updateSuccesful() {
				showMessage(getString(R.string.complete),getString(R.string.your_mare_data_has_been_synced));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void updateSkipped() {
				showErrorDialog(getString(R.string.your_mare_data_failed_to_synced));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void updateFailed() {
				showErrorDialog(getString(R.string.your_mare_data_failed_to_synced));
				cancelProgressDialog();
				refreshUI();
			}
		};
	}

	private void proceduresPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_procedure_records_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteAndSyncProcedures())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void deleteAndSyncProcedures(){
		showProgressDialog(this);
		ProcedureDB.getInstance().clearAndAddNewDatabase();
		ProcedureDB.getInstance().syncRecords(getProcedureDBDelegate());
	}

	private ProcedureDBDelegate getProcedureDBDelegate(){
		return new ProcedureDBDelegate() {
			@Override
			public void procedureDBUpdateSuccesful() {
				// On success the message reuses procedures_all_synced, the same string updateUI
				// shows on the button when nothing is pending.
				showMessage(getString(R.string.complete),getString(R.string.procedures_all_synced));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void procedureDBUpdateFailed() {
				showErrorDialog(getString(R.string.your_procedures_failed_to_synced));
				cancelProgressDialog();
				refreshUI();
			}

			// This event neither closes the progress dialog nor refreshes, so the reset stays
			// blocked until one of the other three callbacks arrives.
			@Override
			public void userHisaNumberUpdated() {
			}

			@Override
			public void procedureDBUpdateSkipped() {
				showErrorDialog(getString(R.string.your_procedures_failed_to_synced));
				cancelProgressDialog();
				refreshUI();
			}

		};
	}

	private void notesPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_notes_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteAndSyncNotes())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void deleteAndSyncNotes(){
		showProgressDialog(this);
		// NotesDB's clear takes this activity as a Context, unlike the other stores' clear calls.
		NotesDB.getInstance().clearAndAddNewDatabase(this);
		// Starts the notes reload with an empty list, and the result comes back through the
		// delegate below.
		NotesDB.getInstance().initializeForFarm(UserDetails.getInstance(),new ArrayList<>(),getNotesDbDelegate());
	}

	private NotesDBdelegate getNotesDbDelegate() {
		return new NotesDBdelegate() {
			@Override
			public void notesUpdated() {
				showMessage(getString(R.string.complete),getString(R.string.your_notes_has_been_synced));
				cancelProgressDialog();
				// Clears NotesDB's delegate once this result is handled, on both the success and
				// failure paths, so the store no longer holds this callback.
				NotesDB.getInstance().setDelegate(null);
				refreshUI();
			}

			@Override
			public void notesUpdateFailed() {
				showErrorDialog(getString(R.string.your_notes_failed_to_synced));
				cancelProgressDialog();
				NotesDB.getInstance().setDelegate(null);
				refreshUI();
			}
		};
	}


	private void scansPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_scans_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteAndSyncScans())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteAndSyncScans(){
		showProgressDialog(this);
		ScanDB.getInstance().clearAndAddNewDatabase();
		// ScanDB receives its delegate directly in syncScans, and scansUpdated or scanUpdateFailed
		// ends the reset.
		ScanDB.getInstance().syncScans(getScanDbDelegate());
	}

	private ScanDBdelegate getScanDbDelegate() {
		return new ScanDBdelegate() {
			@Override
			public void scansUpdated() {
				showMessage(getString(R.string.complete),getString(R.string.your_scans_has_been_synced));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void scanUpdateFailed() {
				showErrorDialog(getString(R.string.your_scans_failed_to_synced));
				cancelProgressDialog();
				refreshUI();
			}
		};
	}

	private void weightsPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_weights_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteAndSyncWeights())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteAndSyncWeights(){
		showProgressDialog(this);
		WeightDB.getInstance().clearAndAddNewDatabase();
		// syncWeights takes no delegate, so the callback reaches WeightDB only through this
		// initializeForFarm call (with false). That call therefore has to come before syncWeights.
		WeightDB.getInstance().initializeForFarm(UserDetails.getInstance(),getWeightDbDelegate(),false);
		WeightDB.getInstance().syncWeights();
	}

	private WeightsDBDelegate getWeightDbDelegate() {
		return new WeightsDBDelegate() {
			@Override
			public void weightsUpdated() {
				showMessage(getString(R.string.complete),getString(R.string.your_weights_has_been_synced));
				cancelProgressDialog();
				refreshUI();
			}

			@Override
			public void weightsUpdateFailed() {
				showErrorDialog(getString(R.string.your_weights_failed_to_synced));
				cancelProgressDialog();
				refreshUI();
			}
		};
	}

	private void hfmPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_hfm_records_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteHFM())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * syncData gets no callback, so the notice below appears as soon as syncData returns. It is
	 * not cancellable, which forces an OK tap, and that tap is the only thing here that closes the
	 * progress dialog and refreshes the counts.
	 */
	private void deleteHFM(){
		showProgressDialog(this);
		HfmDB.getInstance().clearAndAddNewDatabase();
		HfmDB.getInstance().syncData();
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);
		builder.setTitle(R.string.confirm)
				.setMessage(R.string.your_hfm_database_has_been_reset)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, (dialog, id) -> {
					cancelProgressDialog();
					refreshUI();
					dialog.dismiss();
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void documentsPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);

		builder.setTitle(R.string.confirm)
				.setMessage(R.string.this_will_delete_all_documents_records_reset_db)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, id) -> deleteDocuments())
				.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same pattern as deleteHFM: syncDocuments reports nothing back, and the non-cancellable
	 * notice's OK button closes the progress dialog and updates the button.
	 */
	private void deleteDocuments(){
		showProgressDialog(this);
		DocumentDB.getInstance().clearAndAddNewDatabase();
		DocumentDB.getInstance().syncDocuments();
		AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);
		builder.setTitle(R.string.confirm)
				.setMessage(R.string.your_documents_database_has_been_reset)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, (dialog, id) -> {
					cancelProgressDialog();
					refreshUI();
					dialog.dismiss();
				});

		AlertDialog alert = builder.create();
		alert.show();
	}


	// Shows the error on the UI thread, since sync callbacks may arrive off it
	private void showErrorDialog(String message) {

			// Unlike showMessage, this posts the dialog without checking isFinishing first.
			runOnUiThread(()-> {
			AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);
			// The title is always unable_to_connect, whichever store failed; only the message text
			// differs.
			builder.setTitle(R.string.unable_to_connect)
					.setMessage(message)
					.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());

			AlertDialog alert = builder.create();
			alert.show();
		});
	}

	// Shows the message on the UI thread unless the activity is finishing
	private void showMessage(String title, String message) {

		if (!isFinishing()) {
			runOnUiThread(()-> {
			AlertDialog.Builder builder = new AlertDialog.Builder(ResetDBsActivity.this);
			builder.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());

			AlertDialog alert = builder.create();
			alert.show();
		});
		}
	}


	/**
	 * Does nothing while the activity is finishing, and in that case the static reference is kept.
	 * Otherwise it cancels the dialog and nulls the field, so a second call is a no-op.
	 */
	public void cancelProgressDialog() {
		if (!isFinishing() && mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
	}

	/**
	 * Any dialog still referenced is cancelled before a new one is made, so the static field
	 * always points at the latest. Callers pass this activity as the Context. The dialog is not
	 * cancellable, so only cancelProgressDialog can close it. Nothing is shown if the activity is
	 * finishing.
	 */
	public void showProgressDialog(Context activity) {
		if (!isFinishing()) {
			if (mDialog != null) {
				cancelProgressDialog();
			}
			mDialog = new ProgressDialog(activity);
			mDialog.setMessage("Please Wait");
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	/**
	 * Delegate callbacks may arrive off the main thread, so updateUI is posted to the UI thread,
	 * where view changes are allowed.
	 */
	private void refreshUI(){
		runOnUiThread(this::updateUI);
	}

}
