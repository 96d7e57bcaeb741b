/*
 * Finds a Halo+ or SureSense reader over Bluetooth LE, connects to it over GATT and turns its
 * reads and notifications into microchip strings passed to the owning ScanService. scanLeDevice
 * starts a 40-second scan whose results go to mScanCallback; a name match stops the scan and calls
 * connectGatt with mGattCallback, which discovers services, subscribes to notifications and issues
 * reads. Every read result, write completion and notification arrives in mGattCallback, which
 * filters repeated chips, maps Halo strings and forwards scans through scanService. Follow-up GATT
 * requests are posted on mHandler with short delays, and mBluetoothGatt is the shared connection
 * that close() clears and that each delayed GATT task checks for null before use.
 */
package com.melromex.scannersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLEScanService {
    private static final String TAG = "ScannerSDK";

    /**
     * Time in milliseconds a scan runs before the timeout posted by scanLeDevice stops it and
     * reports that no device was found: 40000 ms is 40 s.
     */
    private final static long SCAN_PERIOD = 40000;
    /**
     * Window within which a repeat of the same Halo microchip string is suppressed; both Halo scan
     * paths in mGattCallback compare against it, and it is measured from the last forwarded scan,
     * not the last received one.
     */
    private static long SCANNER_REPEAT_TIME = (60 * 1000); //60 seconds

    public static final String HALO = "Halo+";

    /**
     * Service and characteristic UUIDs matched in onServicesDiscovered and in the read and change
     * callbacks; every comparison tests compareTo for zero, so only exact UUIDs match.
     */
    private UUID scanServiceUUID = UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
    private UUID batteryServiceUUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private UUID haloDeviceServiceUUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private UUID scanCharacteristcUUID = UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
    private UUID batteryCharacteristcUUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that enableNotificationOnDescriptor writes ENABLE_NOTIFICATION_VALUE to after
     * turning on local notification for a characteristic.
     */
    private UUID clientCharacteristicUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private UUID haloSerialNumberCharacteristcUUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    public static final String SURESENSE = "SureSense Pro";
    public static final String SURESENSE_ALT = "Handheld Reader";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private boolean mScanning = false;
    /**
     * Set by mScanCallback when it picks a device: true for a SureSense name, false for Halo+;
     * onServicesDiscovered uses it to report a disconnect when a SureSense-named device lacks the
     * SureSense profile.
     */
    private boolean sureSenseDevice;
    /**
     * True from disconnect() until close() runs from the disconnected callback, so
     * isCloseInProgress reports a disconnect that has been asked for but has not yet finished.
     */
    private boolean closeInProgress = false;
    /**
     * Time and text of the last Halo microchip string forwarded to the client, shared by the read
     * and notify paths for duplicate suppression; a null string means nothing has been forwarded
     * yet.
     */
    private long previousScanTimestamp = 0;
    private String previousScanString = null;
    /**
     * Handler on the looper of the thread that builds this object; it runs the scan timeout and
     * every delayed write, read retry and notification setup, so those tasks run one at a time and
     * a sleep inside one delays the rest.
     */
    private Handler mHandler = new Handler();
    private String serialNumber;
    private SureSense sureSense;
    /**
     * Whether the 0xFE write that follows the first successful control-byte write has already been
     * sent; reset to false each time the SureSense profile is discovered.
     */
    private Boolean sureSenseDumpUnSyncedStarted;
    private ScanService scanService;

    public void setDelegate(ScanServiceListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Optional listener; calls on it, and the connection-state updates in onConnectionStateChange,
     * are skipped while it is null.
     */
    private ScanServiceListener delegate;

    private Context context;

    /**
     * Stores the adapter and the owning ScanService and creates the SureSense helper that parses
     * that device's values; nothing scans or connects until scanLeDevice(true) is called.
     */
    public BLEScanService(BluetoothAdapter bluetoothAdapter,final ScanService service) {
        mBluetoothAdapter = bluetoothAdapter;
        sureSense = new SureSense();
        scanService = service;
    }

    /**
     * Builds one filter with no criteria, so the scanner reports every advertising device and the
     * name matching happens in mScanCallback.
     */
    private List<ScanFilter> getScanFilters() {
        ScanFilter scanFilter = new ScanFilter.Builder()
                .build();

        return Arrays.asList(scanFilter);
    }

    /**
     * Starts or stops the LE scan. Starting schedules a timeout tagged with mScanCallback as its
     * token, so stopping can cancel just that timeout through removeCallbacksAndMessages; a device
     * found before 40 s therefore never triggers notifyDeviceNotFound.
     */
    public void scanLeDevice(final boolean enable) {
        final BluetoothLeScanner bluetoothLeScanner =
                mBluetoothAdapter.getBluetoothLeScanner();

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Runs only if scanLeDevice(false) has not removed it first; it clears
                    // mScanning so late results are ignored, then stops the scan and reports that
                    // no device was found.
                    try {
                        mScanning = false;
                        bluetoothLeScanner.stopScan(mScanCallback);
                        if (delegate != null) {
                            delegate.notifyDeviceNotFound();
                        }
                    } catch (IllegalStateException ex) {
                        //Bluetooth not available - not important
                    }

                }
            }, mScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);

            // Set before startScan so results delivered straight after starting pass the mScanning
            // check in onScanResult.
            mScanning = true;
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            // CALLBACK_TYPE_ALL_MATCHES delivers a result for each advertisement seen rather than
            // only the first, so a device can be matched on any of its reports.
            scanSettingsBuilder.setCallbackType( ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            bluetoothLeScanner.startScan(getScanFilters(), scanSettingsBuilder.build(), mScanCallback);
        } else {
            mScanning = false;
            // Cancels the pending timeout so no not-found report follows a deliberate stop.
            mHandler.removeCallbacksAndMessages(mScanCallback);
            bluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();

            Log.i("EquiTrace", "Found device ["+ device.getName()+"] "+device.getAddress());
            // Results already queued when the scan stopped can still arrive; this drops them so a
            // second matching report does not open a second connection.
            if (!mScanning) {
                return;
            }


            // Names match case-insensitively but in full, so a device named "HALO+" matches while
            // "Halo+ 2" does not. Stopping the scan first also cancels the timeout before the
            // connection is opened.
            if (device.getName() != null && HALO.compareToIgnoreCase(device.getName()) == 0) {
                //Device found - stop scanning
                scanLeDevice(false);
                sureSenseDevice = false;

                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }

            // Either SureSense name counts as a SureSense device; the flag set here decides
            // whether onServicesDiscovered must find the SureSense profile.
            if (device.getName() != null && (SURESENSE.compareToIgnoreCase(device.getName()) == 0 ||
                                             SURESENSE_ALT.compareToIgnoreCase(device.getName()) == 0)) {
                //Device found - stop scanning
                scanLeDevice(false);
                sureSenseDevice = true;

                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }
        }

        // Batch results and scan failures are only logged; no device is connected from these paths
        // and a failed scan does not call the delegate.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.i("ScannerSDK","Batch Scan results");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.i("ScannerSDK","Failed");
        }
    };

    // Scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    //Device found

                    if (device.getName() != null) {
                        Log.i("EquiTrace", "Found device ["+ device.getName() + "] " + device.getAddress());
                    }

                    if (device.getName() != null && HALO.compareToIgnoreCase(device.getName()) == 0) {
                        scanLeDevice(false); //stop scanning
                        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
                    }

                    if (device.getName() != null && SURESENSE.compareToIgnoreCase(device.getName()) == 0) {
                        scanLeDevice(false); //stop scanning
                        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
                    }
                }
            };

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // On connect, the 3 s wait runs on the GATT callback thread before
                    // discoverServices; state 2 is reported before the wait and state 3 after the
                    // request, each only when a delegate is set.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connected to GATT server.");
                        //Discover services
                        if (delegate != null) {
                            scanService.updateConnectionState(2);
                        }
                        try {
                            Thread.sleep(3000);

                            // Uses the stored mBluetoothGatt rather than the gatt argument; the
                            // discovered services arrive later in onServicesDiscovered.
                            mBluetoothGatt.discoverServices();
                            if (delegate != null) {
                                scanService.updateConnectionState(3);
                            }

                        } catch (InterruptedException e) {

                        }

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // close() releases and nulls mBluetoothGatt and clears closeInProgress
                        // before the client is notified, so delayed tasks still queued on mHandler
                        // find null and skip their GATT calls.
                        Log.i(TAG, "Disconnected from GATT server.");
                        close();
                        scanService.notifyClientDisconnected();
                    }
                }

                @Override
                // New services discovered - need to check them out
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Walks each discovered service once and starts the work for its
                    // characteristics: notification setups and reads are sent or queued one by
                    // one, and their results come back later through onCharacteristicRead,
                    // onCharacteristicChanged and onCharacteristicWrite. A failed discovery status
                    // is only logged.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        try {
                            Thread.sleep(500);

                            Log.i(TAG, "Services discovered " + mBluetoothGatt.getServices().size());

                            boolean sureSenseProfileDiscovered = false;
                            //Loop through services looking for micro-chip scan service
                            for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                                if (gattService.getUuid().compareTo(scanServiceUUID) == 0) {
                                    //scan service found
                                    Log.i(TAG, "Scan Bluetooth Service discovered "+gattService.getUuid());

                                    List<BluetoothGattCharacteristic> charArray = gattService.getCharacteristics();
                                    for (BluetoothGattCharacteristic chars : charArray) {
                                        if (scanCharacteristcUUID.compareTo(chars.getUuid()) == 0) {
                                            // Subscribes to the Halo scan characteristic; each
                                            // chip read then arrives in onCharacteristicChanged.
                                            enableNotificationOnDescriptor(chars);
                                        }
                                    }
                                } else if (gattService.getUuid().compareTo(batteryServiceUUID) == 0) {
                                    Log.i(TAG, "Battery Bluetooth Service discovered "+gattService.getUuid());

                                    List<BluetoothGattCharacteristic> charArray = gattService.getCharacteristics();
                                    for (BluetoothGattCharacteristic chars : charArray) {

                                        if (batteryCharacteristcUUID.compareTo(chars.getUuid()) == 0) {
                                            Log.i(TAG, "Characteristic " + chars.getUuid().toString());
                                            // Reads at once rather than through mHandler; if the
                                            // stack refuses the request, readCharacteristic
                                            // retries it once after 200 ms.
                                            readCharacteristic(chars);
                                        }
                                    }
                                } else if (gattService.getUuid().compareTo(haloDeviceServiceUUID) == 0) {
                                    //device service found

                                    List<BluetoothGattCharacteristic> charArray = gattService.getCharacteristics();
                                    for (BluetoothGattCharacteristic chars : charArray) {

                                        if (haloSerialNumberCharacteristcUUID.compareTo(chars.getUuid()) == 0) {

                                            // The decoded value becomes serialNumber, which
                                            // returnScanString passes to recordUsage; a Halo scan
                                            // forwarded before this read completes is recorded
                                            // with a null serial.
                                            readCharacteristic(chars);
                                        }
                                    }
                                } else if (gattService.getUuid().compareTo(SureSense.SURESENSE_WAVES_PROFILE) == 0) {
                                    //scan service found
                                    sureSenseProfileDiscovered = true;
                                    Log.i(TAG, "Suresense Waves profile discovered "+gattService.getUuid());

                                    // Cleared on each discovery so that the first successful
                                    // control-byte write on this connection sends the 0xFE command
                                    // from onCharacteristicWrite.
                                    sureSenseDumpUnSyncedStarted = false;

                                    List<BluetoothGattCharacteristic> charArray = gattService.getCharacteristics();
                                    for (final BluetoothGattCharacteristic chars : charArray) {
                                        Log.i(TAG, "Checking characteristic "+chars.getUuid());
                                        if (SureSense.SURESENSE_READ.compareTo(chars.getUuid()) == 0) {
                                            Log.i(TAG, "Suresense read Characteristic");

                                            // Both SureSense read characteristics are subscribed;
                                            // live and buffered scans are told apart later only by
                                            // their UUID in onCharacteristicChanged.
                                            enableNotificationOnDescriptor(chars);

                                        } else if (SureSense.SURESENSE_BUFFERED_READ.compareTo(chars.getUuid()) == 0) {
                                            Log.i(TAG, "Suresense buffered read Characteristic");

                                            enableNotificationOnDescriptor(chars);

                                        } else if (SureSense.SURESENSE_CONFIG.compareTo(chars.getUuid()) == 0) {
                                            Log.i(TAG, "Found Suresense config");

                                            // The returned value is passed to sureSense.setConfig
                                            // in onCharacteristicRead.
                                            readCharacteristic(chars);

                                        } else if (SureSense.SURESENSE_CONTROL_BYTE.compareTo(chars.getUuid()) == 0) {
                                            Log.i(TAG, "Found Suresense control byte");

                                            enableNotificationOnDescriptor(chars);

                                            //write control_byte to 0xFD to validate the link
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs 400 ms after posting, after the notification
                                                    // setup posted with a 200 ms delay, and copies
                                                    // mBluetoothGatt into a local so a close() in
                                                    // between makes it return instead of writing.
                                                    final BluetoothGatt bluetoothGatt = mBluetoothGatt;
                                                    if (bluetoothGatt == null) {
                                                        return;
                                                    }
                                                    byte val2[]= { (byte) 0xFD };
                                                    chars.setValue(val2);
                                                    boolean success = bluetoothGatt.writeCharacteristic(chars);
                                                    Log.i(TAG, "Control Byte Validate link " + (success ? "SUCCESS" : "FAIL"));
                                                    // After a failed first write it tries up to five
                                                    // more, 200 ms apart, so at most six attempts in
                                                    // about 1 s; an interrupted sleep skips retry++ and
                                                    // so does not count that attempt.
                                                    int retry = 0;
                                                    while (!success && retry < 5) {
                                                        //write failed - try again
                                                        try {
                                                            Thread.sleep(200);
                                                            success = bluetoothGatt.writeCharacteristic(chars);
                                                            Log.i(TAG, "Control Byte Validate link retry " + (success ? "SUCCESS" : "FAIL"));

                                                            retry++;
                                                        } catch (InterruptedException ex) {
                                                            Log.i(TAG, "Thread sleep interrupted");
                                                        }

                                                    }
                                                }
                                            }, 400);

                                        }
                                    }
                                } else {
                                    Log.i(TAG, "Other Bluetooth Service discovered "+gattService.getUuid());
                                }
                            }
                            if (sureSenseDevice && !sureSenseProfileDiscovered) {
                                // Disconnect if the device was taken for a SureSense device
                                // but does not support the SureSense profile
                                scanService.notifyClientDisconnected();
                            }

                        } catch (InterruptedException ie) {
                            //nothing to do
                        }


                    } else {
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 final BluetoothGattCharacteristic characteristic,
                                                 int status) {

                    Log.i(TAG, "onCharacteristicRead");

                    // Only successful reads are decoded; a failed read is logged with its status
                    // and UUID and is not retried here.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        if (characteristic.getUuid().compareTo(batteryCharacteristcUUID) == 0) {

                            // Only the first byte is used and it is only logged; nothing else in
                            // this class reads the battery value.
                            int battery = (int) characteristic.getValue()[0];

                            Log.i(TAG, "Battery level " + battery +"%");
                        } else if (characteristic.getUuid().compareTo(haloSerialNumberCharacteristcUUID) == 0) {
                            byte[] valuebyte = characteristic.getValue();
                            try {
                                // Decodes every byte of the value as UTF-8; the result is kept for
                                // usage records.
                                serialNumber = new String(valuebyte,"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.i(TAG, "Unsupported encoding " + e.getMessage());
                            }
                        } else if (characteristic.getUuid().compareTo(SureSense.SURESENSE_CONFIG) == 0) {
                            Log.i(TAG, "Suresense Config characteristic read");

                            byte[] valuebyte = characteristic.getValue();

                            sureSense.setConfig(valuebyte);

                        } else if (characteristic.getUuid().compareTo(scanCharacteristcUUID) == 0) {

                            Log.i(TAG, "Scan characteristic read");

                            if (delegate != null) {
                                // The delegate hears READ_MICROCHIP before the value is checked,
                                // so it is told even when the value is too short to give a chip.
                                delegate.updateStatus(ScanServiceListener.ConnectionStatus.READ_MICROCHIP);
                            }
                            byte[] valuebyte = characteristic.getValue();

                            // Java bytes are signed, so the skip loop also passes over bytes 0x80
                            // to 0xFF, not just 0 and 1. For {0x00, 0x01, '9','8','5','1','2','3'}
                            // i ends at 2 and six bytes remain, which passes the more-than-five
                            // check and gives "985123"; five or fewer remaining bytes are dropped
                            // without a message.
                            int i = 0;
                            //Skip leading bytes of value 0 or 1
                            while (i < valuebyte.length && valuebyte[i] <= 0x01)
                                i++;

                            if ((valuebyte.length - i) > 5) {
                                // Built from the remaining bytes with the platform default
                                // charset.
                                String microchip = new String(valuebyte, i, valuebyte.length - i);

                                Log.i(TAG, "Scan data " + microchip);

                                // Forwards when there is no previous scan, the text differs, or
                                // more than 60 s have passed since the last forwarded scan. The
                                // same chip read at 0 s, 30 s and 61 s is forwarded at 0 s and 61
                                // s only, since the timestamp moves only when a scan is forwarded.
                                if (previousScanString == null ||
                                        microchip.compareTo(previousScanString) != 0 ||
                                        System.currentTimeMillis() - previousScanTimestamp > SCANNER_REPEAT_TIME) {
                                    previousScanString = microchip;
                                    previousScanTimestamp = System.currentTimeMillis();
                                    returnScanString(microchip);
                                } else {
                                    //Scan of same microchip is too soon after previous scan
                                }

                             }

                        } else {
                            Log.i(TAG, "Characteristic read " + characteristic.getUuid());
                        }
                    } else {
                        Log.i(TAG, "Characteristic Read Error " + status + " " + characteristic.getUuid());
                    }

                }

                // Replaces each character through a fixed table, passes the result to the client,
                // then records usage under the Halo serial number. Only 0-9 and uppercase A-F are
                // changed; lowercase letters and other characters are kept, and 'D' maps to
                // itself. For example "0A4" becomes "15B".
                public void returnScanString(String microchip){

                    //Map each hex digit to its counterpart
                    int len = microchip.length();
                    // Reading from the input while writing into a copy means each lookup sees the
                    // original character, so a replaced character is never mapped a second time.
                    StringBuilder flipMicrochip = new StringBuilder(microchip);
                    for (int i = 0; i < len; i++) {
                        switch (microchip.charAt(i)) {
                            case '0':
                                flipMicrochip.setCharAt(i, '1');
                                break;
                            case '1':
                                flipMicrochip.setCharAt(i, '3');
                                break;
                            case '2':
                                flipMicrochip.setCharAt(i, '4');
                                break;
                            case '3':
                                flipMicrochip.setCharAt(i, '2');
                                break;
                            case '4':
                                flipMicrochip.setCharAt(i, 'B');
                                break;
                            case '5':
                                flipMicrochip.setCharAt(i, '0');
                                break;
                            case '6':
                                flipMicrochip.setCharAt(i, 'F');
                                break;
                            case '7':
                                flipMicrochip.setCharAt(i, 'E');
                                break;
                            case '8':
                                flipMicrochip.setCharAt(i, '6');
                                break;
                            case '9':
                                flipMicrochip.setCharAt(i, '7');
                                break;
                            case 'A':
                                flipMicrochip.setCharAt(i, '5');
                                break;
                            case 'B':
                                flipMicrochip.setCharAt(i, 'C');
                                break;
                            case 'C':
                                flipMicrochip.setCharAt(i, 'A');
                                break;
                            case 'D':
                                flipMicrochip.setCharAt(i, 'D');
                                break;
                            case 'E':
                                flipMicrochip.setCharAt(i, '8');
                                break;
                            case 'F':
                                flipMicrochip.setCharAt(i, '9');
                                break;
                        }
                    }
                    // The client gets the mapped string, while the duplicate checks in the callers
                    // compare the raw one.
                    scanService.notifyClientOfScan(flipMicrochip.toString());
                    ScanService.recordUsage(serialNumber, "Halo", ScanService.AppName);
                }

    // Handles the completion of every write; only a successful write to the SureSense control byte
    // has follow-up work, which sends 0xFE once per discovery. The 0xFE write itself lands in this
    // method again on success, and the flag set below stops a second send.
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
    final BluetoothGattCharacteristic characteristic,
            int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, "oncharacteristicWrite SUCCESS " + characteristic.getUuid());

            //SureSense - start dump read
            if (SureSense.SURESENSE_CONTROL_BYTE.compareTo(characteristic.getUuid()) == 0) {
                final byte dumpUnsyncByte[] = { (byte) 0xFE };

                if (sureSenseDumpUnSyncedStarted) {
                    Log.i(TAG, "Dump of unsynced data already in progress");
                } else {
                    characteristic.setValue(dumpUnsyncByte);
                    // Sets write with response explicitly for this command before it is sent.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                        Log.i(TAG, "Dump of unsynced data OK");
                        // Set only when the request was accepted, so a refused write leaves the
                        // flag false and the next successful control-byte write tries again.
                        sureSenseDumpUnSyncedStarted = true;
                    } else {
                        Log.i(TAG, "Dump of unsynced data FAIL");
                    }
                }
            }

        } else {
            Log.i(TAG, "oncharacteristicWrite FAIL " + characteristic.getUuid());
        }

    }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    final BluetoothGattCharacteristic characteristic)
                {

                    // Device value updated
                    if (characteristic.getUuid().compareTo(batteryCharacteristcUUID) == 0) {

                        // Battery notifications are only logged.
                        int battery = (int) characteristic.getValue()[0];

                        Log.i(TAG, "Battery level " + battery +"%%");
                    } else if (characteristic.getUuid().compareTo(scanCharacteristcUUID) == 0) {
                        byte[] valuebyte = characteristic.getValue();

                        Log.i(TAG, "Scan characteristic changed " + valuebyte.length +" bytes");

                        int i = 0;
                        //Skip leading bytes of value 0 or 1
                        while (i < valuebyte.length && valuebyte[i] <= 0x01)
                            i++;

                        if ((valuebyte.length - i) > 5) {

                            String microchip = new String(valuebyte, i, valuebyte.length - i);

                            Log.i(TAG, "Scan data " + microchip);

                            if (previousScanString == null ||
                                    microchip.compareTo(previousScanString) != 0 ||
                                    System.currentTimeMillis() - previousScanTimestamp > SCANNER_REPEAT_TIME) {
                                previousScanString = microchip;
                                previousScanTimestamp = System.currentTimeMillis();

                                returnScanString(microchip);
                            } else {
                                //Scan of same microchip is too soon after previous scan
                            }


                        }

                    } else if (characteristic.getUuid().compareTo(SureSense.SURESENSE_READ) == 0 ||
                            characteristic.getUuid().compareTo(SureSense.SURESENSE_BUFFERED_READ) == 0) {

                        //Suresense scan received
                        if (characteristic.getUuid().compareTo(SureSense.SURESENSE_READ) == 0) {
                            Log.i(TAG, "Suresense scan received");
                        } else {
                            Log.i(TAG, "Suresense buffered scan received");
                        }
                        // SureSense values are parsed by the sureSense helper; unlike the Halo
                        // path there is no duplicate check and no character mapping.
                        byte[] valueByte = characteristic.getValue();

                        String scan = sureSense.getMicrochipString(valueByte);
                        long secondsAgo = sureSense.ageOfScanInSeconds(valueByte);
                        String temperature = sureSense.getTemperature(valueByte);

                        if (temperature != null) {
                            Log.i(TAG, String.format("Scan received is %s %d %s", scan, secondsAgo, temperature ));
                        } else {
                            Log.i(TAG, String.format("Scan received is %s %d (no temp)", scan, secondsAgo));
                        }
                        //Write the received value back to SureSense
                        characteristic.setValue(valueByte);
                        // The write is delayed 200 ms on mHandler, so it is sent after this
                        // callback returns; it goes to whichever read characteristic the value
                        // came from.
                        writeCharacteristic(valueByte, characteristic);


                        // Only scans under 10 s old reach the client; older buffered entries are
                        // still written back above but not reported. A scan with a temperature is
                        // sent as "scan,temperature", otherwise as the scan alone.
                        if (secondsAgo < 10) {
                            //Live scan - act on it
                            sureSense.timestampOfScan(valueByte);
                            if (temperature != null) {
                                String returnString = String.format("%s,%s", scan, temperature);
                                scanService.notifyClientOfScan(returnString);
                            } else {
                                scanService.notifyClientOfScan(scan);
                            }
                            ScanService.recordUsage(sureSense.getSerialNumber(), "Suresense", ScanService.AppName);
                        }
                    } else if (characteristic.getUuid().compareTo(SureSense.SURESENSE_CONTROL_BYTE) == 0) {
                        byte[] valueByte = characteristic.getValue();
                        Log.i(TAG, "Control byte update received");
                        // The first byte is masked with 0xFF so the switch compares values from 0
                        // to 255 rather than signed ones; the default case logs the signed byte,
                        // so an unlisted 0xFE shows as -2.
                        if (valueByte != null && valueByte.length >= 1) {
                            switch (valueByte[0] & 0xFF) {
                                default:
                                    Log.i(TAG, String.format("Suresense Control Byte : %d", valueByte[0]));
                                    break;
                                case 0:
                                    Log.i(TAG, "Suresense Control Byte : Reading started");
                                    break;
                                case 250:
                                    Log.i(TAG, "Suresense Control Byte : Reading completed");
                                    break;
                                case 255:
                                    Log.i(TAG, "Suresense Control Byte : Command completed");
                                    break;
                                case 252:
                                    Log.i(TAG, "Suresense Control Byte : Link Validated");
                                    break;
                            }
                        }
                    }
                }

            };

    /**
     * Queues a write of ackByte 200 ms later on mHandler; if the stack refuses it, one retry is
     * made after a 200 ms sleep on the handler thread, and nothing is sent if mBluetoothGatt has
     * been cleared by then.
     */
    private void writeCharacteristic(final byte[] ackByte, final BluetoothGattCharacteristic characteristic) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(ackByte);
                if (mBluetoothGatt != null) {
                    if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                        Log.i(TAG, "Write Characteristic SUCCESS " + characteristic.getUuid());
                    } else {
                        Log.i(TAG, "Write Characteristic FAIL " + characteristic.getUuid());
                        //Try again
                        try {
                            Thread.sleep(200);
                            if (mBluetoothGatt != null) {
                                if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                                    Log.i(TAG, "Write Characteristic Retry SUCCESS " + characteristic.getUuid());
                                } else {
                                    Log.i(TAG, "Write Characteristic Retry FAIL " + characteristic.getUuid());
                                }
                            }
                        } catch (InterruptedException iex) {
                            Log.i(TAG, "Thread sleep interrupted");

                        }
                    }
                }


            }
        }, 200);

    }

    /**
     * Turns on local notification for chars and then writes ENABLE_NOTIFICATION_VALUE to its 2902
     * descriptor, 200 ms later on mHandler. Calls made in one discovery pass each post their own
     * task and the handler runs them in order; a refused descriptor write is retried once after
     * 200 ms, and a characteristic without the descriptor is only logged.
     */
    private void enableNotificationOnDescriptor(final BluetoothGattCharacteristic chars) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final BluetoothGatt bluetoothGatt = mBluetoothGatt;
                if (bluetoothGatt != null && bluetoothGatt.setCharacteristicNotification(chars, true)) {
                    BluetoothGattDescriptor descriptor = chars.getDescriptor(clientCharacteristicUUID);
                    String charName = chars.getUuid().toString();

                    if (descriptor == null) {
                        Log.i(TAG, "Descriptor is null for characteristic "+charName +" => FAIL");
                    } else {

                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (bluetoothGatt.writeDescriptor(descriptor)) {
                            Log.i(TAG, "Characteristic notification set " + charName + " SUCCESS");
                        } else {
                            Log.i(TAG, "Characteristic notification set " + charName + " FAIL");
                            //Try again
                            try {
                                Thread.sleep(200);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                if (bluetoothGatt.writeDescriptor(descriptor)) {
                                    Log.i(TAG, "Characteristic notification set retry " + charName + " SUCCESS");
                                } else {
                                    Log.i(TAG, "Characteristic notification set retry " + charName + " FAIL");
                                }
                            } catch (InterruptedException iex) {
                                Log.i(TAG, "Thread sleep interrupted");

                            }
                        }
                    }
                }



            }
        }, 200);
    }

    /**
     * With no connection it only stops any running scan and returns, which covers a call made
     * while still scanning. Otherwise it marks closeInProgress and asks the stack to disconnect;
     * close() runs later from the disconnected callback.
     */
    public void disconnect() {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");

            if (mBluetoothAdapter != null) {
                final BluetoothLeScanner bluetoothLeScanner =
                        mBluetoothAdapter.getBluetoothLeScanner();

                bluetoothLeScanner.stopScan(mScanCallback);
            }
            return;
        }
        closeInProgress = true;

        mBluetoothGatt.disconnect();

    }
    public boolean isCloseInProgress(){
        return closeInProgress;
    }

    /**
     * Releases the GATT connection and clears the shared reference; a second call returns at the
     * null check, so both the disconnected callback and an outside caller can call it.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        closeInProgress = false;
    }

    /**
     * Sends a read request at once; if the stack refuses it, a single retry is posted 200 ms later
     * and skipped if the connection has been closed by then. The value arrives in
     * onCharacteristicRead.
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            //Failed to read - try again
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.readCharacteristic(characteristic);
                    }
                }
            }, 200);
        }
    }

}
