package com.melromex.equitrace.repro.db;

import com.melromex.equitrace.repro.db.MareData.MareCheckDestination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The rules that send a mare from one check screen to the next (launchMareCheckDestination).
 */
@RunWith(RobolectricTestRunner.class)
public class MareNextCheckRulesTest {
    private static final long DAY = 86400L;
    private final long now = System.currentTimeMillis() / 1000;

    private MareData mare(int coverType) {
        MareData m = new MareData("985000000001301");
        m.setFarm("D2RULES");
        m.setCoverType(coverType);
        return m;
    }

    private MareData inFoal(int days) {
        MareData m = mare(MareData.NATURAL_COVER);
        m.setCovered(1);
        m.setPregnant(1);
        m.setCoverTS(MareData.startOfMidday(now) - days * DAY);
        return m;
    }

    /** Mid and late pregnancy, and the checks after an abortion or a foaling. */
    @Test
    public void pregnancyStagesAndTheChecksAfterThem() {
        assertEquals(MareCheckDestination.COVERED_MID, inFoal(274).launchMareCheckDestination(now));
        assertEquals(MareCheckDestination.COVERED_LATE, inFoal(275).launchMareCheckDestination(now));

        // An abortion after the cover ends the pregnancy checks: post-abortion for 5 days.
        MareData aborted = inFoal(150);
        aborted.setAborted(now - 4 * DAY);
        assertEquals(MareCheckDestination.ABORTED_X, aborted.launchMareCheckDestination(now));
        aborted.setAborted(now - 6 * DAY);
        assertEquals(MareCheckDestination.REPRO_US, aborted.launchMareCheckDestination(now));
        // An abortion dated before the cover does not count.
        MareData earlier = inFoal(150);
        earlier.setAborted(earlier.getCoverTS() - DAY);
        assertEquals(MareCheckDestination.COVERED_MID, earlier.launchMareCheckDestination(now));

        // After foaling: the post-foaling check up to day 5, then a repro ultrasound.
        MareData foaled = mare(MareData.NATURAL_COVER);
        foaled.setLastFoaledTS(now - 5 * DAY);
        assertEquals(MareCheckDestination.FOALED_X, foaled.launchMareCheckDestination(now));
        foaled.setLastFoaledTS(now - 6 * DAY);
        assertEquals(MareCheckDestination.REPRO_US, foaled.launchMareCheckDestination(now));
    }

    /**
     * An embryo-transfer donor is flushed 6 to 10 days after ovulating; a recipient that has had
     * her embryo (cover type 24) leaves the transfer check for the pregnancy checks.
     */
    @Test
    public void flushWindowAndTransferredRecipient() {
        MareData donor = mare(MareData.RECIPIENT_EMBRYO_TRANSFER);
        donor.setOvulatedTS(now - 5 * DAY);
        assertEquals(MareCheckDestination.REPRO_US, donor.launchMareCheckDestination(now));
        donor.setOvulatedTS(now - 6 * DAY);
        assertEquals(MareCheckDestination.EMBRYO_FLUSH, donor.launchMareCheckDestination(now));
        donor.setOvulatedTS(now - 10 * DAY);
        assertEquals(MareCheckDestination.EMBRYO_FLUSH, donor.launchMareCheckDestination(now));
        donor.setOvulatedTS(now - 11 * DAY);
        assertEquals(MareCheckDestination.REPRO_US, donor.launchMareCheckDestination(now));

        MareData transferred = mare(24);
        transferred.setOvulatedTS(now - 8 * DAY);
        transferred.setCovered(1);
        transferred.setCoverTS(MareData.startOfMidday(now) - 12 * DAY);
        assertEquals(MareCheckDestination.PREGNANCY_SCAN, transferred.launchMareCheckDestination(now));
    }

    /** Days covered for the scan record count from the cover stored with the mare, not from an edit. */
    @Test
    public void daysCoveredCountFromTheStoredCover() {
        MareData m = inFoal(30);
        m.storeOriginalCoverTS();
        m.setCoverTS(m.getCoverTS() - 5 * DAY);
        assertEquals(30, m.daysSinceCoverUsingDBCoverTS(now));
    }
}
