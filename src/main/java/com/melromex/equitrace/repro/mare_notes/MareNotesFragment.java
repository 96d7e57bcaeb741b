/*
 * Shows one horse's notes in an expanding bottom sheet. The notes are rendered as generated HTML
 * in a WebView, and a segmented control switches between all notes, teasing notes, repro notes and
 * a list of the horse's documents. onCreateView wires the views, loads the notes from notesDB and
 * renders them once. After that, every re-render goes through updateNotesWebView, which loads the
 * output of notesForHorse; the view type and the cached notes list are the state that both the
 * listener and the drug-DB callback share. onCreateView must run before any re-render or before
 * onResume, because they use the views and adapter it creates.
 */
package com.melromex.equitrace.repro.mare_notes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.DocumentDB;
import com.melromex.equitrace.DocumentsListAdapter;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDocument;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseDrugsDBdelegate;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.ViewDocumentActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements HorseDrugsDBdelegate so it hears the outcome of drug DB updates; only a successful
 * update reloads and re-renders the notes.
 */
public class MareNotesFragment extends BottomSheetDialogFragment implements HorseDrugsDBdelegate {
	private HorseDB horseDB;
	private	NotesDB notesDB;
	private HorseDrugDB horseDrugDB;

	/**
	 * Chooses which notes notesForHorse renders and which segment updateUI checks; starts as
	 * VIEW_ALL_NOTES.
	 */
	private ViewType notesViewType;
	private Horse horse;
	private MareData mareData;

	private RecyclerView documentsRecyclerView;
	private ArrayList<HorseDocument> documents;
	private DocumentsListAdapter documentsListAdapter;
	private UserDetails userDetails;
	private String months[];
	private WebView notesWebView;
	/**
	 * Cached notes for the horse, sorted in place on each render; replaced in onCreateView and
	 * after a successful drug update.
	 */
	private List<Note> notes;

	private SegmentedGroup allOrReproSegentedGroup;

	private enum ViewType {
		VIEW_ALL_NOTES,
		VIEW_TEASING_NOTES,
		VIEW_REPRO_NOTES
	};

	/**
	 * Constructor used when the fragment is recreated; horse and mareData stay null until onCreate
	 * restores them from the saved state.
	 */
	public MareNotesFragment() {
		horseDB = HorseDB.getInstance();
		notesDB = NotesDB.getInstance();
		horseDrugDB = HorseDrugDB.getInstance();
		notesViewType = ViewType.VIEW_ALL_NOTES;
		userDetails = UserDetails.getInstance();
	}

	/**
	 * Takes its dependencies directly, but these are not kept across recreation, so onCreate
	 * refills them from the singletons.
	 */
	public MareNotesFragment(MareData mareData, Horse horse, HorseDB horseDB, NotesDB notesDB, HorseDrugDB horseDrugDB) {
		this.mareData = mareData;
		this.horse = horse;
		this.horseDB = horseDB;
		this.notesDB = notesDB;
		this.horseDrugDB = horseDrugDB;
		notesViewType = ViewType.VIEW_ALL_NOTES;
		userDetails = UserDetails.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on recreation: any DB left null is filled first, because horseDB is needed to look
		// the horse up again by the microchip stored in onSaveInstanceState.
		if (savedInstanceState != null) {
			if (horseDB == null) {
				horseDB = HorseDB.getInstance();
			}
			if (notesDB == null) {
				notesDB = NotesDB.getInstance();
			}
			if (horseDrugDB == null) {
				horseDrugDB = HorseDrugDB.getInstance();
			}
			mareData = savedInstanceState.getParcelable("MARE_DATA");
			horse = horseDB.getHorse(savedInstanceState.getString("microchip"));
		}
		setStyle(STYLE_NORMAL, R.style.BottomSheetDialog);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Forces the sheet fully expanded once the dialog shows, rather than leaving it at its
		// collapsed height.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
				FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		return dialog;
	}

	@Override
	public void onSaveInstanceState (@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the microchip is saved for the horse, so horse must be set here; onCreate rebuilds
		// it through horseDB.getHorse.
		outState.putString("microchip", horse.getMicrochip());
		outState.putParcelable("MARE_DATA", mareData);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_mare_notes, container, false);
		view.findViewById(R.id.btn_mare_notes_done).setOnClickListener(view1 -> dismiss());

