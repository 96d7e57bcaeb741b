/*
 * Hosts a three-page pager for a physical development check: physical development, treatments and
 * recheck, with all pages built once around the same MareData. Saving lets the recheck page
 * finish, stamps check and Caslicks times on mareData and writes it to ReproDB. It then assembles
 * one note from the pages and stores it before closing. Every page stays created off screen, so
 * its views exist when its note is read.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.LastCheckDone;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PhysicalDevelopmentActivity extends MareDataBaseActivity {

	public static final String MARE_DATA = "MARE_DATA";
	private static final int NUM_PAGES = 3;
	private ViewPager2 viewPager2;
	private ScreenSlidePagerAdapter adapter;

	public PhysicalDevelopmentFragment physicalDevelopmentFragment;
	public TreatmentsFragment treatmentsFragment;
	public RecheckFragment recheckFragment;
	private List<Fragment> fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_horse_check);

		TabLayout tabLayout = findViewById(R.id.page_indicator_tab);

		// finish() does not return from onCreate, so the rest of this method still runs.
		if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
			// Activity being restored from sleep so finish and relaunch
			finish();
			startActivity(getIntent());
		}

		String enteredMicrochip = getIntent().getStringExtra("microchip");
		mareData = getIntent().getParcelableExtra(MARE_DATA);

		setTitle(enteredMicrochip);

		viewPager2 = findViewById(R.id.pager);
		fragments = new ArrayList<>();
		physicalDevelopmentFragment = new PhysicalDevelopmentFragment(this, viewPager2, mareData);
		fragments.add(physicalDevelopmentFragment);
		treatmentsFragment = new TreatmentsFragment(viewPager2, true, getString(R.string.recheck), mareData);
		fragments.add(treatmentsFragment);
		recheckFragment = new RecheckFragment(this, mareData, viewPager2);
		fragments.add(recheckFragment);

		// Instantiate a ViewPager2 and a PagerAdapter.
		adapter = new ScreenSlidePagerAdapter(this, fragments);
		viewPager2.setAdapter(adapter);
		// A limit of NUM_PAGES - 1 = 2 keeps all three pages created whichever one is shown, so
		// each page's generateNote can read its views.
		viewPager2.setOffscreenPageLimit(NUM_PAGES - 1);
		viewPager2.registerOnPageChangeCallback(
				getOnPageChangeCallback(adapter.getItemCount()));

		new TabLayoutMediator(tabLayout,
				viewPager2,
				(tab, position) -> {
				}
		).attach();
	}

	public void donePressed(View view) {
		saveData();
	}

	private void showNote() {
		String note = generateNote();

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.note_generated)
				.setCancelable(true).setMessage(note)
				.setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.cancel())
				.setPositiveButton(R.string.ok, (dialog2, which) -> {
					dialog2.cancel();
					finishActivity();
				}).create();
		dialog.show();
	}

	private String generateNote() {
		StringBuilder note = new StringBuilder();

		note.append(physicalDevelopmentFragment.generateNote());

		// A newline is added only after non-empty text that does not already end in one, so empty
		// sections leave no blank lines. For example, "A\n" followed by an empty treatments note
		// adds nothing more. The vet name at the end is appended with no separator.
		note.append(note.length()>0 && note.lastIndexOf("\n") != note.length()-1?"\n":"");
		note.append(treatmentsFragment.generateNote());

		note.append(note.length()>0 && note.lastIndexOf("\n") != note.length()-1?"\n":"");
		note.append(recheckFragment.getDiagnosticsNote());

		note.append(note.length()>0 && note.lastIndexOf("\n") != note.length()-1?"\n":"");
		note.append(recheckFragment.getCoverNote());

		note.append(mareData.getVetNameForNote());

		return note.toString();
	}

	private void saveData() {
		// The recheck page saves first, before mareData is stamped and written to ReproDB.
		recheckFragment.donePressed();

		long eventTs = System.currentTimeMillis() / 1000;

		// use the in-progress check time if there is one
		long progressTs = mareData.getInProgressCheckTS() > 0 ?
				mareData.getInProgressCheckTS() : eventTs;
		// An in-progress time of zero or less counts as none, so the check time falls back to now
		// in seconds.
		mareData.setCheckedTS(progressTs);

		// A stitch recorded this session stores now as the stitched value, and an opening resets
		// it to 0; with neither, the value is left as it is. Math.toIntExact throws if the seconds
		// value exceeds int range.
		if(physicalDevelopmentFragment.getStitched()) {
			mareData.setStitched(Math.toIntExact(eventTs));
		} else if (physicalDevelopmentFragment.getCaslicksOpened()){
			mareData.setStitched(0);
		}

		mareData.updateLastCheckDone(LastCheckDone.CHK_PHYSICAL_DEV_CHECK);

		ReproDB.getInstance().updateMareData(mareData, false);

		storeNote();
	}

	private void storeNote() {
		String note = generateNote();
		// An empty note goes to the empty-notes alert and nothing is saved here. Otherwise the
		// recheck page's generateNote text goes on its own line, in the stored note only, before
		// saving and closing.
		if (note.length() == 0) {
			showEmptyNotesAlert(note);
		} else {
			note += note.lastIndexOf("\n")==(note.length()-1)?"":"\n";
			note += recheckFragment.generateNote();
			saveNotesToDB(note);

			finishActivity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 10000 stays with the base class; any other result reaches only the fragment
		// on the current page, not all three.
		if (requestCode != 10000) {
			fragments.get(viewPager2.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
		}
	}

	private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
		private final List<Fragment> fragments;

		public ScreenSlidePagerAdapter(FragmentActivity fa, List<Fragment> fragments) {
			super(fa);
			this.fragments = fragments;
		}

		@Override
		public Fragment createFragment(int position) {
			// Returns the pre-built instance, so the activity's fields refer to the same fragments
			// the pager shows.
			return fragments.get(position);
		}

		@Override
		public int getItemCount() {
			// The count is fixed at NUM_PAGES rather than the list size, so the list must hold
			// that many fragments.
			return NUM_PAGES;
		}
	}
}
