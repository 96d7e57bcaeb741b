/*
 * Models one microchip scan, with location, user, timestamp in seconds, sync flag, optional
 * temperature in Celsius and a horse state, and converts it between forms. The constructors fill
 * different subsets, and the byte-array constructor rebuilds a scan from the pipe-separated text
 * that encryptWithKey produces through the inherited encryption helpers. toJson wraps that
 * encrypted blob in Base64 beside plain microchip, timestamp, temperature and rounded coordinates.
 * Display helpers turn the timestamp and temperature into locale-formatted strings.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Scan extends DataModel {


    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * Ids equal the ordinals, and the decrypting constructor relies on this when it indexes
     * values() with the stored id; keep them in step when adding states.
     */
    public enum HorseState {
        NO_CHANGE(0),
        LEFT_PROPERTY(1),
        RETURNED_TO_PROPERTY(2);

        public int id() {
            return mValue;
        }

        private int mValue;

        HorseState(int value) {
            mValue = value;
        }
    }

    private String microchip;
    private double longitude;
    private double latitude;
    private String user;
    private long scanTS;
    private boolean synced;
    private double temperature;
    private String scannedMicrochip;

    private HorseState horseState;

    /**
     * Uses the microchip itself as the scanned microchip.
     */
    public Scan(String microchip, double longitude, double latitude, String user, long scanTS, boolean synced, double temperature) {
        this(microchip, longitude, latitude, user, scanTS, synced, temperature, microchip);
    }

    public Scan(String microchip, double longitude, double latitude, String user, long scanTS, boolean synced, double temperature, String scannedMicrochip) {
        this.microchip = microchip;
        this.longitude = longitude;
        this.latitude = latitude;
        this.user = user;
        this.scanTS = scanTS;
        this.synced = synced;
        this.temperature = temperature;
        this.horseState = HorseState.NO_CHANGE;
        this.scannedMicrochip = scannedMicrochip;
    }

    /**
     * No position and no temperature are recorded; scannedMicrochip stays null, so
     * getScannedMicrochip falls back to microchip.
     */
    public Scan(String microchip, String user, long scanTS, boolean synced, HorseState horseState) {
        this.microchip = microchip;
        this.longitude = ScannerManager.NO_LOCATION;
        this.latitude = ScannerManager.NO_LOCATION;
        this.user = user;
        this.scanTS = scanTS;
        this.synced = synced;
        this.temperature = 0.0;
        this.horseState = horseState;
    }

    public Scan(String microchip, String user, long scanTS, boolean synced, double temperature, long scanTSNew) {
        this.microchip = microchip;
        //Default to no temperature if an invalid one (100 or more, or NaN)
        //is passed in.
        this.temperature = !(temperature < 100) ? 0.0 : temperature;
        // No position is recorded, and scannedMicrochip stays null, so its getter returns
        // microchip.
        this.longitude = ScannerManager.NO_LOCATION;
        this.latitude = ScannerManager.NO_LOCATION;
        this.horseState = HorseState.NO_CHANGE;
        this.scanTS = scanTS;
        this.synced = synced;
        this.user = user;
    }

    /**
     * Rebuilds a scan from bytes made by encryptWithKey: a null result from decryptData becomes an
     * IOException, and the text needs at least six pipe-separated fields (microchip, longitude,
     * latitude, user, timestamp, state id). Number parsing errors and an out-of-range state id
     * surface as unchecked exceptions.
     */
    public Scan(byte[] encryptedScan, String password) throws IOException {
        String scanDataString = decryptData(password, encryptedScan);
        if (scanDataString == null)
            throw new IOException("Invalid Scan Encryption");

        // The pipe is escaped because a bare | in the regex would split between every character;
        // the split assumes no field contains a pipe.
        String[] scanDataArray = scanDataString.split("\\|");
        if (scanDataArray.length < 6)
            throw new IOException("Invalid Scan data");

        microchip = scanDataArray[0];
        longitude = Double.parseDouble(scanDataArray[1]);
        latitude = Double.parseDouble(scanDataArray[2]);
        user = scanDataArray[3];
        scanTS = Long.parseLong(scanDataArray[4]);
        // A scan decoded from stored data counts as already synced.
        synced = true;
        horseState = HorseState.values()[Integer.parseInt(scanDataArray[5])];
        // Fields seven and eight are optional so shorter records still load; without them
        // temperature stays 0.0 and scannedMicrochip stays null.
        if (scanDataArray.length > 6)
            temperature = Double.parseDouble(scanDataArray[6]);
        if (scanDataArray.length > 7)
            scannedMicrochip = scanDataArray[7];
    }

    public boolean isValidLocation() {

        // Only the upper bound is checked: a coordinate above 360 marks the scan as having no
        // location.
        return longitude <= 360 && latitude <= 360;
    }

    public byte[] encryptWithKey(String closureKey) {
        // Always writes all eight fields in the order the byte-array constructor reads them;
        // Locale.ENGLISH keeps a dot as the decimal separator so Double.parseDouble reads them
        // back, and %f gives six decimals, e.g. -1.5 becomes -1.500000.
        String unEncodedString = String.format(Locale.ENGLISH, "%s|%f|%f|%s|%d|%d|%f|%s", microchip, longitude, latitude, user,
                scanTS, horseState.id(), temperature, getScannedMicrochip());
        return encryptDataWithKey(closureKey, unEncodedString);
    }

    public String scanDate(Context context) {

        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
        // scanTS is in seconds and Date takes milliseconds, so a scanTS of 60 becomes 60000.
        return String.format(Locale.ENGLISH, "%s %s", df.format(new Date(scanTS * 1000)), tf.format(new Date(scanTS * 1000)));
    }

    public String scanDateShort(Context context) {
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        return df.format(new Date(scanTS * 1000));
    }

    /**
     * Same sum as hashCode, timestamp hash plus microchip hash; a null microchip throws
     * NullPointerException.
     */
    public Integer hash() {
        return Long.valueOf(scanTS).hashCode() + microchip.hashCode();
    }

    public String scanLocationAsString() {
        if (!isValidLocation())
            return "GPS: No Location available";
        return String.format(Locale.ENGLISH, "GPS: %+.3f, %+.3f", latitude, longitude);
    }

    public String getMicrochip() {
        return microchip;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getApproxLatitude() {
        // Adding 0.5 and casting rounds positive values to the nearest integer, e.g. 51.6 gives 52
        // and 51.4 gives 51; the cast itself truncates toward zero.
        return (int) (latitude + 0.5);
    }

    public int getApproxLongitude() {
        return (int) (longitude + 0.5);
    }

    public HorseState getHorseState() {
        return horseState;
    }

    public String getUser() {
        return user;
    }

    public long getScanTS() {
        return scanTS;
    }

    public void setScanTS(long scanTS) {
        this.scanTS = scanTS;
    }

    public boolean isSynced() {
        return synced;
    }

    public String getScannedMicrochip() {
        return scannedMicrochip == null ? microchip : scannedMicrochip;
    }

    public void setScannedMicrochip(String scannedMicrochip) {
        this.scannedMicrochip = scannedMicrochip;
    }

    public static String temperatureAsString(double temperature, TempEntry.TempUnits tempUnit) {
        // Values below 0.1, including the 0.0 used for no reading, show as N/A.
        if (temperature < 0.1)
            return "N/A";

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);

        // Stored values are Celsius; for Fahrenheit 37.5 becomes 9 * 37.5 / 5 + 32 = 99.5, then it
        // is formatted with exactly one decimal in the default locale.
        double temp = tempUnit == TempEntry.TempUnits.CELSIUS ? temperature : 9.0 * temperature / 5.0 + 32;

        return nf.format(temp);
    }

    public static String temperatureString(double temperature, TempEntry.TempUnits tempUnit) {
        return String.format("%s%s", temperatureAsString(temperature, tempUnit), tempUnit == TempEntry.TempUnits.CELSIUS ? "°C" : "°F");
    }

    public String temperatureString(TempEntry.TempUnits tempUnit) {
        return temperatureString(temperature, tempUnit);
    }

    /**
     * Unlike scanDate, this uses the JVM default locale's short format instead of the
     * context-based Android format.
     */
    public String getDate() {
        Date scanDate = new Date(scanTS * 1000);
        return DateFormat.getDateInstance(DateFormat.SHORT).format(scanDate);
    }

    public String getTime() {
        Date scanDate = new Date(scanTS * 1000);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(scanDate);
    }

    @Override
    public int hashCode() {
        return microchip.hashCode() + Long.valueOf(scanTS).hashCode();
    }

    public String toJsonString(String closureKey) {
        return toJson(closureKey);
    }

    /**
     * The plain fields carry only rounded coordinates, while the exact ones travel inside the
     * encrypted data field; a JSONException is rethrown unchecked.
     */
    public String toJson(String closureKey) {
        JSONObject json = new JSONObject();

        try {
            json.put("microchip", microchip);
            json.put("scanTS", scanTS);
            json.put("temperature", temperature);
            json.put("latitudeApprox", this.getApproxLatitude());
            json.put("longitudeApprox", this.getApproxLongitude());
            json.put("data", Base64.encodeToString(encryptWithKey(closureKey), Base64.NO_WRAP));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json.toString();
    }
}
