/*
 * Checks how the recheck page turns its buttons and fields into a stored next-check time. Each
 * test writes a mare into ReproDB and opens RecheckActivity with her microchip and the stored
 * record as extras. It then presses a choice and Done, and reads back the stored checkTS. setUp
 * builds an offline farm with two mares and fixes now, in seconds, and midnight, today's start.
 * The expected values are built from these two. The open and done helpers hold the store, open and
 * save steps the tests share.
 */
package com.melromex.equitrace.repro.horses_to_check.edit;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ReproFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.recheck.RecheckActivity;
import com.melromex.equitrace.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static com.melromex.equitrace.repro.ReproFarm.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The next-check computation of the recheck page (RecheckFragment.donePressed), driven through the
 * reschedule screen the check list opens (RecheckActivity) and read back from ReproDB.
 */
@RunWith(RobolectricTestRunner.class)
public class NextCheckRulesTest {
    /**
     * Every helper works on this chip; the second mare is used only by the last test.
     */
    private static final String CHIP = "985000000020001";
    private ReproFarm farm;
    private long now;
    private long midnight;

    @Before
    public void setUp() throws Exception {
        // The farm is built offline with the flag value passed as it stands, and both mares are
        // added before any test stores repro data for them.
        farm = ReproFarm.offline(1 | 2 | 4 | 8);
        farm.addMare(CHIP, "Nova", 2013);
        farm.addMare("985000000020002", "Other", 2012);
        now = System.currentTimeMillis() / 1000;
        // midnight is 00:00 of today, the base every plus-days expectation is added to.
        midnight = MareData.startOfHourOfDay(now, 0);
    }

