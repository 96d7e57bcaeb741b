package com.melromex.equitrace;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows where a horse was last scanned: one marker at the "latitude" and "longitude" extras,
 * titled with the "label" extra, with the map centred on it.
 */
public class MapsMarkerActivity extends AppCompatActivity {

    private static final float MARKER_ZOOM = 15f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_marker);

        Intent intent = getIntent();
        double latitude = intent.getDoubleExtra("latitude", 0.0);
        double longitude = intent.getDoubleExtra("longitude", 0.0);
        String label = intent.getStringExtra("label");
        if (label == null) {
            label = "";
        }
        setTitle(label);

        MarkerMapView map = findViewById(R.id.map);
        map.addMarker(latitude, longitude, label);
        map.moveCamera(latitude, longitude, MARKER_ZOOM);
    }
}
