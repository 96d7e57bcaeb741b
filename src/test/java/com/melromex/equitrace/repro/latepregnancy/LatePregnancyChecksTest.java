/*
 * Tests the screens reached from the late-pregnancy chooser. setUp stores two mares in foal: the
 * first 335 days with two previous foals, the second 330 days with none. Both are stitched ten
 * days after cover and have a check at midday today. setUp confirms the first routes to
 * COVERED_LATE and starts the chooser for her. Each test calls a chooser method and starts the
 * screen from the intent it launched for result. It fills page 0, swipes page by page to the last
 * recheck page, presses Done, and reloads the mare and her first note. Two tests hand the child's
 * result back to see whether the chooser closes.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The late-pregnancy checks, each opened from the late-pregnancy chooser that today's check list
 * opens for a mare 275 or more days in foal. Each saves the mare and its note and sets her next check.
 */
@RunWith(RobolectricTestRunner.class)
public class LatePregnancyChecksTest {
    private MareCheckFarm farm;
    private long now;
    private MareData mare;
    private MareData other;
    /**
     * The chooser lives across the whole test so the child screen's result can be delivered back
     * to it.
     */
    private LatePregnancyActivity chooser;

    @Before
    public void twoMaresNearFoaling() throws Exception {
        farm = MareCheckFarm.open(1);
        now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000000901", "Rosa");
        farm.addHorse("985000000000902", "Sara");
        // The stored copies are kept, and other serves as a control mare no test should change.
        mare = farm.store(inFoal("985000000000901", 335, 2));
        other = farm.store(inFoal("985000000000902", 330, 0));
        // Precondition: 335 days in foal falls in the late band, which starts at 275 days.
        assertEquals(MareData.MareCheckDestination.COVERED_LATE, mare.launchMareCheckDestination(now));
        chooser = MareCheckFarm.start(LatePregnancyActivity.class, farm.fromWorklist(MareCheckFarm.CHECK_LIST, mare.getMicrochip()));
    }

    /**
     * The stitched date is days - 10 days before now, ten days after the cover. For 335 days it is
     * 325 days ago, and the int cast narrows it only after the long product is computed.
     */
    private MareData inFoal(String chip, int days, int previousFoals) {
        MareData m = farm.newMare(chip);
        m.setCovered(1);
        m.setPregnant(1);
        m.setCoverType(MareData.NATURAL_COVER);
        m.setStallion("Frankel");
        m.setCoverTS(now - days * 86400L);
        m.setPrevFoals(previousFoals);
        m.setStitched((int) (now - (days - 10) * 86400L));
        m.setCheckTS(MareData.startOfMidday(now));
        return m;
    }

    /**
     * Robolectric removes the recorded start as it returns it, so each call gives the next one.
     * The intent is copied before use.
     */
    private Intent lastOpened() {
        return new Intent(shadowOf(chooser).getNextStartedActivityForResult().intent);
    }

