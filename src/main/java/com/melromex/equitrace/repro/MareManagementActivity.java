/*
 * Home screen for mare breeding work. It shows today's counts of mares to check and to cover, plus
 * the next mare due to foal, and offers buttons that open worklists. Which worklist buttons are
 * visible depends on the breeding-type bit mask in UserDetails. A mask of zero shows everything
 * and makes onResume open a dialog for picking types; that dialog saves the mask and calls
 * layoutButtons so the screen updates in place. Most open handlers start BaseMareGroupActivity
 * with a SELECTED_PAGE extra; the others open recipient, all-mare or settings screens.
 */
package com.melromex.equitrace.repro;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.settings.SettingsActivity;
import com.melromex.equitrace.repro.worklists.BreedingMaresListActivity;
import com.melromex.equitrace.repro.worklists.RecipientsListActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

// Breeding type bit flags: 1 = natural cover, 2 = artificial insemination, 4 = embryo transfer, 8 = ICSI
public class MareManagementActivity extends AppCompatActivity {

    /**
     * Runs once per activity instance, so the summary counts are computed only here, while button
     * visibility is recomputed on every resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mare_management);

        HorseDB horseDB = HorseDB.getInstance();
        int mareToCheck;
        String horseName;
        int mareDueToCover;
        Horse rh;
        long dueAt;

        // Truncates the current time to local midnight, so nowSecs and today both hold the start
        // of today in epoch seconds, not milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long nowSecs = cal.getTime().getTime() / 1000;
        // The check and cover queries use the window today to today + 86400, one day of seconds.
        // The foaling query spans from 0 to nowSecs plus MareData.GESTATION_SINCE_COVER.
        long today = cal.getTime().getTime() / 1000;

        // Get the count of mares to check today.
        List<MareData> mares = ReproDB.getInstance().getMaresToCheck(UserDetails.getInstance().getFarmCode(),
                                                                horseDB, HorseDrugDB.getInstance(), today, today + 86400);
        // Get the mares to cover today
        List<MareData> mareCoverDate = ReproDB.getInstance().maresToCoverForTimeOfType(
                UserDetails.getInstance().getFarmCode(), horseDB, null, today,
                today+86400, 1);
        // Get the count of mares that are about to foal.
        List<MareData> maresToFoal = ReproDB.getInstance().maresToFoalForTime(
                UserDetails.getInstance().getFarmCode(), horseDB, null,
                0, nowSecs + MareData.GESTATION_SINCE_COVER);

        // Display information on screen

        mareToCheck = 0;
        // 7776000 is 90 × 86400. Both bounds are strict, so a check stamped exactly at midnight
        // tomorrow is not counted.
        for (int i = 0; i < mares.size(); i++) {
            // Only count checks due before tomorrow and within the last 90 days
            if (mares.get(i).getCheckTS() < (nowSecs + 24 * 60 * 60) && mares.get(i).getCheckTS() > nowSecs - 7776000L )
                mareToCheck++;
        }

        // Linear scan for the earliest foal due date. When the list is empty, dueAt stays 0 and
        // horseName stays null.
        dueAt = 0;
        horseName = null;
        rh = null;
        MareData mdt = null;
        for (int i = 0; i < maresToFoal.size(); i++) {
            // On the first pass horseName is null, so the test short-circuits before mdt is read.
            // Because the comparison is strict, a tie keeps the mare found first.
            if (horseName == null || maresToFoal.get(i).getFoalDueTS() < mdt.getFoalDueTS()) {
                dueAt = maresToFoal.get(i).getFoalDueTS();
                mdt = maresToFoal.get(i);
                horseName = maresToFoal.get(i).getMicrochip();
            }
        }

        // The cover count is the raw query size, with no extra time filter.
        mareDueToCover = mareCoverDate.size();

        if (horseName != null) {
            rh = HorseDB.getInstance().getHorse(horseName);
        }

        // dueAt is in seconds, so it is multiplied by 1000 for Date and formatted in the device's
        // date style. When no mare is due it formats the epoch, but that text is dropped below
        // because rh is null.
        String dueDate = String.format("(%s)",
                DateFormat.getDateFormat(this).format(new java.sql.Date(dueAt * 1000)));

        // Mares to check
        String mareCheckText = getString(mareToCheck == 1 ? R.string.noMareToCheck : R.string.noMaresToCheck);
        // The resource holds a literal ${number_of_horses} placeholder filled by plain text
        // replacement. A count of 1 selects a different resource from any other count.
        mareCheckText = mareCheckText.replace("${number_of_horses}", String.valueOf(mareToCheck));
        ((TextView) findViewById(R.id.maresToCheckText)).setText(mareCheckText);

        String mareCoverText = getString(R.string.noDueToCover);
        mareCoverText = mareCoverText.replace("${number_of_horses}", String.valueOf(mareDueToCover));
        ((TextView) findViewById(R.id.maresDueToCoverText)).setText(mareCoverText);

        // Mare That is next to foal
        String mareFoalText = getString(R.string.nextMareToFoal);
        // Both placeholders are emptied when rh is null, so a date never appears without a name.
        mareFoalText = mareFoalText.replace("${date}", rh == null ? "" : dueDate);
        mareFoalText = mareFoalText.replace("${horse_name}", rh != null ? rh.nonBlankName() : "");
        ((TextView) findViewById(R.id.nextMareToFoalText)).setText(mareFoalText);

        // Hide some options based on settings.
        UserDetails ud = UserDetails.getInstance();
        // A mask of 0 means no types chosen yet, and show then keeps every option visible. This
        // pass only hides views; layoutButtons can also restore them.
        boolean show = ud.getBreedingTypes() == 0;
        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_NATURAL_COVER) == 0) {
            findViewById(R.id.teaseList).setVisibility(View.GONE);
            findViewById(R.id.coverList).setVisibility(View.GONE);
        }
        // The AI list stays visible if any of AI, embryo transfer or ICSI is enabled, so a mask of
        // 8 keeps it.
        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_ARTIFICIAL_INSEMINATION) == 0 &&
                (ud.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) == 0 &&
                (ud.getBreedingTypes() & UserDetails.TYPE_ICSI) == 0)
            findViewById(R.id.aiList).setVisibility(View.GONE);

        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) == 0)
            findViewById(R.id.flushList).setVisibility(View.GONE);

        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_ICSI) == 0)
            findViewById(R.id.oocyteList).setVisibility(View.GONE);

        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) == 0 &&
                            (ud.getBreedingTypes() & UserDetails.TYPE_ICSI) == 0)
            findViewById(R.id.transferList).setVisibility(View.GONE);
    }

    /**
     * Builds the first-run dialog for picking breeding types. setCancelable(false) means back and
     * outside taps do not close it, only OK or Cancel.
     */
    private void checkForInitialLoad() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // With a non-null root, inflate attaches the layout to the new LinearLayout and returns
        // that LinearLayout, so the lookups below search inside it.
        View popupView = layoutInflater.inflate(R.layout.dialog_mare_intro_layout,
                new LinearLayout(this));

