/*
 * Runs the ovulation check screen under Robolectric to test placing caslicks from its bottom
 * sheet, and to test that the sheet survives a rotation and a saved-state restore. Each test
 * builds a small farm through MareCheckFarm and stores mares covered two days earlier with a check
 * at midday today. It then opens the check screen from the check worklist and clicks through its
 * pages. Results come from reloading the stored mare and her notes. A second mare stored alongside
 * acts as a control that must stay unchanged.
 */
package com.melromex.equitrace.repro.caslicks;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melromex.equitrace.FarmFixture;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.ovulation.OvulationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CaslicksTest {

    /**
     * At the ovulation check after her cover, a mare has her caslicks placed from the caslicks sheet
     * (sutured with Vicryl); Done stores her as stitched from now and notes the suture. Another
     * mare covered the same day stays unstitched.
     */
    @Test
    public void caslicksPlacedAtACheckMarkTheMareStitched() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        // now is in epoch seconds, and the screen stamps its own clock when Done is pressed, so
        // the later time checks allow up to 60 seconds of difference.
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000001201", "Xena");
        farm.addHorse("985000000001202", "Yara");
        // The MareData returned by store is used from here on, so the microchip and the stitched
        // flag come from the saved record.
        MareData xena = farm.store(covered(farm, "985000000001201", now));
        MareData yara = farm.store(covered(farm, "985000000001202", now));
        // Precondition: a freshly covered mare has no stitched date, so the assertion after Done
        // shows that the check itself set it.
        assertFalse(xena.isStitched());

        OvulationActivity check = MareCheckFarm.start(OvulationActivity.class,
                farm.fromWorklist(MareCheckFarm.CHECK_LIST, xena.getMicrochip()));
        MareCheckFarm.enterVet("Dr Hale");
        Button caslicks = MareCheckFarm.page(check, 0).findViewById(R.id.btn_ovulation_caslicks);
        // The label is compared with the string resource rather than a fixed text, so it follows
        // whatever that resource holds.
        assertEquals(check.getString(R.string.caslicks), caslicks.getText().toString());
        caslicks.performClick();
        // idle lets the click's pending main-looper work run, so the bottom sheet exists before
        // shown() looks it up.
        MareCheckFarm.idle();
        Dialog sheet = MareCheckFarm.shown(com.google.android.material.bottomsheet.BottomSheetDialog.class);
        // Choosing sutured makes the note name the suture material and the description typed next,
        // in that order after "Caslicks placed".
        sheet.findViewById(R.id.button_sutured).performClick();
        ((EditText) sheet.findViewById(R.id.suture_autocomplete)).setText("Vicryl");
        ((EditText) sheet.findViewById(R.id.caslicks_description)).setText("neat closure");
        // In this test the caslicks_treatments button confirms the sheet, and idle lets that
        // finish before the pager moves.
        sheet.findViewById(R.id.caslicks_treatments).performClick();
        MareCheckFarm.idle();

        // Swiping to page 1 raises a yes/no dialog. The negative answer is what the note records
        // as "Not ovulated".
        MareCheckFarm.swipeTo(check, 1);
        MareCheckFarm.answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        MareCheckFarm.swipeTo(check, 2);
        // plus2 books the next check two days ahead, and endSequence is Done, which saves the mare
        // and finishes the screen.
        check.findViewById(R.id.plus2).performClick();
        check.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(check.isFinishing());
        MareData saved = farm.reload(xena.getMicrochip());
        assertTrue(saved.isStitched());
        // The stitched date is the moment Done ran, so it lies within a minute of now.
        assertTrue(Math.abs(saved.getStitched() - now) < 60);
        List<String> notes = MareCheckFarm.notes(xena.getMicrochip());
        // One note is written for the whole check. Its first line is the ovulation answer and its
        // second is the caslicks line built from the sheet's fields.
        assertEquals(1, notes.size());
        assertTrue(notes.get(0), notes.get(0).startsWith("Not ovulated\nCaslicks placed, Vicryl used, neat closure\n"));
        assertFalse(farm.reload(yara.getMicrochip()).isStitched());
    }

    /**
     * The caslicks sheet (placing them, or opening them on a stitched mare) stays open through a
     * rotation, and a check brought back with the sheet open, after the app was closed in the
     * background, can rebuild it.
     */
    @Test
    public void caslicksSheetsLastThroughARotationAndARestore() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000001203", "Zola");
        farm.addHorse("985000000001204", "Wren");
        // The second mare gets a stitched date one day before now (the int cast applies to now
        // before the subtraction), so the loop runs both the placing sheet and the opening sheet.
        MareData stitched = covered(farm, "985000000001204", now);
        stitched.setStitched((int) now - 86400);
        for (MareData mare : List.of(farm.store(covered(farm, "985000000001203", now)), farm.store(stitched))) {
            Intent open = farm.fromWorklist(MareCheckFarm.CHECK_LIST, mare.getMicrochip());
            // buildActivity(...).setup() is used instead of MareCheckFarm.start so the test holds
            // the ActivityController it needs to rotate, save and destroy this same activity.
            ActivityController<OvulationActivity> check = Robolectric.buildActivity(OvulationActivity.class, open).setup();
            MareCheckFarm.idle();
            MareCheckFarm.enterVet("Dr Hale");
            MareCheckFarm.page(check.get(), 0).findViewById(R.id.btn_ovulation_caslicks).performClick();
            MareCheckFarm.idle();
            Dialog sheet = MareCheckFarm.shown(BottomSheetDialog.class);

            // The same Dialog object must still be showing after the turn, and the microchip is
            // the assertion message, so a failure names the mare whose sheet closed.
            FarmFixture.turnToLandscape(check);
            assertTrue(mare.getMicrochip(), sheet.isShowing());

            Bundle saved = new Bundle();
            // pause, stop, saveInstanceState and destroy run in the order Android uses when a
            // backgrounded app is closed, so the bundle holds the screen's state with the sheet
            // open.
            check.pause().stop().saveInstanceState(saved).destroy();
            // The system rebuilds the open sheet before the screen starts again from its mare.
            Robolectric.buildActivity(OvulationActivity.class, open).create(saved);
        }
    }

    /**
     * The returned mare is not stored; callers store it, and the second test changes it first. Her
     * cover is natural and dated 172800 seconds before now, and her check is set to today's midday
     * boundary.
     */
    private static MareData covered(MareCheckFarm farm, String chip, long now) {
        MareData m = farm.newMare(chip);
        m.setCovered(1);
        m.setCoverType(MareData.NATURAL_COVER);
        m.setStallion("Frankel");
        m.setCoverTS(now - 2 * 86400L);
        m.setCheckTS(MareData.startOfMidday(now));
        return m;
    }
}
