/*
 * Tests that launch MainActivity with the launcher intent and check the first run (splash, terms
 * in LegalView, intro) and the runs after it. Each started screen is opened by hand with open, and
 * its result is handed back with returnResult. A restart is the old controller destroyed,
 * forgetStarted, and a new launch. Only shared preferences and the app's databases carry state
 * from one run to the next, so the tests check those after each run.
 */
package com.melromex.equitrace;

import static com.melromex.equitrace.AppJourney.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.melromex.equitrace.trainer_owners.TrainerOwnerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start from the launcher, first run (splash, terms, intro) and later runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The test application, replaced before every test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // freshApp clears singletons such as UserDetails and HorseDB that a previous test left
        // set; without it one test's demo or signed-in state would leak into the next.
        app = freshApp();
    }

    private boolean firstRunDone() {
        // Reads the flag from the "MainActivity" preferences file and gives false when it was
        // never written, as on a clean install.
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean(MainActivity.FIRST_RUN_DONE, false);
    }

    @Test
    public void firstRunShowsSplashTermsAndIntroThenDemoFarmAndLaterRunGoesStraightToMainScreen() {
        ActivityController<MainActivity> first = launch();
        MainActivity main = first.get();
        // The splash must already be up right after setup, before any looper time passes.
        assertTrue("splash shown", main.mSplashDialog != null && main.mSplashDialog.isShowing());
        // With TermsAccepted unset, the first activity MainActivity starts is the terms screen.
        Intent legal = shadowOf(main).getNextStartedActivity();
        LegalView legalView = open(LegalView.class, legal).get();
        click(legalView, "Ok");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TermsAccepted", false));

        // Runs the main looper's clock 2100 ms so the splash's delayed work fires and starts the
        // intro for a result.
        advance(2100);
        ShadowActivity.IntentForResult intro = startedForResult(main);
        IntroActivity introActivity = open(IntroActivity.class, intro.intent).get();
        assertEquals(View.GONE, introActivity.findViewById(R.id.intro_demo_button).getVisibility());
        introActivity.findViewById(R.id.intro_next_button).performClick();
        introActivity.findViewById(R.id.intro_next_button).performClick();
        click(introActivity, app.getString(R.string.intro_try_demo));
        returnResult(main, intro, introActivity);
        // The clock has now run 2100 + 1000 = 3100 ms in all, past the 3 s after which the splash
        // must be gone.
        advance(1000);
        assertNull("splash removed after 3 s", main.mSplashDialog);
        assertTrue(firstRunDone());

        // The demo farm: its horse answers the demo scan.
        assertTrue(UserDetails.getInstance().isDemoUser());
        assertEquals(app.getString(R.string.demoScan), text(main, R.id.ConnectButton));
        assertEquals(app.getString(R.string.exitDemo), text(main, R.id.Setup));
        // In demo mode the connect button does not scan; it starts HorseDetailsActivity for a demo
        // horse, named by the "microchip" extra.
        main.findViewById(R.id.ConnectButton).performClick();
        Intent horse = shadowOf(main).getNextStartedActivity();
        assertEquals(HorseDetailsActivity.class.getName(), horse.getComponent().getClassName());
        String chip = horse.getStringExtra("microchip");
        assertNotNull(HorseDB.getInstance().getHorse(chip));
        HorseDetailsActivity details = open(HorseDetailsActivity.class, horse).get();
        details.findViewById(R.id.ownership_layout).performClick();
        // The type filter passes over any permission requests started before TrainerOwnerActivity.
        open(TrainerOwnerActivity.class, startedForResult(details, TrainerOwnerActivity.class).intent);
        first.pause().stop().destroy();
        // Started activities are kept per application, so without this the later run's checks
        // would still see the first run's intents.
        forgetStarted();

        // A later run: no terms, no intro, the main fragment at once, still the demo farm.
        ActivityController<MainActivity> later = launch();
        // 3500 ms covers the splash delay, so any intro or setup screen would have been started by
        // now.
        advance(3500);
        MainActivity again = later.get();
        // The later run may start system screens but none of the app's own activities.
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse("started " + started, started.getComponent() != null
                    && started.getComponent().getPackageName().equals(app.getPackageName()));
        }
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.mainContentFragment) instanceof MainActivityFragment);
        assertTrue(UserDetails.getInstance().isDemoUser());
        assertEquals("DemoFarm", UserDetails.getInstance().getFarmCode());
    }

    @Test
    public void termsNotYetAcceptedOpenAgainOnTheNextRun() {
        ActivityController<MainActivity> first = launch();
        assertEquals(LegalView.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        first.pause().stop().destroy();
        forgetStarted();
        ActivityController<MainActivity> second = launch();
        assertEquals(LegalView.class.getName(), shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheIntroEndsTheFirstRunAndTheNextRunAsksForAnAccount() {
        // Terms already accepted, so MainActivity skips LegalView and goes straight to the splash
        // and the intro.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TermsAccepted", true).commit();
        ActivityController<MainActivity> first = launch();
        MainActivity main = first.get();
        advance(2100);
        ShadowActivity.IntentForResult intro = startedForResult(main);
        IntroActivity introActivity = open(IntroActivity.class, intro.intent).get();
        // Backing out of the intro cancels it, yet the first run still counts as done.
        introActivity.onBackPressed();
        returnResult(main, intro, introActivity);
        assertTrue(firstRunDone());
        assertNull("no setup after a cancelled intro", shadowOf(main).getNextStartedActivityForResult());
        first.pause().stop().destroy();
        forgetStarted();

        ActivityController<MainActivity> second = launch();
        ShadowActivity.IntentForResult setup = startedForResult(second.get());
        assertEquals(EditUserDetailsActivity.class.getName(), setup.intent.getComponent().getClassName());
        // The forced account setup opens with the back button disabled, so it cannot be skipped.
        assertTrue(setup.intent.getBooleanExtra(MainActivity.DISABLE_BACK_BUTTON, false));
    }

    @Test
    public void exitingTheDemoResetsItAndOpensTheIntroAgain() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TermsAccepted", true).commit();
        ActivityController<MainActivity> first = launch();
        MainActivity main = first.get();
        advance(2100);
        ShadowActivity.IntentForResult intro = startedForResult(main);
        IntroActivity introActivity = open(IntroActivity.class, intro.intent).get();
        // Calls the demo handler directly with a null view instead of clicking the button.
        introActivity.demoPressed(null);
        returnResult(main, intro, introActivity);
        // A horse from the demo farm, used to prove the demo data is loaded and later removed.
        assertNotNull(HorseDB.getInstance().getHorse("985121045296938"));

        // In demo mode this button exits the demo, as its exitDemo label in the first test shows.
        main.findViewById(R.id.Setup).performClick();
        ShadowActivity.IntentForResult again = startedForResult(main);
        assertEquals(IntroActivity.class.getName(), again.intent.getComponent().getClassName());
        assertFalse(UserDetails.getInstance().isDemoUser());
        assertFalse(firstRunDone());
        assertNull("the demo horses are gone", HorseDB.getInstance().getHorse("985121045296938"));
        assertEquals(app.getString(R.string.setup), text(main, R.id.Setup));
    }
}
