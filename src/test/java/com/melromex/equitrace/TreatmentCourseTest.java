package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.treatments.PendingDrug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * When a scheduled course's doses are due or overdue, and how repeated and prolonged courses
 * run on or end (the treatment list and the horse's due drugs). The clock is the real
 * one, so dose hours are chosen relative to now.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentCourseTest {

    private static final long HOUR = 3600, DAY = 24 * HOUR;
    private HorseDrugDB db;

    @Before
    public void setUp() throws Exception {
        TreatmentFixture.setUp();
        db = HorseDrugDB.getInstance();
    }

    /** The whole hour at or before ts. */
    private static long hourOf(long ts) {
        long offset = java.util.TimeZone.getDefault().getOffset(ts * 1000L) / 1000L;
        return ts - Math.floorMod(ts + offset, HOUR);
    }

    private static int hourOfDay(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts * 1000L);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    private static Calendar dayOf(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts * 1000L);
        return calendar;
    }

    private HorsePendingAdminDrug course(Horse horse, String hours, long start, int days, long lastGiven) {
        HorsePendingAdminDrug course = TreatmentFixture.schedule(horse, 2, "q24h", hours, start, days);
        course.setLastGiven(lastGiven);
        db.updatePendingDrug(course, false);
        return course;
    }

    private void setLastGiven(HorsePendingAdminDrug course, long lastGiven) {
        course.setLastGiven(lastGiven);
        db.updatePendingDrug(course, false);
    }

    @Test
    public void doseIsDueFromAnHourBeforeItAndMissedDosesAreFlagged() {
        long now = TreatmentFixture.now();
        long slot = hourOf(now - 3 * HOUR);
        HorsePendingAdminDrug daily = course(TreatmentFixture.bluebell, String.valueOf(hourOfDay(slot)), slot - 4 * DAY, 10, slot);
        // Given at its last time: nothing due.
        assertTrue(db.drugsDueNow(TreatmentFixture.bluebell.getMicrochip()).isEmpty());

        // Today's dose, three hours ago, not given: due, and late.
        setLastGiven(daily, slot - DAY);
        List<HorsePendingAdminDrug> due = db.drugsDueNow(TreatmentFixture.bluebell.getMicrochip());
        assertEquals(1, due.size());
        assertEquals(slot, due.get(0).getEarliestNextTreatment());
        assertTrue(due.get(0).isOnlyLastTreatmentMissed());

        // Yesterday's dose missed as well: the earliest missed one is shown.
        setLastGiven(daily, slot - 2 * DAY);
        due = db.drugsDueNow(TreatmentFixture.bluebell.getMicrochip());
        assertEquals(slot - DAY, due.get(0).getEarliestNextTreatment());

        // A dose within the next hour is due now, and not late.
        long soon = hourOf(now + 30 * 60);
        course(TreatmentFixture.nutmeg, String.valueOf(hourOfDay(soon)), soon - 3 * DAY, 10, soon - DAY);
        due = db.drugsDueNow(TreatmentFixture.nutmeg.getMicrochip());
        assertEquals(1, due.size());
        assertEquals(0, due.get(0).getEarliestNextTreatment());

        // A course that starts in two days is not due yet.
        db.clearAndAddNewDatabase();
        course(TreatmentFixture.nutmeg, String.valueOf(hourOfDay(soon)), soon + 2 * DAY, 10, 0);
        assertTrue(db.drugsDueNow(TreatmentFixture.nutmeg.getMicrochip()).isEmpty());
    }

    @Test
    public void daysListShowsLateDosesAsOverdueAndTheRestAsComing() {
        long now = TreatmentFixture.now();
        long late = hourOf(now - 2 * HOUR);
        long coming = hourOf(now + 3 * HOUR);
        String hours = hourOfDay(late) + ":" + hourOfDay(coming);
        TreatmentFixture.schedule(TreatmentFixture.bluebell, 2, "q12h", hours, late - 3 * DAY, 10);

        List<String> overdue = listed(db.getPendingDrugs(dayOf(late), true));
        assertTrue(overdue.toString(), overdue.contains(hourOfDay(late) + " overdue"));
        List<String> comingList = listed(db.getPendingDrugs(dayOf(coming), false));
        assertTrue(comingList.toString(), comingList.contains(hourOfDay(coming) + " coming"));
        assertFalse(listed(db.getPendingDrugs(dayOf(coming), true)).contains(hourOfDay(coming) + " overdue"));

        // A stopped course is off every list.
        db.stopPendingDrug(db.getPendingDrugs(TreatmentFixture.bluebell).get(0));
        assertTrue(db.getPendingDrugs(dayOf(late), true).isEmpty());
        assertTrue(db.getPendingDrugs(dayOf(coming), false).isEmpty());
    }

    private static List<String> listed(List<PendingDrug> drugs) {
        List<String> result = new ArrayList<>();
        for (PendingDrug d : drugs) {
            assertEquals(TreatmentFixture.bluebell.getMicrochip(), d.getHorse().getMicrochip());
            result.add(d.getTreatmentTime() + (d.isOverdue() ? " overdue" : " coming"));
        }
        return result;
    }

    @Test
    public void coursesEndRepeatOrRunOnAsScheduled() {
        long now = TreatmentFixture.now();
        long slot = hourOf(now - 3 * HOUR);
        String hour = String.valueOf(hourOfDay(slot));

        // Three days, ten days ago, never given: finished, so stopped and gone.
        course(TreatmentFixture.bluebell, hour, slot - 10 * DAY, 3, 0);
        assertTrue(db.drugsDueNow(TreatmentFixture.bluebell.getMicrochip()).isEmpty());
        assertTrue(db.getPendingDrugs(TreatmentFixture.bluebell).isEmpty());

        // The same but until cancelled: still running, today's dose due.
        HorsePendingAdminDrug prolonged = TreatmentFixture.schedule(TreatmentFixture.nutmeg, 2, "q24h", hour, slot - 10 * DAY, 3);
        prolonged.setProlonged(Procedure.DRUG_UNTIL_CANCELLED);
        prolonged.setLastGiven(slot - DAY);
        db.updatePendingDrug(prolonged, false);
        assertEquals(1, db.getPendingDrugs(TreatmentFixture.nutmeg).size());
        assertEquals(1, db.drugsDueNow(TreatmentFixture.nutmeg.getMicrochip()).size());
        // Until a date ten days back: finished.
        prolonged = db.getPendingDrugs(TreatmentFixture.nutmeg).get(0);
        prolonged.setProlonged(Procedure.DRUG_UNTIL_DATE);
        prolonged.setUntilTS(slot - 10 * DAY + 2 * DAY);
        db.updatePendingDrug(prolonged, false);
        assertTrue(db.drugsDueNow(TreatmentFixture.nutmeg.getMicrochip()).isEmpty());

        // A one-day course repeated every 7 days, first given 15 days ago: moved on twice, to
        // yesterday, whose dose is now missed.
        db.clearAndAddNewDatabase();
        HorsePendingAdminDrug weekly = TreatmentFixture.schedule(TreatmentFixture.bluebell, 2, "q24h", hour, slot - 15 * DAY, 1);
        weekly.setRepeat(7);
        weekly.setLastGiven(slot - 15 * DAY);
        db.updatePendingDrug(weekly, false);
        List<HorsePendingAdminDrug> due = db.drugsDueNow(TreatmentFixture.bluebell.getMicrochip());
        assertEquals(1, due.size());
        assertEquals(slot - DAY, due.get(0).getStartDate().longValue());
        assertEquals(slot - DAY, due.get(0).getEarliestNextTreatment());
        assertEquals(slot - DAY, db.getPendingDrugs(TreatmentFixture.bluebell).get(0).getStartDate().longValue());
    }
}
