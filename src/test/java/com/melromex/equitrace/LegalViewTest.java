/*
 * Checks the terms screen under Robolectric: Cancel leaves LegalView open, while OK stores
 * TermsAccepted as true in the default shared preferences and finishes the activity.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LegalViewTest {

    @Test
    public void okRecordsAcceptanceAndCloses() {
        ActivityController<LegalView> controller = Robolectric.buildActivity(LegalView.class).setup();
        LegalView legal = controller.get();
        // The click handlers are called directly with a null view. Cancel goes first, so the later
        // isFinishing result can only come from OK.
        legal.CancelClicked(null);
        assertFalse(legal.isFinishing());
        legal.OkClicked(null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(legal).getBoolean("TermsAccepted", false));
        assertTrue(legal.isFinishing());
    }
}
