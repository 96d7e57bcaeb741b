/*
 * Drives one page of a pregnancy scan: the user marks the mare pregnant or not, gives the days
 * since cover and views or edits uterine cysts on a diagram. The three-argument constructor must
 * supply mareData, the pager and the status callback, because onCreateView reads mareData at once
 * and the click handlers use the other two. Days come from either five preset buttons or a
 * free-text field, and each input clears the other when used. Cyst edits come back through the
 * activity-result launcher, are stored in mareData and are redrawn. generateNote reads the
 * finished view state, builds a localised note and records it as an HFM entry in mareData.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.ToggleButtonGroupCallback;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.uterine_cysts.Cyst;
import com.melromex.equitrace.repro.uterine_cysts.UterineCystsActivity;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PregnancyFragment extends Fragment implements ToggleButtonGroupCallback {

    public static final int REQUEST_PREGNANCY = 1 ;

    /**
     * Key passed with every entry that generateNote adds to mareData.
     */
    public static final String PREGNANCY_SCAN = "PregnancyScan";
    private SegmentedGroup segmentedGroupPregnancyStatus;

    private ViewPager2 viewPager2;
    private LinearLayoutCompat layoutPregnant, layoutNotPregnant, layoutCompatNotPregnantNavButtons, layoutCompatPregnantNavButtons;
    private ImageView uterineCysts;
    private ToggleButtonGroup toggleButtonGroup;
    private EditText enterDays;
    private VetPopup vetPopup;
    private MareData mareData;
    private SegmentedGroup segmentedDefinitelyNotPregnant;
    /**
     * Told pregnant() or notPregnant() each time one of those two status buttons is checked.
     */
    private PregnancyStatusCallback callback;

    /**
     * Registered as a field initializer because the Fragment API requires launchers to be
     * registered before the fragment is created. A cancelled result leaves the stored cysts and
     * the diagram unchanged.
     */
    private final ActivityResultLauncher<Intent> requestPregnancyResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // The editor activity hands the full updated list back under this key, and it
                    // replaces the list held in mareData.
                    ArrayList<Cyst> cysts = (ArrayList<Cyst>) result.getData().getSerializableExtra("cystsToReturn");
                    mareData.setUterineCysts(cysts);
                    drawCysts();
                }
            });

    public PregnancyFragment() {}
    PregnancyFragment(ViewPager2 viewPager2, MareData mareData, PregnancyStatusCallback callback) {
        this.viewPager2 = viewPager2;
        this.mareData = mareData;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pregnancy, container, false);

        segmentedGroupPregnancyStatus = view.findViewById(R.id.segmentedPregnant);
        // Every change in the status group goes to pregnancyStatusSelected(int), which swaps the
        // layouts and notifies the callback.
        segmentedGroupPregnancyStatus.setOnCheckedChangeListener((group, checkedId) -> {
            pregnancyStatusSelected(checkedId);
        });
        layoutPregnant = view.findViewById(R.id.pregnancy_positive_layout);
        layoutNotPregnant = view.findViewById(R.id.pregnancy_negative_layout);

        segmentedDefinitelyNotPregnant = view.findViewById(R.id.segmented_definitely_not_pregnant);

        // The order matters: updateDaysUI selects by index, so index 0 to 4 must stay 14, 16, 18,
        // 21 and 28 days.
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(view.findViewById(R.id.button_pregnancy_14_days));
        buttons.add(view.findViewById(R.id.button_pregnancy_16_days));
        buttons.add(view.findViewById(R.id.button_pregnancy_18_days));
        buttons.add(view.findViewById(R.id.button_pregnancy_21_days));
        buttons.add(view.findViewById(R.id.button_pregnancy_28_days));

        enterDays = view.findViewById(R.id.enterDays);
        // Focusing the free-text field drops any preset choice, so generateNote reads the typed
        // value rather than a stale button.
        enterDays.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                toggleButtonGroup.clearSelected();
            }
        });

        toggleButtonGroup   = new ToggleButtonGroup(buttons);
        toggleButtonGroup.setCallback(this);


        uterineCysts = view.findViewById(R.id.button_cysts);
        // Opens the cyst editor with the microchip, the whole MareData and the current cyst list
        // under "cysts". The edited list returns through requestPregnancyResultLauncher.
        uterineCysts.setOnClickListener(v -> {
            Intent page = new Intent(getActivity() , UterineCystsActivity.class);
            page.putExtra("microchip", mareData.getMicrochip());
            page.putExtra("MARE_DATA", mareData);
            ArrayList<Cyst> cysts = (ArrayList<Cyst>) mareData.getUterineCysts();
            Bundle bundle = new Bundle();
            bundle.putSerializable("cysts",cysts);
            page.putExtras(bundle);
            requestPregnancyResultLauncher.launch((page));
        });

        layoutCompatPregnantNavButtons = view.findViewById(R.id.pregnancy_pregnant_nav_button);
        layoutCompatNotPregnantNavButtons = view.findViewById(R.id.pregnancy_not_pregnant_nav_buttons);

        // Both buttons move the pager to page 1, whichever status is shown.
        view.findViewById(R.id.btn_pregnancy_treatments).setOnClickListener(view1 -> {
            viewPager2.setCurrentItem(1);
        });
        view.findViewById(R.id.button_pregnancy_next).setOnClickListener(view1 -> {
            viewPager2.setCurrentItem(1);
        });

        // These run only after every view above is bound, because they write to uterineCysts,
        // toggleButtonGroup and enterDays.
        drawCysts();
        updateDaysUI();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after the view exists, so the vet dialog opens over the finished page.
        openPreviousVetsDialog();
    }

    private void updateDaysUI() {
        // A days-since-cover value of -1 or less at the current time leaves both day inputs empty.
        if (mareData.daysSinceCover(System.currentTimeMillis()/1000) <= -1) {
            return;
        }
        // Counts days to the in-progress check time when one is set (positive, in seconds),
        // otherwise to now. An exact preset match selects that button: 21 days gives
        // setSelected(3).
        switch (mareData.daysSinceCover(mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : System.currentTimeMillis()/1000)) {
            case 14:
                this.toggleButtonGroup.setSelected(0);
                break;
            case 16:
                this.toggleButtonGroup.setSelected(1);
                break;
            case 18:
                this.toggleButtonGroup.setSelected(2);
                break;
            case 21:
                this.toggleButtonGroup.setSelected(3);
                break;
            case 28:
                this.toggleButtonGroup.setSelected(4);
                break;
            default:
                // Any other count is written into the text field instead: 20 days shows "20".
                enterDays.setText(String.format(Locale.getDefault(), "%d",
                        mareData.daysSinceCover(mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : System.currentTimeMillis()/1000)));
                break;
        }
    }

    private void drawCysts() {
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        // inScaled false keeps the resource's own pixel size rather than scaling it for screen
        // density, so the cyst fractions map onto the real image pixels.
        myOptions.inScaled = false;
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Decoding the clean diagram again on each call means markers from an earlier cyst list
        // never pile up.
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.uterus_diagram, myOptions);

        Paint contourPaint = new Paint();
        contourPaint.setAntiAlias(true);
        contourPaint.setColor(Color.RED);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(30);

        Bitmap temp = Bitmap.createBitmap(image);
        // Canvas needs a mutable bitmap, so the image is copied with the mutable flag set.
        temp = temp.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(temp);
        int radius = 12;

        // Cyst positions are fractions of the image size. With percentX 0.5 on an 800-pixel-wide
        // image, the circle centre is at x 400, and the circle has a fixed 12-pixel radius.
        for (Cyst cyst  :mareData.getUterineCysts()) {
            canvas.drawCircle(cyst.getPercentX() * temp.getWidth(),
                    cyst.getPercentY() * temp.getHeight(), radius, contourPaint);
        }

        uterineCysts.setAdjustViewBounds(true);
        uterineCysts.setImageBitmap(temp);
    }

    private void pregnancyStatusSelected (int buttonID) {
        // Any other id, such as a cleared selection, hides both nav rows and leaves the content
        // layouts and the callback untouched.
        layoutCompatPregnantNavButtons.setVisibility(buttonID == R.id.button_pregnant ?
                View.VISIBLE : View.GONE);
        layoutCompatNotPregnantNavButtons.setVisibility(buttonID == R.id.button_not_pregnant ?
                View.VISIBLE : View.GONE);
        if(buttonID == R.id.button_pregnant){
            layoutPregnant.setVisibility(View.VISIBLE);
            layoutNotPregnant.setVisibility(View.GONE);
            layoutCompatPregnantNavButtons.setVisibility(View.VISIBLE);
            layoutCompatNotPregnantNavButtons.setVisibility(View.GONE);
            callback.pregnant();
        } else if (buttonID == R.id.button_not_pregnant) {
            layoutNotPregnant.setVisibility(View.VISIBLE);
            layoutPregnant.setVisibility(View.GONE);
            layoutCompatPregnantNavButtons.setVisibility(View.GONE);
            layoutCompatNotPregnantNavButtons.setVisibility(View.VISIBLE);
            callback.notPregnant();
        }
    }

    @Override
    public void toggleGroupButtonPressed(int buttonID) {
        clearEnterDays();
    }

    public void clearEnterDays() {
        enterDays.setText("");
    }

    /**
     * Needs the view to exist and should run once per finished scan, since every call passes a new
     * entry to addHfmEntry. Returns the same text it stores as the entry comment.
     */
    public String generateNote(Context ctx) {
        StringBuilder ret = new StringBuilder();
        // Anything other than the pregnant button, including no choice at all, is written as not
        // pregnant.
        ret.append(ctx.getString(segmentedGroupPregnancyStatus.getCheckedRadioButtonId() == R.id.button_pregnant ?
                R.string.pregnant : R.string.notPregnant));

        // Timestamped with the current time in seconds and attributed to the current user.
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(ctx, MareData.HFMProcedure.HFM_PREGNANCY_SCAN, UserDetails.getInstance().getName(),
                Calendar.getInstance().getTimeInMillis()/1000, null,
                UserDetails.getInstance());

        // "IF" needs the pregnant button. "NIF" needs the definitely-not-pregnant group to be set,
        // whatever the main status is. Otherwise no exam status is set.
        if (segmentedGroupPregnancyStatus.getCheckedRadioButtonId() == R.id.button_pregnant) {
            hfmEntry.setPregExamStatus("IF");
        } else if (definitelyNotPregnant()) {
            hfmEntry.setPregExamStatus("NIF");
        }

        // -1 means no preset is chosen. Any other value is matched against the five button view
        // IDs. The 21-day button appends " at " plus the localised 21-day label and records 21.
        if (toggleButtonGroup.getSelected() != -1) {
            if (toggleButtonGroup.getSelected() == R.id.button_pregnancy_14_days) {
                ret.append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.at))
                        .append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.fourteen_days));
                hfmEntry.setNumberDaysCovered(14);
            } else if (toggleButtonGroup.getSelected() == R.id.button_pregnancy_16_days) {
                ret.append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.at))
                        .append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.sixteen_days));
                hfmEntry.setNumberDaysCovered(16);
            } else if (toggleButtonGroup.getSelected() == R.id.button_pregnancy_18_days) {
                ret.append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.at))
                        .append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.eighteen_days));
                hfmEntry.setNumberDaysCovered(18);
            } else if (toggleButtonGroup.getSelected() == R.id.button_pregnancy_21_days) {
                ret.append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.at))
                        .append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.twenty_one_days));
                hfmEntry.setNumberDaysCovered(21);

            } else if (toggleButtonGroup.getSelected() == R.id.button_pregnancy_28_days) {
                ret.append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.at))
                        .append(" ")
                        .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.twenty_eight_days));
                hfmEntry.setNumberDaysCovered(28);

            }
        } else if (enterDays.length() > 0) {
            // The field text goes straight to parseInt, so it must hold an integer. For "3" the
            // note gains " at 3 days" and 3 is recorded. The singular label is used only for
            // exactly 1.
            int daysPregnant = Integer.parseInt(enterDays.getText().toString());
            ret.append(" ")
                    .append(LanguageUtils.getFarmLocalisedString(ctx, R.string.at))
                    .append(" ")
                    .append(enterDays.getText().toString())
                    .append(" ")
                    .append(daysPregnant == 1? getActivity().getString(R.string.day): getActivity().getString(R.string.days));

            hfmEntry.setNumberDaysCovered(daysPregnant);

        }

        hfmEntry.setComment(ret.toString());

        // A result is set only for not pregnant. Pregnant entries carry only their exam status.
        if (segmentedGroupPregnancyStatus.getCheckedRadioButtonId() == R.id.button_not_pregnant) {
            hfmEntry.setResults("Negative");
        }
        mareData.addHfmEntry(hfmEntry, PREGNANCY_SCAN);
        return ret.toString();
    }

    public int getSelectedPregnancyStatus () {
        // Returns the raw checked id, which callers compare against the pregnant and not-pregnant
        // button ids.
        return segmentedGroupPregnancyStatus.getCheckedRadioButtonId();
    }

    public boolean pregnancyStatusSelected() {
        // True only when one of the two status buttons is checked, so callers can tell whether a
        // status was chosen.
        return segmentedGroupPregnancyStatus.getCheckedRadioButtonId() == R.id.button_pregnant ||
                segmentedGroupPregnancyStatus.getCheckedRadioButtonId() == R.id.button_not_pregnant;
    }
    
    public boolean definitelyNotPregnant() {
        return segmentedDefinitelyNotPregnant.getCheckedRadioButtonId() == R.id.button_definitely_not_pregnant;
    }

    public void openPreviousVetsDialog() {
        // Asks only when the user's settings require a vet on exams and mareData has no vet name
        // yet.
        if (UserDetails.getInstance().isAddVetToExam() && !mareData.hasVetName()) {
            // The chosen name is saved to mareData before the popup is dismissed.
            vetPopup = new VetPopup(getActivity(), vetName -> {
                    mareData.setVetName(vetName);
                    vetPopup.dismiss();
                }
            );
            // Not cancelable, so the dialog can close only through the callback above.
            vetPopup.setCancelable(false);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            layoutParams.copyFrom(vetPopup.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            vetPopup.show();
            // The full-width parameters are applied after show(), so they take effect on the
            // window that is now shown.
            vetPopup.getWindow().setAttributes(layoutParams);
        }
    }
}