		documentsRecyclerView = view.findViewById(R.id.documents_recycler_view);
		documentsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter starts with an empty list; onResume fills it with the horse's documents.
		documentsListAdapter = new DocumentsListAdapter(getActivity(), new ArrayList<>(), getSelectHorseDocumentCallback());
		documentsRecyclerView.setAdapter(documentsListAdapter);

		notesWebView = view.findViewById(R.id.mare_notes_web_view);
		// At first only the notes WebView is visible; the documents list appears when the
		// documents segment is checked.
		documentsRecyclerView.setVisibility(View.GONE);

		allOrReproSegentedGroup = view.findViewById(R.id.all_repro_segmented_group);

		// Runs before the listener is attached, so the first check does not call
		// updateNotesWebView while notes is still unloaded.
		updateUI();
		allOrReproSegentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The documents button shows the list and hides the WebView; any other button does
				// the reverse.
				documentsRecyclerView.setVisibility(checkedId == R.id.documents_button ? View.VISIBLE : View.GONE);
				notesWebView.setVisibility(checkedId == R.id.documents_button ? View.GONE : View.VISIBLE);
				// The documents button falls through to VIEW_ALL_NOTES, so the hidden WebView is
				// still re-rendered with all notes.
				if (checkedId == R.id.repro_notes_button) {
					notesViewType = ViewType.VIEW_REPRO_NOTES;
				} else if (checkedId == R.id.teasing_notes_button) {
					notesViewType = ViewType.VIEW_TEASING_NOTES;
				} else {
					notesViewType = ViewType.VIEW_ALL_NOTES;
				}
				updateNotesWebView();
			}
		});

		// Both overloads cancel every link navigation by returning true and start a sync of this
		// horse's notes instead.
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				notesDB.syncAllNotesForHorse(horse.getMicrochip());
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
				notesDB.syncAllNotesForHorse(horse.getMicrochip());
				return true;
			}
		};

		notesWebView.setWebViewClient(webViewClient);
		// The notes are loaded only after the listener is attached and before the first render,
		// which needs them to be non-null.
		notes = notesDB.getNotes(horse.getMicrochip(), 200);
		updateNotesWebView();

		return view;
	}


	/**
	 * Keeps the segmented control in step with notesViewType; it is only called before the
	 * listener exists.
	 */
	private void updateUI() {
		if (notesViewType == ViewType.VIEW_TEASING_NOTES) {
			allOrReproSegentedGroup.check(R.id.teasing_notes_button);
		} else if (notesViewType == ViewType.VIEW_REPRO_NOTES) {
			allOrReproSegentedGroup.check(R.id.repro_notes_button);
		} else {
			allOrReproSegentedGroup.check(R.id.all_notes_button);
		}
	}


	private void updateNotesWebView() {
		// The page is passed base64-encoded, which matches the output of notesForHorse, so
		// characters such as '#' and '%' in the styles and colours reach the WebView unaltered.
		notesWebView.loadData(notesForHorse(), "text/html; charset=utf-8", "base64");
	}


	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume, so the list is current again after returning from the document
		// viewer.
		documents = DocumentDB.getInstance().getDocumentsForHorse(this.horse.getMicrochip());
		documentsListAdapter.updateDocuments(documents);
	}

	/**
	 * Sorts notes, filters them by notesViewType and appends one HTML fragment per note, then
	 * returns the whole page base64-encoded. It needs notes to be non-null and the fragment to be
	 * attached, because it calls getContext and getString.
	 */
	public String notesForHorse() {
		TermsDB termsDB = TermsDB.getInstance();
		Note note;
		int lastDay = -1;
		int lastMonth = -1;
		String extraNote;
		String noteColor;
		String isDarkMode = "";

		int currentNightMode = getContext().getResources().getConfiguration().uiMode;

		// The night-mode bit only sets the text colour of teasing table cells, white in night mode
		// and grey otherwise.
		if ((getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			// Night mode is active, use a dark theme

			isDarkMode = "color: #ffffff;";
		} else {
			isDarkMode = "color: #555555;";
		}

		// The order comes from Note's own comparison; the gap rows below assume that, within a
		// month, each later note has a lower day than the one before.
		Collections.sort(notes);

		StringBuilder notesStringBuilder = new StringBuilder("<html><head><style>.btn {\n" +
				"        border: 2px solid black;\n" +
				"        background-color: white;\n" +
				"        color: black;\n" +
				"        padding: 14px 28px;\n" +
				"        font-size: 16px;\n" +
				"        cursor: pointer;" +
				"}\n");

		// The table styles are added only for the teasing view, the only view that emits tables.
		if (notesViewType == ViewType.VIEW_TEASING_NOTES) {
			notesStringBuilder.append(
					".teaseRow {height: 40px;}" +
					"table { border-collapse: collapse; text-align: center;}" +
					".teaseCell {border: 1px solid #555555;" + isDarkMode + "}");
		}

		notesStringBuilder.append("        </style></head><body>");

		// Tests the unfiltered list, so a filter that matches nothing produces an empty body
		// rather than this message.
		if (notes.size() == 0) {
			notesStringBuilder.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">" + getString(R.string.notes_will_appear_here) + "</span></font>"));
		}

		DrugsDB drugsDB = DrugsDB.getInstance(getActivity());

		for (Iterator<Note> i = notes.iterator(); i.hasNext(); ) {
			note = i.next();

			if (notesViewType == ViewType.VIEW_TEASING_NOTES && note.isTeasingNote() == false) {
				continue;
			}
			if (notesViewType == ViewType.VIEW_REPRO_NOTES && note.isReproNote() == false) {
				continue;
			}
			if (notesViewType == ViewType.VIEW_TEASING_NOTES) {
				// Fills a gap within the same month, stepping down by two. Example: lastDay 10 and
				// a note on day 5 give i1 = 9 and then 7, and the loop stops at 5, so grey rows
				// appear for 9 and 7. lastDay >= 0 excludes the first note.
				if (note.noteMonthOfYear() == lastMonth && note.noteDayOfMonth() < (lastDay-1) && lastDay >= 0) {
					// We're skipping days...  print them out..
					for (int i1 = lastDay - 1; i1 > note.noteDayOfMonth(); i1 = i1 - 2) {
						notesStringBuilder.append(String.format(Locale.getDefault(), "<TR class=\"teaseRow\" bgcolor=\"#bbbbbb\"><TD class=\"teaseCell\" height=\"30px\" width=\"12%%\">%d</TD><TD class=\"teaseCell\"></TD><TD class=\"teaseCell\" width=\"30%%\"></TD></TR>",
								i1));
					}
				} else if (note.noteMonthOfYear() != lastMonth) {
					// Next day is a different month!  We need to create a new table
					Calendar calendar = Calendar.getInstance();
					// The day is set to 1 before the month, so a current date such as the 31st
					// cannot roll into the following month when a shorter month is set.
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, note.noteMonthOfYear());
					SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
					String month = monthDateFormat.format(calendar.getTimeInMillis());
					// The first note always lands here because lastMonth starts at -1, so each
					// month, the first included, opens its own table with a month-name header.
					notesStringBuilder.append(String.format(Locale.getDefault(), "<font face=\"Arial\"><TABLE width=\"100%%\"><TR><TH align=\"left\" colspan=3>%s</TH></TR>", month));
				}
				// Remembered for the gap and new-month tests on the next teasing note.
				lastDay = note.noteDayOfMonth();
				lastMonth = note.noteMonthOfYear();
				// Maps the teasing category to a row colour and a term looked up in TermsDB; any
				// other category gives a white row with no label.
				switch (note.getNoteCategory()) {
					case TEASING_NOTE_URINATING_OUT_OF_HEAT:
						noteColor = "#F4DDDD";
						extraNote = termsDB.getTerm("Tease", "Out of Heat");
						break;

					case TEASING_NOTE_URINATING_QUIETER:
						noteColor = "#FCF0F0";
						extraNote = termsDB.getTerm("Tease","Quieter, Less Ear Pinning");
						break;

					case TEASING_NOTE_URINATING_WINKING:
						noteColor = "#F9F9F9";
						extraNote = termsDB.getTerm("Tease", "Winking");
						break;

					case TEASING_NOTE_URINATING_SHORT_TIME:
						noteColor = "#F2F9F0";
						extraNote = termsDB.getTerm("Tease", "Urinating after a short time");
						break;

					case TEASING_NOTE_URINATING_IMMEDIATELY:
						noteColor = "#EAF9E4";
						extraNote = termsDB.getTerm("Tease", "Urinating immediately");
						break;

					default:
						noteColor = "#ffffff";
						extraNote = "";
				}
				notesStringBuilder.append(String.format(Locale.getDefault(), "<TR class=\"teaseRow\" bgcolor=\"%s\"><TD class=\"teaseCell\" style=\"font-size:90%%;\" height=\"30px\" width=\"12%%\">%d</TD><TD class=\"teaseCell\"><font size=\"2\">%s</font></TD><TD class=\"teaseCell\" width=\"30%%\"><font size=\"1\">%s</font></TD></TR>",
						noteColor, note.noteDayOfMonth(), extraNote, note.teaseExtraNote(this.getContext())));
			} else if (note.getTreatmentId() > 0) {
				HorsePendingAdminDrug horsePendingAdminDrug = horseDrugDB.getAdministeredDrugOfId(horse, note.getTreatmentId());
				if (horsePendingAdminDrug == null) {
					continue;
				}
				Drug drug = drugsDB.getDrugById(horsePendingAdminDrug.getPk());

				// The date shown comes from the drug's administered timestamp, not from the note
				// itself.
				String dateString = note.noteDate(" ", horsePendingAdminDrug.getAdministeredTS());
				String incomingNoteString = horsePendingAdminDrug.noteString(drug);
				// The line breaks in the drug text become <BR/> so they survive in the HTML.
				String noteString = incomingNoteString.replace("\n", "<BR/>");

				// A deleted drug record is struck through with <s>; deleted plain notes below use
				// <del>.
				if (horsePendingAdminDrug.getDeleted() > 0) {
					notesStringBuilder.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><s><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span></s><HR></font>",
							dateString, noteString, note.getUser()));
				} else {
					notesStringBuilder.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span><HR></font>",
							dateString, noteString, note.getUser()));

				}
			} else {
				if (note.isDeleted()) {
					notesStringBuilder.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\"><del>%s</del></span><BR/><span style=\"font-size:90%%;\"><del>%s</del></span><BR/><span style=\"font-size:70%%;\"><del>%s</del></span><HR></font>",
							note.noteDate(" "), note.htmlFormatted(), note.getUser()));
				} else {
					notesStringBuilder.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span><HR></font>",
							note.noteDate(" "), note.htmlFormatted(), note.getUser()));
				}
			}
		}

		notesStringBuilder.append("</body></html>");

		// getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
		// charset declared in updateNotesWebView.
		return Base64.encodeToString(notesStringBuilder.toString().getBytes(), Base64.DEFAULT);
	}


	/**
	 * Reloads the notes because a drug update can change the treatment notes; the failed and
	 * skipped callbacks leave the page as it is.
	 */
	@Override
	public void horseDrugsDBupdateSuccessful() {
		notes = notesDB.getNotes(horse.getMicrochip(), 200);
		updateNotesWebView();
	}

	@Override
	public void horseDrugsDBupdateFailed() {

	}

	@Override
	public void horseDrugsDBupdateSkipped() {

	}

	/**
	 *  Interfaces for RecyclerView follow
	 */

	private DocumentsListAdapter.SelectHorseDocumentCallback getSelectHorseDocumentCallback() {
		// Opening a document starts ViewDocumentActivity with the selected HorseDocument as an
		// extra.
		return new DocumentsListAdapter.SelectHorseDocumentCallback() {
			@Override
			public void horseDocumentSelected(HorseDocument horseDocument) {
				// Start a horse document viewer
				Intent intent = new Intent(getActivity(), ViewDocumentActivity.class);
				// ViewDocumentActivity reads the document under this key.
				intent.putExtra("HorseDocument", horseDocument);
				getActivity().startActivity(intent);
			}
		};
	}
}
