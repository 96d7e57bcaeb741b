/*
 * Builds an uppercase invoice reference for a drug administration, a procedure or an export record
 * from its timestamp, author name and horse microchip. All three public methods feed one private
 * builder. That builder returns an empty string for timestamps before a fixed launch time, or when
 * a divisioned user may not see the horse's division. Otherwise it joins the two-digit month, day
 * and year, a short author code and a five-character division or farm code. Division lookups go
 * through HorseDB and the farm divisions held by UserDetails.
 */
package com.melromex.equitrace.utils;

import com.melromex.equitrace.ExportRecord;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

public class HfmUtils {
    public static String invoiceRefForDrug(HorsePendingAdminDrug horsePendingAdminDrug) {
        return invoiceRef(horsePendingAdminDrug.getGivenDate(), horsePendingAdminDrug.getUser(), horsePendingAdminDrug.getMicrochip());
    }
    public static String invoiceRefForProcedure(Procedure procedure) {
        return invoiceRef(procedure.getLastGiven(), procedure.getUser(), procedure.getMicrochip());
    }

    public static String invoiceRefForDrug(ExportRecord drugRecord) {
        return invoiceRef(drugRecord.getTS(), drugRecord.getAuthor(), drugRecord.getMicrochip());
    }

    /**
     * For example, author Jo Smith and a horse in division Green Farm give the date digits, then
     * JoSm, then Greem, all uppercased to date digits followed by JOSMGREEM.
     */
    private static String invoiceRef(long timestamp, String author, String microchip) {

        // No invoice refs before 1 November 2024 (UTC)
        long launchTS = 1730419200;
        if (timestamp < launchTS)
            return "";

        if (!canSeeInvoiceRefByMicrochip(microchip)) {
            return "";
        }


        StringBuilder invoice = new StringBuilder();
        invoice.append(TimeUtils.getMMFromTS(timestamp));
        invoice.append(TimeUtils.getDDFromTS(timestamp));
        invoice.append(TimeUtils.getYYFromTS(timestamp));
        invoice.append(getUsernameTextFromUsername(author));
        invoice.append(getDivisionOrFarmRefWithHorseMicrochip(microchip));
        return invoice.toString().toUpperCase();
    }

    /**
     * Non-divisioned users see every reference. A divisioned user sees one only when the horse
     * resolves to a nonzero division id equal to the user's assigned division.
     */
    private static boolean canSeeInvoiceRefByMicrochip(String microchip) {
        //if user is not divisioned return yes we can
        if (UserDetails.getInstance().isUserDivisioned() == false) {
            return true;
        }
        Division division = getDivisionForHorse(microchip);
        if (division.getDivisionId() == 0) {
            //Horse is not in divison when user is in divison no can do
            return false;
        }
        if (division.getDivisionId() != UserDetails.getInstance().getUserDivisionAssigned()) {
            //if user in someone elses division then can not do
            return false;
        }
        else {
            return true;
        }
    }

    private static String getUsernameTextFromUsername(String author) {
        if (author == null || author.isEmpty())
            return "";

        StringBuilder stringBuilder = new StringBuilder();
        // Splits on single spaces. With several parts, the first and last give up to two
        // characters each; with a single part, up to its first four characters are kept, so Sam
        // stays Sam.
        String[] authorNames = author.split(" ");

        if (authorNames.length == 1) {
            // only one name part
            stringBuilder.append(author.length() >= 4 ? author.substring(0, 4) : author);
        } else {
            stringBuilder.append(authorNames[0].length() >= 2 ? authorNames[0].substring(0, 2) : authorNames[0]);
            stringBuilder.append(authorNames[authorNames.length - 1].length() >= 2 ? authorNames[authorNames.length - 1].substring(0, 2) : authorNames[authorNames.length - 1]);
            // A short result is padded to four with its own last character: Al B first gives AlB,
            // then AlBB.
            if (stringBuilder.length() < 4) {
                char padChar = stringBuilder.charAt(stringBuilder.length() - 1);
                int deltaLength = 4 - stringBuilder.length();
                for (int i = 0; i < deltaLength; i++) {
                    stringBuilder.append(padChar);
                }
            }
        }
        return stringBuilder.toString();
    }

    private static String getDivisionOrFarmRefWithHorseMicrochip(String microchip) {
        Division division = getDivisionForHorse(microchip);
        StringBuilder stringBuilder = new StringBuilder();
        String codeText = UserDetails.getInstance().getFarmCode().replace(" ", "");
        // A horse in a known division uses the division name with spaces removed; otherwise the
        // farm code is used.
        if (division.getDivisionId() > 0) {
            codeText = division.getDivisionName().replace(" ", "");
        }
        // Codes of five or more characters keep the first four plus the last, so GreenFarm gives
        // Greem. Shorter codes are padded to five with their last character, so AB1 gives AB111.
        if (codeText.length() >= 5) {
            stringBuilder.append(codeText.substring(0, 4));
            stringBuilder.append(codeText.substring(codeText.length() - 1)); // Last character
        } else {
            char padChar = codeText.charAt(codeText.length() - 1);
            long deltaLength = 5 - codeText.length();
            stringBuilder.append(codeText);
            for (int i = 0; i < deltaLength; i++) {
                stringBuilder.append(padChar);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Falls back to Division.unassignedDivision() when the horse is not found, has division id 0,
     * or has an id that matches none of the user's farm divisions. Otherwise it returns the
     * matching farm division.
     */
    private static Division getDivisionForHorse(String microchip) {
        Division division = Division.unassignedDivision();
        Horse horse = HorseDB.getInstance().getSearchableHorse(microchip);
        if (horse == null) {
            return division;
        }
        if (horse.getDivisionId() == 0) {
            return division;
        }
        for (Division chop : UserDetails.getInstance().getFarmDivisions()) {
            if (chop.getDivisionId() == horse.getDivisionId()){
                division = chop;
                return division;
            }
        }
        return division;
    }
}
