/*
 * Stand-in for the SureSense microchip reader's SDK (the scanner device's SDK that
 * com.melromex.scannersdk.BLEScanService uses), written from BLEScanService's calls. The real SDK
 * is not served by any registry. This stand-in defines its own GATT profile and its own packet
 * layout (below); it is not the vendor's wire format.
 *
 * To feed a chip into the running app (tests, the start command):
 *     SureSense.feedMicrochip("985121045296938");            // no temperature
 *     SureSense.feedMicrochip("985121045296938", 38.2);      // with a temperature in °C
 * The reading is handed, as the reader's notification on SURESENSE_READ, to the GATT callback of
 * ScanService's BLEScanService, so it goes through BLEScanService's own SureSense path (decode,
 * age check, echo, usage record) and then ScanService to the screen in front. Call it on the main
 * thread (a Robolectric test's thread); the screen is called before it returns.
 */
package com.melromex.scannersdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class SureSense {
    private static final String TAG = "SureSense";

    /**
     * The reader's GATT profile: one service holding the live read, the buffered (stored) read,
     * the configuration and the control byte.
     */
    public static final UUID SURESENSE_WAVES_PROFILE = UUID.fromString("5e5e0000-5a5e-4d1c-9f00-5c0ffee00000");
    public static final UUID SURESENSE_READ = UUID.fromString("5e5e0001-5a5e-4d1c-9f00-5c0ffee00000");
    public static final UUID SURESENSE_BUFFERED_READ = UUID.fromString("5e5e0002-5a5e-4d1c-9f00-5c0ffee00000");
    public static final UUID SURESENSE_CONFIG = UUID.fromString("5e5e0003-5a5e-4d1c-9f00-5c0ffee00000");
    public static final UUID SURESENSE_CONTROL_BYTE = UUID.fromString("5e5e0004-5a5e-4d1c-9f00-5c0ffee00000");

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Serial number the stand-in reader reports in its configuration.
     */
    public static final String STAND_IN_SERIAL = "SS-STANDIN-0001";

    /*
     * Scan packet (notification value of SURESENSE_READ / SURESENSE_BUFFERED_READ):
     *   [0]      flags, bit 0 set when a temperature is present
     *   [1..4]   time of the read, seconds since 1970 UTC, unsigned big-endian
     *   [5..6]   temperature in tenths of a degree Celsius, signed big-endian (0 when absent)
     *   [7]      length n of the microchip text
     *   [8..8+n) microchip, ASCII
     * Configuration (value of SURESENSE_CONFIG):
     *   [0]      configuration version (1)
     *   [1..]    serial number, ASCII
     */
    private static final int FLAG_TEMPERATURE = 0x01;
    private static final int HEADER_LENGTH = 8;

    private String serialNumber;
    private long lastScanTimestamp;

    public SureSense() {
    }

    /**
     * Takes the reader's configuration, which carries its serial number.
     */
    public void setConfig(byte[] config) {
        if (config == null || config.length < 2) {
            return;
        }
        serialNumber = new String(config, 1, config.length - 1, StandardCharsets.US_ASCII).trim();
    }

    /**
     * Null until the configuration has been read.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The microchip text of a scan packet, or "" when the packet is malformed.
     */
    public String getMicrochipString(byte[] packet) {
        if (!isValidPacket(packet)) {
            return "";
        }
        int length = packet[7] & 0xFF;
        return new String(packet, HEADER_LENGTH, length, StandardCharsets.US_ASCII);
    }

    /**
     * Seconds between the read and now. A malformed packet counts as too old to act on.
     */
    public long ageOfScanInSeconds(byte[] packet) {
        if (!isValidPacket(packet)) {
            return Long.MAX_VALUE;
        }
        long age = System.currentTimeMillis() / 1000L - readTimeSeconds(packet);
        return Math.max(0, age);
    }

    /**
     * The temperature as the reader shows it, e.g. "38.2°C", or null when the read has none.
     */
    public String getTemperature(byte[] packet) {
        if (!isValidPacket(packet) || (packet[0] & FLAG_TEMPERATURE) == 0) {
            return null;
        }
        int tenths = (short) (((packet[5] & 0xFF) << 8) | (packet[6] & 0xFF));
        return String.format(Locale.ENGLISH, "%.1f°C", tenths / 10.0);
    }

    /**
     * The time of the read in milliseconds, remembered as the latest live read.
     */
    public long timestampOfScan(byte[] packet) {
        if (!isValidPacket(packet)) {
            return 0;
        }
        lastScanTimestamp = readTimeSeconds(packet) * 1000L;
        return lastScanTimestamp;
    }

    public long getLastScanTimestamp() {
        return lastScanTimestamp;
    }

    private static boolean isValidPacket(byte[] packet) {
        return packet != null && packet.length >= HEADER_LENGTH
                && packet.length >= HEADER_LENGTH + (packet[7] & 0xFF);
    }

    private static long readTimeSeconds(byte[] packet) {
        return ((long) (packet[1] & 0xFF) << 24) | ((packet[2] & 0xFF) << 16)
                | ((packet[3] & 0xFF) << 8) | (packet[4] & 0xFF);
    }

    // ---------------------------------------------------------------------------------------
    // The stand-in device: what the reader itself would send.
    // ---------------------------------------------------------------------------------------

    /**
     * A scan packet as the reader sends it, read at readTimeMillis. temperatureCelsius may be null.
     */
    public static byte[] scanPacket(String microchip, Double temperatureCelsius, long readTimeMillis) {
        byte[] chip = microchip.trim().getBytes(StandardCharsets.US_ASCII);
        if (chip.length > 255) {
            throw new IllegalArgumentException("Microchip too long");
        }
        byte[] packet = new byte[HEADER_LENGTH + chip.length];
        long seconds = readTimeMillis / 1000L;
        packet[0] = (byte) (temperatureCelsius != null ? FLAG_TEMPERATURE : 0);
        packet[1] = (byte) (seconds >>> 24);
        packet[2] = (byte) (seconds >>> 16);
        packet[3] = (byte) (seconds >>> 8);
        packet[4] = (byte) seconds;
        int tenths = temperatureCelsius != null ? (int) Math.round(temperatureCelsius * 10.0) : 0;
        packet[5] = (byte) (tenths >> 8);
        packet[6] = (byte) tenths;
        packet[7] = (byte) chip.length;
        System.arraycopy(chip, 0, packet, HEADER_LENGTH, chip.length);
        return packet;
    }

    /**
     * The reader's configuration value, carrying serialNumber.
     */
    public static byte[] configValue(String serialNumber) {
        byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
        byte[] config = new byte[serial.length + 1];
        config[0] = 1;
        System.arraycopy(serial, 0, config, 1, serial.length);
        return config;
    }

    /**
     * The GATT service the reader offers, for a test that drives BLEScanService through a
     * simulated Bluetooth stack (e.g. Robolectric's ShadowBluetoothGatt.addDiscoverableService).
     */
    public static BluetoothGattService createGattService() {
        BluetoothGattService service = new BluetoothGattService(SURESENSE_WAVES_PROFILE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notifyingCharacteristic(SURESENSE_READ));
        service.addCharacteristic(notifyingCharacteristic(SURESENSE_BUFFERED_READ));
        BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(SURESENSE_CONFIG,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        config.setValue(configValue(STAND_IN_SERIAL));
        service.addCharacteristic(config);
        service.addCharacteristic(notifyingCharacteristic(SURESENSE_CONTROL_BYTE));
        return service;
    }

    private static BluetoothGattCharacteristic notifyingCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /**
     * Reads a chip with no temperature. See the file comment.
     */
    public static void feedMicrochip(String microchip) {
        feedMicrochip(microchip, null);
    }

    /**
     * Reads a chip (digits) with a temperature in °C (or null) on the stand-in reader and sends it
     * to the app. The first feed also links the reader: ScanService is told it is connected, as
     * BLEScanService does on connection, and the reader's configuration (serial number) is read.
     */
    public static void feedMicrochip(String microchip, Double temperatureCelsius) {
        ScanService service = ScanService.getInstance(null);
        BLEScanService ble = service.bleLink();
        BluetoothGattCallback callback = gattCallbackOf(ble);

        if (!service.isConnected()) {
            service.updateConnectionState(ScanService.STATE_CONNECTED);
            service.updateConnectionState(ScanService.STATE_READY);
            BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(SURESENSE_CONFIG,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            config.setValue(configValue(STAND_IN_SERIAL));
            callback.onCharacteristicRead(null, config, BluetoothGatt.GATT_SUCCESS);
        }

        BluetoothGattCharacteristic read = notifyingCharacteristic(SURESENSE_READ);
        read.setValue(scanPacket(microchip, temperatureCelsius, System.currentTimeMillis()));
        Log.i(TAG, "Stand-in reader sends " + microchip);
        callback.onCharacteristicChanged(null, read);
    }

    /**
     * The stand-in has no radio. It reaches BLEScanService the way the Bluetooth stack would: by
     * calling the GATT callback BLEScanService hands to connectGatt.
     */
    private static BluetoothGattCallback gattCallbackOf(BLEScanService ble) {
        for (Field field : BLEScanService.class.getDeclaredFields()) {
            if (BluetoothGattCallback.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return (BluetoothGattCallback) field.get(ble);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("BLEScanService GATT callback not reachable", e);
                }
            }
        }
        throw new IllegalStateException("BLEScanService has no GATT callback");
    }
}
