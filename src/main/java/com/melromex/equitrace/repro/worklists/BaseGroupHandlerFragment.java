/*
 * Base fragment for mare worklists: it inflates a subclass-chosen layout, asks the subclass for
 * the elements of a selected day, and hands them to a RecyclerView adapter grouped by one of four
 * toggle buttons. Changing the day through the date picker or the today, yesterday and tomorrow
 * buttons goes through updateListInformation, which stores the day, reloads elements and reapplies
 * the current grouping. It also acts as the sync delegate: a swipe starts a ReproDB sync, whose
 * success refreshes the list and starts a drug database sync, which refreshes it again. Scanner
 * events open the matching mare row, horse details or a not-found prompt, and a print popup
 * exports the subclass's HTML or CSV by printing or sharing.
 */
package com.melromex.equitrace.repro.worklists;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.print.PdfConverter;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseDrugsDBdelegate;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.db.ReproDBDelegate;
import com.melromex.scannersdk.MicrochipScan;
import com.melromex.scannersdk.ScanServiceListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * T is the adapter's view holder type and E the element type returned by getElements and passed to
 * the adapter.
 */
public abstract class BaseGroupHandlerFragment<T extends RecyclerView.ViewHolder, E> extends Fragment implements ReproDBDelegate, HorseDrugsDBdelegate {


    /**
     * Each constant stands for one of the four group-by buttons; changeGroupBySelection maps the
     * clicked button's id to one of these before calling the adapter.
     */
    public enum GroupElement {
        first,
        second,
        third,
        fourth
    }

    /**
     * Export methods: each is stored as the tag of a popup button and compared in
     * printListForMethod to choose the output path.
     */
    public static final int DIRECT_PRINT = 1;
    public static final int EMAIL = 2;
    public static final int SMS = 3;
    public static final int WHATSAPP = 4;
    public static final int CSV = 5;

    protected int layoutResId;

    /**
     * View id of the group-by button that starts out highlighted; after onCreateView the
     * selectedButton field tracks the current choice.
     */
    private int selectedButtonId;
    private int optionButtonsBgId;
    /**
     * When true the date row offers a yesterday button and the picker rejects future days; when
     * false it offers a tomorrow button instead.
     */
    private boolean useYesterday;
    private int connectedId;
    private int selectedOptionButtonsBgId;
    private DatePickerDialog datePickerDialog;
    protected BaseMareGroupActivity activity;
    protected ReproBaseListAdapter<T, E> listAdapter;
    private View view;
    private int titleId;
    private Drawable selectedOptionButtonsBg;
    protected TextView connectedFlash;
    private Drawable optionButtonsBg;
    private Button selectedButton;
    /**
     * Start of the selected day in milliseconds, passed to the adapter with each regrouping.
     */
    private long selectedDateInMillis;
    protected List<E> elements;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button dateButton;
    private Button todayButton;
    private Button yesterdayButton;
    private Button tomorrowButton;
    private WebView mWebView;
    private boolean showDate;
    /**
     * When true the list opens on yesterday instead of today.
     */
    private boolean backDate;
    protected Calendar selectedDate;

    protected DateTimeUtils dateTimeUtils;
    protected MareData.MareCheckDestination mareCheckDestination;

    /**
     * No-argument form leaves layoutResId at 0, which makes onCreateView take its restore-only
     * branch.
     */
    protected BaseGroupHandlerFragment() {

    }

