/*
 * Shows one horse's details, chosen by the "microchip" intent extra, above a list of that horse's
 * scans, and can share the scans as a CSV file through an ACTION_SEND intent. The scan database is
 * first set to the horse with initializeForHorse, then getScans(40) fills the list. Both goHome
 * and newScanPressed return to MainActivity with the NoSplash extra set.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class AllScansActivity extends AppCompatActivity {
    private Horse horse;
    private List<Scan> scans;

    public static final int NEW_SCAN = 1717;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_scans);

        String microchip = getIntent().getStringExtra("microchip");

        // The result is read without a check below, so the microchip must belong to a stored
        // horse.
        horse = HorseDB.getInstance().getHorse(microchip);

        TextView name = findViewById(R.id.HorseName);
        name.setText(horse.getName());

        TextView parents = findViewById(R.id.HorseParents);
        // A sire "A" and a dam "B" show as "A x B"; the English locale keeps the formatting fixed.
        parents.setText(String.format(Locale.ENGLISH, "%s x %s", horse.getSire(), horse.getDam()));

        TextView year = findViewById(R.id.HorseYear);
        year.setText(String.valueOf(horse.getYear()));

        TextView colour = findViewById(R.id.HorseColour);
        colour.setText(horse.getColour());

        TextView sex = findViewById(R.id.HorseSex);
        sex.setText(horse.sexAsString());

        ScanDB scanDB = ScanDB.getInstance();
        // The database is pointed at this horse before getScans, so the list holds this horse's
        // scans.
        scanDB.initializeForHorse(microchip);
        scans = scanDB.getScans(40);

        ScansArrayAdapter adapter = new ScansArrayAdapter(this, R.layout.matching_horse_item, scans);
        ListView scanList = findViewById(R.id.scanList);
        scanList.setAdapter(adapter);

        Button doneButton = findViewById(R.id.home_button);
        doneButton.setOnClickListener(view -> goHome());
    }

    private void goHome() {
        Intent main = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity and finishes the activities above it
        // instead of stacking a new copy.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.putExtra("NoSplash", true);
        startActivity(main);
    }

    public void newScanPressed(View view) {
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.putExtra("NoSplash", true);
        startActivity(main);
    }

    public void emailScansPressed(View view) {
        File file = ScanDB.getInstance().saveAsCsvFile(this);
        // A null file means no CSV was produced, so nothing is shared.
        if (file == null) {
            return;
        }
        // The file goes out as a FileProvider content URI under this authority; the read and write
        // grants below let the receiving app open it.
        Uri uri = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", file);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.horse_scans));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.attached_is_the_csv_file_of_horse_scans));
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setType("text/html");
        startActivity(emailIntent);
    }
}
