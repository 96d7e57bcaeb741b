/*
 * Shared base for the mare data and repro exam screens. It reads the check purpose from the
 * launching intent and fills a header with the horse's name, year, colour, status label and
 * stallion, plus links to edit the mare data and to view previous notes. setMareData must be
 * called before setTitle(String), because that overload reads the stored mareData field. Saving a
 * check writes a note, adds a local HFM entry when the purpose is REPRO_US, then stores and syncs
 * the mare's HFM entries. A ViewPager2 callback flags when the last page is selected, and that
 * flag makes Back ask for confirmation.
 */
package com.melromex.equitrace.repro.mare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmDB;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.caslicks.CaslicksFragment;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.mare_notes.MareNotesFragment;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * The base activity for mare data and repro exams
 */

public class MareDataBaseActivity extends AppCompatActivity {

	/**
	 * Intent extra key holding the integer value of a MareCheckDestination.
	 */
	public static final String PURPOSE = "PURPOSE";

	protected MareData mareData;
	/**
	 * Stays null when the launching intent has no PURPOSE extra.
	 */
	protected MareData.MareCheckDestination purpose;
	private String microchip;
	private Button editButton;
	private TextView textViewPreviousNotes;
	private TextView dueText;
	private TextView foaledText;
	private TextView lastCheck;
	private MareNotesFragment mareNotesFragment;
	protected NotesDB notesDB;

