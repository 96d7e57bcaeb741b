/*
 * Shows the current farm's horses in a searchable list that can be ordered by name, by stall
 * location, by dam or by most recent touch, and exports that same view as a printed page, a shared
 * PDF or a shared CSV. Four static collections hold one ordering each and share the same Horse
 * objects, so they outlive a single activity instance and are rebuilt on every resume. The name
 * ordering is built synchronously and the other three on background threads. Display and export
 * both pick a collection from the highlighted group-by button and apply the lower-cased search
 * text. Filtering runs off the UI thread, and the adapter is updated back on it.
 */
package com.melromex.equitrace.horse_list;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PdfConverter;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.equitrace.AuthenticatedActivity;
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.FindHorseActivity;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.recency.RecencyDB;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class HorseListActivity extends AuthenticatedActivity {

    /**
     * Codes carried from each popup button to printListForMethod; any value other than
     * DIRECT_PRINT or CSV takes the PDF branch, which then checks EMAIL, SMS and WHATSAPP.
     */
    public static final int DIRECT_PRINT = 1;
    public static final int EMAIL = 2;
    public static final int SMS = 3;
    public static final int WHATSAPP = 4;
    public static final int CSV = 5;

    private HorseListAdapter listAdapter;

    /**
     * Static so the sorted lists survive the activity being recreated; each list holds references
     * to the same Horse objects, so a location or timestamp set through one is seen in all.
     */
    private static List<Horse> horsesByName = new ArrayList<>();
    private static List<Horse> horsesByBarn = new ArrayList<>();
    private static List<Horse> horsesByDam = new ArrayList<>();
    /**
     * Null until initHorseArrays' background task or a farm-code reset assigns it; its order comes
     * only from recentComparator.
     */
    private static TreeSet<Horse> horsesByRecent;

    private Button selectedButton;
    /**
     * Lower-cased search text; null until the first edit, which means no filtering.
     */
    private String filter;
    private EditText searchMareName;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Drawable optionButtonsBg;
    private Drawable selectedOptionButtonsBg;
    /**
     * Keeps a reference to the print WebView beyond doWebViewPrint, so the view is still held
     * while its page loads and the print job is created.
     */
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_horses_list);
        // The layout is set before authenticate, so the views exist when the no-argument
        // setContentView override looks them up.
        authenticate();

        findViewById(R.id.advanced_search_button).setOnClickListener(v ->
                startActivity(new Intent(HorseListActivity.this, FindHorseActivity.class))
        );

        // These are static (i.e. specific to farm code). Reset if the farm code has changed
        if (!horsesByName.isEmpty()) {
            // The lists are checked only through their first horse: if its farm differs from the
            // current farm code, ignoring case, all four are reset. A list built for farm "abc" is
            // therefore kept when the code is "ABC".
            if (!horsesByName.get(0).getFarm().equalsIgnoreCase(UserDetails.getInstance().getFarmCode())) {
                horsesByName = new ArrayList<>();
                horsesByBarn = new ArrayList<>();
                horsesByDam = new ArrayList<>();
                horsesByRecent = new TreeSet<>(recentComparator());
            }
        }

        RecyclerView rv = findViewById(R.id.elements_recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);

        // The adapter starts with the current name list; later changes reach it only through
        // updateHorses with freshly filtered lists.
        listAdapter = new HorseListAdapter(this, horsesByName, getSelectHorseCallback());
        rv.setAdapter(listAdapter);

        findViewById(R.id.print_button).setOnClickListener(this::showPrintPopup);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we're on first start then show a progress spinner
        if (horsesByName.isEmpty() && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // The name list is complete when this returns, but the stall, dam and recency collections
        // are replaced by background tasks that may still be running when updateView reads them.
        initHorseArrays();
        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empty the adapter and stop the refresh spinner
        runOnUiThread(() -> {
            listAdapter.updateHorses(new ArrayList<>());
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void setContentView() {
        optionButtonsBg = AppCompatResources.getDrawable(this, R.drawable.transparent_bg_rounded_bordered);
        selectedOptionButtonsBg = AppCompatResources.getDrawable(this, R.drawable.repro_rounded_breeding_mares_list_selected_button_bg);

        // The first group-by button starts as the selection. getHorseList and changeGroupBy do
        // nothing useful while selectedButton is null, so this lookup is what makes the list
        // appear.
        selectedButton = findViewById(R.id.first_group_by);
        if (selectedButton != null)
            selectedButton.setBackground(selectedOptionButtonsBg);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only re-filters and redisplays the current grouping with the spinner on;
                // horses are reloaded from the database only by onResume.
                changeGroupByAndUpdateViewWithRefresh(selectedButton);
            }
        });

        searchMareName = findViewById(R.id.search_all_horses_edit_text);
        searchMareName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters the current grouping, so typing "be" and then "bel"
                // triggers two full background filter passes.
                filter = searchMareName.getText().toString().toLowerCase();
                changeGroupByAndUpdateView(selectedButton);
            }
        });
    }

    /**
     * Rebuilds all four orderings from the database. Locations are attached before the name sort
     * so the background copies start with them, and each copy only reorders references to the same
     * Horse objects.
     */
    private void initHorseArrays() {
        // Get the list of horses for this farm and sort by name
        List<Horse> horses = addLocationsToHorses(HorseDB.getInstance().getHorsesSortedByName());
        horsesByName = horses;
        sortByName(horses);

        // Sort a copy by stall in the background
        AsyncTask.execute(() -> {
            // The copy is taken from horsesByName, which was assigned just above, and the field is
            // pointed at the copy before sorting it in place.
            List<Horse> stallSharingHorses = new ArrayList<>(horsesByName);
            horsesByBarn = stallSharingHorses;
            sortByStall(stallSharingHorses);
        });

        // Sort a copy by dam in the background
        AsyncTask.execute(() -> {
            List<Horse> damsList = new ArrayList<>(horsesByName);
            horsesByDam = damsList;
            sortByDam(damsList);
        });

        // Build the recency-ordered set in the background
        AsyncTask.execute(() -> {
            // A new set replaces the old one rather than being refilled. The timestamps are loaded
            // first, because the TreeSet places each horse by its timestamp only at insertion.
            horsesByRecent = new TreeSet<>(recentComparator());
            List<Horse> recentHorsesList = new ArrayList<>(horsesByName);
            for (Horse h : recentHorsesList) {
                h.setLastTouchTS(RecencyDB.getInstance().lastTouchForHorse(h.getMicrochip()));
            }
            // Locations are fetched again for these same Horse objects before they enter the set.
            // Any horse that recentComparator rates equal to one already present is dropped.
            horsesByRecent.addAll(addLocationsToHorses(recentHorsesList));
        });
    }

    /**
     * Mutates each horse in place and returns the same list for chaining. The readable location
     * text is set only when the current location has a non-empty stall; otherwise the horse keeps
     * whatever location text it already had.
     */
    private List<Horse> addLocationsToHorses(List<Horse> horses) {
        HorseDrugDB drugDb = HorseDrugDB.getInstance();
        for (Horse horse : horses) {
            horse.setHorseLocation(drugDb.getCurrentHorseLocation(horse.getMicrochip()));
            if (horse.getHorseLocation() != null && horse.getHorseLocation().getStall() != null && !horse.getHorseLocation().getStall().isEmpty()) {
                horse.setLocation(horse.getHorseLocation().asString(false));
            }
        }
        return horses;
    }

    private HorseListAdapter.SelectHorseCallback getSelectHorseCallback() {
        // Opens the details screen keyed by microchip, then marks the horse as just touched so it
        // moves to the top of the recency ordering.
        return h -> {
            Intent horseDetailsActivity = new Intent(HorseListActivity.this, HorseDetailsActivity.class);
            horseDetailsActivity.putExtra("microchip", h.getMicrochip());
            startActivity(horseDetailsActivity);
            updateLastCheck(h);
        };
    }

    private void updateLastCheck(Horse h) {
        // Removal has to happen before the timestamp changes, because the TreeSet finds the
        // element with recentComparator. A horse whose timestamp changed in place would be looked
        // for under its new position and not found. The timestamp is stored in seconds, e.g.
        // 1700000000123 ms becomes 1700000000.
        AsyncTask.execute(() -> {
            // Get it out, update it and re-add to keep it sorted
            horsesByRecent.remove(h);
            h.setLastTouchTS(System.currentTimeMillis() / 1000);
            horsesByRecent.add(h);
            // Called from a background thread; updateView posts its own UI work, so this is
            // allowed.
            updateView();
        });
    }

    public void changeGroupByAndUpdateViewWithRefresh(View newSelectedButton) {
        changeGroupByAndUpdateView(newSelectedButton, true);
    }

    public void changeGroupByAndUpdateView(View newSelectedButton) {
        changeGroupByAndUpdateView(newSelectedButton, false);
    }

    /**
     * The adapter is emptied and the highlight moved immediately. The chosen list is then filtered
     * in the background and posted back, and the spinner is switched off at that point whether or
     * not it was turned on here.
     */
    private void changeGroupByAndUpdateView(View newSelectedButton, boolean withRefresh) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(withRefresh);

        listAdapter.updateHorses(new ArrayList<>());
        changeGroupBy(newSelectedButton);
        AsyncTask.execute(() -> {
            List<Horse> filteredHorses = getHorseList();
            runOnUiThread(() -> {
                listAdapter.updateHorses(filteredHorses);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            });
        });
    }

    private void updateView() {
        // Posted because updateView is also called from background threads (updateLastCheck). It
        // re-applies the highlight to the already-selected button.
        runOnUiThread(() -> changeGroupBy(selectedButton));
        AsyncTask.execute(() -> {
            List<Horse> filteredHorses = getHorseList();
            runOnUiThread(() -> {
                listAdapter.updateHorses(filteredHorses);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
            });
        });
    }

    /**
     * Maps the highlighted button to its ordering. Any id other than the first three selects
     * recency, whose set is copied into a list in iteration order, newest first. With no button it
     * returns an empty list.
     */
    private List<Horse> getHorseList() {
        if (selectedButton != null) {
            if (selectedButton.getId() == R.id.first_group_by) {
                return getHorses(horsesByName);
            } else if (selectedButton.getId() == R.id.second_group_by) {
                return getHorses(horsesByBarn);
            } else if (selectedButton.getId() == R.id.third_group_by) {
                return getHorses(horsesByDam);
            } else {
                return getHorses(new ArrayList<>(horsesByRecent));
            }
        }
        return new ArrayList<>();
    }


    /**
     * Acts only when a button is already selected, so the first selection must come from
     * setContentView. newButton must be a Button, or the cast fails.
     */
    private void changeGroupBy(View newButton) {
        if (selectedButton != null) {
            selectedButton.setBackground(optionButtonsBg);
            selectedButton = (Button) newButton;
            selectedButton.setBackground(selectedOptionButtonsBg);
        }
    }

    private void sortByName(List<Horse> list) {
        // Names beginning with a digit go after all others. Among the rest, String.compareTo is
        // case-sensitive, so "Zed" sorts before "apple" (Z is 90, a is 97) and "12 Star" comes
        // after both.
        list.sort((h1, h2) -> {
            // If one or the other is a name that starts with a number, sort to end
            if (h1.numericNameStart() && !h2.numericNameStart()) {
                return 1;
            } else if (h2.numericNameStart() && !h1.numericNameStart()) {
                return -1;
            } else {
                return h1.nonBlankName().compareTo(h2.nonBlankName());
            }
        });
    }

    private void sortByStall(List<Horse> list) {
        // Horses without a location, or whose location text is empty, go last. The rest are
        // ordered by barn, then stall, then field, each decided by HorseLocation.compareLocation.
        list.sort((h1, h2) -> {
            HorseLocation l1 = h1.getHorseLocation();
            HorseLocation l2 = h2.getHorseLocation();
            if (l1 == null && l2 == null) return 0;
            if ((l1 == null || l1.asString(false).length() == 0) && (l2 == null || l2.asString(false).length() == 0)) {
                return 0;
            } else if (l1 == null || l1.asString(false).length() == 0) {
                return 1;
            } else if (l2 == null || l2.asString(false).length() == 0) {
                return -1;
            } else {
                int barnComp = HorseLocation.compareLocation(l1.getBarn(), l2.getBarn()),
                        result = barnComp;
                if (barnComp == 0) {
                    result = HorseLocation.compareLocation(l1.getStall(), l2.getStall());
                    if (result == 0) {
                        result = HorseLocation.compareLocation(l1.getField(), l2.getField());
                    }
                }
                return result;
            }
        });
    }

    private void sortByDam(List<Horse> list) {
        // Horses with a dam come first, sorted by dam name with case-sensitive compareTo. Two
        // horses without one compare equal, so List.sort's stable ordering keeps them in their
        // incoming name order.
        list.sort((h1, h2) -> {
            String dam1 = h1.getDam(), dam2 = h2.getDam();
            // Order dams first
            if (dam1.length() > 0 && dam2.length() > 0) {
                return dam1.compareTo(dam2);
            } else if (dam1.length() > 0) {
                return -1;
            } else if (dam2.length() > 0) {
                return 1;
            } else {
                return dam1.compareTo(dam2);
            }
        });
    }

    /**
     * Newest timestamp first, with ties broken by name ignoring case, then by microchip. The >
     * comparison avoids the overflow that subtracting two longs could cause.
     */
    private Comparator<Horse> recentComparator() {
        // The TreeSet treats a 0 result as a duplicate. Two horses therefore collide only when
        // timestamp, case-folded name and microchip text all match.
        return (h1, h2) -> {
            if (h1.getLastTouchTS() == h2.getLastTouchTS()) {
                int byName = h1.nonBlankName().compareToIgnoreCase(h2.nonBlankName());
                return byName != 0 ? byName : String.valueOf(h1.getMicrochip()).compareTo(String.valueOf(h2.getMicrochip()));
            } else {
                return h1.getLastTouchTS() > h2.getLastTouchTS() ? -1 : 1;
            }
        };
    }

    /**
     * Gives plain lists the same order as recentComparator, apart from its microchip tie-break.
     */
    private void sortByRecent(List<Horse> list) {
        list.sort((h1, h2) -> {
            if (h1.getLastTouchTS() == h2.getLastTouchTS()) {
                return h1.nonBlankName().compareToIgnoreCase(h2.nonBlankName());
            } else {
                return h1.getLastTouchTS() > h2.getLastTouchTS() ? -1 : 1;
            }
        });
    }


    /**
     * Case-insensitive substring match on the display name. A cleared search box leaves filter as
     * "", which every name contains, so all horses pass, just as with null. The input list itself
     * is never changed.
     */
    protected List<Horse> getHorses(List<Horse> horses) {
        List<Horse> filteredHorses = new ArrayList<>();
        for (Horse horse : horses) {
            if (filter != null && !horse.nonBlankName().toLowerCase().contains(filter.toLowerCase())) {
                continue;
            }

            filteredHorses.add(horse);
        }
        return filteredHorses;
    }

    public void showPrintPopup(View view) {
        // Inflate the view from a predefined XML layout
        View layout = getLayoutInflater().inflate(R.layout.multi_select_popup,
                new LinearLayout(this));
        LinearLayout multiButtonLayout = layout.findViewById(R.id.multiButtonLayout);

        // Not cancelable by tapping outside or back, so the dialog closes only through Cancel or
        // one of the added buttons, each of which cancels it.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertLightGreyBackground)
                .setTitle(R.string.share_horse_list)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Only four buttons are offered; the EMAIL code is never attached to one here.
        addButton(DIRECT_PRINT, getString(R.string.direct_print), multiButtonLayout, dialog);
        addButton(SMS, getString(R.string.sms), multiButtonLayout, dialog);
        addButton(WHATSAPP, getString(R.string.share_pdf), multiButtonLayout, dialog);
        addButton(CSV, getString(R.string.share_csv), multiButtonLayout, dialog);

        dialog.show();
    }

    /**
     * The method code is kept both as the view tag and in the click lambda; the lambda's copy is
     * the one printListForMethod receives.
     */
    public void addButton(int method, String title, LinearLayout layout, AlertDialog dialog) {
        Button bt = new Button(this);
        bt.setTag(method);
        bt.setText(title);
        bt.setTextColor(getResources().getColor(R.color.black));
        bt.setBackgroundColor(getResources().getColor(R.color.lightBlue));
        // setPadding and setMargins take raw pixels, while setTextSize(16) is in scaled pixels.
        bt.setPadding(80, 10, 80, 10);
        bt.setTextSize(16);
        bt.setOnClickListener(v -> printListForMethod(method, dialog));
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
        lp.setMargins(30, 10, 30, 10);
        layout.addView(bt, lp);
    }

    public void printListForMethod(int method, AlertDialog dialog) {
        // The popup is closed before any work starts, so the export runs with no dialog on screen.
        dialog.cancel();

        if (method == DIRECT_PRINT) {
            doWebViewPrint(getPageAsHtml());
        } else if (method == CSV) {
            String csv = getListAsCSV();
            // Returns null if the write fails, in which case nothing is shared.
            File file = createCSVFile(getPrintFilename(), csv);
            if (file != null) {
                // The authority string has to match a FileProvider declared in the app manifest,
                // or getUriForFile throws.
                Uri documentURI = FileProvider.getUriForFile(HorseListActivity.this, "com.equineadvances.equitrace.provider", file);
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, documentURI);
                intent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setType("text/csv");
                startActivity(Intent.createChooser(intent, "Share"));
            }
        } else { //PDF
            // The PDF converter takes a list of HTML pages; here it is the single page built from
            // the current view.
            List<String> fileList = new ArrayList<>();
            fileList.add(getPageAsHtml());
            PdfConverter pdfConverter = new PdfConverter();
            pdfConverter.convert(HorseListActivity.this, fileList, getPrintFilename());
            // Runs once the PDF file exists. Exactly one branch matches the method code, and
            // DIRECT_PRINT never reaches this listener.
            pdfConverter.setOnPDFCreatedListener(file -> {
                Uri documentURI = FileProvider.getUriForFile(HorseListActivity.this, "com.equineadvances.equitrace.provider", file);
                if (method == EMAIL) {
                    //Send an email.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                    intent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                    intent.putExtra(Intent.EXTRA_STREAM, documentURI);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setType("text/html");
                    startActivity(intent);
                }
                if (method == SMS) {
                    //Send an sms.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("application/pdf");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("sms_body", "Horses List");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(documentURI.toString()));
                    HorseListActivity sendingActivity = HorseListActivity.this;
                    // The share is started only if some installed app can handle it; otherwise
                    // nothing happens.
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(shareIntent);
                    }
                }

                if (method == WHATSAPP) {
                    //Send a WhatsApp.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, documentURI);
                    intent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setType("application/pdf");
                    startActivity(Intent.createChooser(intent, "Share"));
                }
            });
        }
    }

    private void doWebViewPrint(String html) {
        // Create a WebView object specifically for printing
        final WebView[] webView = {new WebView(this)};
        webView[0].setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any URL itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing waits for onPageFinished, since a print adapter made before the HTML is
                // laid out would print an empty page.
                createWebPrintJob(view);
                webView[0] = null;
            }

        });

        // Generate an HTML document on the fly:
        webView[0].loadDataWithBaseURL(null, html, "text/HTML",
                "UTF-8", null);
        mWebView = webView[0];
    }

    private void createWebPrintJob(WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        // Gives the print job a name made from the app name plus " Document".
        String jobName = getString(R.string.app_name)
                + " Document";

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView
                .createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());


    }

    public String getPageAsHtml() {
        // A first style block for cell padding and page-break rules, with a strikeout class that
        // no row here uses. A second block inside the HTML adds borders and the grey header
        // background.
        StringBuilder pageAsTable = new StringBuilder("<style>table { border-collapse: collapse; page-break-inside:auto; } td { position: relative; padding: 5px 10px; font-size: 12pt; } tr { page-break-inside:avoid; page-break-after:auto } tr.strikeout td:before {content: \" \"; position: absolute;top: 50%; left: 0;border-bottom: 1px solid #111;width: 100%; }</style>");
        // The heading is the localised title followed directly by today's short date. Eight header
        // cells follow, in the same column order as the rows below.
        pageAsTable.append(String.format(Locale.getDefault(), "<HTML><STYLE> table td{ border:1px solid #000000; }\n" +
                        "table th{ border:1px solid #000000; background-color: #aaaaaa; }\n" +
                        "table { border-collapse: collapse; }</STYLE>" +
                        "<BODY><CENTER><H2>%s%s</H2>" +
                        "<TABLE style=\"font-size:18px\"><TR>" +
                        "<TH>%s</TH>" +
                        "<TH>%s</TH>" +
                        "<TH>%s</TH>" +
                        "<TH>%s</TH>" +
                        "<TH>%s</TH>" +
                        "<TH>%s</TH>" +
                        "<TH>%s</TH>" +
                        "<TH>%s</TH></TR>",
                LanguageUtils.getFarmLocalisedString(this, R.string.horse_list_colon),
                new DateTimeUtils(this).formatShortDate(System.currentTimeMillis()),
                LanguageUtils.getFarmLocalisedString(this, R.string.microchip),
                LanguageUtils.getFarmLocalisedString(this, R.string.barn),
                LanguageUtils.getFarmLocalisedString(this, R.string.horse_name),
                LanguageUtils.getFarmLocalisedString(this, R.string.sire),
                LanguageUtils.getFarmLocalisedString(this, R.string.dam),
                LanguageUtils.getFarmLocalisedString(this, R.string.sex),
                LanguageUtils.getFarmLocalisedString(this, R.string.colour_US),
                LanguageUtils.getFarmLocalisedString(this, R.string.year)
        ));

        // Rows come from the same grouping and search filter the screen shows. A year of 0 or less
        // prints as an empty cell, e.g. year 0 gives "" and 2015 gives "2015".
        for (Horse horse: getHorsesToExport()) {
            pageAsTable.append(
                    String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>",
                        horse.getMicrochip(),
                        horse.getLocation(),
                        horse.nonBlankName(),
                        horse.getSire(),
                        horse.getDam(),
                        horse.sexAsString(),
                        horse.getColour(),
                        horse.getYear() > 0 ? String.valueOf(horse.getYear()) : ""));
        }

        pageAsTable.append("</TABLE></CENTER></BODY></HTML>");
        return pageAsTable.toString();
    }

    public String getListAsCSV() {
        StringBuilder csv = new StringBuilder();
        // The header row comes entirely from a localised string resource, so its column names and
        // order have to match the eight fields written per row.
        csv.append(LanguageUtils.getFarmLocalisedString(this, R.string.horse_list_csv_headers));

        for (Horse horse: getHorsesToExport()) {
            // Every field is wrapped in double quotes and each row ends in "\n". Locale.ENGLISH
            // keeps the formatting independent of the device language, and a year of 0 or less
            // becomes "".
            csv.append(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                        horse.getMicrochip(),
                        horse.getLocation(),
                        horse.nonBlankName(),
                        horse.getSire(),
                        horse.getDam(),
                        horse.sexAsString(),
                        horse.getColour(),
                        horse.getYear() > 0 ? String.valueOf(horse.getYear()) : "")
            );
        }

        return csv.toString();
    }

    public String getPrintFilename() {
        // Base name for both exports; the CSV becomes HorseList.csv in the cache directory, so
        // each export overwrites the previous one.
        return "HorseList";
    }

    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(this, R.string.horse_list);
    }

    /**
     * The share text is just the localised list title.
     */
    public String getPrintEmailBody() {
        return getPrintListTitle();
    }

    private File createCSVFile(String name, String csv) {
        File file = null;
        try {
            // If the write fails with an IOException, the trace is printed and null is
            // returned. Any other exception returns null.
            try {
                // The file is written to the cache directory as name + ".csv". FileWriter
                // truncates an existing file before writing.
                file = new File(getCacheDir() + File.separator + name + ".csv");
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(csv);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Mirrors getHorseList, so exports match what is displayed under the current filter. Unlike
     * getHorseList, it reads selectedButton without checking it for null.
     */
    public List<Horse> getHorsesToExport() {
        int buttonId = selectedButton.getId();

        if (buttonId == R.id.first_group_by) {
            return getHorses(horsesByName);
        } else if (buttonId == R.id.second_group_by) {
            return getHorses(horsesByBarn);
        } else if (buttonId == R.id.third_group_by) {
            return getHorses(horsesByDam);
        } else {
            return getHorses(new ArrayList<>(horsesByRecent));
        }
    }


}
