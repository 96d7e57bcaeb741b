/*
 * Reads a comma-separated file whose path comes in the launching intent's "filepath" extra, turns
 * each row with at least 11 columns into a Horse carrying a parse-error flag, and lists the rows
 * through HorseArrayAdapter. Validation in onCreate only sets the flag, so flagged rows are still
 * listed and still imported. horseArray is the state shared by all methods: onCreate fills it,
 * importClicked checks it against HorseDB and may ask before overwriting, and importHorses adds or
 * updates records, syncs, and closes the screen once its summary dialog is dismissed.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

public class CsvPreviewActivity extends AppCompatActivity {

    /**
     * Filled by onCreate in file order and read later by the import methods; it is never cleared,
     * so it holds every row kept from the file.
     */
    private ArrayList<Horse> horseArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_preview);

        Intent intent = getIntent();
        String filepath = intent.getStringExtra("filepath");
        int errorCount = 0;
        horseArray = new ArrayList<>();

        // Colour names which, if found in columns 3 to 6, show that the row's values are in the
        // wrong columns.
        String[] colours = {"Brown", "Black", "Grey","White", "Chestnut", "Chesnut", "Bay"};

        try (Scanner s = new Scanner(new File(filepath))) {
            while (s.hasNextLine()) {
                String line = s.nextLine();
                boolean parseError = false;
                // The -1 limit keeps trailing empty fields, so a row ending in blank cells still
                // counts all its columns, and empty cells arrive as empty strings.
                String[] tokens = line.split(",",-1);

                // Short rows are logged and dropped rather than flagged, so they never reach the
                // preview or the import.
                if (tokens.length < 11) {
                    Log.i("EquiTrace","Skipping line " + line);
                    continue;
                }


                // The skeleton resolved for the device locale; if its pattern starts with M the
                // locale writes month before day, which decides how the date parts are read when
                // the first part is below 2000.
                String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdd");

                String[] dateTokens = null;
                int year = 0;
                int month = -1;
                int day = -1;
                try {
                    // Column 9 holds the date; the dash split is the default, and the slash split
                    // replaces it only when it gives exactly three parts. A field with no
                    // separator gives one part and is read as a bare year, so an empty field fails
                    // parseInt.
                    dateTokens = tokens[9].split("-",-1);
                    String[] dateTokens2 = tokens[9].split("/",-1);
                    if (dateTokens2.length == 3) {
                        dateTokens = dateTokens2;
                    }

                    // Two parts are flagged, and so are four or more, though those still go
                    // through the three-part branch below using the first three.
                    if (dateTokens.length != 1 && dateTokens.length != 3) {
                        parseError = true;
                    }

                    if (dateTokens.length == 1) {
                        // Single token - just a year
                        year = Integer.parseInt(dateTokens[0]);
                    }
                    else if (dateTokens.length >= 3) {
                        // A first part of 2000 or more means year, month, day order, e.g.
                        // 2015-3-21 gives year 2015, month 3, day 21.
                        if (Integer.parseInt(dateTokens[0]) >= 2000) {
                            year = Integer.parseInt(dateTokens[0]);
                            month = Integer.parseInt(dateTokens[1]);
                            day = Integer.parseInt(dateTokens[2]);
                            if (day > 31 || month > 12) {
                                parseError = true;
                            }
                        }
                        else {
                            // Otherwise the order follows the locale: 3/21/15 in a month-first
                            // locale gives month 3 and day 21, while a day-first locale reads
                            // 21/3/15 as day 21 and month 3.
                            if (datePattern.charAt(0) == 'M' ) {
                                month = Integer.parseInt(dateTokens[0]);
                                day   = Integer.parseInt(dateTokens[1]);
                            }
                            else {
                                day   = Integer.parseInt(dateTokens[0]);
                                month = Integer.parseInt(dateTokens[1]);
                            }
                            year  = Integer.parseInt(dateTokens[2]);
                            if (day > 31 || month > 12) {
                                parseError = true;
                            }
                            if (year < 100) {
                                // Assume 19xx if more than 50 or 20xx if 50 or less
                                if (year > 50) {
                                    year += 1900;
                                }
                                else {
                                    year += 2000;
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // Not a date; keep what was parsed but without a year
                    year = 0;
                }

                // Years outside 1900 to the current year are flagged, including the 0 left by an
                // empty or non-numeric date field; the month and day of -1 kept for a bare year
                // are not checked.
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                if ((year < 1900) || (year > currentYear)) {
                    parseError = true;
                }

                // The first column must be exactly 15 characters, and by the check below, digits
                // only.
                if (tokens[0].length() != 15) {
                    parseError = true;
                }

                // The row is flagged only when all six of columns 3, 4, 5, 6, 8 and 10 are empty;
                // one filled cell is enough to pass.
                if ((tokens[3].length() == 0) && (tokens[4].length() == 0) && (tokens[8].length() == 0) &&
                        (tokens[5].length() == 0) && (tokens[6].length() == 0) && (tokens[10].length() == 0)) {
                    parseError = true;
                }

                // The star in each pattern accepts an empty string, so empty columns 1 and 2 pass.
                if (!tokens[0].matches("^[0-9]*$") || !tokens[1].matches("^[0-9]*$") || !tokens[2].matches("^[0-9]*$")) {
                    parseError = true;
                }

                if (Arrays.asList(colours).contains(tokens[3]) || Arrays.asList(colours).contains(tokens[4]) ||
                        Arrays.asList(colours).contains(tokens[5]) || Arrays.asList(colours).contains(tokens[6])) {
                    // Colours in wrong place
                    parseError = true;
                }

                // Only the first letter of column 7 counts, case-insensitively: C and S give S, M
                // and F give M, G gives G, and any other letter flags the row; an empty cell
                // leaves an empty code without a flag.
                String horseSex = "";
                if (tokens[7] != null && tokens[7].length() >= 1) {
                    switch (tokens[7].toUpperCase().charAt(0)) {
                        case 'C':
                            horseSex = "S";
                            break;
                        case 'M':
                            horseSex = "M";
                            break;
                        case 'S':
                            horseSex = "S";
                            break;
                        case 'F':
                            horseSex = "M";
                            break;
                        case 'G':
                            horseSex = "G";
                            break;
                        default:
                            parseError = true;
                            break;
                    }

                }

                // Current Unix time in seconds, passed in the constructor position named dob.
                long dob = (System.currentTimeMillis()/1000L);

                Horse horse = new Horse(tokens[0],tokens[1],tokens[2],tokens[3],tokens[4], year, month, day, tokens[8], horseSex, tokens[5], tokens[6], tokens[10],
                        0, dob, false, "", "", "", 1, 0);

                // Stored on the Horse so the count after reading can check each row.
                horse.setParseError(parseError);

                horseArray.add(horse);
            }
            s.close();
        } catch (Exception  e) {
            // Any failure, such as a missing file or a null path, ends reading early; rows added
            // before it stay in horseArray and are still listed, which is why the message says
            // some rows may be missing.
            Log.i("EquiTrace","Error " + e.getMessage());
            Toast.makeText(this, "Error reading the import file. Some rows may be missing.", Toast.LENGTH_LONG).show();
        }

        ListView lv = findViewById(R.id.list);
        // Flagged rows are counted after reading so a single dialog shows the total.
        for (Horse h: horseArray) {
            if ( h.getParseError()) {
                errorCount++;
            }
        }
        if (errorCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format("There are %d rows in the import that appear to have errors. Please review the highlighted rows.",errorCount));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


        // The adapter is built even when reading failed, showing whatever rows were parsed.
        HorseArrayAdapter adapter = new HorseArrayAdapter(this,R.layout.simple_list_item,horseArray);
        lv.setAdapter(adapter);

    }

    /**
     * Counts rows whose getMicrochip value already finds a record in HorseDB; a chip repeated
     * within the file is counted once per row, and an empty list gives 0.
     */
    public long checkIfHorsesInDB(ArrayList<Horse> horses) {
        HorseDB horseDB = HorseDB.getInstance();
        long countHorsesAlreadyInDB = 0;
        for (Horse horse: horses) {
            if (horseDB.getHorse(horse.getMicrochip()) != null) {
                countHorsesAlreadyInDB++;
            }
        }
        return countHorsesAlreadyInDB;
    }


    /**
     * Asks before importing only when at least one row matches an existing record: Yes imports
     * with overwrite, No closes the dialog and imports nothing, and with no matches the import
     * runs at once without overwrite.
     */
    public void importClicked(View v) {
        long countHorsesAlreadyInDB = checkIfHorsesInDB(horseArray);

        if (countHorsesAlreadyInDB > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(Locale.getDefault() ,getString(R.string.horses_in_import_are_already_present), countHorsesAlreadyInDB));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    importHorses(true);
                }
            });

            builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            importHorses(false);
        }

    }


    /**
     * Rows not in HorseDB get the user's farm code and are added; existing records are updated in
     * place only when overwrite is true and are otherwise skipped and not counted. Flagged rows
     * are imported like any other.
     */
    public void importHorses(Boolean overwrite) {
        int horsesImported = 0;
        HorseDB horseDB = HorseDB.getInstance();
        UserDetails userDetails = UserDetails.getInstance();

        boolean dbChanged = false;

        for (Horse horse: horseArray) {
            Horse horseInDB = horseDB.getHorse(horse.getMicrochip());
            if (horseInDB == null) {
                // Horse not already in database
                horse.setFarm(userDetails.getFarmCode());
                horseDB.addToLocalDB(horse);
                horsesImported++;
            } else  if (overwrite) {
                // Horse already in database, overwrite it with the CSV data
                horseInDB.update(horse);
                horsesImported++;
                dbChanged = true;
            }
        }
        // updateLocalDB runs only when an existing record was changed, since new rows went through
        // addToLocalDB; syncHorses runs every time, even when nothing was imported.
        if (dbChanged) {
            horseDB.updateLocalDB(true);
        }
        horseDB.syncHorses(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(Locale.getDefault(), getString(R.string.horses_imported), horsesImported));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Dismissing the summary closes the screen and always reports RESULT_CANCELED to
                // the caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();

    }
}