    /**
     * Existing data for CHIP is deleted first, so each call starts from exactly the given mare.
     * The extra is the copy read back from storage, so the screen receives what ReproDB holds
     * rather than the object the test built.
     */
    private RecheckActivity open(MareData m) {
        ReproDB.getInstance().deleteMareDataForHorse(CHIP);
        ReproDB.getInstance().addToLocalDB(m);
        Intent i = new Intent().putExtra("microchip", CHIP).putExtra("MARE_DATA", ReproFarm.stored(CHIP));
        // setup takes the activity to resumed, and idling the main looper lets queued layout work
        // finish before the test clicks.
        RecheckActivity a = Robolectric.buildActivity(RecheckActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * The result comes from the stored record, so it proves Done saved the time rather than only
     * showing it.
     */
    private long done(RecheckActivity a) {
        a.findViewById(R.id.endSequence).performClick();
        ShadowLooper.idleMainLooper();
        return ReproFarm.stored(CHIP).getCheckTS();
    }

    @Test
    public void plusDaysCountFromTheStartOfToday() {
        RecheckActivity a = open(farm.mare(CHIP, 1));
        a.findViewById(R.id.plus3).performClick();
        // plus3 counts from the start of today: pressed at 15:00, it still gives 00:00 three days
        // later.
        assertEquals(midnight + 3 * DAY, done(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void fourteenDaysCountFromTheCoverAndSixDaysEarlierForARecipient() {
        MareData covered = farm.mare(CHIP, 1);
        covered.setCovered(1);
        covered.setCoverTS(now - 10 * DAY);
        RecheckActivity a = open(covered);
        a.findViewById(R.id.plus14).performClick();
        // For a covered mare, 14 days count from the start of the cover day. A cover 10 days ago
        // gives that day's midnight + 14 days, about four days after today's start.
        assertEquals(MareData.startOfHourOfDay(now - 10 * DAY, 0) + 14 * DAY, done(a));

        MareData recipient = farm.mare(CHIP, MareData.RECIPIENT);
        // This recipient has no cover, only a cover due two days ago. The 14 days then start six
        // days before that due date, from the day eight days ago, so the check lands about six
        // days ahead.
        recipient.setCoverDueTS(now - 2 * DAY);
        RecheckActivity b = open(recipient);
        b.findViewById(R.id.plus14).performClick();
        assertEquals(MareData.startOfHourOfDay(now - 2 * DAY - 6 * DAY, 0) + 14 * DAY, done(b));
    }

    @Test
    public void daysSinceCoverFieldCountsFromTheCoverDay() {
        MareData covered = farm.mare(CHIP, 1);
        covered.setCovered(1);
        covered.setCoverTS(now - 5 * DAY);
        RecheckActivity a = open(covered);
        // The days-since-cover field is visible because she is covered. Typing 16 with a cover 5
        // days ago gives the cover day's start + 16 days, about eleven days from today.
        assertEquals(View.VISIBLE, a.findViewById(R.id.at_days_layout).getVisibility());
        ((EditText) a.findViewById(R.id.editTextDaysPast)).setText("16");
        assertEquals(MareData.startOfHourOfDay(now - 5 * DAY, 0) + 16 * DAY, done(a));
    }

    @Test
    public void seasonButtonMeansTheFirstOfOctoberNorthAndOfMaySouth() {
        // The hemisphere is saved before the screen opens so the page picks it up. In the south
        // the October button yields a date in May.
        UserDetails.getInstance().setHemisphere(UserDetails.Hemisphere.SOUTHERN);
        UserDetails.getInstance().saveData();
        RecheckActivity a = open(farm.mare(CHIP, 1));
        a.findViewById(R.id.October).performClick();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(done(a) * 1000);
        assertEquals(Calendar.MAY, c.get(Calendar.MONTH));
        // The May date must be on day 1, 2 or 3, fall on a weekday and lie in the future.
        assertTrue(c.get(Calendar.DAY_OF_MONTH) <= 3 && c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        assertTrue(c.getTimeInMillis() > System.currentTimeMillis());

        UserDetails.getInstance().setHemisphere(UserDetails.Hemisphere.NORTHERN);
        UserDetails.getInstance().saveData();
        RecheckActivity b = open(farm.mare(CHIP, 1));
        b.findViewById(R.id.October).performClick();
        c.setTimeInMillis(done(b) * 1000);
        // In the north the same button yields October.
        assertEquals(Calendar.OCTOBER, c.get(Calendar.MONTH));
    }

    @Test
    public void aLaterCheckAlreadyBookedIsKeptAndNoRecheckClearsTheCheck() {
        MareData booked = farm.mare(CHIP, 1);
        // The booked check is five days ahead plus 43200 seconds, midday of that day, which lies
        // later than any plus-days choice counted from midnight.
        booked.setCheckTS(midnight + 5 * DAY + 43200);
        RecheckActivity a = open(booked);
        // The reschedule layout shows because a check is already booked. Done with no other choice
        // keeps that exact time.
        assertEquals(View.VISIBLE, a.findViewById(R.id.reschedule_layout).getVisibility());
        assertEquals(midnight + 5 * DAY + 43200, done(a));

        // "No recheck": the mare has no next check.
        MareData open = farm.mare("985000000020002", 1);
        // The second mare is stored without a delete and opened directly, because open() only
        // handles CHIP.
        open.setCheckTS(now);
        ReproDB.getInstance().addToLocalDB(open);
        Intent i = new Intent().putExtra("microchip", "985000000020002")
                .putExtra("MARE_DATA", ReproFarm.stored("985000000020002"));
        RecheckActivity b = Robolectric.buildActivity(RecheckActivity.class, i).setup().get();
        b.findViewById(R.id.no_recheck_button).performClick();
        // After "no recheck" the Done button is visible.
        assertEquals(View.VISIBLE, b.findViewById(R.id.endSequence).getVisibility());
        b.findViewById(R.id.endSequence).performClick();
        ShadowLooper.idleMainLooper();
        // A stored checkTS of 0 is how "no next check" is kept.
        assertEquals(0, ReproFarm.stored("985000000020002").getCheckTS());
    }
}
