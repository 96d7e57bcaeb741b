package com.melromex.equitrace.repro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.edit_terms.EditTermsActivity;
import com.melromex.equitrace.repro.mare.EditMareDataActivity;
import com.melromex.equitrace.repro.mare.VisitingActivity;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;
import com.melromex.equitrace.repro.settings.SettingsActivity;
import com.melromex.equitrace.repro.terms.TermsDB;
import com.melromex.equitrace.repro.worklists.BackDateCheckListActivity;
import com.melromex.equitrace.repro.worklists.BaseGroupHandlerFragment;
import com.melromex.equitrace.repro.worklists.BreedingMaresListActivity;
import com.melromex.equitrace.repro.worklists.BreedingMaresListFragment;
import com.melromex.equitrace.repro.worklists.CollectionListFragment;
import com.melromex.equitrace.repro.worklists.CoverListFragment;
import com.melromex.equitrace.repro.worklists.FlushListFragment;
import com.melromex.equitrace.repro.worklists.FoalingListFragment;
import com.melromex.equitrace.repro.worklists.HorsesCheckedFragment;
import com.melromex.equitrace.repro.worklists.HorsesToBackDateCheckListFragment;
import com.melromex.equitrace.repro.worklists.HorsesToCheckFragment;
import com.melromex.equitrace.repro.worklists.InseminationListFragment;
import com.melromex.equitrace.repro.worklists.RecipientsListActivity;
import com.melromex.equitrace.repro.worklists.RecipientsListFragment;
import com.melromex.equitrace.repro.worklists.TeaseListFragment;
import com.melromex.equitrace.repro.worklists.TransferListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melromex.equitrace.repro.ReproFarm.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mare management from the main screen, its worklists with the mares due, mare selection,
 * repro settings and terms, and the ReproDB/TermsDB syncs with the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MareManagementJobTest {
    /**
     * Kept in alphabetical order, so the sorted names from the all-mares list can be compared with
     * Arrays.asList(NAMES) directly.
     */
    private static final String[] NAMES = {"Alma", "Bella", "Cora", "Dora", "Elsa", "Fay", "Gina", "Hana"};

    /**
     * Builds a unique microchip per index by appending it, e.g. chip(3) gives "985000000001003";
     * indexes above 9 would add a digit.
     */
    private static String chip(int i) {
        return "98500000000100" + i;
    }

    /**
     * Reads the mares the fragment's adapter currently holds, not the rows laid out, so no layout
     * pass is needed.
     */
    private static List<String> names(BaseGroupHandlerFragment<?, ?> list) {
        RecyclerView rv = list.getView().findViewById(R.id.elements_recycler_view);
        List<String> names = new ArrayList<>();
        for (MareData m : ((ReproListAdapter) rv.getAdapter()).getMares()) names.add(m.getName());
        // Sorting makes assertions independent of the order the list uses; String.compareTo is
        // case-sensitive, so capitals sort before lower case.
        names.sort(String::compareTo);
        return names;
    }

    /**
     * The count heading a worklist shows above its mares.
     */
    private static String title(BaseGroupHandlerFragment<?, ?> list) {
        return ((TextView) list.getView().findViewById(R.id.horses_to_check_text)).getText().toString();
    }

    /**
     * setup() runs the activity through create, start and resume.
     */
    private static <A extends FragmentActivity> A start(Class<A> c, Intent i) {
        A a = Robolectric.buildActivity(c, i).setup().get();
        // Runs work posted while the activity was set up, so the lists are filled before the test
        // reads them.
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void mainScreenOpensMareManagementWhoseWorklistsShowTheMaresDueAndSync() throws Exception {
        ReproFarm farm = ReproFarm.signedIn(1 | 2 | 4 | 8);
        // Seconds, as the MareData timestamps are.
        long now = System.currentTimeMillis() / 1000;
        // Every due date below uses this one value, so each mare is due on the same day the
        // screens count as today.
        long noon = MareData.startOfMidday(now);
        // Years cycle 2012 to 2015, e.g. Alma 2012, Bella 2013, Elsa 2012 again.
        for (int i = 0; i < NAMES.length; i++) farm.addMare(chip(i + 1), NAMES[i], 2012 + i % 4);
        // One breeding record per mare, each set up to land on exactly one worklist.
        MareData[] m = new MareData[NAMES.length];
        m[0] = farm.mare(chip(1), 1); m[0].setCheckTS(noon);
        // A check a minute ago puts Bella on the checked list as well as the tease list.
        m[1] = farm.mare(chip(2), 1); m[1].setTeaseDueTS(noon); m[1].setCheckedTS(now - 60);
        // A check dated the day before puts Cora on the back-dated check list.
        m[2] = farm.mare(chip(3), 1); m[2].setCoverDueTS(noon); m[2].setCheckTS(noon - DAY);
        m[3] = farm.mare(chip(4), MareData.ARTIFICIAL_INSEMINATION); m[3].setCoverDueTS(noon);
        // Covered nine days ago and ovulated eight days ago, with the flush due today.
        m[4] = farm.mare(chip(5), MareData.DONOR); m[4].setCovered(1); m[4].setCoverTS(noon - 9 * DAY);
        m[4].setFlushDueTS(noon); m[4].setOvulatedTS(noon - 8 * DAY);
        // A recipient that ovulated five days ago, due a transfer today.
        m[5] = farm.mare(chip(6), MareData.RECIPIENT); m[5].setTransferDueTS(noon); m[5].setOvulatedTS(noon - 5 * DAY);
        m[6] = farm.mare(chip(7), MareData.OOCYTE_DONOR); m[6].setCoverDueTS(noon);
        // Pregnant from a cover 330 days ago, which makes her the next mare to foal.
        m[7] = farm.mare(chip(8), 1); m[7].setCovered(1); m[7].setPregnant(1); m[7].setCoverTS(noon - 330 * DAY);
        for (MareData d : m) ReproDB.getInstance().addToLocalDB(d);

        // Main screen -> mare management, as the user taps it.
        farm.main.findViewById(R.id.buttonMareManagement).performClick();
        Intent opened = shadowOf(farm.main).getNextStartedActivity();
        assertEquals(MareManagementActivity.class.getName(), opened.getComponent().getClassName());
        MareManagementActivity mm = start(MareManagementActivity.class, opened);
        // Only Alma has a check due today.
        assertEquals("1 mare to check today", ((TextView) mm.findViewById(R.id.maresToCheckText)).getText().toString());
        // Dora and Gina share the cover due date but have other cover types and appear on the
        // insemination and collection lists, so only Cora counts here.
        assertEquals("1 mares due to cover today", ((TextView) mm.findViewById(R.id.maresDueToCoverText)).getText().toString());
        assertTrue(((TextView) mm.findViewById(R.id.nextMareToFoalText)).getText().toString().contains("Hana"));

        // Every worklist page, each with the mare due today.
        mm.findViewById(R.id.teaseList).performClick();
        Intent lists = shadowOf(mm).getNextStartedActivity();
        // The tease button opens the group activity on page 2; every worklist fragment is still
        // reachable through the fragment manager.
        assertEquals(2, lists.getIntExtra(BaseMareGroupActivity.SELECTED_PAGE, -1));
        BaseMareGroupActivity g = start(BaseMareGroupActivity.class, lists);
        assertEquals(List.of("Alma"), names(ReproFarm.fragment(g, HorsesToCheckFragment.class)));
        assertEquals(List.of("Bella"), names(ReproFarm.fragment(g, HorsesCheckedFragment.class)));
        assertEquals("1 mares to tease", title(ReproFarm.fragment(g, TeaseListFragment.class)));
        assertEquals(List.of("Bella"), names(ReproFarm.fragment(g, TeaseListFragment.class)));
        assertEquals(List.of("Cora"), names(ReproFarm.fragment(g, CoverListFragment.class)));
        assertEquals(List.of("Dora"), names(ReproFarm.fragment(g, InseminationListFragment.class)));
        assertEquals(List.of("Elsa"), names(ReproFarm.fragment(g, FlushListFragment.class)));
        assertEquals(List.of("Fay"), names(ReproFarm.fragment(g, TransferListFragment.class)));
        assertEquals(List.of("Gina"), names(ReproFarm.fragment(g, CollectionListFragment.class)));
        assertEquals(List.of("Hana"), names(ReproFarm.fragment(g, FoalingListFragment.class)));

        mm.findViewById(R.id.listOfRecipients).performClick();
        FragmentActivity recipients = start(RecipientsListActivity.class, shadowOf(mm).getNextStartedActivity());
        assertEquals(List.of("Fay"), names(ReproFarm.fragment(recipients, RecipientsListFragment.class)));
        // Called directly with a null View, as the click handler receives one it does not need.
        mm.openAllMares(null);
        FragmentActivity all = start(BreedingMaresListActivity.class, shadowOf(mm).getNextStartedActivity());
        assertEquals(Arrays.asList(NAMES), names(ReproFarm.fragment(all, BreedingMaresListFragment.class)));
        // Nothing in the app opens the back-dated list; it opens on yesterday's checks.
        FragmentActivity backdated = start(BackDateCheckListActivity.class, new Intent());
        assertEquals(List.of("Cora"), names(ReproFarm.fragment(backdated, HorsesToBackDateCheckListFragment.class)));

        // Pull to refresh: the records go to the stand-in, where another install of the farm finds them.
        // (A pull within 2 s of the last sync is skipped, as the user would see; pull again then.)
        TeaseListFragment teaseList = ReproFarm.fragment(g, TeaseListFragment.class);
        // A one-element array so the lambda can update the time of the last pull.
        long[] pulled = {0};
        ReproFarm.idleUntil(() -> {
            // 2.5 s between pulls is longer than the 2 s window in which a pull is skipped, so
            // each pull here starts a sync.
            if (System.currentTimeMillis() - pulled[0] > 2500) {
                pulled[0] = System.currentTimeMillis();
                teaseList.refresh();
            }
            // Done once every local record has been uploaded; idleUntil fails the test after 20 s.
            return ReproDB.getInstance().numberUnSyncedRecords(farm.farm) == 0;
        }, 20000);
        JSONArray md = new JSONObject(farm.serverCopy("syncRepro")).getJSONArray("md");
        // All eight records reached the server.
        assertEquals(NAMES.length, md.length());
        for (int i = 0; i < md.length(); i++) {
            // Base64 uses '+' but never a space, so spaces in the answer are turned back into '+'
            // before decoding.
            MareData copy = new MareData(Base64.decode(md.getJSONObject(i).getString("data").replace(' ', '+'),
                    Base64.NO_WRAP), farm.farm);
            // Bella's tease due date survives the round trip through the server.
            if (copy.getMicrochip().equals(chip(2))) assertEquals(noon, copy.getTeaseDueTS());
        }
    }

    @Test
    public void selectingMaresByEachGroupingAddsThemToTheTeaseList() throws Exception {
        // No server here: the selection rules only need the local databases.
        ReproFarm farm = ReproFarm.offline(1 | 2 | 4 | 8);
        long noon = MareData.startOfMidday(System.currentTimeMillis() / 1000);
        farm.addMare(chip(1), "Zelda", 2010);
        // The lower-case name checks that sorting by name is case-sensitive.
        farm.addMare(chip(2), "alma", 2011);
        farm.addMare(chip(3), "Cora", 2012);
        // Dora gets no breeding record, which the selection screen treats differently.
        farm.addMare(chip(4), "Dora", 2013);
        MareData zelda = farm.mare(chip(1), 1); zelda.setCovered(1); zelda.setCoverTS(noon - 20 * DAY);
        MareData alma = farm.mare(chip(2), 1); alma.setOvulatedTS(noon - 2 * DAY);
        MareData cora = farm.mare(chip(3), 1); cora.setCovered(1); cora.setPregnant(1); cora.setCoverTS(noon - 50 * DAY);
        for (MareData d : new MareData[]{zelda, alma, cora}) ReproDB.getInstance().addToLocalDB(d);

        // Page 2 is the tease list page.
        BaseMareGroupActivity g = start(BaseMareGroupActivity.class, new Intent().putExtra(BaseMareGroupActivity.SELECTED_PAGE, 2));
        TeaseListFragment tease = ReproFarm.fragment(g, TeaseListFragment.class);
        tease.getView().findViewById(R.id.add_horse_button).performClick();
        // Kept so the result can be handed back to the group activity against this same intent.
        Intent pick = shadowOf(g).getNextStartedActivity();
        SelectMareActivity select = start(SelectMareActivity.class, pick);
        RecyclerView rv = select.findViewById(R.id.elements_recycler_view);

        // Expected row order for each of the three grouping buttons, in the order they are
        // clicked.
        String[][] orders = {
                {"Cora", "Dora", "Zelda", "alma"},    // name, case-sensitive
                {"Zelda", "Cora", "alma", "Dora"},    // status text, no breeding entry last
                {"Dora", "Cora", "alma", "Zelda"}};   // youngest first
        int[] groupings = {R.id.first_group_by, R.id.second_group_by, R.id.third_group_by};
        for (int k = 0; k < groupings.length; k++) {
            select.findViewById(groupings[k]).performClick();
            List<String> shown = new ArrayList<>();
            // Reads laid-out rows, so this checks what the user sees rather than the adapter's
            // data.
            for (int i = 0; i < 4; i++) shown.add(((TextView) ReproFarm.row(rv, i).findViewById(R.id.mare_name)).getText().toString());
            assertEquals(Arrays.asList(orders[k]), shown);
        }
        // Row 0 is Dora after the age grouping; a mare without a record shows this text instead of
        // her parents.
        assertEquals("No breeding entry yet", ((TextView) ReproFarm.row(rv, 0).findViewById(R.id.mare_parents)).getText().toString());

        // The search narrows the list; two mares with entries are ticked and confirmed.
        ((EditText) select.findViewById(R.id.search_mare_name)).setText("l");
        // Only Zelda and alma contain a lower-case "l".
        assertEquals(2, rv.getAdapter().getItemCount());
        ((EditText) select.findViewById(R.id.search_mare_name)).setText("");
        // Back to name order, which puts Zelda and alma at rows 2 and 3.
        select.findViewById(R.id.first_group_by).performClick();
        // The confirm button stays hidden until a mare is ticked.
        assertEquals(View.GONE, select.findViewById(R.id.confirm_procedure_button).getVisibility());
        ReproFarm.row(rv, 2).findViewById(R.id.add_button).performClick();   // Zelda
        ReproFarm.row(rv, 3).findViewById(R.id.add_button).performClick();   // alma
        select.findViewById(R.id.confirm_procedure_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Each activity is built on its own, so the selection's result is delivered to the group
        // activity by hand.
        shadowOf(g).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Zelda", "alma"), names(tease));
        // Adding to the tease list stores today's tease due date in ReproDB for each picked mare.
        assertEquals(noon, ReproFarm.stored(chip(1)).getTeaseDueTS());
        assertEquals(noon, ReproFarm.stored(chip(2)).getTeaseDueTS());

        // A mare with no breeding entry is picked on her own and opens the mare set-up screen.
        tease.getView().findViewById(R.id.add_horse_button).performClick();
        Intent pick2 = shadowOf(g).getNextStartedActivity();
        SelectMareActivity select2 = start(SelectMareActivity.class, pick2);
        RecyclerView rv2 = select2.findViewById(R.id.elements_recycler_view);
        // Default order is by name, so row 1 is Dora, the mare without a record.
        ReproFarm.row(rv2, 1).findViewById(R.id.add_button).performClick();   // Dora
        // Picking a mare without a record ends the selection at once, with no confirm step.
        assertTrue(select2.isFinishing());
        shadowOf(g).receiveResult(pick2, Activity.RESULT_OK, shadowOf(select2).getResultIntent());
        ShadowLooper.idleMainLooper();
        Intent setUp = shadowOf(g).getNextStartedActivity();
        assertEquals(EditMareDataActivity.class.getName(), setUp.getComponent().getClassName());
        // The set-up screen is told which mare through the "microchip" extra.
        assertEquals(chip(4), setUp.getStringExtra("microchip"));
    }

    @Test
    public void aRecipientWithNoBreedingEntryAddedFromTheTransferListAppearsOnIt() throws Exception {
        ReproFarm farm = ReproFarm.offline(1 | 2 | 4 | 8);
        farm.addMare(chip(1), "Rita", 2014);
        // Page 6 is the transfer list page.
        BaseMareGroupActivity g = start(BaseMareGroupActivity.class, new Intent().putExtra(BaseMareGroupActivity.SELECTED_PAGE, 6));
        TransferListFragment transfer = ReproFarm.fragment(g, TransferListFragment.class);
        transfer.getView().findViewById(R.id.add_horse_button).performClick();
        Intent pick = shadowOf(g).getNextStartedActivity();
        SelectMareActivity select = start(SelectMareActivity.class, pick);
        ReproFarm.row(select.findViewById(R.id.elements_recycler_view), 0).findViewById(R.id.add_button).performClick();
        shadowOf(g).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
        EditMareDataActivity editor = start(EditMareDataActivity.class, shadowOf(g).getNextStartedActivity());
        // Walks the set-up path a user takes: visit, then save the visit.
        editor.visit(null);
        VisitingActivity visiting = start(VisitingActivity.class, shadowOf(editor).getNextStartedActivity());
        visiting.saveMareData(null);
        ShadowLooper.idleMainLooper();

        assertTrue(visiting.isFinishing());
        // The list does not refresh by itself here, so it is updated before reading it.
        transfer.update();
        assertEquals(List.of("Rita"), names(transfer));
    }

    @Test
    public void breedingTypesChosenAtFirstUseAndInSettingsHideListsAndEditedTermsSync() throws Exception {
        ReproFarm farm = ReproFarm.signedIn(1 | 2 | 4 | 8);
        // A zero mask makes the management screen ask for breeding types when it opens.
        UserDetails.getInstance().setBreedingTypes(0);
        MareManagementActivity mm = start(MareManagementActivity.class, new Intent());

        // First use asks for the breeding types; the last one switched on cannot be switched off.
        AlertDialog intro = null;
        // Picks out the shown dialog that holds the natural cover toggle among all dialogs shown
        // so far.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.toggle_setting_natural_cover) != null) intro = (AlertDialog) d;
        assertNotNull(intro);
        ToggleButton natural = intro.findViewById(R.id.toggle_setting_natural_cover);
        natural.performClick();
        // Two clicks leave it checked, since it is the only type on, and the error text shows
        // instead.
        natural.performClick();
        assertTrue(natural.isChecked());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.text_view_breeding_error).getVisibility());
        intro.findViewById(R.id.toggle_setting_artifical_insemination).performClick();
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The mask stored from the dialog decides which list buttons show.
        assertEquals(1 | 2, UserDetails.getInstance().getBreedingTypes());
        assertEquals(View.VISIBLE, mm.findViewById(R.id.aiList).getVisibility());
        assertEquals(View.GONE, mm.findViewById(R.id.flushList).getVisibility());
        assertEquals(View.GONE, mm.findViewById(R.id.listOfRecipients).getVisibility());

        // Settings: embryo transfer on, natural cover off; stored when leaving.
        mm.openSettings(null);
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mm).getNextStartedActivity()).setup();
        SettingsActivity settings = sc.get();
        settings.findViewById(R.id.toggle_setting_embryo_transfer).performClick();
        settings.findViewById(R.id.toggle_setting_natural_cover).performClick();
        // Choosing to arrange covers reveals the stallion booking contacts button.
        settings.findViewById(R.id.arrange_covers_yes).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_stallion_booking_contacts).getVisibility());
        settings.findViewById(R.id.button_edit_terms).performClick();
        // Captured now because leaving the settings screen would otherwise lose it; the terms
        // editor is opened from it later.
        Intent terms = shadowOf(settings).getNextStartedActivity();
        // Breeding types are saved when the settings screen is left, not on each toggle.
        settings.onBackPressed();
        assertEquals(2 | 4, UserDetails.getInstance().getBreedingTypes());
        // A new management screen reads the saved mask, so its list buttons follow the new choice.
        MareManagementActivity again = start(MareManagementActivity.class, new Intent());
        assertEquals(View.GONE, again.findViewById(R.id.teaseList).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.flushList).getVisibility());

        // Edit terms: a renamed term is used by the app and reaches the stand-in with the repro sync of terms.
        EditTermsActivity edit = start(EditTermsActivity.class, terms);
        ListView list = edit.findViewById(R.id.terms_list_view);
        // Row 1 holds the "Anovulatory" term in the terms list.
        View row = list.getChildAt(1);
        assertEquals("Anovulatory", ((TextView) row.findViewById(R.id.text_view_key)).getText().toString());
        EditText term = row.findViewById(R.id.edit_text_term);
        // The new text is read back from TermsDB only after focus leaves the field, so focus is
        // given and then cleared.
        term.requestFocus();
        term.setText("Anovulatory follicle");
        term.clearFocus();
        assertEquals("Anovulatory follicle", TermsDB.getInstance().getTerm("Repro U/S", "Anovulatory"));
        // A change of the last sync time marks when the terms sync has answered.
        long before = TermsDB.getInstance().lastSyncTS();
        TermsDB.getInstance().syncRecords();
        ReproFarm.idleUntil(() -> TermsDB.getInstance().lastSyncTS() != before, 20000);
        JSONArray trms = new JSONObject(farm.serverCopy("syncTerms")).getJSONArray("trms");
        // Only the one edited term was uploaded.
        assertEquals(1, trms.length());
        assertEquals("Anovulatory follicle", trms.getJSONObject(0).getString("term"));
        assertFalse(trms.getJSONObject(0).getString("term").isEmpty());
    }
}
