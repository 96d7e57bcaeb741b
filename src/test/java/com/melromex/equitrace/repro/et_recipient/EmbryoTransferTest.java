/*
 * Tests the embryo transfer screen for a recipient. Two recipients are stored with a transfer due
 * now. Only one carries an embryo record encoded with its sire name and donor microchip. The
 * screen is opened from the transfer worklist. The test checks that page 0 shows the sire and the
 * donor's name taken from that record, records the transfer with a typed recheck interval and
 * presses Done. It then reloads the mare, her single note and the untouched second recipient.
 */
package com.melromex.equitrace.repro.et_recipient;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.embryo_flush.Embryo;
import com.melromex.equitrace.repro.embryo_flush.EmbryoStage;
import com.melromex.equitrace.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmbryoTransferTest {

    /**
     * A recipient carrying an embryo flushed from Dolly is opened from the transfer list. The page
     * shows the embryo's sire and donor; "embryo transfer" is chosen and a pregnancy check typed in
     * as 14 days. Done marks her covered and pregnant as an ET recipient (cover type 24) with the
     * cover eight days before today, clears the transfer due and sets the check in 14 days.
     */
    @Test
    public void transferMakesRecipientPregnantAndSchedulesCheck() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(4);
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000000301", "Dolly");
        farm.addHorse("985000000000302", "Rita");
        farm.addHorse("985000000000303", "Rosa");
        // Grade 2, morula and 7 days since ovulation are the values the note is expected to render
        // as "Grade 2, Embryo - 7 day: Morula".
        Embryo embryo = new Embryo(1);
        embryo.setGrade(2);
        embryo.setStage(EmbryoStage.MORULA);
        embryo.setDaysSinceOvulation(7);
        MareData rita = farm.newMare("985000000000302");
        rita.setCoverType(MareData.RECIPIENT);
        rita.setOvulatedTS(now - 6 * 86400L);
        rita.setTransferDueTS(now);
        // Only the sire's name and the donor's chip go into the stored string. The donor's name
        // shown on the page matches the name given to that chip by addHorse.
        rita.setEmbryoData(embryo.encryptEmbryoWithStallion("Galileo", "985000000000301"));
        rita = farm.store(rita);
        // This second recipient has no embryo, and her transfer due time must still equal now at
        // the end.
        MareData rosa = farm.newMare("985000000000303");
        rosa.setCoverType(MareData.RECIPIENT);
        rosa.setOvulatedTS(now - 5 * 86400L);
        rosa.setTransferDueTS(now);
        rosa = farm.store(rosa);

        Intent intent = farm.fromWorklist(MareCheckFarm.TRANSFER_LIST, rita.getMicrochip());
        assertEquals(ETRecipientActivity.class.getName(), intent.getComponent().getClassName());
        ETRecipientActivity screen = MareCheckFarm.start(ETRecipientActivity.class, intent);
        MareCheckFarm.enterVet("Dr Hale");

        View transfer = MareCheckFarm.page(screen, 0);
        assertEquals("Galileo", ((TextView) transfer.findViewById(R.id.autocomplete_stallion)).getText().toString());
        assertEquals("Dolly", ((TextView) transfer.findViewById(R.id.edittext_from_mare)).getText().toString());
        // Chooses the embryo transfer outcome, which makes Done mark her covered and pregnant.
        transfer.findViewById(R.id.button_et_recipient_embryo_transfer).performClick();

        // Page 2 is the recheck page.
        MareCheckFarm.swipeTo(screen, 2);
        View recheck = MareCheckFarm.page(screen, 2);
        // Days counted from the cover are not offered: she has no cover yet.
        assertEquals(View.INVISIBLE, recheck.findViewById(R.id.plus14).getVisibility());
        ((EditText) recheck.findViewById(R.id.enterDays)).setText("14");
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(screen.isFinishing());
        MareData saved = farm.reload(rita.getMicrochip());
        assertEquals(1, saved.getPregnant());
        assertEquals(1, saved.getCovered());
        assertEquals(24, saved.getCoverType());
        assertEquals(0, saved.getTransferDueTS());
        // The cover is placed on a midnight boundary: for today's midnight M, coverTS is M -
        // 691200, eight whole days earlier.
        assertEquals(MareData.startOfHourOfDay(now, 0) - 8 * 86400L, saved.getCoverTS());
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 14), saved.getCheckTS());
        assertEquals("Embryo transfer", saved.getLastCheck());

        List<String> notes = MareCheckFarm.notes(rita.getMicrochip());
        assertEquals(1, notes.size());
        System.out.println("NOTE " + notes.get(0));
        // "Recipient 6 days post ovulation" follows from ovulatedTS being set six days before now.
        assertTrue(notes.get(0), notes.get(0).startsWith("Embryo Transfer - Embryo from Dolly (Sire: Galileo), Grade 2, Embryo - 7 day: Morula; Recipient 6 days post ovulation"));
        assertTrue(notes.get(0), notes.get(0).contains("Vet: Dr Hale"));
        assertEquals(now, farm.reload(rosa.getMicrochip()).getTransferDueTS());
    }
}
