/*
 * Gives drugs to horses through AddDrugActivity under Robolectric, then checks what HorseDrugDB
 * stores and what the horse's screen shows afterwards. TreatmentFixture.setUp runs before each
 * test, and its horses bluebell and nutmeg are treated; each interaction is followed by
 * TreatmentFixture.idle so posted work and dialogs settle before the next step. The helpers open
 * the drug screen, optionally in backdate mode, pick a drug through the search box's suggestion
 * listener, and confirm the final alert. Dose timestamps are kept in seconds, so they are
 * multiplied by 1000 before formatting.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.melromex.equitrace.barcode.BarcodeReaderActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A drug given to a horse from its treatments screen, now and backdated over a course.
 */
@RunWith(RobolectricTestRunner.class)
public class GiveDrugTest {

    @Before
    public void setUp() throws Exception {
        TreatmentFixture.setUp();
    }

    /**
     * The backdate extra is added only when asked for, so its absence gives the give-now screen.
     */
    private static AddDrugActivity open(Horse horse, boolean backdate) {
        Intent intent = TreatmentFixture.forHorse(AddDrugActivity.class, horse);
        if (backdate) {
            intent.putExtra("backdate", true);
        }
        AddDrugActivity activity = Robolectric.buildActivity(AddDrugActivity.class, intent).setup().get();
        TreatmentFixture.idle();
        return activity;
    }

    /** The horse's screen, as its scan opens it. */
    private static HorseDetailsActivity horseScreen(Horse horse) {
        HorseDetailsActivity screen = Robolectric.buildActivity(HorseDetailsActivity.class,
                TreatmentFixture.forHorse(HorseDetailsActivity.class, horse)).setup().get();
        // Idling lets work the screen posts at start finish before its views are read.
        TreatmentFixture.idle();
        return screen;
    }

