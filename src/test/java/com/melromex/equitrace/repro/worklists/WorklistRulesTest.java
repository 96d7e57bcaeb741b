/*
 * Checks which mares each worklist fragment shows for a given day. Each rule has mares just inside
 * and just outside its edge. Mares are built through ReproFarm and stored straight into ReproDB.
 * The lists are read by calling a fragment's getElements on a group activity that is built once
 * per test. Other tests call MareData directly, for the check destination by days since cover or
 * ovulation, the foal due date, and the clearing of stale dates when records are loaded back.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.ReproFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.melromex.equitrace.repro.ReproFarm.DAY;
import static org.junit.Assert.assertEquals;

/**
 * The rules each worklist rests on: which mares a list fragment shows for a day (its getElements,
 * through ReproDB and MareData). Each rule has mares on both sides of its edge.
 */
@RunWith(RobolectricTestRunner.class)
public class WorklistRulesTest {
    /**
     * Per-test state. JUnit makes a new instance for each test, so the lazy activity and the chip
     * counter restart every time.
     */
    private ReproFarm farm;
    private BaseMareGroupActivity lists;
    private long noon;
    private int next;

    @Before
    public void setUp() throws Exception {
        // Builds an offline farm before each test. The flags are passed as they stand.
        farm = ReproFarm.offline(1 | 2 | 4 | 8);
        // Midday today in epoch seconds. Most due dates below are set to it, so "today" holds
        // regardless of when the test runs.
        noon = MareData.startOfMidday(System.currentTimeMillis() / 1000);
    }

    /** A mare on the farm with a breeding record; returns the record to fill in before it is stored. */
    private MareData mare(String name, int coverType) {
        // A horseStatus of 0 is the default for mares that are on the property.
        return mare(name, coverType, 0);
    }

    private MareData mare(String name, int coverType, int horseStatus) {
        // Pre-increment makes chips unique within a test: the first mare gets the suffix 0001, the
        // second 0002, each 15 characters long.
        String chip = String.format("98500000001%04d", ++next);
        farm.addMare(chip, name, 2012, horseStatus);
        return farm.mare(chip, coverType);
    }

    private void store(MareData... mares) {
        // Records are stored one by one in the order given. The lists below are sorted by name, so
        // this order does not affect them.
        for (MareData m : mares) ReproDB.getInstance().addToLocalDB(m);
    }

    private static Calendar today() {
        return Calendar.getInstance();
    }

    /**
     * Builds and sets up the group activity only once, and idles the main looper so its fragments
     * are attached before the first lookup. Names are sorted so each assertion is independent of
     * the order getElements returns.
     */
    private <F extends BaseGroupHandlerFragment<?, ?>> List<String> shown(Class<F> list, Calendar day) {
        if (lists == null) {
            lists = Robolectric.buildActivity(BaseMareGroupActivity.class, new Intent()).setup().get();
            ShadowLooper.idleMainLooper();
        }
        List<String> names = new ArrayList<>();
        for (Object o : ReproFarm.fragment(lists, list).getElements(day)) names.add(((MareData) o).getName());
        names.sort(String::compareTo);
        return names;
    }

    @Test
    public void checkAndTeaseListsTakeTheDayWindowOfMaresOnTheProperty() {
        // Ada is due at midday today and Bea at 00:00 tomorrow. The today window takes only Ada,
        // and the tomorrow window takes only Bea.
        MareData dueNoon = mare("Ada", 1); dueNoon.setCheckTS(noon); dueNoon.setTeaseDueTS(noon);
        MareData dueTomorrow = mare("Bea", 1); dueTomorrow.setCheckTS(MareData.startOfHourOfDay(noon, 0) + DAY);
        dueTomorrow.setTeaseDueTS(MareData.startOfHourOfDay(noon, 0) + DAY);
        // Same due times as Ada, but with a horseStatus of 1. Its absence from every list shows
        // that status keeps a mare off the lists.
        MareData away = mare("Cal", 1, 1); away.setCheckTS(noon); away.setTeaseDueTS(noon);
        store(dueNoon, dueTomorrow, away);

        assertEquals(List.of("Ada"), shown(HorsesToCheckFragment.class, today()));
        assertEquals(List.of("Ada"), shown(TeaseListFragment.class, today()));
        Calendar tomorrow = today();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(List.of("Bea"), shown(HorsesToCheckFragment.class, tomorrow));
    }

