/*
 * Exercises each mid-pregnancy check screen against a fixture of two mares stored 150 days in
 * foal. Each test opens the chooser with the check-list intent, takes the intent the chooser
 * starts for result and replays it into the check activity. It then fills that activity's pager
 * pages, presses Done and reloads the mare from the store. The second mare is a control that three
 * of the tests confirm is unchanged. Where the chooser's own reaction matters, the child's result
 * is fed back through receiveResult.
 */
package com.melromex.equitrace.repro.midpregnancy;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mid-pregnancy checks, each opened from the mid-pregnancy chooser that today's check list opens
 * for a mare 55 to 274 days in foal. Each saves the mare and its note and sets her next check.
 */
@RunWith(RobolectricTestRunner.class)
public class MidPregnancyChecksTest {
    private MareCheckFarm farm;
    /**
     * Epoch seconds, read once per test so the fixture's cover time and every later date
     * expectation use the same reference.
     */
    private long now;
    private MareData mare;
    /**
     * Stored exactly like the main mare but never opened, so any change to her record would mean a
     * save reached the wrong mare.
     */
    private MareData other;

    /**
     * The closing assertion is a precondition: 150 days in foal must route to COVERED_MID, the
     * destination whose screen is the chooser these tests open.
     */
    @Before
    public void twoMaresInFoal() throws Exception {
        farm = MareCheckFarm.open(1);
        now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000000801", "Pia");
        farm.addHorse("985000000000802", "Queen");
        mare = farm.store(inFoal("985000000000801", 150));
        other = farm.store(inFoal("985000000000802", 150));
        assertEquals(MareData.MareCheckDestination.COVERED_MID, mare.launchMareCheckDestination(now));
    }

    /**
     * Builds an unsaved record covered naturally the given number of days ago, with its check due
     * at today's midday. Using days * 86400L keeps the product in long arithmetic; for 150 days
     * the cover time is now minus 12,960,000 seconds.
     */
    private MareData inFoal(String chip, int days) {
        MareData m = farm.newMare(chip);
        m.setCovered(1);
        m.setPregnant(1);
        m.setCoverType(MareData.NATURAL_COVER);
        m.setStallion("Frankel");
        m.setCoverTS(now - days * 86400L);
        m.setCheckTS(MareData.startOfMidday(now));
        return m;
    }

    /** The chooser today's check list opens for a COVERED_MID mare. */
    private MidPregnancyActivity chooser() {
        // Every test opens the chooser for the main mare through the intent the check list would
        // build for her.
        return MareCheckFarm.start(MidPregnancyActivity.class, farm.fromWorklist(MareCheckFarm.CHECK_LIST, mare.getMicrochip()));
    }

