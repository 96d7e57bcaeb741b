/*
 * STAND-IN FOR THE MAP RENDERER.
 *
 * This view stands in for a map view (such as Google Maps' MapView with its markers and camera).
 * It draws no map: it lists each marker's title and coordinates, and where the camera is centred,
 * as plain text.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MarkerMapView extends LinearLayout {

    private final TextView cameraTextView;
    private final List<String> markerTitles = new ArrayList<>();

    public MarkerMapView(Context context) {
        this(context, null);
    }

    public MarkerMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        cameraTextView = new TextView(context);
        addView(cameraTextView);
    }

    /**
     * Adds a marker, shown as its title followed by its latitude and longitude.
     */
    public void addMarker(double latitude, double longitude, String title) {
        markerTitles.add(title);
        TextView marker = new TextView(getContext());
        marker.setText(String.format(Locale.ENGLISH, "%s\n%.6f, %.6f", title, latitude, longitude));
        addView(marker);
    }

    /**
     * Centres the (absent) map on a point at a zoom level.
     */
    public void moveCamera(double latitude, double longitude, float zoom) {
        cameraTextView.setText(String.format(Locale.ENGLISH, "Centre %.6f, %.6f (zoom %.0f)", latitude, longitude, zoom));
    }

    public List<String> getMarkerTitles() {
        return markerTitles;
    }
}