    @Test
    public void coverListTakesNaturalCoverAndTheAiListTakesAiOrDonorMares() {
        MareData natural = mare("Nell", MareData.NATURAL_COVER); natural.setCoverDueTS(noon);
        MareData ai = mare("Aino", MareData.ARTIFICIAL_INSEMINATION); ai.setCoverDueTS(noon);
        MareData donor = mare("Dona", MareData.DONOR); donor.setCoverDueTS(noon);
        MareData oocyte = mare("Oona", MareData.OOCYTE_DONOR); oocyte.setCoverDueTS(noon);
        // Same cover type as the shown mare, but due two days later, so it falls outside today's
        // window.
        MareData notDue = mare("Zoe", MareData.NATURAL_COVER); notDue.setCoverDueTS(noon + 2 * DAY);
        store(natural, ai, donor, oocyte, notDue);

        assertEquals(List.of("Nell"), shown(CoverListFragment.class, today()));
        // The AI list takes both artificial insemination and donor mares. The oocyte donor goes to
        // the collection list only.
        assertEquals(List.of("Aino", "Dona"), shown(InseminationListFragment.class, today()));
        assertEquals(List.of("Oona"), shown(CollectionListFragment.class, today()));
    }

    @Test
    public void flushNeedsACoveredDonorSixToTenDaysAfterOvulation() {
        MareData ready = mare("Flora", MareData.DONOR);
        // Covered, and ovulated 8 days ago, which is inside the flush window, so it is shown.
        ready.setCovered(1); ready.setCoverTS(noon - 9 * DAY); ready.setFlushDueTS(noon); ready.setOvulatedTS(noon - 8 * DAY);
        MareData early = mare("Fern", MareData.DONOR);
        // Covered, but ovulated only 4 days ago, which is before the window opens.
        early.setCovered(1); early.setCoverTS(noon - 5 * DAY); early.setFlushDueTS(noon); early.setOvulatedTS(noon - 4 * DAY);
        MareData open = mare("Fay", MareData.DONOR);
        // Inside the window, but never covered, which also keeps it off the list.
        open.setFlushDueTS(noon); open.setOvulatedTS(noon - 8 * DAY);
        store(ready, early, open);

        assertEquals(List.of("Flora"), shown(FlushListFragment.class, today()));
    }

    @Test
    public void transferAndRecipientListsTakeOpenRecipientsByDaysSinceOvulation() {
        // Ovulated 5 days ago with a transfer due today, so it goes on the transfer list. The
        // recipient that ovulated 1 day ago is too soon.
        MareData ready = mare("Rhea", MareData.RECIPIENT); ready.setTransferDueTS(noon); ready.setOvulatedTS(noon - 5 * DAY);
        MareData tooSoon = mare("Rita", MareData.RECIPIENT); tooSoon.setTransferDueTS(noon); tooSoon.setOvulatedTS(noon - DAY);
        MareData stale = mare("Ruth", MareData.RECIPIENT); stale.setOvulatedTS(noon - 11 * DAY);
        // Recipient combined with natural cover, so it is not a recipient-only mare and stays off
        // the recipients list even at 3 days.
        MareData mixed = mare("Rosa", MareData.RECIPIENT | MareData.NATURAL_COVER); mixed.setOvulatedTS(noon - 3 * DAY);
        store(ready, tooSoon, stale, mixed);

        assertEquals(List.of("Rhea"), shown(TransferListFragment.class, today()));
        // The recipients list shows recipient-only mares that ovulated under 11 days ago, whatever the date.
        List<String> recipients = new ArrayList<>();
        // Called straight on ReproDB with the farm and horse database. The remaining arguments are
        // passed as they stand. Of the pure recipients, the one at 11 days is dropped and those at
        // 5 and 1 day are kept.
        for (MareData m : ReproDB.getInstance().recipientListWithOvulation(farm.farm, HorseDB.getInstance(), null, -1, -1))
            recipients.add(m.getName());
        recipients.sort(String::compareTo);
        assertEquals(List.of("Rhea", "Rita"), recipients);
    }

    @Test
    public void foalingListTakesPregnantMaresAndDueDateIs340DaysAfterCover() {
        // Covered 300 days ago and pregnant, so it is on the foaling list. The covered but not
        // pregnant mare and the one covered 5 days ago are not.
        MareData inFoal = mare("Pia", 1); inFoal.setCovered(1); inFoal.setPregnant(1); inFoal.setCoverTS(noon - 300 * DAY);
        MareData coveredOnly = mare("Cleo", 1); coveredOnly.setCovered(1); coveredOnly.setCoverTS(noon - 300 * DAY);
        MareData justCovered = mare("Jo", 1); justCovered.setCovered(1); justCovered.setPregnant(1); justCovered.setCoverTS(noon - 5 * DAY);
        store(inFoal, coveredOnly, justCovered);

        assertEquals(List.of("Pia"), shown(FoalingListFragment.class, today()));
        // Worked example: the cover at noon minus 300 days plus 340 days gives noon plus 40 days,
        // read back from the stored record.
        assertEquals(noon + 40 * DAY, ReproFarm.stored(inFoal.getMicrochip()).getFoalDueTS());
    }

