/*
 * Builds an HTML table of drug administrations recorded for the current user's farm within a date
 * range. The constructor fetches the records once and stores them. generateHTML then matches each
 * record to a horse by microchip and writes two rows per record: a shaded row with the horse's
 * name, dam and year, then a row with the time, the treatment note and the user. Text values are
 * HTML-encoded through htmlText before they are added.
 */
package com.melromex.equitrace.view_data.reports;

import android.text.TextUtils;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TreatmentReport extends Report {

	/**
	 * Filled once in the constructor; generateHTML reads this list and never reloads it, so a
	 * report shows the records as they were when it was created.
	 */
	private List<HorsePendingAdminDrug> administeredDrugs;

	/**
	 * The Date values are converted from milliseconds to epoch seconds. 1440 * 60 - 1 = 86399
	 * seconds is added to the end, so a toDate at midnight covers records up to 23:59:59 that day.
	 */
	public TreatmentReport(Date fromDate, Date toDate) {
		title = EquiTrace.getContext().getString(R.string.viewTreatmentRecords);
		String farmCode = UserDetails.getInstance().getFarmCode();
		HorseDB horseDb = HorseDB.getInstance();
		HorseDrugDB administeredDrugsDb = HorseDrugDB.getInstance();

		horseDb.getHorses();
		// The end date is inclusive: extend it to the last second of that day
		administeredDrugs = administeredDrugsDb.getAdministeredDrugs(farmCode, fromDate.getTime() / 1000, toDate.getTime() / 1000
				+ (1440 * 60 - 1));
	}

	@Override
	public String generateCSV() {
		return null;
	}

	@Override
	public String generateHTML() {
		// Horses are keyed by microchip, which joins each administered drug to its horse.
		HashMap<String, Horse> horses = HorseDB.getInstance().getHorses();
		EquiTrace.getContext().getString(R.string.administered);

		StringBuilder s = new StringBuilder();
		DateTimeUtils dateTimeUtils = new DateTimeUtils();
		s.append("<HTML>"
				+ "<STYLE> "
				+ "table {page-break-inside: auto;}"
				+ "tr {  page-break-inside: avoid; page-break-after: auto; }"
				+ "thead { display: table-header-group; }"
				+ "td { padding-left: 5px; padding-right: 5px; border:1px solid #333333; }"
				+ "</STYLE>"
				+ "<meta name=\"viewport\" content=\"width=device-width; minimum-scale=0.2; maximum-scale=4.0; user-scalable=no\">"
				+ "<TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%\">" + "<THEAD><TH bgcolor=\"#888888\">"
				+ LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.name_date) + "</TH>" + "<TH bgcolor=\"#888888\">"
				+ LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.mare) + "</TH>" + "<TH bgcolor=\"#888888\">"
				+ LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.year) + "</TH>" + "<TH bgcolor=\"#888888\">"
				+ LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.author) + "</TH></TR></THEAD>");
		Horse horse;
		// A record whose microchip matches no horse is still written, with empty name, dam and
		// year cells. Only horses that exist but fall outside the user's divisions are left out.
		for (HorsePendingAdminDrug drug : administeredDrugs) {
			horse = horses.get(drug.getMicrochip());
			// Skip horses outside the user's divisions
			if (horse != null && horse.isHorseDivisionedForUser() == false) {
				continue;
			}
			s.append("<TR bgcolor=\"#CCCCCC\"><TD>");
			if (horse != null) {
				if (horse.getName() != null) {
					s.append(htmlText(horse.getName()));
				}
			}
			s.append("</TD><TD>");
			if (horse != null) {
				s.append(htmlText(horse.getDam()));
			}
			s.append("</TD><TD>");
			if (horse != null) {
				s.append(htmlText(horse.getYear()));
			}
			// The horse row leaves its fourth cell empty. In the detail row, the note spans the
			// dam and year columns, and the user goes in the author column.
			s.append("</TD>" + "<TD/></TR>");
			s.append("<TR><TD>");
			// Timestamps are stored in seconds. Multiplying by 1000L turns them back into
			// milliseconds in long arithmetic for formatting.
			s.append(dateTimeUtils.formatDateTime(drug.getTs() * 1000L));
			s.append("</TD><TD colspan=2>");
			s.append(htmlText(drug.noteString(drug.getDrugObject())));
			s.append("</TD><TD>");
			String user = drug.getUser();
			if (user != null) {
				s.append(htmlText(user));
			}
			s.append("</TD></TR>");
		}
		s.append("</TABLE>");
		return s.toString();

	}

	/**
	 * String.valueOf turns a null value into the text "null", so null fields passed here show that
	 * word rather than an empty cell.
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

}
