package com.melromex.equitrace;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Turns microchip reads into Scan and TempEntry records stamped with the user, the time and the
 * phone's location, which it follows while MainActivity is in front. In demo mode it also plays
 * the reader.
 */
public class ScannerManager implements LocationListener {
    private static final String TAG = "ScannerManager";

    /**
     * MainActivity's onRequestPermissionsResult handles this code (its
     * MY_PERMISSION_ACCESS_COURSE_LOCATION).
     */
    public static final int LOCATION_PERMISSION_REQUEST = 11;

    /**
     * Scan.isValidLocation accepts coordinates up to 360, so this marks a scan taken without a
     * location.
     */
    public static final double NO_LOCATION = 999.0;

    /**
     * Updates at most once a minute or every 100 m.
     */
    private static final long MIN_UPDATE_MS = 60 * 1000;
    private static final float MIN_UPDATE_METRES = 100f;

    /**
     * The demo reader reads the two demo horses in turn, then a chip no horse has, so the demo
     * shows both a known horse and the add-horse screen.
     */
    private static final String[] DEMO_MICROCHIPS = {"985121045296938", "985121045296937", "985121045296939"};

    private static ScannerManager instance;

    private Location location;
    private LocationManager locationManager;
    private boolean listening = false;
    private int demoScanCount = 0;

    private ScannerManager() {
    }

    public static synchronized ScannerManager getInstance() {
        if (instance == null) {
            instance = new ScannerManager();
        }
        return instance;
    }

    /**
     * Follows the location while the activity is in front. Without permission it asks once
     * (request LOCATION_PERMISSION_REQUEST) unless the user refused before; the activity calls
     * again when it is granted.
     */
    public void startLocationManager(Activity activity) {
        boolean fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!fine && !coarse) {
            if (!UserDetails.getInstance().isDeniedLocation(activity)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
            return;
        }

        if (listening) {
            return;
        }
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (LocationManager.GPS_PROVIDER.equals(provider) && !fine) {
                    continue;
                }
                if (locationManager.getAllProviders().contains(provider)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (isBetter(last)) {
                        location = last;
                    }
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_MS, MIN_UPDATE_METRES, this, Looper.getMainLooper());
                    listening = true;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.i(TAG, "Location updates unavailable: " + e.getMessage());
        }
    }

    /**
     * Stops following the location; the last one found is kept.
     */
    public void stopLocationManager(Activity activity) {
        if (locationManager != null && listening) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.i(TAG, "Remove location updates: " + e.getMessage());
            }
        }
        listening = false;
    }

    @Override
    public void onLocationChanged(@NonNull Location newLocation) {
        if (isBetter(newLocation)) {
            location = newLocation;
        }
    }

    /**
     * A newer fix replaces the current one; a fix of the same age only when it is more accurate.
     */
    private boolean isBetter(Location candidate) {
        if (candidate == null) {
            return false;
        }
        if (location == null) {
            return true;
        }
        if (candidate.getTime() > location.getTime()) {
            return true;
        }
        return candidate.getTime() == location.getTime() && candidate.getAccuracy() < location.getAccuracy();
    }

    public boolean validLocationSet() {
        return location != null;
    }

    /**
     * Latitude rounded to two decimals (about 1 km) for records that leave the farm; 0 when no
     * location is known (the HISA export sends 0,0 for "no location").
     */
    public double privacyLatitude() {
        return location == null ? 0.0 : roundForPrivacy(location.getLatitude());
    }

    public double privacyLongitude() {
        return location == null ? 0.0 : roundForPrivacy(location.getLongitude());
    }

    private static double roundForPrivacy(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * A scan taken now by the current user at the current location. temperature is Celsius, 0 for
     * none; scannedMicrochip is the reader's text when the horse is stored under another chip.
     */
    public Scan createScan(String microchip, double temperature, String scannedMicrochip) {
        long now = System.currentTimeMillis() / 1000L;
        double longitude = location == null ? NO_LOCATION : location.getLongitude();
        double latitude = location == null ? NO_LOCATION : location.getLatitude();
        return new Scan(microchip, longitude, latitude, UserDetails.getInstance().getName(), now, false,
                temperature, scannedMicrochip);
    }

    /**
     * A reader temperature (Celsius) taken now by the current user, in local time. The scanned chip
     * text is not part of a temperature record.
     */
    public TempEntry createTempEntry(String microchip, double temperature, String scannedMicrochip) {
        long now = System.currentTimeMillis() / 1000L;
        return new TempEntry(microchip, UserDetails.getInstance().getName(), now, false, temperature,
                TempEntry.TempUnits.CELSIUS, now, false, ScanDB.localHourFromTS(now), ScanDB.localTimezone(),
                now, "", 0, "");
    }

    /**
     * The demo reader: each call reads the next demo chip with the next demo temperature.
     */
    public Scan readScanner() {
        String microchip = DEMO_MICROCHIPS[demoScanCount % DEMO_MICROCHIPS.length];
        double temperature = DemoTemperatures.temperature(demoScanCount % DemoTemperatures.temperatures.length);
        demoScanCount++;
        return createScan(microchip, temperature, microchip);
    }
}