    protected BaseGroupHandlerFragment(
            BaseMareGroupActivity   activity,
            boolean showDate,
            boolean useYesterday,
            int layoutResId,
            int connectedId,
            ReproBaseListAdapter<T, E> listAdapter,
            int selectedButtonId,
            int optionButtonsBgId,
            int selectedOptionButtonsBgId,
            boolean backDate
    ) {

        this.activity = activity;
        this.showDate = showDate;
        this.layoutResId = layoutResId;
        this.listAdapter = listAdapter;
        this.connectedId = connectedId;
        this.selectedButtonId = selectedButtonId;
        this.optionButtonsBgId = optionButtonsBgId;
        this.selectedOptionButtonsBgId = selectedOptionButtonsBgId;
        this.useYesterday = useYesterday;
        // A title id of 0 means updateListInformation skips the title and background updates until
        // a subclass calls updateTitle.
        this.titleId = 0;
        this.dateTimeUtils = new DateTimeUtils(activity);

        // The adapter needs the host activity and this fragment before it can handle clicks or
        // report mares back.
        if (listAdapter != null) {
            this.listAdapter.setActivity(activity);
            this.listAdapter.setFragment(this);
        }

        this.backDate = backDate;
        this.mareCheckDestination = mareCheckDestination;
        listAdapter.setWorklistDateSelect(getWorklistDateSelect());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated through the no-argument constructor has layoutResId 0, so only the
        // saved layout is inflated and returned, with no buttons, adapter or list wired up.
        if (savedInstanceState != null) {
            if (this.layoutResId == 0) {
                view = inflater.inflate( savedInstanceState.getInt("layoutResId"), container, false );
                return view;
            }
        }

        // Full setup path: the fields set by the argument constructor must be present, since the
        // drawables, button ids and adapter are all read from them here.
        view = inflater.inflate( this.layoutResId, container, false);

        this.optionButtonsBg = this.activity.getDrawable(this.optionButtonsBgId);
        this.selectedOptionButtonsBg = this.activity.getDrawable(this.selectedOptionButtonsBgId);

        // The initially selected group-by button must exist in the layout, since it is highlighted
        // at once and later reused by changeGroupBySelection.
        selectedButton = (Button) view.findViewById( this.selectedButtonId );
        connectedFlash = (TextView) view.findViewById(this.connectedId);

        selectedButton.setBackground(selectedOptionButtonsBg);

        RecyclerView recyclerView = (RecyclerView) view.findViewById( R.id.elements_recycler_view );
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(this.listAdapter);

        // Only layouts that show a date have the date, today and yesterday or tomorrow buttons;
        // otherwise the list is loaded once for the current time.
        if (this.showDate) {
            dateButton = (Button) view.findViewById(R.id.repro_date_button);

            todayButton = (Button) view.findViewById(R.id.today_button);
            if (this.useYesterday) {
                yesterdayButton = (Button) view.findViewById( R.id.yesterday_button );
            } else {
                tomorrowButton = (Button) view.findViewById(R.id.tomorrow_button );
            }

            // The initial load also sets selectedDate, which onResume relies on when it calls
            // update.
            if (this.backDate) {
                changeDateAndUpdateInformation( -1 );
            } else {
                changeDateAndUpdateInformation( 0 );
            }
        } else {
            updateListInformation( Calendar.getInstance() );
        }

        // ---- Group-by buttons
        View.OnClickListener groupByClickListener = new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                changeGroupBySelection( view );
            }
        };

        view.findViewById(R.id.first_group_by).setOnClickListener( groupByClickListener);
        view.findViewById(R.id.second_group_by).setOnClickListener( groupByClickListener);
        view.findViewById(R.id.third_group_by).setOnClickListener( groupByClickListener);
        view.findViewById(R.id.fourth_group_by).setOnClickListener( groupByClickListener);

        // Reflects the scanner state at creation; later changes arrive through updateStatus.
        if (this.connectedFlash != null) {
            this.connectedFlash.setVisibility(this.activity.isScannerConnected() ? View.VISIBLE : View.INVISIBLE);
        }

        this.swipeRefreshLayout =  (SwipeRefreshLayout) view.findViewById( R.id.swipe_refresh );
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(this::refresh);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the sync label and reloads the list for the stored date each time the fragment
        // becomes visible again.
        update();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Stores the layout id so the restore branch of onCreateView can inflate the same layout.
        outState.putInt("layoutResId", layoutResId);
    }

    public void changeDate(View view) {
        datePickerDialog = getDatePickerDialog();
        datePickerDialog.show();
    }

    /**
     * Compares the picked day against today, yesterday and tomorrow, all at midnight, so a pick
     * that matches a shortcut button goes through that button's method; for example a pick of
     * today calls selectToday, which hides the today button.
     */
    public DatePickerDialog getDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        DatePickerDialog datePickerDialog = new DatePickerDialog( this.activity, (view, year, month, dayOfMonth) -> {
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.HOUR_OF_DAY, 0);
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.SECOND, 0);
            selectedDate.set(Calendar.MILLISECOND, 0);

            // Only year, month and day are overwritten, so the zeroed time fields keep the value
            // comparable to the midnight calendars below.
            selectedDate.set( year, month, dayOfMonth );

            Calendar yesterday = Calendar.getInstance();
            yesterday.set(Calendar.HOUR_OF_DAY, 0);
            yesterday.set(Calendar.MINUTE, 0);
            yesterday.set(Calendar.SECOND, 0);
            yesterday.set(Calendar.MILLISECOND, 0);
            yesterday.add( Calendar.DAY_OF_MONTH, -1);

            Calendar tomorrow = Calendar.getInstance();
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            tomorrow.set(Calendar.MILLISECOND, 0);
            tomorrow.add( Calendar.DAY_OF_MONTH, 1);

            // In yesterday mode any day after today is refused with a toast and the list stays as
            // it was.
            if (useYesterday && (selectedDate.getTimeInMillis() > calendar.getTimeInMillis())) {
                Toast.makeText(activity, getString(R.string.onlyDatesInThePast), Toast.LENGTH_LONG).show();
            } else if ( selectedDate.getTimeInMillis() == calendar.getTimeInMillis()) {
                selectToday( null );
            } else if (useYesterday && ( selectedDate.getTimeInMillis() == yesterday.getTimeInMillis())) {
                selectYesterday( null );
            } else if (!useYesterday && ( selectedDate.getTimeInMillis() == tomorrow.getTimeInMillis())) {
                this.selectTomorrow( null );
            } else {
                dateButton.setText(this.dateTimeUtils.formatShortDate(selectedDate.getTime().getTime()));
                todayButton.setVisibility(View.VISIBLE);
                if (useYesterday) {
                    yesterdayButton.setVisibility(View.INVISIBLE);
                } else {
                    tomorrowButton.setVisibility(View.INVISIBLE);
                }

                updateListInformation( selectedDate );
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The picker is limited to one year either side of now: one year is subtracted for the
        // minimum, then two years added to the same calendar for the maximum.
        Calendar minDate =  Calendar.getInstance();
        minDate.setTimeInMillis( new Date().getTime( ) );
        minDate.add( Calendar.YEAR,-1);

        datePickerDialog.getDatePicker().setMinDate( minDate.getTimeInMillis() );

        minDate.add( Calendar.YEAR,2);
        datePickerDialog.getDatePicker().setMaxDate( minDate.getTimeInMillis() );

        return datePickerDialog;
    }

    /**
     * Hides the label for syncs under 300 seconds old; beyond that the background darkens with
     * age, reaching full opacity at one hour. For example 1800 seconds gives 0.5 and alpha 128
     * with black text, while 2700 seconds gives 0.75 and alpha 191 with white text.
     */
    private void updateSyncLabel() {
        TextView syncTextView = getView().findViewById(R.id.sync_text_view);
        if (syncTextView != null) {
            long currentTsInSec = System.currentTimeMillis() / 1000;
            long timeToNow =  currentTsInSec - ReproDB.getInstance().lastSyncTs();

            if ( timeToNow < 300) {
                syncTextView.setVisibility( View.GONE );
            } else {
                String labelText = getSyncLabelText();
                // No last-sync date means there is nothing to show, so the label stays hidden.
                if (labelText.isEmpty()) {
                    syncTextView.setVisibility( View.GONE );
                    return;
                }
                syncTextView.setText( labelText);

                float greys = ( (float) timeToNow) / 3600.0F;
                if ( greys > 1 ) {
                    greys = 1;
                }
                syncTextView.setTextColor( ( greys > 0.5 ) ? Color.WHITE : Color.BLACK);
                syncTextView.setVisibility( View.VISIBLE );
                syncTextView.setBackgroundColor( Color.argb( Math.round( 255 * greys), 24, 14, 76 ) );
            }
        }
    }

    @NonNull
    private String getSyncLabelText() {
        String lastSyncDate = ReproDB.getInstance().lastSyncAsString(this.dateTimeUtils);

        if (lastSyncDate.isEmpty( )) {
            return "";
        }
        
        // The formatted last-sync date is inserted into the localized string's format placeholder.
        return String.format(Locale.getDefault(), getString(R.string.updated_date_swipe_to_refresh), lastSyncDate);
    }

    public List<MareData> getMares() {
        return listAdapter.getMares();
    }

    /**
     * The incoming view argument is replaced by the inflated popup layout; the dialog offers four
     * export buttons, each closing the dialog and routing its tag through printListForMethod.
     */
    public void showPrintPopup(View view, int titleId) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup container = new LinearLayout(this.activity);
        view = inflater.inflate(R.layout.multi_select_popup, container);

        final LinearLayout buttonsContainer = view.findViewById( R.id.multiButtonLayout );

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity, R.style.AlertLightGreyBackground)
                .setTitle( titleId )
                .setView( view )
                .setCancelable( false)
                .setNegativeButton(R.string.cancel, null);

        AlertDialog alert = dialogBuilder.create();

        addButton( DIRECT_PRINT,getString(R.string.direct_print), buttonsContainer, alert );
        addButton( SMS,getString(R.string.sms), buttonsContainer, alert );
        addButton( WHATSAPP,getString(R.string.share_pdf), buttonsContainer, alert );
        addButton( CSV,getString(R.string.share_csv), buttonsContainer, alert );

        alert.show();
    }

    /**
     * The method value is kept both as the button's tag and in the click lambda, which passes it
     * to printListForMethod.
     */
    public void addButton(int value, String title, LinearLayout buttonsContainer, AlertDialog alert) {
        Button newButton = new Button(this.activity);
        newButton.setTag( value );
        newButton.setText( title );
        newButton.setTextColor(getResources().getColor(R.color.black));
        newButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));
        newButton.setPadding(80,10,80,10);
        newButton.setTextSize(16);
        newButton.setOnClickListener( view -> printListForMethod(value, alert) );

        LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginParams.setMargins(30, 10, 30, 10);
        buttonsContainer.addView( newButton, marginParams );
        
    }

    public void printListForMethod(int method, AlertDialog alertDialog) {
        // The popup is closed first, so it is gone whichever export path runs or fails.
        alertDialog.cancel( );

        if (method == DIRECT_PRINT) {
            doWebViewPrint( getPageAsHtml( ) );
        } else if (method == CSV) {
            // CSV is written to the cache directory and shared through the FileProvider; if
            // writing fails the file is null and nothing is shared.
            File csvFile = createCSVFile(getPrintFilename(),getListAsCSV());
            if (csvFile != null) {
                Uri attachment = FileProvider.getUriForFile(getActivity(), "com.equineadvances.equitrace.provider", csvFile);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                sendIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                sendIntent.setType("text/csv");
                startActivity(sendIntent);
            }
        } else {
            // The remaining methods first convert the subclass's HTML page to a PDF; the share
            // intent is built only once the converter reports the created file.
            List<String> htmlsList = new ArrayList<>();
            htmlsList.add ( getPageAsHtml( ) );

            PdfConverter converter = new PdfConverter( );
            converter.convert(getActivity(), htmlsList ,getPrintFilename());
            converter.setOnPDFCreatedListener(pdfFile -> {
                Uri attachment = FileProvider.getUriForFile(getActivity(), "com.equineadvances.equitrace.provider", pdfFile);
                if (method==EMAIL){
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                    sendIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    sendIntent.setType("text/html");
                    startActivity(sendIntent);
                }
                if (method == SMS) {
                    Intent intentshareFile = new Intent(Intent.ACTION_SEND);
                    intentshareFile.setType("application/pdf");
                    intentshareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentshareFile.putExtra("sms_body", "Horses to Check List");

                    intentshareFile.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment.toString() ) );
                    // The SMS intent is started only when some installed app can handle it;
                    // otherwise nothing happens.
                    if (intentshareFile.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intentshareFile);
                    }
                }
                if (method == WHATSAPP){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra( Intent.EXTRA_STREAM, attachment);
                    intent.putExtra( Intent.EXTRA_TEXT,  getPrintEmailBody( ) );
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setType("application/pdf");
                    // A chooser lets the user pick any app that accepts a PDF.
                    startActivity(Intent.createChooser(intent, "Share"));
                }
            });
        }
    }

    private void doWebViewPrint(String html) {
        // Create a WebView object specifically for printing
        WebView[] webView = {new WebView(getActivity())};
        webView[0].setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            // Printing starts only after the HTML has finished loading, since the print adapter
            // renders the loaded page.
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);

                webView[0] = null;
            }
        });

        String cardHTML = html;
        webView[0].loadDataWithBaseURL(null, cardHTML, "text/HTML", "UTF-8", null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        mWebView = webView[0];
    }

    private void createWebPrintJob(WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getActivity().getSystemService(getActivity().PRINT_SERVICE);

        // The job name is the app name followed by " Document", used both for the adapter and the
        // print job.
        String jobName = getString(R.string.app_name) + " Document";

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * Writes the data to the cache directory as name plus ".csv", replacing any earlier file of
     * that name; any I/O or other exception is printed and turned into a null result.
     */
    private File createCSVFile(String name,String data){
        try {
            File csvFile = null;

            try {
                csvFile = new File(this.activity.getCacheDir() + File.separator + name + ".csv");
                try (FileWriter fw = new FileWriter(csvFile)) {
                    fw.write(data);
                }
            } catch ( IOException e ) {
                e.printStackTrace();
                return null;
            }

            return csvFile;
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each date button hides itself and shows the other shortcut so the current day's button is
     * never offered; the view argument is unused, allowing calls with null.
     */
    public void selectToday( View view ) {
        todayButton.setVisibility(View.INVISIBLE);
        if (this.useYesterday) {
            yesterdayButton.setVisibility(View.VISIBLE);
        } else {

            tomorrowButton.setVisibility(View.VISIBLE);
        }

        changeDateAndUpdateInformation( 0 );
    }

    public void selectYesterday(View view) {
        todayButton.setVisibility(View.VISIBLE);
        yesterdayButton.setVisibility(View.INVISIBLE);

        changeDateAndUpdateInformation( -1 );
    }

    public void selectTomorrow( View view ) {
        todayButton.setVisibility( View.VISIBLE);
        this.tomorrowButton.setVisibility( View.INVISIBLE);

        changeDateAndUpdateInformation( +1 );
    }

    /**
     * Builds midnight of today shifted by dayInc days, so -1 gives yesterday and +1 tomorrow, then
     * shows it on the date button when present and reloads the list.
     */
    private void changeDateAndUpdateInformation( int dayInc ) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add( Calendar.DAY_OF_MONTH, dayInc );

        if (this.showDate) {
            dateButton.setText( this.dateTimeUtils.formatShortDate( calendar.getTime().getTime() ) );
        }

        updateListInformation( calendar );
    }

    /**
     * Requires a non-null calendar; it records the day, asks the subclass for elements, updates
     * the count title when one is set, then reapplies the current grouping so the adapter sees the
     * new elements.
     */
    protected void updateListInformation(Calendar calendar) {
        selectedDateInMillis = calendar.getTimeInMillis();

        elements = this.getElements( calendar );

        this.selectedDate = calendar;

        if (this.titleId > 0) {
            // The foaling list counts only mares that match the season rule in getMareDataCount;
            // other lists show the total number of elements.
            if (this.getClass() == FoalingListFragment.class) {
                this.updateTitle( this.titleId, getMareDataCount() );
            } else {
                this.updateTitle( this.titleId, elements.size() );
            }
            this.updateBackground( );
        }

        if (this.listAdapter != null) {
            this.changeGroupBySelection( selectedButton );
        }
    }

    /**
     * Also called with the already selected button to regroup without a click; the old button is
     * reset before the new one is highlighted, so exactly one shows the selected background. Any
     * id other than the first three maps to the fourth group.
     */
    public void changeGroupBySelection(View view) {
        int id = view.getId();

        selectedButton.setBackground( optionButtonsBg );

        selectedButton = (Button) view;
        selectedButton.setBackground( selectedOptionButtonsBg );

        if (id == R.id.first_group_by) {
            this.listAdapter.updateInformation( GroupElement.first,  elements, selectedDateInMillis );
        } else if (id == R.id.second_group_by) {
            this.listAdapter.updateInformation( GroupElement.second, elements, selectedDateInMillis );
        } else if (id == R.id.third_group_by) {
            this.listAdapter.updateInformation( GroupElement.third,  elements, selectedDateInMillis );
        } else {
            this.listAdapter.updateInformation( GroupElement.fourth, elements, selectedDateInMillis );
        }
    }

    public void updateTitle(int titleId, int count) {
        this.titleId = titleId;

        // The title string's number placeholder is replaced with the count, so a count of 3 turns
        // it into a title reading 3 horses.
        String title = getString( titleId ).replace("${number_of_horses}",Integer.toString( count ) );

        ((TextView) this.view.findViewById(R.id.horses_to_check_text)).setText( title);

    }

    public void updateBackgroundColor( int colorId) {
        this.view.setBackgroundColor( getResources().getColor( colorId ) );
    }

    /**
     * Needs selectedDate to be set, which the initial load in onCreateView does.
     */
    public void update() {
        updateSyncLabel();
        updateListInformation( this.selectedDate );
    }

    /**
     * Shows the connected marker only for the CONNECTED status; every other status hides it.
     */
    public void updateStatus(ScanServiceListener.ConnectionStatus status) {
        if (connectedFlash != null){
            this.connectedFlash.setVisibility(status == ScanServiceListener.ConnectionStatus.CONNECTED ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Looks up the scanned microchip; a known mare on the current list is opened through the
     * adapter, a known mare not on it leads to a yes or no prompt that hands the chip to
     * foundHorse, any other known horse opens its details, and an unknown chip shows a not-found
     * alert.
     */
    public void didReceiveScan(MicrochipScan scan) {
        Horse horse = HorseDB.getInstance().getHorse(scan.getMicrochip());

        if(horse != null) {
            if( horse.isFemale () ) {
                MareData mareData = ReproDB.getInstance().getMareData(UserDetails.getInstance().getFarmCode(), scan.getMicrochip(), HorseDB.getInstance(), HorseDrugDB.getInstance() );

                boolean found = false;
                List<MareData> elements = this.getMares();
                for (MareData possibleRecord : elements) {
                    // Microchips are matched without regard to case, and only the first match is
                    // opened.
                    if ( possibleRecord.getMicrochip().compareToIgnoreCase( scan.getMicrochip() ) == 0) {
                        this.listAdapter.handleClick(mareData, scan.getMicrochip());
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    AlertDialog alert = new AlertDialog.Builder(this.activity, R.style.AlertLightGreyBackground)
                            .setTitle(R.string.horse_not_found)
                            .setMessage(R.string.horse_not_on_list_for_today_add_question)
                            .setCancelable(false)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, (dialog, which) -> foundHorse(scan.getMicrochip()) )
                            .create( );

                    alert.show();
                }
            } else {
                Intent intent = new Intent(this.activity, HorseDetailsActivity.class);
                intent.putExtra("microchip", horse.getMicrochip());
                this.activity.startActivity(intent);
            }
        } else {
            AlertDialog alert = new AlertDialog.Builder(this.activity, R.style.AlertLightGreyBackground)
                    .setTitle(R.string.horse_not_found)
                    .setMessage(R.string.scanned_unknown_horse_scan_from_main_screen)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, null)
                    .create( );
                    
            alert.show();
        }
    }

    /**
     * Casts the elements to MareData, so it applies only to lists of mares. Within the
     * hemisphere's window given by the fixed MareData timestamps every element counts; outside it
     * only mares whose foal due time is before the season end, the end of the year in the north or
     * the next May in the south.
     */
    public int getMareDataCount() {

        int mareCount = 0;

        long timestamp = System.currentTimeMillis() / 1000;
        long todayTimestamp = MareData.startOfHourOfDay( timestamp, 0);
        long seasonEnd = UserDetails.getInstance().isNorthernHemisphere() ? MareData.getEndOfYear( todayTimestamp ) : MareData.nextMay(todayTimestamp);

        List<MareData> maresList = (List<MareData>) (List) this.elements;

        if (UserDetails.getInstance().isNorthernHemisphere() ? todayTimestamp > MareData.getTimestampForMonth(7,15) :
                todayTimestamp > MareData.getTimestampForMonth(1,28) && todayTimestamp < MareData.getTimestampForMonth(6,1))
        {
            mareCount = this.elements.size();
        } else {
            for (MareData maredata : maresList) {
                if (maredata.getFoalDueTS() < seasonEnd) {
                    mareCount += 1;
                }
            }
        }

        return mareCount;
    }

    protected abstract void foundHorse( String microchip );

    protected abstract List<E> getElements( Calendar selectedDate );

    /**
     * The adapter receives this callback in the constructor and can use it to switch the list back
     * to today.
     */
    protected WorklistDateSelect getWorklistDateSelect() {
        return () -> BaseGroupHandlerFragment.this.selectToday( null );
    }

    public void refresh() {
        // This fragment is passed as the delegate, so the sync result arrives in updateSuccesful,
        // updateSkipped or updateFailed.
        ReproDB.getInstance().syncRecords(this);
    }

    /**
     * The swipe spinner belongs to the UI, so it is stopped on the UI thread whichever way the
     * sync ended.
     */
    public void cancelRefreshUI() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * On success the list is refreshed only when the fragment is resumed, and the drug database
     * sync then starts with this fragment as its delegate.
     */
    @Override
    public void updateSuccesful() {
        this.activity.runOnUiThread( () -> {
            if ( this.isResumed( ) ) {
                this.update( );
            }

            HorseDrugDB.getInstance().syncRecords(this);
        });

        this.cancelRefreshUI();
    }

    @Override
    public void updateSkipped() {
        this.cancelRefreshUI();
    }

    @Override
    public void updateFailed() {
        this.cancelRefreshUI( );
    }

    /**
     * Drug sync success refreshes the list again when resumed; skipped or failed drug syncs change
     * nothing.
     */
    @Override
    public void horseDrugsDBupdateSuccessful() {
        this.activity.runOnUiThread( ( ) -> {
            if ( this.isResumed( ) ) {
                this.update( );
            }
        });
    }

    @Override
    public void horseDrugsDBupdateSkipped() { }

    @Override
    public void horseDrugsDBupdateFailed() { }

    public abstract String getPrintListTitle( );

    public abstract String getPageAsHtml( );

    public abstract String getListAsCSV();

    public abstract String getPrintFilename( );

    public abstract String getPrintEmailBody( );

    /**
     * Subclasses can override updateBackground; it runs after each title update and does nothing
     * here.
     */
    public abstract int getPurpose( );

    public void updateBackground(){

    };


}
