/*
 * Builds the mares-to-foal worklist page and its HTML and CSV exports. getElements turns a day
 * into epoch seconds at local midnight and asks ReproDB for mares whose time falls between 0 and a
 * cutoff derived from that day. The constructor hands the layout, the view ids and a
 * HorsesToFoalAdapter to BaseGroupHandlerFragment. onCreateView puts the count in the title and
 * opens the print popup from the share button. getPageAsHtml and getListAsCSV each run the query
 * again for selectedDate, so an export reads the database at the time it is made.
 */
package com.melromex.equitrace.repro.worklists;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Mares to Foal page.
 */
public class FoalingListFragment extends BaseGroupHandlerFragment {

    /**
     * Fragments are recreated by the framework through a public no-argument constructor; this one
     * gives the base class no layout, adapter or button settings.
     */
    public FoalingListFragment() {

    }

    /**
     * Gives the base class this page's layout, two view ids, a new HorsesToFoalAdapter and the
     * normal and selected button backgrounds; the boolean flags are passed through unchanged.
     */
    public FoalingListFragment(BaseMareGroupActivity baseReproListActivity) {
        super(baseReproListActivity, false, false,
                R.layout.fragment_foaling_list,
                R.id.ConnectedFlash8,
                new HorsesToFoalAdapter(R.color.itemMaresToFoal, true),
                R.id.fourth_group_by,
                R.drawable.repro_rounded_list_buttons_bg,
                R.drawable.repro_rounded_green_list_selected_button_bg,
                false
        );
    }

    @Override
    protected List<MareData> getElements(Calendar date) {
        // cal is the caller's Calendar, not a copy, so after the call the caller's Calendar
        // (selectedDate in the export methods) stays set to midnight; milliseconds are left as
        // they are but are dropped by the division by 1000.
        Calendar cal = date;
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Local midnight in whole epoch seconds. The query's lower bound is 0, so every mare up to
        // the cutoff is included, and 777600 is 9 × 86400 seconds.
        long currDate = (cal.getTime().getTime() / 1000);

        // Upper bound: start of the given day minus nine days, shifted by the gestation period
        return ReproDB.getInstance().maresToFoalForTime(
                UserDetails.getInstance().getFarmCode(),
                HorseDB.getInstance(),
                HorseDrugDB.getInstance(),
                0L,
                currDate - 777600L + MareData.GESTATION_SINCE_COVER);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The base class does inflation and list setup; the title and the share button below are
        // found in the view it returns.
        View retVal = super.onCreateView(inflater, container, savedInstanceState);

        // updateTitle receives the empty-list string along with the current number of mare rows.
        updateTitle(R.string.noMaresToFoal, getMareDataCount());

        View shareButton = retVal.findViewById(R.id.print_button);
        // The print_button view serves as the share button, so the layout must contain it or
        // findViewById returns null and this line throws.
        shareButton.setOnClickListener(view -> showPrintPopup(view, R.string.share_mares_to_foal_list));

        return retVal;
    }

    /**
     * This function will get the page contents as valid html. The output will
     * allow to be emailed and printed.
     *
     * @return A string with the html text of the page.
     */
    @Override
    public String getPageAsHtml() {
        // These rules are placed before the <HTML> tag in the output. They collapse table borders,
        // pad cells and draw a strike-through line on rows with the class strikeout.
        final String cssStyles = "<style>" +
                "table { border-collapse: collapse; } " +
                "td { position: relative; padding: 5px 10px; } " +
                "tr.strikeout td:before {" +
                "content: \" \"; " +
                "position: absolute;" +
                "top: 50%; " +
                "left: 0;" +
                "border-bottom: 1px solid #111;" +
                "width: 100%; " +
                "}" +
                "</style>";
        StringBuilder htmlText = new StringBuilder(cssStyles);

        // The single format argument is today's short date, taken from the clock rather than from
        // selectedDate, and it fills a placeholder in the localised heading. Because the whole
        // header passes through String.format, a literal percent sign in any localised label would
        // be read as a format specifier.
        htmlText.append(String.format(Locale.getDefault(), "<HTML><STYLE> table td{ border:1px solid #000000; }\n" +
                "table th{ border:1px solid #000000; background-color: #aaaaaa; }\n" +
                "table { border-collapse: collapse; }" +
                "</STYLE><BODY><CENTER>" +
                "<H2>" + LanguageUtils.getFarmLocalisedString(activity, R.string.list_of_mares_to_foal_date) + "</H2>" +
                "<TABLE style=\"font-size:18px\"><TR><TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.horse_name) + "</TH><TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.stall) + "</TH>" +
                "<TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.covered_by) + "</TH><TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.due_date) + "</TH></TR>", dateTimeUtils.formatShortDate(System.currentTimeMillis())));

        // Queries the database again for selectedDate, which also moves that Calendar's time to
        // midnight.
        for (MareData mareData : getElements(selectedDate)) {
            // Name, stall and stallion pass through String.valueOf before HTML escaping, so a null
            // prints as the text null and characters such as < or & become entities; the due-date
            // text is inserted exactly as returned.
            htmlText.append(String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>", TextUtils.htmlEncode(String.valueOf(mareData.getName())), TextUtils.htmlEncode(String.valueOf(mareData.getStall())), TextUtils.htmlEncode(String.valueOf(mareData.getStallion())), mareData.getFoalDueString(getContext())));
        }

        htmlText.append("</TABLE>" +
                "</CENTER></BODY></HTML>");

        return htmlText.toString();
    }

    @Override
    public String getListAsCSV() {
        StringBuilder buffer = new StringBuilder();

        // The header row comes from a localised resource, and the data rows are appended straight
        // after it.
        buffer.append(LanguageUtils.getFarmLocalisedString(activity, R.string.foaling_list_csv_headers));

        for (MareData mareData : getElements(selectedDate)) {
            // Each row's time uses today's date from the clock, not selectedDate, at the start of
            // the mare's cover hour, and only the time part is written.
            long coverTime = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, mareData.getCoverHour());

            // Locale.ENGLISH keeps the output independent of the device locale. Each value is
            // wrapped in double quotes and each row ends with a newline; for example, the name
            // Star "Bright" becomes "Star ""Bright""".
            buffer.append(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\",\"%s\"\n",
                    csvField(mareData.getName()), csvField(mareData.getStall()), csvField(mareData.getStallion()),
                    dateTimeUtils.formatTime(coverTime)));
        }

        return buffer.toString();
    }

    /**
     * Escapes a CSV field by doubling every double quote; a null value becomes the text null.
     */
    private static String csvField(Object value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    @Override
    public String getPrintFilename() {
        // The print file name is fixed and is not localised.
        return "FoalingList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.foalingList);
    }

    @Override
    public String getPrintEmailBody() {
        // The email body repeats the localised list title.
        return getPrintListTitle();
    }

    /**
     * A scanned microchip triggers no action on this page.
     */
    @Override
    protected void foundHorse(String microchip) {

    }

    @Override
    public int getPurpose() {
        return 9;
    }
}
