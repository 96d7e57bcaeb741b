/*
 * Launches the barcode reader activity and turns its result into candidate drugs.
 * getDrugCodeFromResult takes a 12 or 13 character barcode value as the product code directly, and
 * otherwise walks it as GS1 application identifiers to pull out product code, expiry and lot. The
 * code is looked up in DrugsDB, and each match becomes a BarcodeDrug sharing the same lot and
 * formatted expiry.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.util.Pair;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.melromex.equitrace.barcode.BarcodeReaderActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// This class contains the code needed to create an intent to scan a drug's barcode, as well as process the results,
// returning a collection of possible drugs
public class DrugScanner {

    public static final String BAR_CODE_1D = "BarCode_1D";
    public static final String BAR_CODE_2D_UNIQUE = "BarCode_2D_Unique";
    public static final String BAR_CODE_2D_NON_UNIQUE = "BarCode_2D_NonUnique";

    private final FragmentActivity activity;
    private final DrugsDB drugsDB;
    private final DateTimeUtils dateTimeUtils;

    public DrugScanner(FragmentActivity activity) {
        this.activity = activity;
        this.drugsDB = DrugsDB.getInstance(activity);
        this.dateTimeUtils = new DateTimeUtils(activity);
    }

    public void launchScanner(ActivityResultLauncher<Intent> resultLauncher) {
        // The reader's result arrives in the launcher's callback, not here; getDrugCodeFromResult
        // parses that result Intent.
        resultLauncher.launch(BarcodeReaderActivity.getLaunchIntent(activity, true, false));
    }

    public List<BarcodeDrug> getDrugCodeFromResult(Intent data) {
        String lotNum = "", exp = "", dataStr = "";
        String ndc = "";

        Barcode barcodeDrug = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
        if (barcodeDrug != null) {
            dataStr = barcodeDrug.rawValue;
            int len = dataStr.length();

            if (len >= 12 && len <= 13) {
                // UCC-12 or EAN-13
                ndc = dataStr;
            } else {
                // for different 2D patterns
                int nextIdx = 1;
                // Parsing starts at index 1, skipping the first character; each pass reads a
                // two-character identifier, and an unknown identifier or a fixed field cut short
                // stops the loop, keeping values already found.
                while (nextIdx + 2 <= len) {
                    String ai = dataStr.substring(nextIdx, nextIdx + 2);
                    nextIdx += 2;

                    if ((ai.charAt(0) == '0') && (ai.charAt(1) == '1')) {
                        if (nextIdx + 14 > len) {
                            break; // Truncated sequence, abort.
                        }
                        // Identifier 01 carries 14 digits; parsing through long drops leading
                        // zeros, so "00312345678906" becomes "312345678906", and a non-digit makes
                        // parseLong throw NumberFormatException.
                        ndc = String.format(Locale.ENGLISH, "%d", Long.parseLong(dataStr.substring(nextIdx, nextIdx + 14)));
                        nextIdx += 14;
                    } else if ((ai.charAt(0) == '1') && (ai.charAt(1) == '7')) {
                        if (nextIdx + 6 > len) {
                            break; // Truncated sequence, abort.
                        }
                        // Identifier 17 holds six expiry characters, passed as they are to
                        // formatScannedDateForExpiry below.
                        exp = dataStr.substring(nextIdx, nextIdx + 6);
                        nextIdx += 6;
                    } else if ((ai.charAt(0) == '1') && (ai.charAt(1) == '0')) {
                        // Identifier 10 is variable length, ending at the 0x1D group separator or
                        // the end of the data; the separator is consumed so the next identifier
                        // starts right after it.
                        int endIdx = dataStr.substring(nextIdx).indexOf('\u001D');
                        if (endIdx >= 0) {
                            lotNum = dataStr.substring(nextIdx, nextIdx + endIdx);
                            nextIdx += endIdx + 1;
                        } else {
                            lotNum = dataStr.substring(nextIdx);
                            nextIdx = len;
                        }
                    } else if ((ai.charAt(0) == '2') && (ai.charAt(1) == '1')) {
                        // Identifier 21 ends the same way; its value is stepped over, not stored.
                        int endIdx = dataStr.substring(nextIdx).indexOf('\u001D');
                        if (endIdx >= 0) {
                            dataStr.substring(nextIdx, nextIdx + endIdx);
                            nextIdx += endIdx + 1;
                        } else {
                            dataStr.substring(nextIdx);
                            nextIdx = dataStr.length();
                        }
                    } else {
                        break; // Invalid sequence, abort.
                    }
                }
            }
        }

        // With no barcode or no 01 field, the lookup runs with an empty code.
        java.util.List<Pair<String, Drug>> drugsInfo = drugsDB.getDrugInformationFromBarcode(ndc);
        List<BarcodeDrug> barcodeDrugs = new ArrayList<>();
        String formattedExpDate = dateTimeUtils.formatScannedDateForExpiry(exp);
        for (Pair<String, Drug> drugInfo : drugsInfo) {
            barcodeDrugs.add(new BarcodeDrug(drugInfo.first, lotNum, formattedExpDate, drugInfo.second));
        }

        return barcodeDrugs;
    }

}