    /**
     * Foaling now: started and foaled toggled, a filly of 52 lbs, placenta passed; the foal-heat
     * check is set 9 days after foaling. She is no longer covered or in foal, has one more foal,
     * her next check is the post-foaling check, and the chooser closes.
     */
    @Test
    public void foalingRecordsTheFoalAndSchedulesTheFoalHeatCheck() {
        chooser.openFoaling(null);
        // The original intent object is kept because receiveResult at the end must match it.
        Intent toFoaling = shadowOf(chooser).getNextStartedActivityForResult().intent;
        FoalingPageActivity foaling = MareCheckFarm.start(FoalingPageActivity.class, new Intent(toFoaling));
        View page = MareCheckFarm.page(foaling, 0);
        // Started and foaled are both toggled, with no assistance. Page 1 then takes the foal's
        // sex and weight.
        page.findViewById(R.id.started).performClick();
        page.findViewById(R.id.foaled).performClick();
        page.findViewById(R.id.assistanceNo).performClick();
        View foal = MareCheckFarm.page(foaling, 1);
        foal.findViewById(R.id.button_foal_filly).performClick();
        ((EditText) foal.findViewById(R.id.edittext_foal_weight)).setText("52");
        ViewPager2 pager = foaling.findViewById(R.id.pager);
        int last = pager.getAdapter().getItemCount() - 1;
        // Pages are visited one at a time from 1 to the last, whatever the count, so the test does
        // not fix the pager's length.
        for (int i = 1; i <= last; i++) MareCheckFarm.swipeTo(foaling, i);
        View recheck = MareCheckFarm.page(foaling, last);
        // The after-foaling field shows on the recheck page. Typing 9 means the foaling day's
        // midnight + 9 days.
        assertEquals(View.VISIBLE, recheck.findViewById(R.id.foal_abort_at_layout).getVisibility());
        ((EditText) recheck.findViewById(R.id.edit_text_after_foal_abort)).setText("9");
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(foaling.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        // The foaling time is stamped at Done, so it is within a minute of now.
        assertTrue(Math.abs(saved.getLastFoaledTS() - now) < 60);
        assertEquals(0, saved.getCovered());
        assertEquals(0, saved.getPregnant());
        // Foaling clears the stitched date and raises previous foals from 2 to 3.
        assertEquals(0, saved.getStitched());
        assertEquals(3, saved.getPrevFoals());
        assertEquals("Foaled", saved.getLastCheck());
        assertEquals(MareData.startOfHourOfDay(saved.getLastFoaledTS(), 0) + 9 * 86400L, saved.getCheckTS());
        // With foaling just now, the next launch goes to the post-foaling check.
        assertEquals(MareData.MareCheckDestination.FOALED_X, saved.launchMareCheckDestination(now));
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        assertTrue(note, note.startsWith("Foaling started at "));
        // The foal's sire is not in the note: the stallion is cleared before the note is built.
        assertTrue(note, note.contains("No assistance needed\nFilly Foal\nFoal weighs 52 Lbs\nNormal placenta passed"));
        // The control mare is still in foal.
        assertEquals(1, farm.reload(other.getMicrochip()).getPregnant());

        // Passing the foaling screen's result code and intent to the chooser makes it finish.
        shadowOf(chooser).receiveResult(toFoaling, shadowOf(foaling).getResultCode(), shadowOf(foaling).getResultIntent());
        MareCheckFarm.idle();
        assertTrue(chooser.isFinishing());
    }

    /** Physical development: udder, wax and vulva noted, recheck tomorrow; the chooser stays open. */
    @Test
    public void physicalDevelopmentNotesTheSigns() {
        chooser.openPhysicalDevelopment(null);
        Intent toCheck = shadowOf(chooser).getNextStartedActivityForResult().intent;
        PhysicalDevelopmentActivity check = MareCheckFarm.start(PhysicalDevelopmentActivity.class, new Intent(toCheck));
        View page = MareCheckFarm.page(check, 0);
        // The three choices appear in the note in this order: udder, wax, vulva.
        page.findViewById(R.id.udder_development_good).performClick();
        page.findViewById(R.id.button_morning_only).performClick();
        page.findViewById(R.id.nutton_vulva_relaxing_yes).performClick();
        ViewPager2 pager = check.findViewById(R.id.pager);
        int last = pager.getAdapter().getItemCount() - 1;
        for (int i = 1; i <= last; i++) MareCheckFarm.swipeTo(check, i);
        View recheck = MareCheckFarm.page(check, last);
        recheck.findViewById(R.id.plus1).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(check.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        assertEquals("Physical Dev Check", saved.getLastCheck());
        assertEquals(1, saved.getPregnant());
        // plus1 gives 00:00 tomorrow, so she stays pregnant with a check the next day.
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 1), saved.getCheckTS());
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        assertTrue(note, note.startsWith("Good udder development, Wax in the morning only, Vulva relaxed\n"));
        assertTrue(note, note.contains("Recheck "));
        shadowOf(chooser).receiveResult(toCheck, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        MareCheckFarm.idle();
        // Unlike foaling, a physical development result leaves the chooser open.
        assertFalse(chooser.isFinishing());
    }

    /** Foal alarm: placed, with the alarm and the suture named. */
    @Test
    public void foalAlarmIsNoted() {
        chooser.stitchFoalingAlarm(null);
        FoalAlarmActivity check = MareCheckFarm.start(FoalAlarmActivity.class, lastOpened());
        View page = MareCheckFarm.page(check, 0);
        // The note starts with the alarm name, then "Foal alarm placed" and the suture used.
        page.findViewById(R.id.toggle_foal_alarm_placed).performClick();
        ((EditText) page.findViewById(R.id.alarm_autocomplete)).setText("Foalert");
        ((EditText) page.findViewById(R.id.suture_autocomplete)).setText("nylon");
        ViewPager2 pager = check.findViewById(R.id.pager);
        int last = pager.getAdapter().getItemCount() - 1;
        for (int i = 1; i <= last; i++) MareCheckFarm.swipeTo(check, i);
        View recheck = MareCheckFarm.page(check, last);
        recheck.findViewById(R.id.plus2).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(check.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        assertEquals("Foal Alarm", saved.getLastCheck());
        // plus2 gives 00:00 two days from today.
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 2), saved.getCheckTS());
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        assertTrue(note, note.startsWith("Foalert Foal alarm placed, using nylon suture"));
    }