    @Test
    public void loadingClearsACoverOlderThan400DaysAndAnOvulationOlderThan12Days() {
        // Each record is marked synced before storing, so the check below can see that clearing
        // the old cover also resets that flag.
        MareData oldCover = mare("Olga", 1); oldCover.setCovered(1); oldCover.setCoverTS(noon - 401 * DAY); oldCover.setSynced(true);
        MareData oldOvulation = mare("Ova", 1); oldOvulation.setOvulatedTS(noon - 13 * DAY); oldOvulation.setSynced(true);
        MareData recent = mare("Rina", 1); recent.setOvulatedTS(noon - 11 * DAY); recent.setSynced(true);
        store(oldCover, oldOvulation, recent);

        MareData a = ReproFarm.stored(oldCover.getMicrochip());
        assertEquals(0, a.getCovered());
        // The synced flag is false after loading, so the cleared cover counts as a local change.
        assertEquals(false, a.isSynced());
        assertEquals(0, ReproFarm.stored(oldOvulation.getMicrochip()).getOvulatedTS());
        // Ovulations 13 days old are cleared on loading, while 11 days old are kept. This places
        // the edge between the two.
        assertEquals(noon - 11 * DAY, ReproFarm.stored(recent.getMicrochip()).getOvulatedTS());
    }

    @Test
    public void checkDestinationFollowsDaysSinceCoverAndOvulation() {
        long now = System.currentTimeMillis() / 1000;
        // Made through the farm but never stored; launchMareCheckDestination is called on the
        // record itself.
        MareData m = farm.mare("985000000019999", 1);
        m.setCovered(1);
        // Each pair is days since cover and the destination value expected for it, looked up with
        // getByValue.
        int[][] expectations = {{3, 8}, {7, 9}, {12, 12}, {30, 10}};
        for (int[] e : expectations) {
            m.setCoverTS(now - e[0] * DAY);
            assertEquals("day " + e[0], MareData.MareCheckDestination.getByValue(e[1]), m.launchMareCheckDestination(now));
        }
        m.setCoverTS(now - 100 * DAY);
        // At 100 days and not pregnant, the mare falls back to the Repro U/S check. Setting
        // pregnant on the same date gives COVERED_MID.
        assertEquals(MareData.MareCheckDestination.REPRO_US, m.launchMareCheckDestination(now));
        m.setPregnant(1);
        assertEquals(MareData.MareCheckDestination.COVERED_MID, m.launchMareCheckDestination(now));

        MareData recipient = farm.mare("985000000019998", MareData.RECIPIENT);
        recipient.setOvulatedTS(now - 5 * DAY);
        // For a recipient, days since ovulation decide the destination: 5 days gives embryo
        // transfer, 2 days gives Repro U/S.
        assertEquals(MareData.MareCheckDestination.EMBRYO_TRANSFER, recipient.launchMareCheckDestination(now));
        recipient.setOvulatedTS(now - 2 * DAY);
        assertEquals(MareData.MareCheckDestination.REPRO_US, recipient.launchMareCheckDestination(now));
    }

    @Test
    public void aiListShowsTheHourSetForTheCoverDue() {
        // Due today with the cover hour set to 15, so the AI list row should show that hour
        // instead of the clock button.
        MareData timed = mare("Tima", MareData.ARTIFICIAL_INSEMINATION); timed.setCoverDueTS(noon); timed.setCoverHour(15);
        store(timed);
        // Called only to build the activity and load the list. The row is then read from the
        // fragment's recycler view.
        shown(InseminationListFragment.class, today());
        androidx.recyclerview.widget.RecyclerView rv = ReproFarm.fragment(lists, InseminationListFragment.class)
                .getView().findViewById(com.melromex.equitrace.R.id.elements_recycler_view);
        android.view.View row = ReproFarm.row(rv, 0);
        android.widget.TextView time = row.findViewById(com.melromex.equitrace.R.id.timeButton);
        assertEquals(android.view.View.VISIBLE, time.getVisibility());
        // The expected text comes from the app's own hour formatter, so the assertion follows
        // whatever format it produces.
        assertEquals(new com.melromex.equitrace.DateTimeUtils(lists).formatHour(15), time.getText().toString());
        assertEquals(android.view.View.GONE, row.findViewById(com.melromex.equitrace.R.id.clock_btn).getVisibility());
    }
}
