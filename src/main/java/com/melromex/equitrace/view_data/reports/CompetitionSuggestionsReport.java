package com.melromex.equitrace.view_data.reports;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.HorseRule;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.Rule;
import com.melromex.equitrace.UsState;
import com.melromex.equitrace.UserDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists horses whose latest withdrawal-based compete date is still in the future, one row per
 * horse, sorted by name.
 */
public class CompetitionSuggestionsReport extends Report {

    public CompetitionSuggestionsReport() {
        title = EquiTrace.getContext().getString(R.string.viewCompetitionSuggestions);
        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        // lastSyncTs is in seconds. The long multiplier keeps the milliseconds from overflowing
        // int; for example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
        messageBody = String.format(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.horses_currently_suggestions_not_to_compete),
                dateTimeUtils.formatDateTime(HorseDrugDB.getInstance().lastSyncTs() * 1000L));
    }

    @Override
    public String generateHTML() {
        UserDetails.getInstance().getFarmCode();
        HorseDB horseDB = HorseDB.getInstance();
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        List<String> microchips = horseDrugDB.horsesWithAdministeredDrugs();
        Map<String,String> sortedByName = new HashMap<>();
        for (String microchip : microchips) {
            Horse horse = horseDB.getHorse(microchip);
            if (horse == null) {
                continue;
            }
            // Only horses passing isHorseDivisionedForUser appear in the HTML table.
            if (!horse.isHorseDivisionedForUser()) {
                continue;
            }
            // Rules are applied to a horse that has none, before withdrawal is computed from them.
            if (horse.getRulesSet() == null) {
                horseDrugDB.applyRulesToHorse(horse);
            }
            List<HorsePendingAdminDrug> administeredDrugs = horseDrugDB.getAdministeredDrugs(horse, true, false);
            // Null means no administered drugs. Otherwise element 0 is the compete date (possibly
            // null) and element 1 is the drug that set it.
            List<Object> result = latestCompeteDate(administeredDrugs, horse);
            if (result == null) {
                continue;
            }
            Date competeDate = (Date) (result.get(0));
            if (competeDate == null) {
                continue;
            }
            // A compete date at or before now no longer restricts the horse, so it is left out.
            if (!competeDate.after(new Date())) {
                continue;
            }
            HorsePendingAdminDrug furthestBackAdminDrug = (HorsePendingAdminDrug) result.get(1);
            StringBuilder sb = new StringBuilder();
            sb.append("<TR>");
            sb.append("<TD>").append(horse.getName()).append("</TD>");
            sb.append("<TD>").append(new DateTimeUtils().formatShortDate(competeDate.getTime())).append("</TD>");
            sb.append("<TD>").append(new DateTimeUtils().formatTime(competeDate.getTime())).append("</TD>");
            sb.append("<TD>").append(furthestBackAdminDrug.getName()).append("</TD>");
            sb.append("<TD>").append(rulesText(furthestBackAdminDrug, horse)).append("</TD>");
            sb.append("<TD>").append(horse.getDam()).append("</TD>");
            sb.append("<TD>").append(horse.getYear()).append("</TD>");
            sb.append("</TR>");
            // Rows are keyed by name and microchip, so horses sharing a name each keep their row.
            // Blank names get a "ZZZZ:" prefix to sort after names starting with digits or
            // uppercase letters. Sorting is by char code, so lowercase names still come later.
            if (horse.getName().length() == 0) {
                sortedByName.put("ZZZZ:" + horse.nonBlankName() + "\u0000" + microchip, sb.toString());
            } else {
                sortedByName.put(horse.getName() + "\u0000" + microchip, sb.toString());
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML><STYLE>");
        sb.append("td { padding-left: 5px; padding-right: 5px; border:1px solid #333333; }");
        sb.append("</STYLE>");
        sb.append("<meta name=\"viewport\" content=\"width=device-width; minimum-scale=0.5; initial-scale=1.0; maximum-scale=4.0\">");
        sb.append("<TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%\">");
        // colspan=7 matches the seven cells in each row.
        sb.append("<TR><TH colspan=7><center><h2>" + String.format(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.horses_currently_suggestions_not_to_compete),
                new DateTimeUtils().formatDateTime(horseDrugDB.lastSyncTs() * 1000L)));
        sb.append("</TH></TR><TR><TH bgcolor=\"#888888\">Name</TH><TH bgcolor=\"#888888\">" + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.expires_date) + "</TH><TH bgcolor=\"#888888\">" +
                LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.expires_time) + "</TH><TH bgcolor=\"#888888\">" + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.drug) + "</TH><TH bgcolor=\"#888888\">" +
                LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.authority) + "</TH><TH bgcolor=\"#888888\">" + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.dam) +
                "</TH><TH bgcolor=\"#888888\">" + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.year) + "</TH></TR>");
        List<String> keys = new ArrayList<>(sortedByName.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            String str = sortedByName.get(key);
            sb.append(str);
        }
        sb.append("</TABLE>");
        return sb.toString();
    }

    @Override
    public String generateCSV() {
        HorseDB horseDB = HorseDB.getInstance();
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        List<String> microchips = horseDrugDB.horsesWithAdministeredDrugs();
        Map<String,String> sortedByName = new HashMap<>();
        for (String microchip : microchips) {
            Horse horse = horseDB.getHorse(microchip);
            if (horse == null) {
                continue;
            }
            if (!horse.isHorseDivisionedForUser()) {
                continue;
            }
            if (horse.getRulesSet() == null) {
                horseDrugDB.applyRulesToHorse(horse);
            }
            List<HorsePendingAdminDrug> administeredDrugs = horseDrugDB.getAdministeredDrugs(horse, true, false);
            List<Object> result = latestCompeteDate(administeredDrugs, horse);
            if (result == null) {
                continue;
            }
            Date competeDate = (Date) (result.get(0));
            if (competeDate == null) {
                continue;
            }
            if (!competeDate.after(new Date())) {
                continue;
            }
            HorsePendingAdminDrug furthestBackAdminDrug = (HorsePendingAdminDrug) result.get(1);
            StringBuilder sb = new StringBuilder();
            // Twelve fields per line, with the amount as the only unquoted value. The order must
            // stay in step with the competition_suggestions_csv_headers string.
            sb.append(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\",\"%s\",%f,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\"\n",
                    horse.getName(), new DateTimeUtils().formatShortDate(competeDate.getTime()),
                    new DateTimeUtils().formatTime(competeDate.getTime()), furthestBackAdminDrug.getName(), furthestBackAdminDrug.getAmount(),
                    furthestBackAdminDrug.getUnit(), furthestBackAdminDrug.getRoute(), new DateTimeUtils().formatShortDate(furthestBackAdminDrug.getAdministeredTS() * 1000L),
                    new DateTimeUtils().formatTime(furthestBackAdminDrug.getAdministeredTS() * 1000L), rulesText(furthestBackAdminDrug, horse),
                    horse.getDam(), horse.getYear()));
            if (horse.getName().length() == 0) {
                sortedByName.put("ZZZZ:" + horse.nonBlankName() + "\u0000" + microchip, sb.toString());
            } else {
                sortedByName.put(horse.getName() + "\u0000" + microchip, sb.toString());
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.competition_suggestions_csv_headers));
        List<String> keys = new ArrayList<>(sortedByName.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            String str = sortedByName.get(key);
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Returns null for an empty list, else [latest compete date, drug]. The date is null when no
     * drug gives a positive withdrawal, and the drug is then the first in the list. Rule and state
     * come from the horse's HorseRule, else from the user's defaults.
     */
    public List<Object> latestCompeteDate(List<HorsePendingAdminDrug> theDrugs, Horse horse) {
        Date result = null;
        DrugsDB drugsDB = DrugsDB.getInstance(null);
        HorseRule horseRule = HorseDrugDB.getInstance().getHorseRule(horse.getMicrochip());
        Rule rule;
        UsState state;
        if (horseRule != null) {
            rule = horseRule.getRule();
            state = horseRule.getState();
        } else {
            rule = UserDetails.getInstance().getDefaultRule();
            state = UserDetails.getInstance().getDefaultState();
        }
        if (!theDrugs.isEmpty()) {
            HorsePendingAdminDrug retVal = theDrugs.get(0);
            long now = System.currentTimeMillis() / 1000;      // now in seconds
            for (HorsePendingAdminDrug drug : theDrugs) {
                // Drugs unknown to DrugsDB are skipped.
                Drug current = drugsDB.getDrugById(drug.getPk());
                if (current == null) {
                    continue;
                }
                int withdrawal;
                if (current.getId() == 1)       // special case for custom drug - we set the withdrawal manually
                {
                    withdrawal = drug.getOverrideWithdrawal();
                } else {
                    // a banned drug stops the search and is reported with the date found so far
                    if (current.isBanned(rule, state)) {
                        retVal = drug;
                        break;
                    }
                    withdrawal = current.regulatoryWithdrawal(
                            drug.doseCountForDrug(current, theDrugs, drug.getAmount(), horse, rule, state, drug.getJoints()),
                            drug, horse, rule, state, false).getWithdrawal();
                }
                Calendar future = Calendar.getInstance();
                future.setTimeInMillis(drug.getAdministeredTS() * 1000L);
                // Withdrawals of 72 hours or more are added as whole days, rounded half up: 84 h
                // is 3.5 and becomes 4 days, and 100 h is 4.17 and becomes 4. Adding calendar days
                // keeps the time of day across daylight-saving changes. Shorter withdrawals are
                // added as hours.
                if (withdrawal >= 72) {
                    int days = Math.round(((float) withdrawal) / 24);
                    future.add(Calendar.DAY_OF_MONTH, days);
                } else {
                    future.add(Calendar.HOUR, withdrawal);
                }
                Date competeDate = future.getTime();
                // A zero or negative withdrawal never sets the date. Only a strictly later date
                // replaces the current one, so ties keep the drug that comes earlier in the list.
                if (withdrawal > 0 && (result == null || competeDate.compareTo(result) > 0)) {
                    result = competeDate;
                    retVal = drug;
                }
            }
            List<Object> lister = new ArrayList<Object>();
            lister.add(result);
            lister.add(retVal);
            return lister;
        }
        return null;
    }

    /**
     * Authority label for a row. It follows the horse's own rule set, not the rule chosen in
     * latestCompeteDate, and the custom drug (pk 1) always shows the farm code. getRulesSet must
     * be non-null, since switching on a null enum throws NullPointerException.
     */
    private String rulesText(HorsePendingAdminDrug drug, Horse horse) {
        String rulesText;
        Rule competitionName = horse.getRulesSet();
        if (drug.getPk() == 1) {
            competitionName = Rule.CUSTOM;
        }
        switch (competitionName) {
            case NONE:
                rulesText = EquiTrace.getContext().getString(R.string.not_in_competition);
                break;
            case CUSTOM:
                rulesText = UserDetails.getInstance().getFarmCode();
                break;
            case AQHA:
                rulesText = "AQHA";
                break;
            case FEI:
                rulesText = "FEI";
                break;
            case NEMAC:
                rulesText = "NO - SE - DK (NEMAC)";
                break;
            case USEF:
                rulesText = "USEF";
                break;
            case EHSLC:
                rulesText = "ESHLC";
                break;
            case RA:
                rulesText = "Racing Australia";
                break;
            case STD:
                // State-based rule sets prefix the state when the horse has one, as in "<state>
                // (Standardbred)".
                rulesText = horse.getRulesSetState() == null ? "Standardbred" :
                        String.format("%s (Standardbred)", horse.getRulesSetState());
                break;
            case TB:
                rulesText = horse.getRulesSetState() == null ? "Thoroughbred" :
                        String.format("%s (Thoroughbred)", horse.getRulesSetState());
                break;
            case QH:
                rulesText = horse.getRulesSetState() == null ? "Quarter Horse" :
                        String.format("%s (Quarter Horse)", horse.getRulesSetState());
                break;
            default:
                rulesText = "";
                break;
        }
        return rulesText;
    }
}
