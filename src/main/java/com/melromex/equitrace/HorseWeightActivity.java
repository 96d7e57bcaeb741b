package com.melromex.equitrace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists one horse's weights (newest first) and lets the user add, edit or delete them. Weights
 * are stored in kg; the list shows them in the user's chosen units.
 */
public class HorseWeightActivity extends AppCompatActivity {

    /**
     * Called by the list rows when a weight's edit button is pressed. index is the position in
     * the backing list (oldest first), not the screen position.
     */
    public interface EditWeightCallback {
        void editWeight(Weight weight, int index);
    }

    private String microchip;
    private Horse horse;
    private UserDetails userDetails;
    private ArrayList<Weight> weights = new ArrayList<>();
    private WeightListArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horse_weight);

        microchip = getIntent().getStringExtra("microchip");
        horse = HorseDB.getInstance().getHorse(microchip);
        userDetails = UserDetails.getInstance();

        // User types 2 and 5 get no email button, as on the temperature screen.
        if (userDetails.getUserType() == User.LEVEL_1 || userDetails.getUserType() == User.VIEW_ONLY) {
            findViewById(R.id.emailWeights).setVisibility(View.GONE);
        }

        ListView listView = findViewById(R.id.weightList);
        adapter = new WeightListArrayAdapter(this, weights, userDetails.getWeightUnits(), getEditWeightCallback());
        listView.setAdapter(adapter);

        // A null weight and row -1 mean a new entry rather than an edit.
        findViewById(R.id.add_weight_button).setOnClickListener(view -> openWeightDialog(null, -1));
        findViewById(R.id.emailWeights).setOnClickListener(this::emailWeightListPressed);
        // The list and header are filled in onResume.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up ids and changes written by a sync that finished while this screen was away.
        reloadScreen();
    }

    /**
     * Reads the horse's weights from the database and shows them in the user's units. The
     * adapter wants the list oldest first and shows it reversed.
     */
    private void reloadScreen() {
        Weight.WeightUnits units = userDetails.getWeightUnits();
        weights = loadWeights(units);
        adapter.updateWeightsList(weights, units);
        setTextFields(units);
    }

    private ArrayList<Weight> loadWeights(Weight.WeightUnits units) {
        WeightDB weightDB = WeightDB.getInstance();
        weightDB.initializeForHorse(microchip);
        // initializeForHorse loads every weight newest first and in kg.
        List<Weight> newestFirst = weightDB.getWeights(Integer.MAX_VALUE);
        ArrayList<Weight> oldestFirst = new ArrayList<>(newestFirst.size());
        for (int i = newestFirst.size() - 1; i >= 0; i--) {
            Weight w = newestFirst.get(i);
            w.changeUnits(units);
            oldestFirst.add(w);
        }
        return oldestFirst;
    }

    private void setTextFields(Weight.WeightUnits units) {
        TextView microchipText = findViewById(R.id.MicrochipText);
        microchipText.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.microchip), microchip));
        TextView horseName = findViewById(R.id.HorseName);
        horseName.setText(horse != null ? horse.getName() : "");
        TextView recentWeight = findViewById(R.id.HorseRecentWeight);
        Weight mostRecent = WeightDB.getInstance().mostRecentWeightForHorse(microchip, units);
        if (mostRecent != null) {
            recentWeight.setText(String.format(Locale.getDefault(), getString(R.string.most_recent_weight_x),
                    mostRecent.weightString(units)));
        } else {
            recentWeight.setText(R.string.no_weights_recorded);
        }
    }

    private EditWeightCallback getEditWeightCallback() {
        return (weight, index) -> openWeightDialog(weight, index);
    }

    /**
     * Opens the add/edit dialog, widened to full width after it is shown.
     */
    private void openWeightDialog(final Weight w, final int rowNo) {
        EditWeightDialog weightDialog = new EditWeightDialog(HorseWeightActivity.this, w, getWeightChangedCallback(), rowNo, userDetails.getWeightUnits());
        weightDialog.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(weightDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        weightDialog.show();
        weightDialog.getWindow().setAttributes(lp);
    }

    private EditWeightDialog.WeightChangedCallback getWeightChangedCallback() {
        return new EditWeightDialog.WeightChangedCallback() {
            @Override
            public void addWeight(long timeInSeconds, Double weight) {
                // The dialog stores the unit choice for new entries in the user settings, so the
                // entered number is read in those units and stored in kg.
                Weight.WeightUnits units = UserDetails.getInstance().getWeightUnits();
                double kgWeight = (units == Weight.WeightUnits.LBS) ? weight / 2.20462 : weight;
                long now = System.currentTimeMillis() / 1000L;
                Weight newWeight = new Weight(microchip, UserDetails.getInstance().getName(), timeInSeconds,
                        false, kgWeight, 0, Weight.WeightUnits.KGS, now);
                WeightDB weightDB = WeightDB.getInstance();
                weightDB.addNewWeightToLocalDB(HorseWeightActivity.this, newWeight);
                weightDB.syncWeights();
                reloadScreen();
            }

            @Override
            public void saveWeight(Weight w, int position) {
                // The dialog has already applied the new value, time, units and any deletion.
                w.setSynced(false);
                w.setUpdatedTS(System.currentTimeMillis() / 1000L);
                WeightDB weightDB = WeightDB.getInstance();
                weightDB.updateLocalDB(HorseWeightActivity.this, w);
                weightDB.syncWeights();
                reloadScreen();
            }

            @Override
            public void cancelWeight() {
                // Undo any unit conversion the dialog made on a listed weight.
                reloadScreen();
            }
        };
    }

    /**
     * Writes the horse's weights to a CSV in the cache and shares it through FileProvider.
     */
    public void emailWeightListPressed(View view) {
        WeightDB weightDB = WeightDB.getInstance();
        weightDB.initializeForHorse(microchip);
        File weightsCSV = weightDB.saveAsCsvFile(this);
        if (weightsCSV == null) {
            return;
        }

        String horseName = horse != null ? horse.getName() : microchip;
        Uri uri = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", weightsCSV);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.name_weight_list), horseName));
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.weight_recordings_from_name), horseName));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("text/html");
        startActivity(sendIntent);
    }
}
