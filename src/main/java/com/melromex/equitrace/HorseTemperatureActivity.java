/*
 * Shows one horse's temperature history, found by the "microchip" intent extra, as a 90-day line
 * chart or a list, with summary figures above. onCreate loads readings from ScanDB and narrows
 * them by user level into scanList, which feeds the chart (setChart, then setChartData) and the
 * header figures (setTextFields). allScans, holding every reading, feeds the list adapter and the
 * CSV export. New readings come from EditTemperatureDialog; its callback stores the reading, syncs
 * it, adds a note and calls reloadScreen, which repeats the loading steps. The activity also
 * formats X-axis labels, turning chart positions into days of the month.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.melromex.equitrace.utils.TimeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HorseTemperatureActivity extends AppCompatActivity implements IAxisValueFormatter {

    /**
     * Seven days expressed in seconds (604800).
     */
    private final static int SEVEN_DAYS = 7 * 24 * 60 * 60;

    /**
     * Every reading for the horse with no date limit; shown in the list and written to the CSV
     * export.
     */
    private ArrayList<TempEntry> allScans;
    /**
     * Readings drawn on the chart and used for the header figures: the last 90 days, further
     * narrowed for LEVEL_1 users.
     */
    private ArrayList<TempEntry> scanList;
    private LineChart chart;
    private HorseDB horseDB;
    private Horse horse;
    private ListView listView;
    private TemperatureListArrayAdapter adapter;
    private ScanDB scanDB;
    private UserDetails userDetails;
    private String microchip;
    private View tableHeader;
    SegmentedGroup segmentedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanDB = ScanDB.getInstance();
        setContentView(R.layout.activity_horse_temperature);
        Intent intent = getIntent();
        microchip = intent.getStringExtra("microchip");
        horseDB = HorseDB.getInstance();
        horse = horseDB.getHorse(microchip);
        userDetails = UserDetails.getInstance();
        // The 90-day window matches the chart's X range of 0 to 90 set in setChart.
        final ArrayList<TempEntry> scans = scanDB.lastXDaysTempScansForHorse(horse, 90);
        // LEVEL_1 users keep only readings entered within the last 86400 seconds. For example, a
        // reading entered 25 hours ago is dropped even though it lies inside the 90 days.
        if (userDetails.getUserType() == User.LEVEL_1) {
            long now = System.currentTimeMillis() / 1000L;
            scanList = new ArrayList<>();
            for (TempEntry tempEntry : scans) {
                if (now - tempEntry.getEntryTS() < 24 * 60 * 60) {
                    scanList.add(tempEntry);
                }
            }
        } else {
            scanList = scans;
        }
        // Only users other than LEVEL_1 and VIEW_ONLY can export readings by email.
        if (userDetails.getUserType() == User.LEVEL_1 || userDetails.getUserType() == User.VIEW_ONLY) {
            findViewById(R.id.emailTemps).setVisibility(View.GONE);
        }
        segmentedGroup = findViewById(R.id.segmented2);
        listView = findViewById(R.id.list1);
        // Must run after segmentedGroup, listView and scanList are set, because it may hide the
        // first two and it charts the third.
        setChart(true);
        allScans = ScanDB.getInstance().getAllTempScansForHorse(horse);
        setTextFields(scanList);
        adapter = new TemperatureListArrayAdapter(this, allScans, userDetails.getTempUnits());
        listView.setAdapter(adapter);
        tableHeader = findViewById(R.id.tableHeader);
        // Checked before the listener is attached, so this initial selection does not trigger it.
        segmentedGroup.check(R.id.buttonGraph);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int optionButton) {
                Log.i("EquiTrace", "Option is " + optionButton);
                // INVISIBLE rather than GONE keeps each hidden view's space, so chart and list
                // swap without shifting the layout.
                if (optionButton == R.id.buttonList) {
                    chart.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    tableHeader.setVisibility(View.VISIBLE);
                } else {
                    chart.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    tableHeader.setVisibility(View.INVISIBLE);
                }
            }
        });
        // A null scan and row -1 open the dialog for a new entry.
        findViewById(R.id.add_temperature_button).setOnClickListener(view -> openTemperatureDialog(null, -1));
    }


    /**
     * Users who are not FULL_ACCESS, LIMITED_HORSE or LEVEL_1 get no chart: the selector and list
     * are hidden and chart stays null, which reloadScreen checks. animated controls only the
     * initial zoom and animation.
     */
    private void setChart(boolean animated) {
        if (userDetails.getUserType() != User.FULL_ACCESS && userDetails.getUserType() != User.LIMITED_HORSE && userDetails.getUserType() != User.LEVEL_1) {
            segmentedGroup.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            return;
        }
        chart = findViewById(R.id.chart1);
        chart.setDragEnabled(true);
        chart.setPinchZoom(true);
        chart.setBackgroundColor(getColor(R.color.white));
        chart.setDrawGridBackground(false);
        Legend l = chart.getLegend();
        l.setEnabled(false);
        chart.getDescription().setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.enableGridDashedLine(5f, 5f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);
        // The Y range is fixed per unit: 35 to 42 in Celsius, 95 to 107 in Fahrenheit.
        if (userDetails.getTempUnits() == TempEntry.TempUnits.CELSIUS) {
            leftAxis.setAxisMaximum(42f);
            leftAxis.setAxisMinimum(35f);
        } else {
            leftAxis.setAxisMaximum(107f);
            leftAxis.setAxisMinimum(95f);
        }
        XAxis xAxis = chart.getXAxis();
        // Half a day of padding on each side of days 0 to 90; granularity 1 gives at most one
        // label per day.
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setAxisMaximum(90 + 0.5f);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineWidth(1f);
        xAxis.setValueFormatter(this);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        setChartData(userDetails.getTempUnits());

        if (animated) {
            // Show roughly the last week of the 90 day range
            chart.zoom(12.8571f, 1, 86 + 0.5f, 39, YAxis.AxisDependency.LEFT);
            chart.moveViewToX(83 + 0.5f);
            chart.animateX(1200);
        }
        chart.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                return false;
            }
        });
    }


    /**
     * The most recent temperature is looked up across all readings, not just scans, and the text
     * is left unchanged when there is none. The 7-day maximum and the baselines use the scans
     * passed in.
     */
    private void setTextFields(ArrayList<TempEntry> scans) {
        TextView microchipText = findViewById(R.id.MicrochipText);
        microchipText.setText(String.format(Locale.ENGLISH, "Microchip: %s", microchip));
        TextView horseName = findViewById(R.id.HorseName);
        horseName.setText(horse.getName());
        TextView horsePaymentStatus = findViewById(R.id.HorseRecentTemp);
        TempEntry mostRecentTemp = scanDB.mostRecentTempForHorse(horse);
        if (mostRecentTemp != null) {
            horsePaymentStatus.setText(String.format(Locale.ENGLISH, "Most recent temperature: %s", mostRecentTemp.temperatureString(userDetails.getTempUnits(), 1, false)));
        }
        Baseline baseline = getBaseline(scans, userDetails.getTempUnits());
        Date now = new Date();
        long nowTS = now.getTime() / 1000;
        long sinceTS = nowTS - (7 * 60 * 60 * 24);
        TextView highestTemperature = findViewById(R.id.HorseHighestTempLast7days);
        highestTemperature.setText(maxTemperature(scans, userDetails.getTempUnits(), sinceTS));

        TextView highestMorning = findViewById(R.id.HorseBaselineMorning);
        highestMorning.setText(baseline.getAmAverage());
        TextView highestEvening = findViewById(R.id.HorseBaselineEvening);
        highestEvening.setText(baseline.getPmAverage());
        TextView averageTemp = findViewById(R.id.HorseAverageTemperature);
        averageTemp.setText(baseline.getOverallAverage());
    }

    /**
     * Each reading's X value is its fractional number of days since midnight 90 days ago; hour and
     * minute are zeroed, but seconds and milliseconds are not. For example, a reading at noon 10
     * days ago gives x = 80.5. Stored values are treated as Celsius, so 38.0 becomes 100.4 in
     * Fahrenheit.
     */
    public void setChartData(TempEntry.TempUnits units) {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DATE, -90);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        long startOfDayTS = cal.getTime().getTime() / 1000;
        ArrayList<Entry> values = new ArrayList<>();
        for (TempEntry entry : scanList) {
            double temperature = entry.getTemperature();
            if (units == TempEntry.TempUnits.FAHRENHEIT) {
                temperature = (temperature * 9 / 5) + 32;
            }
            double daysAgo = ((double) entry.getTempTS() - startOfDayTS) / (24 * 60 * 60);
            // Readings from before the chart's start would have negative X values and are skipped.
            if (daysAgo >= 0) {
                values.add(new Entry((float) daysAgo, (float) temperature));
            }
        }
        LineDataSet set1;
        // create a dataset and give it a type
        set1 = new LineDataSet(values, "");
        set1.setDrawIcons(false);
        set1.setColor(Color.RED);
        set1.setCircleHoleColor(Color.RED);
        // This overload takes colour resource IDs and resolves them through the context.
        set1.setCircleColors(new int[]{R.color.brightRed}, this);
        set1.setLineWidth(1f);
        set1.setDrawValues(false);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(true);
        set1.setValueTextSize(9f);
        set1.setFormLineWidth(1f);
        set1.setFormSize(15f);
        // Horizontal bezier mode smooths the line between points.
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set1.setDrawFilled(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets
        LineData data = new LineData(dataSets);
        // set data
        chart.setData(data);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DATE, (int) value - 90);
        return String.format(Locale.ENGLISH, "%d", cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Keeps the highest reading with tempTS at or after sinceTS. The running maximum starts at 0,
     * so with no qualifying readings the string for 0 is returned.
     */
    private String maxTemperature(ArrayList<TempEntry> scans, TempEntry.TempUnits tempUnits, long sinceTS) {
        double highestTemp = 0;
        for (TempEntry scan : scans) {
            if (scan.getTemperature() > highestTemp) {
                if (scan.getTempTS() >= sinceTS)
                    highestTemp = scan.getTemperature();
            }
        }
        return Scan.temperatureString(highestTemp, tempUnits);
    }

    /**
     * Readings at or below 38.9 count toward the AM baseline (local hour 0 to 11) or the PM
     * baseline (hour 12 to 23); every reading counts toward the overall average. For example, 37.5
     * at 08:00 goes to AM, while 39.2 at 08:00 counts only toward the overall average.
     */
    public Baseline getBaseline(ArrayList<TempEntry> scans, TempEntry.TempUnits tempUnits) {
        double totalAMBaseline = 0;
        double totalPMBaseline = 0;
        double overallAverage;
        int amBaselineCount = 0;
        int pmBaselineCount = 0;
        double overallTotal = 0;
        int overallCount = 0;
        Calendar cal = Calendar.getInstance();
        for (TempEntry entry : scans) {
            Date entryDate = new Date(((long) entry.getTempTS()) * 1000L);
            cal.setTime(entryDate);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (entry.getTemperature() <= 38.9) {
                if (hour <= 11) {
                    totalAMBaseline += entry.getTemperature();
                    amBaselineCount++;
                } else {
                    totalPMBaseline += entry.getTemperature();
                    pmBaselineCount++;
                }
            }
            overallTotal += entry.getTemperature();
            overallCount++;
        }
        // With a zero count this double division yields NaN rather than throwing, but each average
        // is formatted only when its count is positive; otherwise "N/A" is shown.
        double pmAverageTemp = totalPMBaseline / pmBaselineCount;
        overallAverage = overallTotal / overallCount;
        String amAverage = "N/A";
        if (amBaselineCount > 0) {
            amAverage = Scan.temperatureString(totalAMBaseline / amBaselineCount, tempUnits);
        }
        String pmAverage = "N/A";
        if (pmBaselineCount > 0) {
            pmAverage = Scan.temperatureString(pmAverageTemp, tempUnits);
        }
        String overallAverageString = "N/A";
        if (overallCount > 0) {
            overallAverageString = Scan.temperatureString(overallAverage, tempUnits);
        }
        return new Baseline(amAverage, pmAverage, overallAverageString);
    }


    /**
     * Builds the CSV, then shares it through ACTION_SEND with a FileProvider content URI. The
     * authority string must match a provider declared in the app manifest.
     */
    public void emailTempListPressed(View view) {
        File scanCSV = saveScansAsCsv();
        if (scanCSV == null) {
            return;
        }

        Uri uri = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", scanCSV);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_SUBJECT, String.format(LanguageUtils.getFarmLocalisedString(this, R.string.name_tempreature_list), horse.getName()));
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(LanguageUtils.getFarmLocalisedString(this, R.string.temp_recordings_from_name), horse.getName()));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app open the cache file through the URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sendIntent.setType("text/html");
        this.startActivity(sendIntent);
    }

    /**
     * Writes a localized header, filled with °C or °F, followed by one row of date, time and
     * quoted temperature for each reading in allScans.
     */
    public File saveScansAsCsv() {
        StringBuilder csv = new StringBuilder();
        csv.append(String.format(
                Locale.ENGLISH,
                LanguageUtils.getFarmLocalisedString(this, R.string.scan_csv_headers_reduced),
                userDetails.getTempUnits() == TempEntry.TempUnits.CELSIUS ? "°C" : "°F"
        ));
        UserDetails details = UserDetails.getInstance();
        for (TempEntry scan : allScans) {
            csv.append(
                    String.format(Locale.ENGLISH,
                            "%s,%s,\"%s\"\n",
                            scan.getDate(),
                            scan.getTime(),
                            Scan.temperatureAsString(scan.getTemperature(), details.getTempUnits())
                    )
            );
        }
        File temp = null;
        try {
            // The file name is fixed, so each export overwrites the last. A write error is
            // logged and null is returned.
            temp = new File(getCacheDir() + File.separator + "scans.csv");
            try {
                FileWriter writer = new FileWriter(temp);
                writer.write(csv.toString());
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return temp;
    }

    /**
     * The dialog opens in the user's saved manual-entry units.
     */
    private void openTemperatureDialog(final Scan s, final int rowNo) {
        EditTemperatureDialog programListDialog = new EditTemperatureDialog(HorseTemperatureActivity.this, getTemperatureChangedCallback(), rowNo, userDetails.getManualTempUnits());
        programListDialog.setCancelable(false);
        programListDialog.setTitle(s == null ? R.string.enter_temperature : R.string.edit_temperature);

        // Copies the dialog window's current attributes, then widens the dialog to full width
        // while keeping its content height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(programListDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        programListDialog.show();
        programListDialog.getWindow().setAttributes(lp);
        programListDialog.show();
    }

    private EditTemperatureDialog.TemperatureChangedCallback getTemperatureChangedCallback() {

        return new EditTemperatureDialog.TemperatureChangedCallback() {
            @Override
            public boolean addTemp(long ts, Double temp, TempEntry.TempUnits units) {
                UserDetails details = UserDetails.getInstance();
                long now = TimeUtils.getNowTS();
                long createTime = now;
                int hour = ScanDB.localHourFromTS(ts);
                String tz = ScanDB.getTimezoneAbbreviation();
                details.setManualTempUnits(units);
                details.saveData();
                TempEntry tempEntry = new TempEntry(horse.getMicrochip(), details.getName(), now,
                        false, temp, units, ts, true, hour, tz, createTime, "", 0, "");
                double tempCelsius = tempEntry.celsiusValue();
                // Checking in Celsius lets one range cover both units. For example, 95°F is 35°C
                // and is accepted, while 120°F is about 48.9°C and is rejected with the message
                // for the entered unit.
                if (tempCelsius < 32 || tempCelsius > 45) {
                    int failMessage = units == TempEntry.TempUnits.CELSIUS ? R.string.the_temperature_must_be_between_32_and_45 : R.string.the_temperature_must_be_between_89_and_113;
                    new AlertDialog.Builder(HorseTemperatureActivity.this)
                            .setMessage(failMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                    return false;
                }
                // The reading is saved locally before reloadScreen runs, so the reload already
                // includes it.
                ScanDB.getInstance().addTemperatureToLocalDB(tempEntry);
                ScanDB.getInstance().syncScans(null);
                Note note = tempEntry.createNote(microchip, details.getName());
                NotesDB.getInstance().addToLocalDB(HorseTemperatureActivity.this, note, -1);
                reloadScreen();
                return true;
            }

            @Override
            public void saveTemp(Scan scan, int position, TempEntry.TempUnits units) {

            }

            @Override
            public void cancelScan() {
                reloadScreen();
            }
        };
    }

    /**
     * Rebuilds the lists after a change. As on first display, scanList comes from the last 90
     * days and the header figures use scanList.
     */
    private void reloadScreen() {
        allScans = ScanDB.getInstance().getAllTempScansForHorse(horse);
        final ArrayList<TempEntry> scans = scanDB.lastXDaysTempScansForHorse(horse, 90);
        if (userDetails.getUserType() == User.LEVEL_1) {
            long now = System.currentTimeMillis() / 1000L;
            scanList = new ArrayList<>();
            for (TempEntry tempEntry : scans) {
                if (now - tempEntry.getEntryTS() < 24 * 60 * 60) {
                    scanList.add(tempEntry);
                }
            }
        } else {
            scanList = scans;
        }
        // Without animation, setChart only reapplies axis settings and data; it leaves chart null
        // for user types that get no chart.
        setChart(false);
        if (chart != null) {
            setChartData(UserDetails.getInstance().getTempUnits());
            chart.invalidate();
        }
        // The list is refreshed from the full, unfiltered history.
        adapter.updateTempsList(allScans, userDetails.getTempUnits());
        setTextFields(scanList);
    }
}
