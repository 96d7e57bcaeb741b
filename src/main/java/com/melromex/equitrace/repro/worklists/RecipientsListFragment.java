/*
 * Lists the recipient mares for the current farm whatever date is selected, and exports that list
 * as an HTML page or as CSV. Both exports call getElements again, so they show the database as it
 * is at export time rather than the rows on screen. Both use status to describe each mare's
 * ovulation or heat state. Scanning a microchip has no effect on this list.
 */
package com.melromex.equitrace.repro.worklists;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
 *  Lists recipient mares, using HorseRecipientsAdapter for the list items.
 */

public class RecipientsListFragment extends BaseGroupHandlerFragment {

    public RecipientsListFragment()
    {
        super();
    }

    /**
     * Gives the base class this list's layout, adapter, group-by control and button backgrounds;
     * the adapter is created once per fragment instance.
     */
    public RecipientsListFragment(BaseMareGroupActivity activity)
    {
        super(activity, false, false,
                R.layout.fragment_recipients_list, 0,
                new HorseRecipientsAdapter(R.color.itemHorsesToFlush, false), R.id.first_group_by,
                R.drawable.repro_rounded_list_buttons_bg, R.drawable.repro_rounded_purple_list_selected_button_bg, false);
    }

    @Override
    protected List<MareData> getElements(Calendar date) {
        // the list does not depend on the selected date
        return ReproDB.getInstance().recipientListWithOvulation(UserDetails.getInstance().getFarmCode(),
                HorseDB.getInstance(), HorseDrugDB.getInstance(), -1, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // set on click listener for print button
        View print = view.findViewById(R.id.print_button);
        print.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPrintPopup(v, R.string.share_recipient_list);
            }
        });

        return view;
    }

    @Override
    public String getPageAsHtml() {
        // Builds a bordered table with a localised title and header row. Name and stall are
        // HTML-escaped, and String.valueOf turns a null value into the text "null". The status
        // text is inserted as it is.
        StringBuilder html = new StringBuilder("<style>table { border-collapse: collapse; } td { position: relative; padding: 5px 10px; } tr.strikeout td:before {" +
                "content: \" \"; " +
                "position: absolute;" +
                "top: 50%; " +
                "left: 0;" +
                "border-bottom: 1px solid #111;" +
                "width: 100%; }" +
                "</style>" +
                "<HTML><STYLE> table td{ border:1px solid #000000;" +
                " }\ntable th{ border:1px solid #000000;" +
                " background-color: #aaaaaa;" +
                " }\n"+
                "table { border-collapse: collapse; }</STYLE><BODY><CENTER><H2>");
        html.append(LanguageUtils.getFarmLocalisedString(activity, R.string.recipient_list));
        html.append("</H2><TABLE style=\"font-size:18px\"><TR><TH>");
        html.append(LanguageUtils.getFarmLocalisedString(activity, R.string.horse_name));
        html.append("</TH><TH>");
        html.append(LanguageUtils.getFarmLocalisedString(activity, R.string.stall));
        html.append("</TH><TH>");
        html.append(LanguageUtils.getFarmLocalisedString(activity, R.string.current_status));
        html.append("</TH></TR>");
        for (MareData mareData: getElements(selectedDate)) {
            html.append(String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>",
                    TextUtils.htmlEncode(String.valueOf(mareData.getName())),
                    TextUtils.htmlEncode(String.valueOf(mareData.getStall())),
                    status(mareData)));
        }
        html.append("</TABLE></CENTER></BODY></HTML>");
        return html.toString();
    }

    @Override
    public String getPrintFilename() {
        return "RecipientsList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.recipients_list);
    }

    @Override
    public String getPrintEmailBody() {
        return getPrintListTitle();
    }

    @Override
    public String getListAsCSV()
    {
        StringBuilder sb = new StringBuilder();
        // One row per mare: name, stall, status, each in double quotes.
        sb.append(LanguageUtils.getFarmLocalisedString(activity, R.string.recipients_list_csv_headers));
        for (MareData data : getElements(selectedDate)) {
            // Embedded double quotes in name and stall are doubled, the usual CSV escape, so a
            // stall of A"1 is written as "A""1". Locale.ENGLISH keeps the formatting independent
            // of the device locale.
            sb.append(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\"\n",
                    String.valueOf(data.getName()).replace("\"", "\"\""),
                    String.valueOf(data.getStall()).replace("\"", "\"\""),
                    status(data)));
        }
        return sb.toString();
    }

    @Override
    public int getPurpose() {
        return -1;
    }

    /**
     * Heat is reported only when no ovulation is recorded (negative days) and getInHeat returns 1;
     * any other negative value gives "not ovulated". From zero up, the format string gets the
     * count and a unit: 1 takes the singular day string, while 0 or 3 take the plural.
     */
    public String status(MareData mareData)
    {
        int days = mareData.daysSinceOvulation();
        if (days < 0) {
            if (mareData.getInHeat() == 1) {
                return this.activity.getString(R.string.in_heat);
            }
        }
        if (days >= 0) {
            return String.format(Locale.ENGLISH,
                    this.activity.getString(R.string.ovulated_days_day), days, (days == 1 ? this.activity.getString(R.string.day) : this.activity.getString(R.string.days)));
        }
        else {
            return this.activity.getString(R.string.not_ovulated);
        }
    }

    @Override
    protected void foundHorse(String microchip) {
        // not implemented for this list type
    }
}