        ToggleButton tglNatural = popupView.findViewById(R.id.toggle_setting_natural_cover);
        ToggleButton tglArtificialInsemination = popupView.findViewById(R.id.toggle_setting_artifical_insemination);
        ToggleButton tglEmbryoTransfer = popupView.findViewById(R.id.toggle_setting_embryo_transfer);
        ToggleButton tglICSI = popupView.findViewById(R.id.toggle_setting_icsi);

        TextView txtErrorView = popupView.findViewById(R.id.text_view_breeding_error);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(popupView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    UserDetails ud = UserDetails.getInstance();
                    // The mask is the OR of the checked flags; with natural cover and ICSI checked
                    // it is 1 | 8 = 9. It is saved before layoutButtons re-reads it from
                    // UserDetails.
                    ud.setBreedingTypes((tglNatural.isChecked() ? 1 : 0)
                        | (tglArtificialInsemination.isChecked() ? UserDetails.TYPE_ARTIFICIAL_INSEMINATION : 0)
                        | (tglEmbryoTransfer.isChecked() ? UserDetails.TYPE_EMBRYO_TRANSFER : 0)
                        | (tglICSI.isChecked() ? 8 : 0));

                    ud.saveData();
                    // Reflect change in UI
                    layoutButtons();
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    // Cancel leaves the mask at 0, so the next onResume opens this dialog again.
                    dialogInterface.dismiss();
                })
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        ToggleSelected ts = new ToggleSelected() {
            @Override
            public void toggleSelected(ToggleButton tb) {
                // This runs after the click has already flipped the toggle, so four unchecked
                // boxes mean the user just cleared the last one. Re-checking it keeps at least one
                // type selected, and the error stays shown until a later click hides it.
                boolean shouldShowError = !tglNatural.isChecked() && !tglArtificialInsemination.isChecked() && !tglEmbryoTransfer.isChecked() &&
                        !tglICSI.isChecked();
                showError(shouldShowError);
                if (shouldShowError)
                    tb.setChecked(true);
            }

            @Override
            public void showError(boolean show) {
                // INVISIBLE rather than GONE keeps the error's space reserved, so the dialog does
                // not change size.
                txtErrorView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        };

        tglNatural.setOnClickListener(view -> {
            ToggleButton tb = (ToggleButton) view;
            ts.toggleSelected(tb);
        });
        tglArtificialInsemination.setOnClickListener(view -> {
            ToggleButton tb = (ToggleButton) view;
            ts.toggleSelected(tb);
        });
        tglEmbryoTransfer.setOnClickListener(view -> {
            ToggleButton tb = (ToggleButton) view;
            ts.toggleSelected(tb);
        });
        tglICSI.setOnClickListener(view -> {
            ToggleButton tb = (ToggleButton) view;
            ts.toggleSelected(tb);
        });

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserDetails ud = UserDetails.getInstance();
        // Layout runs on every resume, so a mask changed elsewhere is reflected when the screen
        // returns; the dialog opens only while the mask is still 0.
        layoutButtons();
        if (ud.getBreedingTypes() == 0)
            checkForInitialLoad();
    }

    /**
     * Every branch here sets the view explicitly to GONE or VISIBLE, so calling it again after the
     * mask changes also brings options back.
     */
    private void layoutButtons() {

        // Hide some options based on settings.
        UserDetails ud = UserDetails.getInstance();
        boolean show = ud.getBreedingTypes() == 0;
        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_NATURAL_COVER) == 0) {
            findViewById(R.id.teaseList).setVisibility(View.GONE);
            findViewById(R.id.coverList).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.teaseList).setVisibility(View.VISIBLE);
            findViewById(R.id.coverList).setVisibility(View.VISIBLE);
        }

        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_ARTIFICIAL_INSEMINATION) == 0 &&
                (ud.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) == 0 &&
                (ud.getBreedingTypes() & UserDetails.TYPE_ICSI) == 0)
            findViewById(R.id.aiList).setVisibility(View.GONE);
        else
            findViewById(R.id.aiList).setVisibility(View.VISIBLE);

        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_ICSI) == 0)
            findViewById(R.id.oocyteList).setVisibility(View.GONE);
        else
            findViewById(R.id.oocyteList).setVisibility(View.VISIBLE);

        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) == 0)
            findViewById(R.id.flushList).setVisibility(View.GONE);
        else
            findViewById(R.id.flushList).setVisibility(View.VISIBLE);

        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) == 0 &&
                (ud.getBreedingTypes() & UserDetails.TYPE_ICSI) == 0)
            findViewById(R.id.transferList).setVisibility(View.GONE);
        else
            findViewById(R.id.transferList).setVisibility(View.VISIBLE);

        // The recipient list follows the transfer list's rule: it is shown when embryo transfer or
        // ICSI is enabled.
        if (!show && (ud.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) == 0 &&
                (ud.getBreedingTypes() & UserDetails.TYPE_ICSI) == 0)
            findViewById(R.id.listOfRecipients).setVisibility(View.GONE);
        else
            findViewById(R.id.listOfRecipients).setVisibility(View.VISIBLE);
    }

    public void openMaresToCheck(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        // SELECTED_PAGE picks the page BaseMareGroupActivity opens on; each handler below passes a
        // distinct value from 0 to 8.
        intent.putExtra("SELECTED_PAGE", 0);
        startActivity(intent);
    }

    public void openMaresCheckedToday(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 1);
        startActivity(intent);
    }

    public void openTeaseList(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 2);
        startActivity(intent);
    }

    public void openCoverList(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 3);
        startActivity(intent);
    }

    public void openAIList(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 4);
        startActivity(intent);
    }

    public void openFlushList(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 5);
        startActivity(intent);
    }

    public void openTransferList(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 6);
        startActivity(intent);
    }

    public void openOocyteList(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 7);
        startActivity(intent);
    }

    public void openMaresDueToFoal(View view) {
        Intent intent = new Intent(this, BaseMareGroupActivity.class);
        intent.putExtra("SELECTED_PAGE", 8);
        startActivity(intent);
    }

    public void openListRecipients(View view) {
        Intent intent = new Intent(this, RecipientsListActivity.class);
        startActivity(intent);
    }

    public void openAllMares(View view) {
        Intent intent = new Intent(this, BreedingMaresListActivity.class);
        startActivity(intent);
    }

    public void openStatistics(View view) {
    }

    public void openSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
}
