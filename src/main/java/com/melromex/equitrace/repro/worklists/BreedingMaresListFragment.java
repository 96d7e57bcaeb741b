/*
 * Lists the mares returned by the repro database's maresToCheck query, whatever date is selected,
 * and exports that list as HTML for printing or as CSV for sharing. The base group-handler
 * fragment owns the list, adapter and grouping buttons. This subclass gives its constructor the
 * layout and resources, and supplies the query in getElements and the export text. Both exports
 * walk getMares() and write six values per mare in the same order: name, next-check date, stall,
 * last status date, stallion and next breeding check. The print button hands the share label to
 * the base class's showPrintPopup.
 */
package com.melromex.equitrace.repro.worklists;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melromex.equitrace.DateTimeUtils;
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

public class BreedingMaresListFragment extends BaseGroupHandlerFragment<com.melromex.equitrace.repro.ReproListAdapter.MareViewHolder, MareData> {

    //public for reconstruction
    public BreedingMaresListFragment() {
        super();
    }

    public BreedingMaresListFragment(BaseMareGroupActivity baseMareActivity) {
        // Passes the host activity, the all-mares layout, an adapter with the all-mares cell
        // colour, the first group-by button and its normal and selected backgrounds to the base
        // class; the boolean flags take effect there.
        super(baseMareActivity, false, false, R.layout.fragment_all_mares_list,
                0, new HorseBreedingMaresAdapter(R.color.repro_all_mares_cell_background, false),
                R.id.first_group_by,
                R.drawable.repro_rounded_breeding_mares_list_button_bg,
                R.drawable.repro_rounded_breeding_mares_list_selected_button_bg,
                false);
    }

    @Override
    public int getPurpose() {
        // CollectionListFragment returns 8 here, so the base class can tell the two lists apart by
        // this value.
        return -1;
    }

    @Override
    protected List<MareData> getElements(Calendar date) {
        // The date argument does not change the result: both range bounds are passed as zero,
        // whereas CollectionListFragment passes a one-day window built from the date.
        return ReproDB.getInstance().maresToCheck(UserDetails.getInstance().getFarmCode(),
                HorseDB.getInstance(),
                HorseDrugDB.getInstance(),
                0L, 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = super.onCreateView(inflater, container, savedInstanceState);

        // The base view must contain print_button; it is looked up only after super.onCreateView
        // has inflated the layout.
        View printButton = containerView.findViewById(R.id.print_button);
        printButton.setOnClickListener(v -> showPrintPopup(v, R.string.share_mares_list));

        return containerView;
    }

    @Override
    public String getPageAsHtml() {
        StringBuilder stringBuilder = new StringBuilder();
        // Gives cells padding and defines a strikeout row class that draws a 1px line across each
        // cell at half its height.
        stringBuilder.append("<style>table { border-collapse: collapse; } td { position: relative; padding: 5px 10px; } " +
                "tr.strikeout td:before {" +
                    "content: \" \"; " +
                    "position: absolute;" +
                    "top: 50%; " +
                    "left: 0;" +
                    "border-bottom: 1px solid #111;" +
                    "width: 100%; " +
                "}</style>");

        // Dates the heading with today's short date, not with the fragment's selected date.
        String dateStr = dateTimeUtils.formatShortDate(Calendar.getInstance().getTimeInMillis());

        // Adds black cell borders and grey header cells, then formats the localised heading
        // template with the date and writes the six localised column headers in the order of the
        // row values below.
        stringBuilder.append("<HTML><STYLE> table td{ border:1px solid #000000; }\n" +
                "table th{ border:1px solid #000000; background-color: #aaaaaa; }\n" +
                "table { border-collapse: collapse; }" +
                "</STYLE><BODY><CENTER>" +
                "<H2>" + String.format(Locale.getDefault(),
                LanguageUtils.getFarmLocalisedString(activity, R.string.all_breeding_mares_date),
                dateStr) + "</H2>" +
                "<TABLE style=\"font-size:18px\">" +
                "<TR><TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.horse_name) + "</TH>" +
                "<TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.next_check) + "</TH>" +
                "<TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.location) + "</TH>" +
                "<TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.history) + "</TH>" +
                "<TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.stallion_title) + "</TH>" +
                "<TH>" + LanguageUtils.getFarmLocalisedString(activity, R.string.current_status) + "</TH></TR>");

        for (MareData mare : getMares()) {
            // Name, stall and stallion are HTML-escaped, and String.valueOf turns a null into the
            // text "null"; the three date and status strings come from MareData and go in as
            // returned.
            stringBuilder.append(String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD>" +
                            "<TD>%s</TD><TD>%s</TD></TR>",
                    TextUtils.htmlEncode(String.valueOf(mare.getName())),
                    mare.nextCheckDateString(activity),
                    TextUtils.htmlEncode(String.valueOf(mare.getStall())),
                    mare.lastStatusDateString(activity),
                    TextUtils.htmlEncode(String.valueOf(mare.getStallion())), mare.nextBreedingCheck(activity)));
        }
        stringBuilder.append("</TABLE></CENTER></BODY></HTML>");

        return stringBuilder.toString();
    }

    @Override
    public String getPrintFilename() {
        // The file name is fixed and does not follow the farm language, unlike the title and body.
        return "AllMaresList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.all_mares_list);
    }

    @Override
    public String getPrintEmailBody() {
        // Fills the localised email template with today's short date.
        return String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(activity, R.string.attached_all_mares_list_for),
                new DateTimeUtils(activity).formatShortDate(Calendar.getInstance().getTimeInMillis()));
    }

    @Override
    public String getListAsCSV() {
        StringBuilder stringBuilder = new StringBuilder();

        // The whole header line comes from a localised resource, so its column order must match
        // the six fields written below.
        stringBuilder.append(LanguageUtils.getFarmLocalisedString(activity, R.string.all_mares_list_csv_headers));

        for (MareData mare : getMares()) {
            // All six fields are wrapped in double quotes.
            // Each row ends with \n.
            stringBuilder.append(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                    String.valueOf(mare.getName()).replace("\"", "\"\""),
                    mare.nextCheckDateString(activity),
                    String.valueOf(mare.getStall()).replace("\"", "\"\""),
                    mare.lastStatusDateString(activity),
                    String.valueOf(mare.getStallion()).replace("\"", "\"\""), mare.nextBreedingCheck(activity)));
        }
        return stringBuilder.toString();
    }

    @Override
    protected void foundHorse(String microchip) {

    }
}