	// Used to decide whether going "back" means cancelling a repro exam
	// or the result of Back press action on other pages of the ViewPager
	// in child activities
	private int adapterCount = 0;
	/**
	 * True only while the last pager page is selected; while it is true, onBackPressed asks for
	 * confirmation before leaving.
	 */
	protected boolean recheckOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the Intent that started this activity and extract the purpose
		Intent intent = getIntent();
		// The -1 default marks a missing extra, so purpose stays null and the REPRO_US branch in
		// saveNotesToDB is skipped.
		int purp = intent.getIntExtra(PURPOSE, -1);
		if (purp > -1)
			purpose = MareData.MareCheckDestination.getByValue(purp);
		notesDB = NotesDB.getInstance();
	}

	/**
	 * Stores the microchip for later use by showNotes and the edit result handler. A null
	 * microchip returns early and leaves the header as it was. The header is built from the
	 * mareData field, not from a parameter.
	 */
	public void setTitle(String microchip) {
		this.microchip = microchip;
		if(microchip == null) return;
		setTitle(mareData);
	}

	/**
	 * Always passes true for realData; the three-argument body shown here does not read that flag.
	 */
	public void setTitle(MareData mareData) {
		this.setTitle(this.microchip, mareData, true);
	}

	public void setMareData(MareData mareData) {

		this.mareData = mareData;
	}
	/**
	 * Rebuilds the header from the horse record and the given mareData, caches the label views in
	 * fields, and wires the edit and notes links.
	 */
	public void setTitle(String microchip, MareData mareData, boolean realData) {

		HorseDB horseDB = HorseDB.getInstance();
		Horse horse = horseDB.getHorse(microchip);

		TextView nameText = findViewById(R.id.horseName);
		nameText.setText(horse.nonBlankName());

		String strStallion = "";
		lastCheck = findViewById(R.id.LastCheck);
		dueText = findViewById(R.id.dueText);
		foaledText = findViewById(R.id.FoaledText);

		TextView detailsText = findViewById(R.id.horseDetails);
		if(mareData != null)
		strStallion = mareData.getStallion();

		// Set the header label and colour
		String crested;
		// With no mare data the label is "visiting", the stallion is blank, and the due, foaled
		// and last-check lines and the header colour are left unchanged.
		if(mareData == null){
			crested = getString(R.string.visiting);
		}
		else {
			// Pregnancy is tested before cover, so a mare that is both pregnant and covered shows
			// the in-foal label.
			if (mareData.isPregnant()) {
				crested = getString(R.string.inFoalTo);
			} else if (mareData.isCovered()) {
				crested = getString(R.string.covered_by);
			} else {
				crested = getString(R.string.visiting);
			}

			if (mareData.isRecipient())
				setRecipientHeaderColour();
			else
				setHeaderColour();

			// A timestamp of zero or less counts as unset, so the format gets an empty string and
			// the label appears without a value.
			dueText.setText(String.format(getString(R.string.due_format), mareData.getFoalDueTS() > 0 ? mareData.getFoalDueString(this) : ""));
			lastCheck.setText(String.format(getString(R.string.last_checked_format), mareData.getCheckedTS() > 0 ? mareData.lastCheckString(this) : ""));
			if (mareData.isAborted())
				foaledText.setText(String.format(getString(R.string.aborted_format), mareData.getAborted() > 0 ? mareData.abortedString(this) : ""));
			else
				foaledText.setText(String.format(getString(R.string.foaled_format), mareData.getFoalDueTS() > 0 ? mareData.foaledString(this) : ""));
		}
		// Tab-separated fields: year, colour, status label and stallion. A year of 0 prints blank,
		// while 2015 prints "2015".
		detailsText.setText(String.format(Locale.getDefault(), "%s\t\t%s\t\t%s: %s",
			(horse.getYear() > 0 ? String.valueOf(horse.getYear()) : ""),
			horse.getColour(),
			crested,
			strStallion));

		// Listeners are set again on every refresh, replacing the previous ones.
		editButton = findViewById(R.id.button_mare_data_header_edit);
		editButton.setOnClickListener(view -> editMareData());

		findViewById(R.id.see_previous_notes).setOnClickListener(view -> showNotes());

		textViewPreviousNotes = findViewById(R.id.see_previous_notes);
		textViewPreviousNotes.setPaintFlags(textViewPreviousNotes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		textViewPreviousNotes.setText(getString(R.string.see_previous_notes));

		NotesDB notesDB = NotesDB.getInstance();
		// Starts a sync of this horse's notes each time the header is rebuilt.
		notesDB.syncAllNotesForHorse(microchip);

	}

	public void setHeaderColour() {
		LinearLayoutCompat hdrBg = findViewById(R.id.mare_data_header);
		hdrBg.setBackgroundColor(getColor(R.color.mareDataHeaderBg));
	}

	public void setRecipientHeaderColour() {
		LinearLayoutCompat hdrBg = findViewById(R.id.mare_data_header);
		hdrBg.setBackgroundColor(getColor(R.color.mareDataHeaderBgRecipient));
	}

	/**
	 * Opens the mare data editor; the result is handled by editMareActivityRequestResultLauncher
	 */
	public void editMareData(){
		Intent intent = new Intent(this, EditMareDataActivity.class);
		intent.putExtra("microchip", this.mareData.getMicrochip());
		if (mareData != null)
			intent.putExtra("MARE_DATA", mareData);
		// NO_HISTORY keeps the editor off the back stack once the user leaves it.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		editMareActivityRequestResultLauncher.launch(intent);
	}

	public void showNotes() {

		NotesDB notesDB = NotesDB.getInstance();
		HorseDB horseDB = HorseDB.getInstance();
		Horse horse = horseDB.getHorse(microchip);
		HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
		// Loads notes scoped to a farm containing only this horse, then to the horse itself,
		// before the fragment is created.
		notesDB.initializeForFarm(UserDetails.getInstance(), Collections.singletonList(horse), null);

		notesDB.initializeForHorse(microchip);
		mareNotesFragment = new MareNotesFragment(mareData, horse, horseDB, notesDB, horseDrugDB);
		// The dialog fragment is tagged with CaslicksFragment's tag.
		mareNotesFragment.show(getSupportFragmentManager(), CaslicksFragment.TAG);


	}

	@Override
	public void onBackPressed() {
		if (recheckOpened) {
			// Confirm before leaving a check that is in progress
			AlertDialog backAlertDialog;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.are_you_sure))
				.setMessage(getString(R.string.if_you_go_back_check_will_not_be_recorded))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.yes), (dialog, which) -> super.onBackPressed())
				.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());

			backAlertDialog = builder.create();
			backAlertDialog.show();

		} else
			super.onBackPressed();
	}

	/**
	 * Registered as a field initializer so registration happens while the activity is being
	 * constructed, before it starts, as the Activity Result API requires.
	 */
	private final ActivityResultLauncher<Intent> editMareActivityRequestResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
		result -> {
			if (result.getResultCode() == RESULT_OK) {
				if(result.getData() != null) {
					// Edited fields are copied one by one into the existing mareData object, so
					// fields not listed here and other holders of the same instance keep it.
					MareData editedMareData = result.getData().getParcelableExtra("MARE_DATA");
					// Copy the edited fields back and refresh the header
					mareData.setUpdatedTS(editedMareData.getUpdatedTS());
					mareData.setStallion(editedMareData.getStallion());
					mareData.setCoverType(editedMareData.getCoverType());
					mareData.setScannedInFoal(editedMareData.getScannedInFoal());
					mareData.setCovered(editedMareData.getCovered());
					mareData.setCoverTS(editedMareData.getCoverTS());
					mareData.setFetalSexing(editedMareData.getFetalSexing());
					mareData.setMaiden(editedMareData.getMaiden());
					mareData.setLastFoaledTS(editedMareData.getLastFoaledTS());
					mareData.setPrevFoals(editedMareData.getPrevFoals());
					mareData.setStitched(editedMareData.getStitched());
					mareData.setCheckTS(editedMareData.getCheckTS());
					mareData.setPregnant(editedMareData.getPregnant());
				}

				// Refreshes the header on any OK result, even when no data came back.
				setTitle(microchip);
			}
		});


	protected void saveNotesToDB(String notes) {
		saveNotesToDB(notes, NoteCategory.REPRO_NOTE);

	}

	protected void saveNotesToDB(String notes, NoteCategory category) {
		// Seconds since the epoch, matching the timestamps used by mareData.
		long time = System.currentTimeMillis() / 1000;
		// Mark the notes as backdated if the check started more than three hours ago
		long noteTS = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : time;
		if ((time - noteTS) > (3 * 60 * 60))
			notes = notes.concat(" (backdated)");


		// If we have some notes , add them
		if (!notes.isEmpty()) {
			UserDetails userDetails = UserDetails.getInstance();
			Note scrollNotes = new Note(mareData.getMicrochip(), notes, userDetails.getName(),
				noteTS, false, 0, 0, null, 0, 0, category);
			notesDB.addToLocalDB(this, scrollNotes, 0);
			// Stores the note locally, then syncs notes for this mare only.
			notesDB.syncNotes(Collections.singletonList(mareData.getMicrochip()));
		}

		// Now add Local HFM
		if (purpose == MareData.MareCheckDestination.REPRO_US) {
			if (mareData.hasOnlyDiagnostics_Treatment_UterineFlush_Entries(notes) || mareData.hasOnlyCoverEntry(notes)) {
				Log.i("MareDataBaseActivity", "Skip HFM entry as only Diagnostics or Cover");
			} else {
				HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
				HorseLocation location = horseDrugDB.getCurrentHorseLocation(mareData.getMicrochip());
				HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(this, MareData.HFMProcedure.HFM_REPRO_US, UserDetails.getInstance().getName(), noteTS, location, UserDetails.getInstance());
				// Results are set only when the mare ovulated; the notes text always becomes the
				// entry's comment.
				if (mareData.isOvulated())
					hfmEntry.setResults(LanguageUtils.getFarmLocalisedString(this, R.string.ovulated));
				hfmEntry.setComment(notes);

				mareData.addHfmEntry(hfmEntry, "ReproUS");
			}
		}
		// Runs for every purpose, so HFM entries already held by mareData are stored and synced
		// too.
		saveHfmData(mareData);

	}

	/**
	 * Asks whether an exam was performed. No finishes without saving. Yes saves the notes with the
	 * next check date appended when a check date is set; otherwise it saves only the fixed "no
	 * recheck date" text and drops the passed notes.
	 */
	protected void showEmptyNotesAlert(String notes) {
		AlertDialog emptyAlert = new AlertDialog.Builder(MareDataBaseActivity.this)
			.setTitle(R.string.repro_check)
			.setCancelable(true)
			.setMessage(R.string.record_repro_exam_performed)
			.setNegativeButton(getString(R.string.no), (dialog, id) -> {
				dialog.cancel();
				finishActivity();
			})
			.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
				dialog.cancel();
				if(mareData.getCheckTS() > 0) {
					saveNotesToDB(notes + String.format(LanguageUtils.getFarmLocalisedString(this, R.string.repro_exam_performed), mareData.nextCheckDateString(this)));
				}
				else{
					String additionalNote = LanguageUtils.getFarmLocalisedString(this, R.string.repro_exam_performed_no_recheck_date);
					saveNotesToDB(additionalNote);
				}
				finishActivity();
			})
			.create();
		emptyAlert.show();
	}

	/**
	 * Each HFM entry is written locally with -1 and the user's farm code. The sync runs even when
	 * there are no entries.
	 */
	protected void saveHfmData(MareData mareData) {

		HfmDB hfmDB = HfmDB.getInstance();
		if (mareData.hasHfmEntries()) {
			Set<String> keys = mareData.getHfmEntries().keySet();
			for (String key : keys) {
				hfmDB.addToLocalDB(mareData.hfmEntryForKey(key), -1, UserDetails.getInstance().getFarmCode());
			}
		}
		hfmDB.syncData();
	}

	protected void finishActivity() {
		// RESULT_FIRST_USER tells the caller that the check flow finished.
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}

	/**
	 * Saves the page count for the activity and returns a callback that compares against the
	 * captured parameter. Example: with 3 pages, selecting position 2 sets recheckOpened, and
	 * returning to 0 or 1 clears it.
	 */
	protected ViewPager2.OnPageChangeCallback getOnPageChangeCallback(int adapterCount) {
		this.adapterCount = adapterCount;
		return new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Does nothing
			}

			@Override
			public void onPageSelected(int position) {
				if (position == adapterCount - 1)
					recheckOpened = true;
				else
					recheckOpened = false;
			}
		};

	}


}