    /** Opening the caslicks before foaling clears the stitched date; the note says so. */
    @Test
    public void openCaslicksClearsTheStitch() {
        // Precondition: setUp gave this mare a stitched date.
        assertTrue(mare.isStitched());
        chooser.openCaslicks(null);
        OpenCaslicksActivity check = MareCheckFarm.start(OpenCaslicksActivity.class, lastOpened());
        MareCheckFarm.enterVet("Dr Hale");
        View page = MareCheckFarm.page(check, 0);
        // Toggling "opened" is what clears the stitched date when Done saves.
        page.findViewById(R.id.toggle_open_caslicks_opened).performClick();
        ViewPager2 pager = check.findViewById(R.id.pager);
        int last = pager.getAdapter().getItemCount() - 1;
        for (int i = 1; i <= last; i++) MareCheckFarm.swipeTo(check, i);
        View recheck = MareCheckFarm.page(check, last);
        recheck.findViewById(R.id.plus1).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(check.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        assertEquals(0, saved.getStitched());
        assertEquals("Open Caslicks", saved.getLastCheck());
        String note = MareCheckFarm.notes(mare.getMicrochip()).get(0);
        assertTrue(note, note.startsWith("Caslicks opened\nVet: Dr Hale\nRecheck "));
        // Only the checked mare loses her stitch; the control keeps hers.
        assertTrue(farm.reload(other.getMicrochip()).isStitched());
    }

    /** Fetal ECG: three fetal heart rates and the maternal rate are noted. */
    @Test
    public void fetalEcgNotesTheHeartRates() {
        chooser.openFoetalECG(null);
        FetalECGActivity check = MareCheckFarm.start(FetalECGActivity.class, lastOpened());
        MareCheckFarm.enterVet("Dr Hale");
        View page = MareCheckFarm.page(check, 0);
        ((EditText) page.findViewById(R.id.ecg_heart_rate_one)).setText("110");
        ((EditText) page.findViewById(R.id.ecg_heart_rate_two)).setText("115");
        ((EditText) page.findViewById(R.id.ecg_heart_rate_three)).setText("120");
        ((EditText) page.findViewById(R.id.ecg_heart_rate_maternal)).setText("40");
        ViewPager2 pager = check.findViewById(R.id.pager);
        int last = pager.getAdapter().getItemCount() - 1;
        for (int i = 1; i <= last; i++) MareCheckFarm.swipeTo(check, i);
        View recheck = MareCheckFarm.page(check, last);
        recheck.findViewById(R.id.plus1).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(check.isFinishing());
        MareData saved = farm.reload(mare.getMicrochip());
        assertEquals("Fetal ECG", saved.getLastCheck());
        List<String> notes = MareCheckFarm.notes(mare.getMicrochip());
        // The note's first line holds the rates and the second the vet entered after the screen
        // started.
        assertTrue(notes.get(0), notes.get(0).startsWith("Fetal ECG - Heart rate 110, 115 and 120; maternal heart rate 40\nVet: Dr Hale"));
    }
}