    /** Types the start of a name and taps the suggestion, as the user picks a drug. */
    private static void pickDrug(AddDrugActivity activity, String typed, String name) {
        AutoCompleteTextView search = activity.findViewById(R.id.searchAutoBox);
        search.setText(typed);
        TreatmentFixture.idle();
        // Finds the suggestion that equals the name, with the last match winning, and fires the
        // item listener directly with that position as both position and id; a missing suggestion
        // fails the assert first.
        int position = -1;
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            if (name.equals(search.getAdapter().getItem(i))) position = i;
        }
        assertTrue("suggested " + name, position >= 0);
        search.getOnItemClickListener().onItemClick(null, null, position, position);
        TreatmentFixture.idle();
    }

    /**
     * Confirms the latest alert through its negative button, the one this dialog uses for the yes
     * answer, then idles.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TreatmentFixture.idle();
    }

    @Test
    public void giveNowStoresTheDoseAndTheCourseWithTheRuleWithdrawal() {
        AddDrugActivity activity = open(TreatmentFixture.bluebell, false);
        pickDrug(activity, "Phenyl", "Phenylbutazone");

        // Thoroughbred racing in Kentucky: 48 hours for phenylbutazone (drugs.json).
        TextView suggested = activity.findViewById(R.id.add_drug_suggested_time_days);
        // The suggested withdrawal comes from the rule set that applies to the horse once the drug
        // is picked.
        assertEquals("Suggested withdrawal time: 48 Hours", suggested.getText().toString());
        ((EditText) activity.findViewById(R.id.add_drug_duration_of_treatment)).setText("5");

        activity.findViewById(R.id.giveNow).performClick();
        TreatmentFixture.idle();
        yes();

        List<HorsePendingAdminDrug> given = HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.bluebell, true, false);
        assertEquals(1, given.size());
        HorsePendingAdminDrug dose = given.get(0);
        assertEquals(2, dose.getPk());
        assertEquals("Phenylbutazone", dose.getName());
        assertEquals(2.0, dose.getAmount(), 0.001);
        assertEquals("PO", dose.getRoute());
        assertEquals(TreatmentFixture.USER, dose.getUser());
        // Timestamps are in seconds, so a dose given now lies within 60 of TreatmentFixture.now().
        assertTrue(Math.abs(dose.getAdministeredTS() - TreatmentFixture.now()) < 60);

        // The rest of the five-day course is scheduled.
        List<HorsePendingAdminDrug> pending = HorseDrugDB.getInstance().getPendingDrugs(TreatmentFixture.bluebell);
        // A 5-day course leaves one pending entry with its q24h frequency and 5-day duration,
        // beside the dose already given.
        assertEquals(1, pending.size());
        assertEquals("q24h", pending.get(0).getFrequency());
        assertEquals(5, pending.get(0).getDuration());
        // nutmeg, the other horse, gets no dose.
        assertTrue(HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.nutmeg, true, false).isEmpty());

        // The horse's screen names the drug, and when its withdrawal ends under which rule.
        HorseDetailsActivity horse = horseScreen(TreatmentFixture.bluebell);
        // The date shown is formatted from the dose's seconds times 1000.
        assertEquals("Treated with Phenylbutazone on " + new DateTimeUtils(horse).formatShortDate(dose.getAdministeredTS() * 1000),
                ((TextView) horse.findViewById(R.id.administered_drug)).getText().toString());
        // The end of withdrawal is the dose time plus 48 × 3600 = 172800 s, converted to
        // milliseconds for formatting.
        assertEquals("Withdrawal until " + new DateTimeUtils(horse).formatDateTime((dose.getAdministeredTS() + 48 * 3600) * 1000)
                + " under Kentucky (TB) rules", ((TextView) horse.findViewById(R.id.withdrawalText)).getText().toString());
    }

    @Test
    public void backdatedCourseRecordsEveryDoseDueSinceItsStart() {
        // nutmeg is opened in backdate mode so the record-previous-treatment button is offered.
        AddDrugActivity activity = open(TreatmentFixture.nutmeg, true);
        pickDrug(activity, "Genta", "Gentamicin");
        ((EditText) activity.findViewById(R.id.add_drug_duration_of_treatment)).setText("5");

        activity.findViewById(R.id.record_previous_treatment_button).performClick();
        TreatmentFixture.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The course is marked yes, then the start date is set three days back and the time to
        // 07:00, each picker confirmed with its positive button.
        dialog.findViewById(R.id.mark_course_yes).performClick();
        dialog.findViewById(R.id.check_date_edit_text).performClick();
        TreatmentFixture.idle();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -3);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TreatmentFixture.idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TreatmentFixture.idle();
        // Confirming records the doses due since the start and keeps the rest of the course
        // scheduled.
        dialog.findViewById(R.id.confirm_previous_treatment_popup_button).performClick();
        TreatmentFixture.idle();

        // The course goes on: it is scheduled at its treatment hour, q24h, for five days.
        List<HorsePendingAdminDrug> pending = HorseDrugDB.getInstance().getPendingDrugs(TreatmentFixture.nutmeg);
        assertEquals(1, pending.size());
        int hour = pending.get(0).getTreatmentTimesIntArray()[0];
        // The treatment hour falls after 07:00, so on each later day the slot comes after the
        // start time of day.
        assertTrue(hour > 7);

        // The first dose at the time given; then one a day at the treatment hour, on each later
        // day of the course, as long as it is at least an hour past.
        start.set(Calendar.HOUR_OF_DAY, 7);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Expected doses are the first at 07:00 on the start day, then days 1 to 4 at the
        // treatment hour, each kept only if it falls more than an hour before now. For example,
        // with hour 8 and now at 10:00, the 08:00 slots two days ago, yesterday and today count
        // but tomorrow's does not, giving four doses.
        List<Long> expected = new ArrayList<>();
        expected.add(start.getTimeInMillis() / 1000L);
        Calendar slot = (Calendar) start.clone();
        slot.set(Calendar.HOUR_OF_DAY, hour);
        for (int day = 1; day < 5; day++) {
            slot.add(Calendar.DATE, 1);
            if (slot.getTimeInMillis() / 1000L < TreatmentFixture.now() - 3600) {
                expected.add(slot.getTimeInMillis() / 1000L);
            }
        }
        List<Long> given = new ArrayList<>();
        // Every recorded dose must be Gentamicin, and list equality below requires the same order
        // as the expected times.
        for (HorsePendingAdminDrug d : HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.nutmeg, false, false)) {
            assertEquals("Gentamicin", d.getName());
            given.add(d.getAdministeredTS());
        }
        assertEquals(expected, given);
        // The pending course keeps the last recorded dose's time as its last given time.
        assertEquals(expected.get(expected.size() - 1), pending.get(0).getLastGiven());
    }

    @Test
    public void scannedBarcodeFillsTheDrugItsLotAndExpiry() {
        AddDrugActivity activity = open(TreatmentFixture.bluebell, false);
        // The camera permission is granted first so the scan button can start the reader.
        shadowOf(TreatmentFixture.app()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.scanDrug).performClick();
        TreatmentFixture.idle();
        // The reader is started for a result; the test builds it from that same intent.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeReaderActivity.class.getName(), scan.getComponent().getClassName());

        // GS1 DataMatrix of a Banamine pack: GTIN (01), expiry 31 Dec 2027 (17), lot (10).
        scan.putExtra("equitrace.standin.barcode", "\u001D010031234500003517271231" + "10LOT42");
        BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class, scan).setup().get();
        TreatmentFixture.idle();
        assertTrue(reader.isFinishing());
        // The finished reader's result code and intent are handed to the drug screen with
        // receiveResult, since Robolectric does not return them by itself.
        shadowOf(activity).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        TreatmentFixture.idle();

        // The screen shows the pack's product name, while the stored dose keeps the drug's generic
        // name in getDrug.
        assertEquals("Banamine Injectable 50 mg/ml", ((TextView) activity.findViewById(R.id.add_drug_drug_name)).getText().toString());
        String batchExpiry = ((TextView) activity.findViewById(R.id.add_drug_batch_expiry)).getText().toString();
        assertTrue(batchExpiry, batchExpiry.contains("LOT42") && batchExpiry.contains("2027"));

        activity.findViewById(R.id.giveNow).performClick();
        TreatmentFixture.idle();
        yes();
        HorsePendingAdminDrug dose = HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.bluebell, true, false).get(0);
        // pk 3 is a different drug record from the phenylbutazone dose's pk 2.
        assertEquals(3, dose.getPk());
        assertEquals("Flunixin meglumine", dose.getDrug());
        assertEquals("LOT42", dose.getBatch());
        assertTrue(dose.getExpiry().contains("2027"));
    }

    @Test
    public void hisaHorseIsNotTreatedUntilTheConditionIsGiven() {
        // The horse is built with a HISA id and added to HorseDB, and hisaEnabled is set before
        // the screen opens, so the condition step applies.
        Horse clover = new Horse("985121045296940", "", "", "Clover", "C3", 2019, 4, 1, "Grey", "F", "Sire3", "Dam3", "TB", 0,
                0, false, TreatmentFixture.FARM, "H100000001", "", 1, 0);
        HorseDB.getInstance().addToLocalDB(clover);
        PreferenceManager.getDefaultSharedPreferences(TreatmentFixture.app()).edit().putBoolean("hisaEnabled", true).commit();
        AddDrugActivity activity = open(clover, false);
        pickDrug(activity, "Flunix", "Flunixin meglumine");

        // No condition treated: the dialog asks for it and nothing is stored.
        activity.findViewById(R.id.giveNow).performClick();
        TreatmentFixture.idle();
        // Give now opens the condition dialog, whose give button stays invisible while no
        // condition is typed.
        Dialog condition = ShadowDialog.getLatestDialog();
        assertTrue(condition.isShowing());
        assertNotNull(condition.findViewById(R.id.condition_treated_edit_text));
        assertEquals(android.view.View.INVISIBLE, condition.findViewById(R.id.give_now_treatment_popup_button).getVisibility());
        assertTrue(HorseDrugDB.getInstance().getAdministeredDrugs(clover, true, false).isEmpty());

        ((EditText) condition.findViewById(R.id.condition_treated_edit_text)).setText("Colic");
        // Once a condition is typed, the dose is stored with it as the reason and with the horse's
        // HISA id.
        condition.findViewById(R.id.give_now_treatment_popup_button).performClick();
        TreatmentFixture.idle();
        yes();
        HorsePendingAdminDrug dose = HorseDrugDB.getInstance().getAdministeredDrugs(clover, true, false).get(0);
        assertEquals("Colic", dose.getReasonForAdministration());
        assertEquals("H100000001", dose.getHorseHisaId());
    }

    @Test
    public void courseRepeatedUntilStoppedStaysScheduled() {
        AddDrugActivity activity = open(TreatmentFixture.bluebell, false);
        pickDrug(activity, "Flunix", "Flunixin meglumine");

        // Edit -> Repeat: every day, until stopped, from today.
        activity.findViewById(R.id.edit).performClick();
        TreatmentFixture.idle();
        // Edit opens a popup window, not a dialog, so it is found through the application shadow's
        // latest popup.
        android.view.View settings = shadowOf(TreatmentFixture.app()).getLatestPopupWindow().getContentView();
        settings.findViewById(R.id.repeat_on_edit).performClick();
        TreatmentFixture.idle();
        // The repeat dialog's views are reached through its decor view.
        android.view.View repeat = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        repeat.findViewById(R.id.medication_date_edit_text).performClick();
        TreatmentFixture.idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TreatmentFixture.idle();
        // Repeat-every set to 1 with until-stopped left checked gives a daily course with no end.
        repeat.findViewById(R.id.choose_repeat_every_button).performClick();
        ((EditText) repeat.findViewById(R.id.repeat_every_edit_text)).setText("1");
        assertTrue(((android.widget.RadioButton) repeat.findViewById(R.id.repeat_until_stopped_button)).isChecked());
        repeat.findViewById(R.id.done_button).performClick();
        TreatmentFixture.idle();
        // Done on the popup applies the repeat settings before the drug is given.
        settings.findViewById(R.id.add_drug_frequency_done).performClick();
        TreatmentFixture.idle();

        activity.findViewById(R.id.giveNow).performClick();
        TreatmentFixture.idle();
        yes();
        List<HorsePendingAdminDrug> pending = HorseDrugDB.getInstance().getPendingDrugs(TreatmentFixture.bluebell);
        assertEquals(1, pending.size());
        // The open-ended course stays as one pending entry carrying the until-cancelled and
        // repeat-every markers, next to the one dose given now.
        assertEquals(com.melromex.equitrace.hisa.procedures.model.Procedure.DRUG_UNTIL_CANCELLED, pending.get(0).getProlonged());
        assertEquals(com.melromex.equitrace.hisa.procedures.model.Procedure.REPEAT_EVERY, pending.get(0).getRepeat());
        assertEquals(1, HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.bluebell, true, false).size());
    }

    @Test
    public void jointDrugStoresTheJointsPickedOnTheTogglesAndTheirWithdrawal() {
        AddDrugActivity activity = open(TreatmentFixture.bluebell, false);
        pickDrug(activity, "Triam", "Triamcinolone acetonide");

        // The left fore coffin and, on head and spine, the left sacro-iliac joint; then Done.
        activity.findViewById(R.id.leftForeView).performClick();
        activity.findViewById(R.id.coffin).performClick();
        activity.findViewById(R.id.headSpineView).performClick();
        activity.findViewById(R.id.leftSacro).performClick();
        activity.findViewById(R.id.jointDone).performClick();
        TreatmentFixture.idle();
        // jointAmountList has a row for each chosen joint; row 0 takes the typed amount.
        android.widget.ListView amounts = activity.findViewById(R.id.jointAmountList);
        // The amount typed for the first joint is copied to the other.
        ((EditText) amounts.getChildAt(0).findViewById(R.id.jointAmount)).setText("1.5");
        activity.findViewById(R.id.copyAmountButton).performClick();
        activity.findViewById(R.id.jointAmountOk).performClick();
        TreatmentFixture.idle();

        activity.findViewById(R.id.giveNow).performClick();
        TreatmentFixture.idle();
        yes();
        HorsePendingAdminDrug dose = HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.bluebell, true, false).get(0);
        // Joints are stored as region code and joint name, in the order they were picked.
        org.junit.Assert.assertArrayEquals(new String[]{"LF:Coffin", "HS:Left Sacro-Iliac"}, dose.getJoints());
        // The total is summed over the joints: 1.5 + 1.5 = 3.0.
        assertEquals(3.0, dose.getAmount(), 0.001);
        // A sacro-iliac injection multiplies Kentucky's 336 hours by the drug's joint factor 1.5.
        HorseDetailsActivity horse = horseScreen(TreatmentFixture.bluebell);
        // 504 hours is 336 × 1.5, converted with 3600 to seconds and 1000 to milliseconds; this
        // estimate reads Best guess instead of a plain Withdrawal.
        assertEquals("Best guess withdrawal until " + new DateTimeUtils(horse).formatDateTime((dose.getAdministeredTS() + 504 * 3600) * 1000)
                + " under Kentucky (TB) rules", ((TextView) horse.findViewById(R.id.withdrawalText)).getText().toString());
    }
}
