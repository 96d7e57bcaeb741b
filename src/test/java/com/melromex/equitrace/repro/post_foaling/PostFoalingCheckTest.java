/*
 * Runs the post-foaling check for one mare end to end and checks what Done stores for her. The
 * mare foaled three days ago and is due today, so the check launches as FOALED_X. The test enters
 * a vet, marks both findings on the first page and adds a free-text note, then sets the recheck on
 * the third page to 9 days. The saved mare and her single note are read back, and a second mare
 * due the same day must be left with no notes.
 */
package com.melromex.equitrace.repro.post_foaling;

import android.view.View;
import android.widget.EditText;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostFoalingCheckTest {

    /**
     * A mare that foaled three days ago is due the post-foaling check: placenta passed, uterus
     * involuted, and the foal-heat check 9 days after foaling. Done stores the note and the check
     * date counted from the foaling; the other mare is untouched.
     */
    @Test
    public void postFoalingCheckSchedulesTheFoalHeatCheck() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000001101", "Vera");
        farm.addHorse("985000000001102", "Wren");
        MareData vera = farm.newMare("985000000001101");
        // The foaling date is the anchor for the recheck. The later expected check date is counted
        // from the start of this day, not from today.
        vera.setLastFoaledTS(now - 3 * 86400L);
        vera.setPrevFoals(1);
        vera.setCheckTS(MareData.startOfMidday(now));
        vera = farm.store(vera);
        MareData wren = farm.newMare("985000000001102");
        wren.setCheckTS(MareData.startOfMidday(now));
        farm.store(wren);
        // Guards the setup: the mare must route to the post-foaling screen before that screen is
        // driven directly.
        assertEquals(MareData.MareCheckDestination.FOALED_X, vera.launchMareCheckDestination(now));

        PostFoalingActivity check = MareCheckFarm.start(PostFoalingActivity.class,
                farm.fromWorklist(MareCheckFarm.CHECK_LIST, vera.getMicrochip()));
        // Entered before the pages are used. The stored note ends with a "Vet:" line built from
        // this name.
        MareCheckFarm.enterVet("Dr Hale");
        View page = MareCheckFarm.page(check, 0);
        // The two finding buttons become the note's leading "Placenta passed, Uterus Involuted"
        // text, in click order, with the typed note joined after a comma.
        page.findViewById(R.id.button_placenta_passed).performClick();
        page.findViewById(R.id.button_uterus_involuted).performClick();
        ((EditText) page.findViewById(R.id.edittext_post_foaling_notes)).setText("foal nursing well");
        MareCheckFarm.swipeTo(check, 1);
        MareCheckFarm.swipeTo(check, 2);
        View recheck = MareCheckFarm.page(check, 2);
        ((EditText) recheck.findViewById(R.id.edit_text_after_foal_abort)).setText("9");
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        // No confirmation is answered here. With findings and a note present, Done finishes the
        // screen at once.
        assertTrue(check.isFinishing());
        MareData saved = farm.reload(vera.getMicrochip());
        // Worked example: a foaling three days ago starts at hour 0 of that day, and adding 9 days
        // gives a check six days from today's date at 00:00.
        assertEquals(MareData.startOfHourOfDay(now - 3 * 86400L, 0) + 9 * 86400L, saved.getCheckTS());
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 60);
        List<String> notes = MareCheckFarm.notes(vera.getMicrochip());
        assertEquals(1, notes.size());
        // The note joins the findings and text with ", ", then adds a "Vet:" line and a "Recheck"
        // line on separate lines.
        assertTrue(notes.get(0), notes.get(0).startsWith("Placenta passed, Uterus Involuted, foal nursing well\nVet: Dr Hale\nRecheck "));
        assertTrue(MareCheckFarm.notes(wren.getMicrochip()).isEmpty());
    }
}