    /**
     * Fetal sexing: a filly by Dr Hale, recheck on the month button (1 October, moved off a weekend).
     * The chooser then reloads the saved mare, so the next check it opens carries the sexing.
     */
    @Test
    public void fetalSexingSavesTheSexAndTheChooserHandsItOn() {
        MidPregnancyActivity chooser = chooser();
        // A non-empty gestational day shows the chooser derived the pregnancy stage from the
        // stored cover time.
        assertTrue(((TextView) chooser.findViewById(R.id.gestational_day_text_view)).getText().length() > 0);
        chooser.openFetalSexing(null);
        // The popped intent is kept as the request, and a copy is started. This lets the same
        // request be matched later in receiveResult.
        Intent toSexing = shadowOf(chooser).getNextStartedActivityForResult().intent;
        FetalSexingActivity sexing = MareCheckFarm.start(FetalSexingActivity.class, new Intent(toSexing));
        View page = MareCheckFarm.page(sexing, 0);
        page.findViewById(R.id.buttonFemale).performClick();
        ((EditText) page.findViewById(R.id.autocomplete_vet)).setText("Dr Hale");
        ((EditText) page.findViewById(R.id.fetal_sexing_notes)).setText("clear view");
        MareCheckFarm.swipeTo(sexing, 1);
        View recheck = MareCheckFarm.page(sexing, 1);
        // The October button sets the recheck. Because the screen moves a weekend date onto a
        // weekday, the assertions accept days 1 to 3; for example, if 1 October is a Saturday, the
        // check lands on Monday the 3rd.
        recheck.findViewById(R.id.October).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(sexing.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        assertEquals(1, saved.getFetalSexing());
        assertEquals("Fetal Sexing", saved.getLastCheck());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(saved.getCheckTS() * 1000L);
        assertEquals(Calendar.OCTOBER, next.get(Calendar.MONTH));
        assertTrue(next.get(Calendar.DAY_OF_MONTH) <= 3);
        assertTrue(next.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        // The next check must fall within a year ahead, which proves the month button chose the
        // coming October rather than a past one.
        assertTrue(saved.getCheckTS() > now && saved.getCheckTS() < now + 366 * 86400L);
        List<String> notes = MareCheckFarm.notes(mare.getMicrochip());
        assertEquals(1, notes.size());
        // The 150 in the note is the gestation worked out from the fixture's cover time.
        assertTrue(notes.get(0), notes.get(0).startsWith("Transabdominal fetal sexing at 150 days by Dr Hale result: filly clear view"));
        // -1 is the fetal-sexing value the untouched control mare keeps.
        assertEquals(-1, farm.reload(other.getMicrochip()).getFetalSexing());

        // Feeding the sexing result back makes the chooser refresh its mare before the next check
        // is opened.
        shadowOf(chooser).receiveResult(toSexing, shadowOf(sexing).getResultCode(), shadowOf(sexing).getResultIntent());
        MareCheckFarm.idle();
        chooser.openUltrasoundExam(null);
        // The MARE_DATA extra carries the parcelled record. A matching sexing flag and check time
        // show it came from the saved row, not the fixture object.
        MareData handedOn = shadowOf(chooser).getNextStartedActivityForResult().intent.getParcelableExtra("MARE_DATA");
        assertEquals(1, handedOn.getFetalSexing());
        assertEquals(saved.getCheckTS(), handedOn.getCheckTS());
    }

    /** Ultrasound: placental thickness and fetal heart rate are noted; the recheck is in 14 typed days. */
    @Test
    public void ultrasoundNotesTheScanAndSetsTheRecheck() {
        MidPregnancyActivity chooser = chooser();
        chooser.openUltrasoundExam(null);
        UltrasoundActivity scan = MareCheckFarm.start(UltrasoundActivity.class,
                new Intent(shadowOf(chooser).getNextStartedActivityForResult().intent));
        // The vet is entered before any page is filled, matching the order the screen asks for it.
        MareCheckFarm.enterVet("Dr Hale");
        View page = MareCheckFarm.page(scan, 0);
        ((EditText) page.findViewById(R.id.edit_text_thickness)).setText("7");
        ((EditText) page.findViewById(R.id.heart_rate)).setText("120");
        MareCheckFarm.swipeTo(scan, 1);
        View recheck = MareCheckFarm.page(scan, 1);
        ((EditText) recheck.findViewById(R.id.enterDays)).setText("14");
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(scan.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        assertEquals("Ultrasound", saved.getLastCheck());
        // The expected recheck is local midnight of now plus the 14 typed days, computed with the
        // same TimeUtils helper.
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 14), saved.getCheckTS());
        assertEquals(1, saved.getPregnant());
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        // The note puts thickness (CTUP) before heart rate on one line, then the vet and the
        // recheck on separate lines.
        assertTrue(note, note.startsWith("Transrectal ultrasound: CTUP 7mm, Fetal HR 120 bpm\nVet: Dr Hale\nRecheck "));
    }

    /** Ultrasound after the screen is rotated: the pages shown are the ones Done reads, and the note is saved. */
    @Test
    public void ultrasoundAfterARotationIsSaved() {
        MidPregnancyActivity chooser = chooser();
        chooser.openUltrasoundExam(null);
        // An ActivityController is kept so the activity can be recreated later; setup() runs it
        // through create, start and resume.
        ActivityController<UltrasoundActivity> controller = Robolectric.buildActivity(UltrasoundActivity.class,
                new Intent(shadowOf(chooser).getNextStartedActivityForResult().intent)).setup();
        MareCheckFarm.enterVet("Dr Hale");
        // recreate() simulates a rotation. controller.get() is read only afterwards because it
        // then returns the new instance whose pages Done will read.
        controller.recreate();
        MareCheckFarm.idle();
        UltrasoundActivity scan = controller.get();
        ((EditText) MareCheckFarm.page(scan, 0).findViewById(R.id.heart_rate)).setText("120");
        MareCheckFarm.swipeTo(scan, 1);
        MareCheckFarm.page(scan, 1).findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(scan.isFinishing());
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        // No thickness was typed this time, so the note is expected to begin directly with the
        // heart rate.
        assertTrue(note, note.startsWith("Transrectal ultrasound: Fetal HR 120 bpm"));
    }

    /**
     * Palpation finding her not in foal: pregnancy, cover and ovulation are cleared, so her next
     * check is a repro ultrasound; with no recheck chosen her check date is cleared.
     */
    @Test
    public void palpationNotInFoalClearsTheCover() {
        MidPregnancyActivity chooser = chooser();
        chooser.openPalpation(null);
        PalpationActivity palpation = MareCheckFarm.start(PalpationActivity.class,
                new Intent(shadowOf(chooser).getNextStartedActivityForResult().intent));
        MareCheckFarm.enterVet("Dr Hale");
        View page = MareCheckFarm.page(palpation, 0);
        // Choosing not pregnant hides the fetal-movement control, since it no longer applies.
        page.findViewById(R.id.buttonNotPregnant).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.segmentedFetalMovement).getVisibility());
        MareCheckFarm.swipeTo(palpation, 1);
        View recheck = MareCheckFarm.page(palpation, 1);
        // No recheck is chosen, which is why the stored check time is expected to be 0.
        recheck.findViewById(R.id.no_recheck_button).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(palpation.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        assertEquals(0, saved.getPregnant());
        assertEquals(0, saved.getCovered());
        assertEquals(0, saved.getCoverTS());
        assertEquals(0, saved.getCheckTS());
        // With pregnancy and cover cleared, the mare routes back to a reproductive ultrasound
        // instead of a pregnancy check.
        assertEquals(MareData.MareCheckDestination.REPRO_US, saved.launchMareCheckDestination(now));
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        assertTrue(note, note.startsWith("Palpation: Not pregnant"));
        assertEquals(1, farm.reload(other.getMicrochip()).getPregnant());
    }

