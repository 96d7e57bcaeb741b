/*
 * Builds the form page for grading uterine edema and cervix on a 0–4 scale with an optional "+",
 * plus a free-text comment, scheduling buttons for cover, teasing or insemination, and a uterus
 * diagram marked with cysts. Each grade row is a ToggleButtonGroup whose selection callback
 * enables or disables the matching plus toggle. generateNote reads the current selections, writes
 * the grades into the shared MareData and assembles one note line. Tapping the diagram opens
 * UterineCystsActivity, and the returned cysts are stored in MareData and redrawn. The cover sheet
 * reports back through coverFragmentDone, which stores its note and can advance the parent
 * ViewPager2. onCreateView must run before generateNote or getUterineEdema, because both read view
 * fields it assigns.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.uterus_cervix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.cover.CoverFragment;
import com.melromex.equitrace.repro.cover.CoverFragmentInterface;
import com.melromex.equitrace.repro.cover.CoverFragmentType;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.uterine_cysts.Cyst;
import com.melromex.equitrace.repro.uterine_cysts.UterineCystsActivity;

import java.util.ArrayList;

public class EdemaCervixFragment extends Fragment implements CoverFragmentInterface {
	public static final int REQUEST_EDEMA_CERVIX = 1;

	private ViewPager2 parentViewPager2;
	private MareData mareData;

	// Uterine Edema Toggle Buttons
	private ToggleButton uePlusButton;
	/**
	 * Remembers the user's last plus choice apart from the button's enabled state. If a grade is
	 * deselected and then another is picked, the plus is restored.
	 */
	private boolean uePlusChecked;
	private ToggleButtonGroup uterineEdemaToggleButtonGroup;

	// Cervix Toggle Buttons
	private ToggleButton cervixPlusButton;
	private boolean cervixPlusChecked;
	private ToggleButtonGroup cervixToggleButtonGroup;

	private TextView textView;

	// Covering Variables
	private Button scheduleCover;
	private Button scheduleTeasing;
	private Button scheduleAI;
	private CoverFragment coverFragment;
	/**
	 * Text last returned by the cover sheet. It stays null until coverFragmentDone runs, so
	 * callers read it through getCoverNote.
	 */
	private String coverNote;

	// Uterine Cysts
	private ImageView uterineCysts;

	// Return Values
	private final ActivityResultLauncher<Intent> requestEdemaCervixresultlauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),

			result -> {
				// cysts back from UterineCystsActivity
				if (result.getResultCode() == Activity.RESULT_OK &&
						result.getData() != null) {

					@SuppressWarnings("unchecked")
                    ArrayList<Cyst> cystsToReturn = (ArrayList<Cyst>) result.getData().getSerializableExtra("cystsToReturn");
					// mareData is null when the no-argument constructor was used. In that case the
					// returned cysts are dropped and the hosting activity is relaunched with its
					// own intent.
					if (mareData != null){
						mareData.setUterineCysts(cystsToReturn);
					} else{
						// Restart activity (refresh);
						Activity activity = getActivity();
						startActivity(activity.getIntent());
						activity.finish();
					}
					// Runs in both branches, so the diagram is redrawn from whatever MareData now
					// holds.
					drawCysts();
				}
			});

	/**
	 * Holds the shared MareData that generateNote and the cover sheet write into, and the pager
	 * that coverFragmentDone advances.
	 */
	public EdemaCervixFragment(MareData mareData, ViewPager2 parentViewPager2) {
		this.mareData = mareData;
		this.parentViewPager2 = parentViewPager2;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * With this constructor both fields stay null. The cyst and cover handlers then return early,
	 * and the scheduling buttons keep their layout visibility.
	 */
	public EdemaCervixFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_edema_cervix, container, false);

		// Uterine Edema Toggle Buttons
		uePlusButton = (ToggleButton) view.findViewById(R.id.uePlus);
		// The plus toggle starts disabled and is enabled only once the group reports a selection.
		uePlusButton.setEnabled(false);
		ArrayList<Button> ueButtons = new ArrayList<>();
		ueButtons.add((Button) view.findViewById(R.id.ueZero));
		ueButtons.add((Button) view.findViewById(R.id.ueOne));
		ueButtons.add((Button) view.findViewById(R.id.ueTwo));
		ueButtons.add((Button) view.findViewById(R.id.ueThree));
		ueButtons.add((Button) view.findViewById(R.id.ueFour));
		uterineEdemaToggleButtonGroup = new ToggleButtonGroup(ueButtons);
		// Fires on every selection change, including deselection, so the plus button always tracks
		// the group.
		uterineEdemaToggleButtonGroup.setCallback(selected -> {
			updateUterineEdemaPlusButton();
		});


		// Cervix Toggle Buttons
		cervixPlusButton = (ToggleButton) view.findViewById(R.id.cervixPlus);
		cervixPlusButton.setEnabled(false);
		ArrayList<Button> cervixButtons = new ArrayList<>();
		cervixButtons.add((Button) view.findViewById(R.id.cervixZero));
		cervixButtons.add((Button) view.findViewById(R.id.cervixOne));
		cervixButtons.add((Button) view.findViewById(R.id.cervixTwo));
		cervixButtons.add((Button) view.findViewById(R.id.cervixThree));
		cervixButtons.add((Button) view.findViewById(R.id.cervixFour));
		cervixToggleButtonGroup = new ToggleButtonGroup(cervixButtons);
		cervixToggleButtonGroup.setCallback(selected -> {
			updateCervixPlusButton();
		});

		// Uterine Edema and Cervix Comment
		textView = (TextView) view.findViewById(R.id.edemaCervixTextView);

		// Covering
		scheduleCover = (Button) view.findViewById(R.id.button_schedule_cover);
		scheduleCover.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.CoverNormal));
		scheduleTeasing = (Button) view.findViewById(R.id.button_schedule_teasing);
		scheduleTeasing.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.Tease));
		scheduleAI = (Button) view.findViewById(R.id.button_schedule_AI);
		scheduleAI.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.Inseminate));
		// Only the buttons that match the mare's cover type are made visible. Any other cover type
		// leaves them as the layout defines them.
		if (mareData != null) {
			if (mareData.getCoverType() == MareData.NATURAL_COVER) {
				showTeasingAndCoverButtons();
			} else if (mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION ||
					mareData.getCoverType() == MareData.RECIPIENT_EMBRYO_TRANSFER) {
				showScheduleAI();
			}
		}

		// Uterine Cysts
		uterineCysts = (ImageView) view.findViewById(R.id.button_cysts);
		uterineCysts.setOnClickListener((v) -> {
			if (mareData == null) {
				return;
			}
			Intent intent = new Intent(getActivity(), UterineCystsActivity.class);
			intent.putExtra("microchip", mareData.getMicrochip());
			intent.putExtra("MARE_DATA", mareData);

			// The current cyst list travels as a serializable extra under "cysts", alongside the
			// whole MareData and the microchip. The launcher's callback receives the edited list.
			ArrayList<Cyst> cysts = (ArrayList<Cyst>) mareData.getUterineCysts();
			Bundle arguments = new Bundle();
			arguments.putSerializable("cysts", cysts);
			intent.putExtras(arguments);

			requestEdemaCervixresultlauncher.launch(intent);
		});

		drawCysts();

		return view;
	}

	/**
	 * Decodes the diagram unscaled in ARGB_8888 and copies it into a mutable bitmap so a Canvas
	 * can draw on it. It then draws a red circle of radius 12 at each cyst. Cyst positions are
	 * fractions of the bitmap size: percentX 0.25 on an 800-pixel-wide bitmap gives x = 200.
	 */
	private void drawCysts() {
		Bitmap bitmap;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.uterus_diagram, o);

		// Below API level 29 the first decode is replaced by a different drawable.
		if (Build.VERSION.SDK_INT < 29) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.uterus_diagram_pre_ten, o);
		}

		Paint cystPaint = new Paint();
		cystPaint.setAntiAlias(true);
		cystPaint.setColor(Color.RED);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(30);

		// The copy is made with mutable set to true, because a Canvas needs a mutable bitmap.
		Bitmap canvasBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(canvasBitmap);

		if (mareData != null) {
			for (Cyst cyst : mareData.getUterineCysts()) {
				float x = ((float) cyst.getPercentX()) * (float) canvasBitmap.getWidth();
				float y = ((float) cyst.getPercentY()) * (float) canvasBitmap.getHeight();
				canvas.drawCircle(x, y, 12, cystPaint);
			}

		}

		// Lets the ImageView resize to the bitmap's aspect ratio.
		uterineCysts.setAdjustViewBounds(true);
		uterineCysts.setImageBitmap(canvasBitmap);
	}

	private void updateUterineEdemaPlusButton() {
		// The listener is detached so the forced uncheck on deselection does not overwrite
		// uePlusChecked. For example, grade 2 with plus checked, then deselected, leaves plus
		// unchecked and disabled but uePlusChecked still true. Picking grade 3 then checks plus
		// again before the listener is reattached.
		uePlusButton.setOnCheckedChangeListener(null);
		uePlusButton.setChecked(uterineEdemaToggleButtonGroup.getSelected() != -1 && uePlusChecked);
		uePlusButton.setEnabled(uterineEdemaToggleButtonGroup.getSelected() != -1);
		uePlusButton.setOnCheckedChangeListener(getUePlusCheckChangeListener());
	}

	private void updateCervixPlusButton() {
		cervixPlusButton.setOnCheckedChangeListener(null);
		cervixPlusButton.setChecked(cervixToggleButtonGroup.getSelected() != -1 && cervixPlusChecked);
		cervixPlusButton.setEnabled(cervixToggleButtonGroup.getSelected() != -1);
		cervixPlusButton.setOnCheckedChangeListener(getCervixPlusCheckChangeListener());
	}

	/**
	 * The listener only records the state. Enabling and disabling are handled in
	 * updateUterineEdemaPlusButton.
	 */
	private CompoundButton.OnCheckedChangeListener getUePlusCheckChangeListener() {
		return (buttonView, isChecked) -> uePlusChecked = isChecked;
	}

	private CompoundButton.OnCheckedChangeListener getCervixPlusCheckChangeListener() {
		return (buttonView, isChecked) -> cervixPlusChecked = isChecked;
	}

	private void showTeasingAndCoverButtons() {
		scheduleCover.setVisibility(View.VISIBLE);
		scheduleTeasing.setVisibility(View.VISIBLE);
	}

	private void showScheduleAI() {
		scheduleAI.setVisibility(View.VISIBLE);
	}

	/**
	 * A single CoverFragment instance is reused. Its callback and arguments are reset before every
	 * show, so the latest coverType value always applies.
	 */
	private void showCoverBottomSheet(CoverFragmentType coverType) {
		if (mareData == null) {
			return;
		}
		if (coverFragment == null) {
			coverFragment = new CoverFragment(mareData, false);
		}

		coverFragment.callback = EdemaCervixFragment.this;
		Bundle bundle = new Bundle();
		bundle.putInt("coverType", coverType.getValue());
		coverFragment.setArguments(bundle);

		coverFragment.show(getChildFragmentManager(), CoverFragment.TAG);
	}

	private String getCoverNote() {
		return (coverNote == null) ? "" : coverNote;
	}

	/**
	 * Builds e.g. "edema 2+ - cervix 3 - tight;" in abbreviated form. Any cover note goes on its
	 * own line before the final ";", and an empty form returns "". As a side effect it writes the
	 * chosen grades into mareData, which must therefore be non-null whenever a grade is selected.
	 */
	public String generateNote(boolean abbreviated) {
		StringBuilder stringBuilder = new StringBuilder();
		int ueResource = uterineEdemaToggleButtonGroup.getSelected();

		if (ueResource != -1) {
			stringBuilder.append((abbreviated) ? "edema" : "Uterine edema");
			switch (ueResource) {
				case R.id.ueZero:
					stringBuilder.append(" 0");
					mareData.setEdemaFluidString("0");
					break;
				case R.id.ueOne:
					stringBuilder.append(" 1");
					mareData.setEdemaFluidString("1");
					break;
				case R.id.ueTwo:
					stringBuilder.append(" 2");
					mareData.setEdemaFluidString("2");
					break;
				case R.id.ueThree:
					stringBuilder.append(" 3");
					mareData.setEdemaFluidString("3");
					break;
				case R.id.ueFour:
					stringBuilder.append(" 4");
					mareData.setEdemaFluidString("4");
					break;
			}
			// The plus button can only be checked while a grade is selected, because
			// updateUterineEdemaPlusButton unchecks it on deselection.
			if (uePlusButton.isChecked()) {
				stringBuilder.append("+");
			}
		}

		int cervixResouce = cervixToggleButtonGroup.getSelected();

		if (cervixResouce != -1) {
			// The separator is added only when an edema part precedes the cervix part.
			stringBuilder.append((stringBuilder.length() > 0) ? " - " : "");
			stringBuilder.append((abbreviated) ? "cervix" : "Cervix");
			switch (cervixResouce) {
				case R.id.cervixZero:
					stringBuilder.append(" 0");
					mareData.setCervix(0);
					break;
				case R.id.cervixOne:
					stringBuilder.append(" 1");
					mareData.setCervix(1);
					break;
				case R.id.cervixTwo:
					stringBuilder.append(" 2");
					mareData.setCervix(2);
					break;
				case R.id.cervixThree:
					stringBuilder.append(" 3");
					mareData.setCervix(3);
					break;
				case R.id.cervixFour:
					stringBuilder.append(" 4");
					mareData.setCervix(4);
					break;
			}
			if (cervixPlusButton.isChecked()) {
				stringBuilder.append("+");
			}
		}

		if (textView.getText().toString().length() > 0) {
			// The comment is separated only when some grade was written. A comment on its own
			// starts the note directly.
			stringBuilder.append((ueResource != -1 || cervixResouce != -1) ? " - " : "");
			stringBuilder.append(textView.getText().toString());
		}

		if (getCoverNote().length() > 0) {
			// The cover note is placed on a new line after the examination text, or alone when
			// there is none.
			stringBuilder.append((stringBuilder.length() > 0) ? "\n" : "");
			stringBuilder.append(getCoverNote());
		}
		// The terminating ";" is added only to a non-empty note.
		stringBuilder.append((stringBuilder.length() > 0) ? ";" : "");
		return stringBuilder.toString();
	}

	/**
	 * Maps the edema selection to 0–4 and returns -1 when nothing is selected. Unlike
	 * generateNote, it does not touch mareData.
	 */
	public int getUterineEdema() {
		int ueResource = uterineEdemaToggleButtonGroup.getSelected();
		if (ueResource != -1) {
			switch (ueResource) {
				case R.id.ueZero:
					return 0;
				case R.id.ueOne:
					return 1;
				case R.id.ueTwo:
					return 2;
				case R.id.ueThree:
					return 3;
				case R.id.ueFour:
					return 4;
			}
		}
		return -1;
	}

	/**
	 * Saves the cover text both locally, for generateNote, and into mareData. When nextFragment is
	 * true it moves the parent pager forward one page.
	 */
	@Override
	public void coverFragmentDone(String text, boolean nextFragment) {
		coverNote = text;
		mareData.setCoverNote(coverNote);

		if (nextFragment) {
			parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem() + 1);
		}
	}

	/**
	 * Only request code 13 is forwarded, and it goes to the cover sheet. Other codes are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 13:
				coverFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
	}
}
