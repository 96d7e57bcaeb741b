/*
 * Drives the reproduction check screens end to end under Robolectric. Mares are stored with due
 * times, each screen is opened by tapping the mare's row on a worklist page of
 * BaseMareGroupActivity, and its pages are filled before Done is pressed. The saved MareData, the
 * one note written and the worklists are then checked. setUp sets now, noon and midnight before
 * each test, and expected times are built from them, so a recheck two days out is midnight + 2 *
 * DAY. One test instead turns and recreates each check screen to see typed text survive and a
 * restored screen restart.
 */
package com.melromex.equitrace.repro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.FarmFixture;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.cover.CoverFragment;
import com.melromex.equitrace.repro.cover_mare.CoverMareActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.heart_beat_scan.HeartBeatActivity;
import com.melromex.equitrace.repro.embryo_flush.EmbryoFlushActivity;
import com.melromex.equitrace.repro.et_recipient.ETRecipientActivity;
import com.melromex.equitrace.repro.latepregnancy.FetalECGActivity;
import com.melromex.equitrace.repro.latepregnancy.OpenCaslicksActivity;
import com.melromex.equitrace.repro.latepregnancy.PhysicalDevelopmentActivity;
import com.melromex.equitrace.repro.midpregnancy.AbortionActivity;
import com.melromex.equitrace.repro.midpregnancy.FetalSexingActivity;
import com.melromex.equitrace.repro.ooctye_collection.OoctyeCollectionPageActivity;
import com.melromex.equitrace.repro.ovulation.OvulationActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.OvaryFragment;
import com.melromex.equitrace.repro.horses_to_check.edit.uterus_cervix.UterusCervixFragment;
import com.melromex.equitrace.repro.insemination.InseminationPageActivity;
import com.melromex.equitrace.repro.pregnancy_scan.PregnancyScanActivity;
import com.melromex.equitrace.repro.pregnancy_scan.PregnancyTwinsFragment;
import com.melromex.equitrace.repro.pregnancy_scan.pregnancy_photos.PregnancyPhotoBottomSheet;
import com.melromex.equitrace.repro.stallion_booking.StallionBookingFragment;
import com.melromex.equitrace.repro.stallion_booking.StallionContact;
import com.melromex.equitrace.repro.tease.TeaseActivity;
import com.melromex.equitrace.repro.tease.TeaseFragment;
import com.melromex.equitrace.repro.worklists.BaseGroupHandlerFragment;
import com.melromex.equitrace.repro.worklists.CoverListFragment;
import com.melromex.equitrace.repro.worklists.HorsesToCheckFragment;
import com.melromex.equitrace.repro.worklists.InseminationListFragment;
import com.melromex.equitrace.repro.worklists.TeaseListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.melromex.equitrace.repro.ReproFarm.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each check or event is a pager opened from its worklist; Done saves the mare and
 * the combined note, and the mare moves to the worklist the app computes next.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckRecordJobTest {
    private ReproFarm farm;
    /**
     * Current time in seconds; saved times set on Done are expected within 120 seconds of it.
     */
    private long now;
    /**
     * Today's noon as MareData.startOfMidday gives it; due times set to it put a mare on today's
     * worklists.
     */
    private long noon;
    /**
     * Hour 0 of today, the base of each recheck: a plus button for n days gives midnight + n *
     * DAY.
     */
    private long midnight;

    @Before
    public void setUp() throws Exception {
        farm = ReproFarm.offline(1 | 2 | 4 | 8);
        // Divided by 1000 to work in seconds, the unit of the stored timestamps.
        now = System.currentTimeMillis() / 1000;
        noon = MareData.startOfMidday(now);
        midnight = MareData.startOfHourOfDay(now, 0);
    }

    /**
     * Adds the horse to the farm with birth year 2012 and returns the farm's MareData for it with
     * the given cover type; tests set due times on the returned object and then pass it to store.
     */
    private MareData mare(String chip, String name, int coverType) {
        farm.addMare(chip, name, 2012);
        return farm.mare(chip, coverType);
    }

    private static void store(MareData... mares) {
        // Each mare is written with addToLocalDB, in argument order.
        for (MareData m : mares) ReproDB.getInstance().addToLocalDB(m);
    }

    /** Opens the worklist page, taps the named mare's row and starts the screen the tap asks for. */
    private <A extends Activity> A openFromList(int page, Class<? extends BaseGroupHandlerFragment> list,
                                                String name, Class<A> expected) {
        // A new group activity is built on the given page for each call, so its worklists are read
        // anew.
        BaseMareGroupActivity g = Robolectric.buildActivity(BaseMareGroupActivity.class,
                new Intent().putExtra(BaseMareGroupActivity.SELECTED_PAGE, page)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rv = ((Fragment) ReproFarm.fragment(g, list)).getView().findViewById(R.id.elements_recycler_view);
        View row = null;
        // Every adapter position is scanned and the last row whose mare_name matches is kept; a
        // name not on the list fails with that name in the message.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View r = ReproFarm.row(rv, i);
            if (((TextView) r.findViewById(R.id.mare_name)).getText().toString().equals(name)) row = r;
        }
        assertNotNull(name + " on the list", row);
        row.performClick();
        // The row tap only records a started intent; its target class is checked and the activity
        // is built from it, so the screen gets the extras the list put in.
        Intent started = shadowOf(g).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        A a = Robolectric.buildActivity(expected, started).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Moves the pager without smooth scrolling so the page changes at once; a screen may answer
     * the change with a dialog, which tests read afterwards.
     */
    private static void page(Activity a, int n) {
        ((ViewPager2) a.findViewById(R.id.pager)).setCurrentItem(n, false);
        ShadowLooper.idleMainLooper();
    }

    private static void done(Activity a) {
        // endSequence is the Done button; the looper is idled so saving and finishing have run
        // before the test reads the store.
        a.findViewById(R.id.endSequence).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String note(String chip) {
        ArrayList<Note> notes = NotesDB.getInstance().getNotes(chip, 5);
        // Exactly one note must exist among those asked for, so a Done that wrote none or two
        // fails here.
        assertEquals(1, notes.size());
        return notes.get(0).getNote();
    }

    private List<String> shown(int page, Class<? extends BaseGroupHandlerFragment> list, int dayOffset) {
        BaseMareGroupActivity g = Robolectric.buildActivity(BaseMareGroupActivity.class,
                new Intent().putExtra(BaseMareGroupActivity.SELECTED_PAGE, page)).setup().get();
        ShadowLooper.idleMainLooper();
        BaseGroupHandlerFragment<?, ?> f = (BaseGroupHandlerFragment<?, ?>) ReproFarm.fragment(g, list);
        // Only a dayOffset of 1 taps tomorrow; any other value leaves the list on today.
        if (dayOffset == 1) f.getView().findViewById(R.id.tomorrow_button).performClick();
        RecyclerView rv = f.getView().findViewById(R.id.elements_recycler_view);
        List<String> names = new ArrayList<>();
        for (MareData m : ((ReproListAdapter) rv.getAdapter()).getMares()) names.add(m.getName());
        // Names are sorted so comparisons do not depend on list order.
        names.sort(String::compareTo);
        return names;
    }

    /**
     * A check screen turned to landscape while it is open keeps its pages and what was typed on
     * them (their pages are built with the mare the screen was started for); one brought back after
     * the app was closed in the background starts again from its mare.
     */
    @Test
    public void checkScreensKeepTheirPagesWhenTurnedAndStartAgainWhenRestored() {
        MareData hebe = mare("985000000000951", "Hebe", MareData.NATURAL_COVER);
        hebe.setCovered(1);
        // The mare is stored as covered 20 days before noon, then read back with ReproFarm.stored
        // so the extras carry the stored copy.
        hebe.setCoverTS(noon - 20 * DAY);
        store(hebe);
        hebe = ReproFarm.stored(hebe.getMicrochip());
        // Fourteen screens, each opened with the same three extras: microchip, the MareData and an
        // empty cysts list.
        List<Class<? extends Activity>> screens = List.of(OvulationActivity.class, PregnancyScanActivity.class,
                PhysicalDevelopmentActivity.class, AbortionActivity.class, FetalSexingActivity.class,
                OoctyeCollectionPageActivity.class, TeaseActivity.class, ETRecipientActivity.class,
                InseminationPageActivity.class, EmbryoFlushActivity.class, EditHorseCheckActivity.class,
                CoverMareActivity.class, FetalECGActivity.class, OpenCaslicksActivity.class);
        for (Class<? extends Activity> screen : screens) {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("microchip", hebe.getMicrochip()).putExtra("MARE_DATA", hebe)
                    .putExtra("cysts", new ArrayList<>());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, open).setup();
            ShadowLooper.idleMainLooper();
            Activity shown = c.get();
            // Text is typed into the first visible EditText, which must hold the same text after
            // the turn; the screen's simple name labels a failure.
            EditText typed = firstEditText(shown.getWindow().getDecorView());
            typed.setText("3");
            FarmFixture.turnToLandscape(c);
            // The controller is asked for its activity again because the turn can give it a new
            // instance.
            assertEquals(screen.getSimpleName(), "3", firstEditText(c.get().getWindow().getDecorView()).getText().toString());

            // Brought back after the app was closed in the background, it starts again from its mare.
            Bundle saved = new Bundle();
            // Pausing, stopping, saving state into the bundle and destroying mimics the app being
            // closed in the background with its state kept.
            c.pause().stop().saveInstanceState(saved).destroy();
            Activity back = Robolectric.buildActivity(screen, open).create(saved).get();
            // Created from the saved bundle, the screen finishes itself and starts its own class
            // again, as getNextStartedActivity shows.
            assertTrue(screen.getSimpleName(), back.isFinishing());
            assertEquals(screen.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Searches depth-first, in child order, for the first EditText that is shown, so hidden pages'
     * boxes are skipped; returns null if none is shown.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void teaseRecordsTheResponseBooksTheStallionAndSchedulesTheCover() {
        // Arranging covers is turned on and saved before the screen opens; with it the tease
        // screen offers the schedule-cover sheet used below.
        UserDetails.getInstance().setArrangeCovers(true);
        UserDetails.getInstance().saveData();
        // Both mares are due to be teased at today's noon, so both are on today's tease list; only
        // the first has a stallion set.
        MareData tessa = mare("985000000030001", "Tessa", 1); tessa.setTeaseDueTS(noon); tessa.setStallion("Dancer");
        MareData uma = mare("985000000030002", "Uma", 1); uma.setTeaseDueTS(noon);
        store(tessa, uma);

        // Page 2 of the group screen is the tease list.
        TeaseActivity a = openFromList(2, TeaseListFragment.class, "Tessa", TeaseActivity.class);
        a.findViewById(R.id.button_tease_winking).performClick();
        ((EditText) a.findViewById(R.id.edittext_tease_notes)).setText("calm");

        // Schedule the cover; the stallion's booking contact is entered from the cover sheet.
        TeaseFragment teaseFragment = ReproFarm.fragment(a, TeaseFragment.class);
        a.findViewById(R.id.button_schedule_cover).performClick();
        ShadowLooper.idleMainLooper();
        // The cover sheet is a child fragment of TeaseFragment and the booking form a child of the
        // cover sheet, so each is looked up by tag in its parent's child fragment manager.
        CoverFragment cover = (CoverFragment) teaseFragment.getChildFragmentManager().findFragmentByTag(CoverFragment.TAG);
        assertEquals(View.VISIBLE, cover.getView().findViewById(R.id.stallionBooking).getVisibility());
        cover.getView().findViewById(R.id.stallionBooking).performClick();
        ShadowLooper.idleMainLooper();
        StallionBookingFragment booking = (StallionBookingFragment) cover.getChildFragmentManager()
                .findFragmentByTag(StallionBookingFragment.TAG);
        View form = booking.getView();
        // The booking form starts with the stallion named on the mare.
        assertEquals("Dancer", ((TextView) form.findViewById(R.id.stallion_name_text)).getText().toString());
        ((EditText) form.findViewById(R.id.contact_name_text)).setText("Ann Stud");
        form.findViewById(R.id.preferred_sms).performClick();
        // SMS preferred but no mobile number: refused.
        form.findViewById(R.id.save_stallion_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ReproDB.getInstance().contactForStallion("Dancer"));
        ((EditText) form.findViewById(R.id.contact_mobile_text)).setText("+1 555 0100");
        // Once a mobile number is typed, the contact is stored with name, number and the SMS
        // preference.
        form.findViewById(R.id.save_stallion_button).performClick();
        ShadowLooper.idleMainLooper();
        StallionContact contact = ReproDB.getInstance().contactForStallion("Dancer");
        assertEquals("Ann Stud", contact.getContactName());
        assertEquals("+1 555 0100", contact.getContactMobile());
        assertEquals(StallionBookingFragment.PREFERRED_SMS, contact.getPreferredMethod());

        // Cover tomorrow and then Done on the sheet return to the pager, now on page 1.
        cover.getView().findViewById(R.id.button_cover_tomorrow).performClick();
        cover.getView().findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager2) a.findViewById(R.id.pager)).getCurrentItem());
        page(a, 2);
        // plus2 on the last page sets the recheck two days out.
        a.findViewById(R.id.plus2).performClick();
        done(a);

        assertTrue(a.isFinishing());
        MareData saved = ReproFarm.stored(tessa.getMicrochip());
        assertEquals(0, saved.getTeaseDueTS());
        // Worked times: tease due cleared to 0; cover due is hour 8 of today plus one DAY, 8 in
        // the morning tomorrow; check at midnight + 2 * DAY.
        assertEquals(MareData.startOfHourOfDay(now, 8) + DAY, saved.getCoverDueTS());
        assertEquals(midnight + 2 * DAY, saved.getCheckTS());
        assertEquals("Teased", saved.getLastCheck());
        String note = note(tessa.getMicrochip());
        // The note starts with the tease line, then the cover line, then the recheck line.
        assertTrue(note, note.startsWith("Mare teased: Winking; calm\nCover tomorrow\nRecheck "));
        // Tessa leaves today's tease list and is on tomorrow's cover list.
        assertEquals(List.of("Uma"), shown(2, TeaseListFragment.class, 0));
        // With dayOffset 1 the tomorrow button is tapped, and the teased mare is the only one on
        // tomorrow's cover list.
        assertEquals(List.of("Tessa"), shown(3, CoverListFragment.class, 1));
    }

    @Test
    public void coverRecordsTheStallionAndBooksThePregnancyCheckFromTheCover() {
        // Both mares are due for cover at noon; only the first has a stallion, which the screen
        // fills in.
        MareData cova = mare("985000000030011", "Cova", 1); cova.setCoverDueTS(noon); cova.setStallion("Dancer");
        MareData dana = mare("985000000030012", "Dana", 1); dana.setCoverDueTS(noon);
        store(cova, dana);

        // Page 3 of the group screen is the cover list.
        CoverMareActivity a = openFromList(3, CoverListFragment.class, "Cova", CoverMareActivity.class);
        assertEquals("Dancer", ((TextView) a.findViewById(R.id.autocomplete_stallion)).getText().toString());
        // Leaving the cover page with the covered toggle off asks whether she was covered.
        page(a, 1);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asked.isShowing());
        // Answering yes to the covered question lets the pager move on.
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.autocomplete_stallion)).setText("Night Dancer");
        ((EditText) a.findViewById(R.id.covered_comment)).setText("quiet");
        page(a, 2);
        // plus14 books the pregnancy check 14 days after today's midnight.
        a.findViewById(R.id.plus14).performClick();
        done(a);

        MareData saved = ReproFarm.stored(cova.getMicrochip());
        assertEquals(1, saved.getCovered());
        assertEquals("Night Dancer", saved.getStallion());
        // Done marks the mare covered with the stallion typed on the page, clears her cover due
        // time and dates the cover at the moment it was pressed.
        assertEquals(0, saved.getCoverDueTS());
        assertTrue(Math.abs(saved.getCoverTS() - now) < 120);
        assertEquals(midnight + 14 * DAY, saved.getCheckTS());
        String note = note(cova.getMicrochip());
        assertTrue(note, note.startsWith("Covered by Night Dancer ") && note.contains(", quiet\nRecheck "));
        assertEquals(List.of("Dana"), shown(3, CoverListFragment.class, 0));
        // A check at the booked time is sent to the pregnancy scan, since the mare is now covered.
        assertEquals(MareData.MareCheckDestination.PREGNANCY_SCAN, saved.launchMareCheckDestination(saved.getCheckTS()));
    }

    @Test
    public void inseminationRecordsTheSemenAndHornAndMarksTheMareCovered() {
        // The cover type ARTIFICIAL_INSEMINATION sends the mare to the insemination list on page
        // 4.
        MareData aida = mare("985000000030021", "Aida", MareData.ARTIFICIAL_INSEMINATION);
        aida.setCoverDueTS(noon); aida.setStallion("Frozen Star");
        MareData bree = mare("985000000030022", "Bree", MareData.ARTIFICIAL_INSEMINATION); bree.setCoverDueTS(noon);
        store(aida, bree);

        InseminationPageActivity a = openFromList(4, InseminationListFragment.class, "Aida", InseminationPageActivity.class);
        a.findViewById(R.id.btn_frozen).performClick();
        ((EditText) a.findViewById(R.id.edit_text_volume)).setText("20");
        // The stallion box is emptied: leaving the page asks whether to leave it empty.
        ((EditText) a.findViewById(R.id.autocomplete_stallion)).setText("");
        page(a, 1);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.leave_stallion_box_empty), shadowOf(asked).getMessage().toString());
        // Answering no keeps the empty box and the pager on page 0, so the stallion can be typed
        // again.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ViewPager2) a.findViewById(R.id.pager)).getCurrentItem());
        ((EditText) a.findViewById(R.id.autocomplete_stallion)).setText("Frozen Star");
        page(a, 1);
        // After the left horn is chosen on page 1, pages 2 and 3 are passed through and the
        // recheck is set on page 3.
        a.findViewById(R.id.btn_insemination_left_horn).performClick();
        page(a, 2);
        page(a, 3);
        a.findViewById(R.id.plus2).performClick();
        done(a);

        MareData saved = ReproFarm.stored(aida.getMicrochip());
        assertEquals(1, saved.getCovered());
        assertEquals(0, saved.getCoverDueTS());
        // Insemination counts as a cover: covered is 1, the due time is cleared and the recheck is
        // midnight + 2 * DAY.
        assertEquals(midnight + 2 * DAY, saved.getCheckTS());
        String note = note(aida.getMicrochip());
        assertTrue(note, note.contains("frozen semen from Frozen Star, 20 ml") && note.contains("Left Horn"));
        assertEquals(List.of("Bree"), shown(4, InseminationListFragment.class, 0));
    }

    @Test
    public void reproUltrasoundRecordsBothOvariesAndTheUterusAndBooksTheRecheck() {
        // Both mares are due for a check at noon, so both are on the horses-to-check list on page
        // 0.
        MareData rena = mare("985000000030031", "Rena", 1); rena.setCheckTS(noon);
        MareData sara = mare("985000000030032", "Sara", 1); sara.setCheckTS(noon);
        store(rena, sara);

        EditHorseCheckActivity a = openFromList(0, HorsesToCheckFragment.class, "Rena", EditHorseCheckActivity.class);
        List<OvaryFragment> ovaries = new ArrayList<>();
        // Ovary fragments are gathered in fragment-manager order; the first gives the note's left
        // ovary line and the second its right ovary line.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof OvaryFragment) ovaries.add((OvaryFragment) f);
        // A custom size typed and then deleted is not recorded.
        EditText custom = ovaries.get(0).getView().findViewById(R.id.follicle_enter);
        // A size is typed into the focused custom box and then deleted, before the 35 button is
        // tapped.
        custom.requestFocus();
        custom.setText("28");
        custom.setText("");
        ovaries.get(0).getView().findViewById(R.id.thirtyfive).performClick();
        ovaries.get(0).getView().findViewById(R.id.rightOvary).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewPager2) ovaries.get(1).getView().findViewById(R.id.pager)).setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        ovaries.get(1).getView().findViewById(R.id.button_corpus_luteum).performClick();
        ovaries.get(1).getView().findViewById(R.id.rightOvary).performClick();
        ShadowLooper.idleMainLooper();
        // ueTwo gives the Uterine edema 2 line of the note.
        a.findViewById(R.id.ueTwo).performClick();
        // The uterus page's fluid tab takes a typed size and comment.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Tab 1 of the uterus page's pager is the fluid tab.
            if (f instanceof UterusCervixFragment) ((ViewPager2) f.getView().findViewById(R.id.pager)).setCurrentItem(1, false);
        }
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.uterineFluidTextView)).setText("12");
        ((EditText) a.findViewById(R.id.uterineFluidCommentTextView)).setText("Small pocket");
        page(a, 3);
        page(a, 4);
        a.findViewById(R.id.plus1).performClick();
        done(a);

        MareData saved = ReproFarm.stored(rena.getMicrochip());
        // plus1 booked the recheck one DAY after today's midnight.
        assertEquals(midnight + DAY, saved.getCheckTS());
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 120);
        // A corpus luteum dates the ovulation two days back.
        assertTrue(Math.abs(saved.getOvulatedTS() - (now - 2 * DAY)) < 120);
        String note = note(rena.getMicrochip());
        // The note lists left ovary, right ovary, edema and fluid lines in that order before the
        // recheck line.
        assertTrue(note, note.startsWith("Left ovary - 35mm;\nRight ovary - Corpus Luteum;\nUterine edema 2;\n"
                + "Uterine Fluid - 12mm - Small pocket;\nRecheck "));
        // The checked mare leaves today's list; the other is still on it.
        assertEquals(List.of("Sara"), shown(0, HorsesToCheckFragment.class, 0));

        // Nothing entered: Done asks whether an exam was performed, and "No" records nothing.
        EditHorseCheckActivity b = openFromList(0, HorsesToCheckFragment.class, "Sara", EditHorseCheckActivity.class);
        // With nothing entered, the test goes straight to the last page and presses Done.
        page(b, 4);
        done(b);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.record_repro_exam_performed), shadowOf(asked).getMessage().toString());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After no, the mare has no note at all.
        assertTrue(NotesDB.getInstance().getNotes(sara.getMicrochip(), 5).isEmpty());
    }

    @Test
    public void pregnancyScanRecordsTwinsWithAPhotoThenTriplets() throws Exception {
        // Covered 15 days before noon, which the note reports as Pregnant At 15 Days; the other
        // mare is covered 16 days before.
        MareData pia = mare("985000000030041", "Pia", 1); pia.setCheckTS(noon); pia.setCovered(1); pia.setCoverTS(noon - 15 * DAY);
        MareData tia = mare("985000000030042", "Tia", 1); tia.setCheckTS(noon); tia.setCovered(1); tia.setCoverTS(noon - 16 * DAY);
        store(pia, tia);

        PregnancyScanActivity a = openFromList(0, HorsesToCheckFragment.class, "Pia", PregnancyScanActivity.class);
        // The count page needs a pregnancy status first.
        page(a, 1);
        // Moving to the count page before choosing pregnant is refused with a dialog.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.please_select_mare_pregnant), shadowOf(asked).getMessage().toString());
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.button_pregnant).performClick();
        page(a, 1);
        a.findViewById(R.id.button_twins).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing twins makes the pager five pages long, with the twins page at 2 and the recheck
        // page at 4.
        assertEquals(5, ((ViewPager2) a.findViewById(R.id.pager)).getAdapter().getItemCount());
        page(a, 2);

        // A photo of the first embryo, picked from the gallery, with its description.
        PregnancyTwinsFragment twins = ReproFarm.fragment(a, PregnancyTwinsFragment.class);
        twins.getView().findViewById(R.id.twins_picture_first).performClick();
        ShadowLooper.idleMainLooper();
        // The photo sheet is a child fragment of the twins page, found by its tag.
        PregnancyPhotoBottomSheet sheet = (PregnancyPhotoBottomSheet) twins.getChildFragmentManager()
                .findFragmentByTag(PregnancyPhotoBottomSheet.TAG);
        sheet.getView().findViewById(R.id.choose_pregnancy_photo_button).performClick();
        // The photo button starts an activity for result; the test answers it with an 8 by 8 PNG
        // written to the cache dir and passed back as a file Uri.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ShadowLooper.idleMainLooper();
        // Once a photo is set, the sheet shows its delete button.
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.delete_pregnancy_photo_button).getVisibility());
        ((EditText) sheet.getView().findViewById(R.id.pregnancy_photo_description)).setText("left horn vesicle");
        sheet.getView().findViewById(R.id.pregnancy_photo_done_button).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.edittext_twins_description_second)).setText("smaller");

        page(a, 4);
        a.findViewById(R.id.plus2).performClick();
        done(a);

        MareData saved = ReproFarm.stored(pia.getMicrochip());
        assertEquals(1, saved.getPregnant());
        assertEquals(midnight + 2 * DAY, saved.getCheckTS());
        // The photo is kept under the mare's microchip and its index, which the record stores.
        assertEquals(1, saved.getFoetalPhotos().size());
        // The saved record keeps one photo whose file exists and whose index matches the one the
        // twins page holds.
        assertTrue(new File(saved.getFoetalPhotos().get(0).getImagePath()).exists());
        assertEquals(twins.getFoetalPhotos().get(0).getImageIndex(), saved.getFoetalPhotos().get(0).getImageIndex());
        assertEquals("left horn vesicle", twins.getFoetalPhotos().get(0).getPhotoDescription());
        String note = note(pia.getMicrochip());
        // The note gives the day count from cover, 15, and the twin finding.
        assertTrue(note, note.startsWith("Pregnant At 15 Days") && note.contains("Twin"));

        // Triplets for the second mare.
        PregnancyScanActivity b = openFromList(0, HorsesToCheckFragment.class, "Tia", PregnancyScanActivity.class);
        b.findViewById(R.id.button_pregnant).performClick();
        page(b, 1);
        // Triplets for the second mare go straight from the count page to the recheck page.
        b.findViewById(R.id.button_triplets).performClick();
        ShadowLooper.idleMainLooper();
        page(b, 4);
        b.findViewById(R.id.plus3).performClick();
        done(b);
        assertTrue(note(tia.getMicrochip()).contains("Triplet"));
    }

    @Test
    public void heartBeatScanRecordsTheFetalHeartRate() {
        // Both mares are covered and pregnant and due at noon; the first was covered 30 days
        // before, which the note reports.
        MareData hebe = mare("985000000030051", "Hebe", 1); hebe.setCheckTS(noon); hebe.setCovered(1);
        hebe.setPregnant(1); hebe.setCoverTS(noon - 30 * DAY);
        MareData ivy = mare("985000000030052", "Ivy", 1); ivy.setCheckTS(noon); ivy.setCovered(1);
        ivy.setPregnant(1); ivy.setCoverTS(noon - 40 * DAY);
        store(hebe, ivy);

        HeartBeatActivity a = openFromList(0, HorsesToCheckFragment.class, "Hebe", HeartBeatActivity.class);
        // The heart-beat control stays hidden until pregnant is chosen.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.segmented_heart_beat).getVisibility());
        a.findViewById(R.id.buttonPregnant).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.segmented_heart_beat).getVisibility());
        a.findViewById(R.id.button_heart_beat_detected).performClick();
        ((EditText) a.findViewById(R.id.edit_text_fetal_hr)).setText("160");
        page(a, 1);
        page(a, 2);
        a.findViewById(R.id.plus2).performClick();
        done(a);

        MareData saved = ReproFarm.stored(hebe.getMicrochip());
        assertEquals(1, saved.getPregnant());
        assertEquals(midnight + 2 * DAY, saved.getCheckTS());
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 120);
        // Only the first line of the note is compared; the recheck line follows it.
        assertEquals("Ultrasound: Pregnant at 30 days, Heart Beat Detected, Fetal HR 160 bpm", note(hebe.getMicrochip()).split("\n")[0]);
        assertEquals(List.of("Ivy"), shown(0, HorsesToCheckFragment.class, 0));
    }
}