    /**
     * Abortion: the mare is no longer covered or in foal, her recheck is 7 days after the abortion
     * (the days-after-abortion field), her next check is the post-abortion check, and the chooser
     * closes once the abortion is saved.
     */
    @Test
    public void abortionEndsThePregnancyAndSchedulesTheCheckAfterIt() {
        MidPregnancyActivity chooser = chooser();
        chooser.openAbortion(null);
        Intent toAbortion = shadowOf(chooser).getNextStartedActivityForResult().intent;
        AbortionActivity abortion = MareCheckFarm.start(AbortionActivity.class, new Intent(toAbortion));
        View page = MareCheckFarm.page(abortion, 0);
        // These two choices produce the "Fetus Submitted to Lab, Placenta passed" text in the
        // note.
        page.findViewById(R.id.buttonSubmitted).performClick();
        page.findViewById(R.id.buttonPassed).performClick();
        MareCheckFarm.swipeTo(abortion, 1);
        // The pager is advanced one page at a time, through page 1, to reach the recheck page.
        MareCheckFarm.swipeTo(abortion, 2);
        View recheck = MareCheckFarm.page(abortion, 2);
        assertEquals(View.VISIBLE, recheck.findViewById(R.id.foal_abort_at_layout).getVisibility());
        // Nothing chosen: the done button is not offered yet.
        assertEquals(View.INVISIBLE, recheck.findViewById(R.id.endSequence).getVisibility());
        ((EditText) recheck.findViewById(R.id.edit_text_after_foal_abort)).setText("7");
        // Typing days after the abortion is what makes Done available, so this click is expected
        // to save.
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(abortion.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        // The abortion time is stamped at save time, so it is only checked to within a minute of
        // now.
        assertTrue(Math.abs(saved.getAborted() - now) < 60);
        assertEquals(0, saved.getCovered());
        assertEquals(0, saved.getPregnant());
        assertEquals("", saved.getStallion());
        assertEquals("Abortion", saved.getLastCheck());
        // The recheck is local midnight of the abortion day plus 7 days; for example, an abortion
        // at 15:00 gives that day's 00:00 plus 604800 seconds.
        assertEquals(MareData.startOfHourOfDay(saved.getAborted(), 0) + 7 * 86400L, saved.getCheckTS());
        assertEquals(MareData.MareCheckDestination.ABORTED_X, saved.launchMareCheckDestination(now));
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        assertTrue(note, note.startsWith("Aborted "));
        assertTrue(note, note.contains("Fetus Submitted to Lab, Placenta passed"));

        // The chooser stays open until the abortion result is delivered, and then finishes itself.
        assertFalse(chooser.isFinishing());
        shadowOf(chooser).receiveResult(toAbortion, shadowOf(abortion).getResultCode(), shadowOf(abortion).getResultIntent());
        MareCheckFarm.idle();
        assertTrue(chooser.isFinishing());
        assertEquals(1, farm.reload(other.getMicrochip()).getPregnant());
    }
}
