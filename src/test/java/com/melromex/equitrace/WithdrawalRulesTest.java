package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melromex.equitrace.view_data.reports.CompetitionSuggestionsReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The withdrawal arithmetic the add-drug screen shows: the drug catalogue's rules,
 * the horse's earlier doses (repeats, NSAID and HISA stacking), joints, and the farm's custom
 * times. Hours are those of assets/drugs.json.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalRulesTest {

    private static final int PHENYLBUTAZONE = 2, FLUNIXIN = 3, FIROCOXIB = 4, DEXAMETHASONE = 5, TRIAMCINOLONE = 6, GENTAMICIN = 19;

    private Horse horse;

    @Before
    public void setUp() throws Exception {
        TreatmentFixture.setUp();
        horse = TreatmentFixture.bluebell;
    }

    private static Drug drug(int id) {
        return DrugsDB.getInstance(TreatmentFixture.app()).getDrugById(id);
    }

    /** Hours (and whether a best guess) for a dose about to be given, as the add-drug screen asks. */
    private Drug.WithdrawalResult withdrawal(int id, double amount, int doses, String frequency, String joints, Rule rule, UsState state) {
        Drug drug = drug(id);
        HorsePendingAdminDrug dose = new HorsePendingAdminDrug(drug, TreatmentFixture.FARM, TreatmentFixture.USER, drug.getDrugName());
        dose.setMicrochip(horse.getMicrochip());
        dose.setAmount(amount);
        dose.setFrequency(frequency);
        dose.setJoints(joints);
        return drug.regulatoryWithdrawal(doses, dose, horse, rule, state, true);
    }

    private int hours(int id, double amount, Rule rule, UsState state) {
        return withdrawal(id, amount, 1, "once", null, rule, state).getWithdrawal();
    }

    private void givenHoursAgo(int id, int hoursAgo) {
        TreatmentFixture.given(horse, id, TreatmentFixture.now() - hoursAgo * 3600L);
    }

    @Test
    public void racingGuidelinesGrowWithRepeatedDosesAndCourses() {
        // Dexamethasone under Kentucky thoroughbred racing: a guideline (best guess) of 72 hours.
        Drug.WithdrawalResult single = withdrawal(DEXAMETHASONE, 10, 1, "once", null, Rule.TB, UsState.Kentucky);
        assertEquals(72, single.getWithdrawal());
        assertTrue(single.isBestGuess());
        // A three-day course: the later doses add 2/3 and 1/3 of a dose -> 10 + 0.3 x 10 = 13 -> 93 h.
        assertEquals(93, withdrawal(DEXAMETHASONE, 10, 3, "q24h", null, Rule.TB, UsState.Kentucky).getWithdrawal());
        // A published time is not a best guess; a rule without one falls back to its best guess.
        Drug.WithdrawalResult published = withdrawal(DEXAMETHASONE, 10, 1, "once", null, Rule.USEF, null);
        assertEquals(48, published.getWithdrawal());
        assertFalse(published.isBestGuess());
        Drug.WithdrawalResult guess = withdrawal(GENTAMICIN, 15, 1, "once", null, Rule.USEF, null);
        assertEquals(48, guess.getWithdrawal());
        assertTrue(guess.isBestGuess());
        // A dose given 24 hours ago still counts for 2/3 of 72 h: 10 + 0.3 x 6.67 = 12 -> 86 h; for
        // half of USEF's 48 h: 10 + 0.3 x 5 = 11.5 -> 55 h.
        givenHoursAgo(DEXAMETHASONE, 24);
        assertEquals(86, hours(DEXAMETHASONE, 10, Rule.TB, UsState.Kentucky));
        assertEquals(55, hours(DEXAMETHASONE, 10, Rule.USEF, null));
    }

    @Test
    public void secondNsaidWithinTheFirstsWithdrawalTakesTheLongerNsaidTime() {
        assertEquals(32, hours(FLUNIXIN, 10, Rule.TB, UsState.Kentucky));
        // Firocoxib given 20 days ago is out of its 336 hours: no effect.
        givenHoursAgo(FIROCOXIB, 20 * 24);
        assertEquals(32, hours(FLUNIXIN, 10, Rule.TB, UsState.Kentucky));
        // Given two days ago it is still in: flunixin takes its second NSAID time.
        givenHoursAgo(FIROCOXIB, 48);
        assertEquals(48, hours(FLUNIXIN, 10, Rule.TB, UsState.Kentucky));
        // A double dose adds the second time again for the extra dose: 48 + 48 x 1.
        assertEquals(96, hours(FLUNIXIN, 20, Rule.TB, UsState.Kentucky));
    }

    @Test
    public void aLargerNsaidDoseInACourseNeverShortensTheWithdrawal() {
        // Three daily flunixin doses take the repeat factor: 10 ml gives 48 h, and 11 ml must give
        // more, not less (the overdose part is added to the repeated base time).
        assertEquals(48, withdrawal(FLUNIXIN, 10, 3, "q24h", null, Rule.TB, UsState.Kentucky).getWithdrawal());
        assertEquals(58, withdrawal(FLUNIXIN, 11, 3, "q24h", null, Rule.TB, UsState.Kentucky).getWithdrawal());
    }

    @Test
    public void hisaStackingLengthensTheTimeForEachOtherDrugOfTheGroup() {
        assertEquals(32, hours(FLUNIXIN, 10, Rule.HISA, null));
        givenHoursAgo(PHENYLBUTAZONE, 12);
        ArrayList<Integer> stacking = HorseDrugDB.getInstance().withdrawalInformationForStackingDruginHorse(horse, drug(FLUNIXIN));
        assertEquals(java.util.Arrays.asList(1, 72, 72), stacking);
        assertEquals(72, hours(FLUNIXIN, 10, Rule.HISA, null));
        givenHoursAgo(FIROCOXIB, 24);
        assertEquals(96, hours(FLUNIXIN, 10, Rule.HISA, null));
        // Phenylbutazone given 60 hours ago is past its 48 hours: only firocoxib stacks.
        HorseDrugDB.getInstance().clearAndAddNewDatabase();
        givenHoursAgo(PHENYLBUTAZONE, 60);
        assertEquals(32, hours(FLUNIXIN, 10, Rule.HISA, null));
    }

    @Test
    public void jointInjectionsTakeTheJointFactorAndTheFetlockRule() {
        assertEquals(336, hours(TRIAMCINOLONE, 9, Rule.TB, UsState.Kentucky));
        // A hock joint: x1.5, in whole days.
        assertEquals(504, withdrawal(TRIAMCINOLONE, 9, 1, "once", "LH:Tarso- metatarsal", Rule.TB, UsState.Kentucky).getWithdrawal());
        // A fetlock in California, or under HISA: 30 days.
        assertEquals(336, withdrawal(TRIAMCINOLONE, 9, 1, "once", "LF:Fetlock", Rule.TB, UsState.Kentucky).getWithdrawal());
        assertEquals(720, withdrawal(TRIAMCINOLONE, 9, 1, "once", "LF:Fetlock", Rule.TB, UsState.California).getWithdrawal());
        assertEquals(720, withdrawal(TRIAMCINOLONE, 9, 1, "once", "RH:Fetlock", Rule.HISA, null).getWithdrawal());
    }

    @Test
    public void customRuleUsesTheFarmsOwnTimeStartingFromItsBaseRule() {
        // Not edited yet: the farm's base rule (Kentucky thoroughbred) time.
        assertEquals(72, hours(DEXAMETHASONE, 10, Rule.CUSTOM, null));
        CustomWithdrawalDrug custom = HorseDrugDB.getInstance().getCustomWithdrawalDrug(DEXAMETHASONE);
        custom.setWithdrawal(120);
        custom.setModified(1);
        HorseDrugDB.getInstance().updateCustomWithdrawalDrugs(new ArrayList<>(Collections.singletonList(custom)));
        assertEquals(120, hours(DEXAMETHASONE, 10, Rule.CUSTOM, null));
        assertEquals(72, hours(DEXAMETHASONE, 10, Rule.TB, UsState.Kentucky));
        // Another farm keeps its own times.
        HorseDrugDB.getInstance().initializeForFarm("FARM2");
        assertEquals(72, hours(DEXAMETHASONE, 10, Rule.CUSTOM, null));
    }

    /** The not-to-compete report keeps a row for each horse under withdrawal, though two share a name. */
    @Test
    public void horsesSharingANameEachHaveTheirCompetitionRow() {
        Horse twin = new Horse("985121045296940", "", "", "Bluebell", "B2", 2016, 3, 1, "Grey", "F", "Sire3", "Dam3", "TB", 0,
                0, false, TreatmentFixture.FARM, "", "", 0, 0);
        HorseDB.getInstance().addToLocalDB(twin);
        givenHoursAgo(DEXAMETHASONE, 1);
        TreatmentFixture.given(twin, DEXAMETHASONE, TreatmentFixture.now() - 3600L);

        String html = new CompetitionSuggestionsReport().generateHTML();
        assertEquals(html, 2, html.split("<TD>Bluebell</TD>", -1).length - 1);
    }
}
