/*
 * Base class for cover-style worklists that exports the selected day's mares as an HTML table or
 * as CSV. Each row gives name, stall, stallion and a time. Both exports reload the list by calling
 * the subclass getElements with selectedDate. The time column uses the hour that getTime picks
 * from the subclass purpose code.
 */
package com.melromex.equitrace.repro.worklists;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.db.MareData;

import java.util.List;
import java.util.Locale;

public abstract class CoverTypeListFragment <T extends RecyclerView.ViewHolder, E> extends BaseGroupHandlerFragment {
    /**
     * Fills the heading of the HTML export. Subclass constructors set it; otherwise it stays
     * empty.
     */
    protected String titleString = "";

    protected CoverTypeListFragment() {
    }

    protected CoverTypeListFragment(BaseMareGroupActivity activity, boolean isFilterable, boolean hasDateButton, int layout, int toolbar, ReproBaseListAdapter adapter, int groupBy, int unselectedColor, int selectedColor, boolean toolbarInverseColours) {
        super(activity, isFilterable, hasDateButton, layout, toolbar, adapter, groupBy, unselectedColor, selectedColor, toolbarInverseColours);
    }

    @Override
    public String getPageAsHtml() {
        StringBuilder s = new StringBuilder(
                "<style>table { border-collapse: collapse; } td { position: relative; padding: 5px 10px; } tr.strikeout td:before {content: \" \"; position: absolute;top: 50%; left: 0;border-bottom: 1px solid #111;width: 100%; }</style>");
        // titleString and the formatted selected date are the format arguments, so they fill any
        // specifiers in the localized heading, in order.
        s.append(String.format(Locale.getDefault(), "<HTML><STYLE> table td{ border:1px solid #000000; }\n" +
                        "table th{ border:1px solid #000000; background-color: #aaaaaa; }\n" +
                        "table { border-collapse: collapse; }</STYLE><BODY><CENTER><H2>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.list_of_title) + "</H2><TABLE style=\"font-size:18px\"><TR><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.horse_name) + "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.barn) + "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.visiting) + "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.time) + "</TH></TR>",
                        titleString, dateTimeUtils.formatShortDate(selectedDate.getTimeInMillis())));

        // selectedDate itself is passed, so a subclass that truncates the calendar leaves it at
        // midnight after the export.
        List<MareData> mares = getElements(selectedDate);
        for (MareData data : mares) {
            int hour = this.getTime(data);
            // Combines today's date with the mare's hour and is used only to format a clock time;
            // hour 9, for example, gives today's 09:00. Hour 0 and the -1 default both leave the
            // cell empty.
            long ts = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, hour);


            // Every value is HTML-encoded, and String.valueOf turns a null into the text null.
            s.append(String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>", TextUtils.htmlEncode(String.valueOf(data.getName())), TextUtils.htmlEncode(String.valueOf(data.getStall())), TextUtils.htmlEncode(String.valueOf(data.getStallion())), hour > 0 ? dateTimeUtils.formatTime(ts * 1000) : ""));
        }

        s.append("</TABLE></CENTER></BODY></HTML>");
        return s.toString();
    }

    @Override
    public String getListAsCSV() {
        StringBuilder s = new StringBuilder();
        s.append(LanguageUtils.getFarmLocalisedString(activity, R.string.cover_type_list_csv_headers));
        List<MareData> mares = getElements(selectedDate);
        for (MareData data : mares) {
            int hour = this.getTime(data);
            // Same time rule as the HTML export: only hours above 0 produce a time.
            long ts = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, hour);
            // Name, stall, stallion and time are all quoted.
            // Locale.ENGLISH keeps the number formatting fixed whatever the device locale.
            s.append(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\",\"%s\"\n", String.valueOf(data.getName()).replace("\"", "\"\""), String.valueOf(data.getStall()).replace("\"", "\"\""), String.valueOf(data.getStallion()).replace("\"", "\"\""), hour > 0 ? dateTimeUtils.formatTime(ts * 1000) : ""));
        }

        return s.toString();
    }

    /**
     * Maps purpose codes to an hour field: 3, 5 and 8 read the cover hour, 4 the tease hour, 6 the
     * flush hour and 7 the transfer hour. Any other code returns -1, which both exports render as
     * an empty time.
     */
    private int getTime(MareData data) {
        switch (this.getPurpose()) {
            case 3:
            case 5:
            case 8:
                return data.getCoverHour();
            case 4:
                return data.getTeaseHour();
            case 6:
                return data.getFlushHour();
            case 7:
                return data.getTransferHour();
            default:
                return -1;
        }
    }
}
