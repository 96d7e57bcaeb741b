package com.melromex.scannersdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The one link between the app and a microchip reader. A BLE reader (Halo+ or SureSense) is
 * reached through BLEScanService; a paired classic Bluetooth reader through a serial (RFCOMM)
 * socket that sends one chip number per line. Every read ends in notifyClientOfScan, which hands a
 * MicrochipScan to the screen in front.
 *
 * Screens register by calling getInstance(this). The most recent live one receives scans and
 * failure reports; connection states go to every live screen. All listener calls run on the main
 * thread.
 */
public class ScanService {
    private static final String TAG = "ScannerSDK";

    /**
     * Sent with every usage record, so the reader's owner can tell which app used it.
     */
    public static String AppName = "EquiTrace";

    /**
     * The values BLEScanService and the classic link pass to updateConnectionState.
     */
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;
    static final int STATE_READY = 3;

    /**
     * Serial Port Profile, which classic readers offer.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * A paired classic device counts as a reader when its name contains one of these (ignoring
     * case). The matching word becomes the scanner's type.
     */
    private static final String[] CLASSIC_READER_NAMES = {"Halo", "SureSense", "Reader", "Scanner"};

    private static final String USAGE_PREFS = "ScannerUsage";

    private static ScanService instance;

    private final LinkedList<WeakReference<ScanServiceListener>> listeners = new LinkedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BLEScanService bleScanService;
    private ClassicLink classicLink;
    private volatile int connectionState = STATE_DISCONNECTED;
    /**
     * Set when the app itself drops the link, so the disconnect that follows is not reported as a
     * lost reader (which would make MainActivity reconnect).
     */
    private volatile boolean disconnectRequested = false;

    private ScanService() {
    }

    /**
     * Returns the single service. A non-null listener becomes the screen in front; an Activity
     * listener also gives the service its application context.
     */
    public static synchronized ScanService getInstance(ScanServiceListener listener) {
        if (instance == null) {
            instance = new ScanService();
        }
        if (listener != null) {
            instance.register(listener);
        }
        return instance;
    }

    /**
     * The service if it has been created, without registering anyone.
     */
    static synchronized ScanService peekInstance() {
        return instance;
    }

    private void register(ScanServiceListener listener) {
        synchronized (listeners) {
            Iterator<WeakReference<ScanServiceListener>> it = listeners.iterator();
            while (it.hasNext()) {
                ScanServiceListener l = it.next().get();
                if (l == null || l == listener) {
                    it.remove();
                }
            }
            listeners.addFirst(new WeakReference<>(listener));
        }
        if (context == null && listener instanceof Context) {
            context = ((Context) listener).getApplicationContext();
        }
    }

    /**
     * Finds the Bluetooth adapter. True when there is one and it is switched on.
     */
    public boolean initializeBluetooth(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        BluetoothAdapter adapter = findAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private BluetoothAdapter findAdapter() {
        if (bluetoothAdapter == null) {
            if (context != null) {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager != null) {
                    bluetoothAdapter = manager.getAdapter();
                }
            }
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return bluetoothAdapter;
    }

    public boolean isConnected() {
        return connectionState >= STATE_CONNECTED;
    }

    /**
     * The readers the user can choose: the two BLE readers, which are found by name when
     * connecting, then every paired classic device whose name marks it as a reader.
     */
    public List<BluetoothScanner> getCompatiblePairedDevices() {
        List<BluetoothScanner> scanners = new ArrayList<>();
        scanners.add(new BluetoothScanner(BLEScanService.HALO));
        scanners.add(new BluetoothScanner(BLEScanService.SURESENSE));

        BluetoothAdapter adapter = findAdapter();
        if (adapter == null) {
            return scanners;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    String name = device.getName();
                    String type = readerType(name);
                    if (type != null) {
                        scanners.add(new BluetoothScanner(device, type));
                    }
                }
            }
        } catch (SecurityException e) {
            // No BLUETOOTH_CONNECT permission: only the BLE readers can be offered.
            Log.i(TAG, "Paired devices not readable: " + e.getMessage());
        }
        return scanners;
    }

    private static String readerType(String name) {
        if (name == null) {
            return null;
        }
        // The BLE names are offered already; a paired device of that name is the same reader.
        if (BLEScanService.HALO.equalsIgnoreCase(name) || BLEScanService.SURESENSE.equalsIgnoreCase(name)
                || BLEScanService.SURESENSE_ALT.equalsIgnoreCase(name)) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (String reader : CLASSIC_READER_NAMES) {
            if (lower.contains(reader.toLowerCase(Locale.ENGLISH))) {
                return reader;
            }
        }
        return null;
    }

    /**
     * Drops any current link and connects to the scanner. A BLE scanner is searched for by name
     * (BLEScanService reports not-found after 40 s); a classic scanner is opened as a serial socket,
     * secure or not as asked. Progress arrives through the listeners.
     */
    public void connect(BluetoothScanner scanner, boolean secureSocket) {
        if (scanner == null) {
            return;
        }
        closeLinks();
        disconnectRequested = false;

        BluetoothAdapter adapter = findAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.i(TAG, "Bluetooth unavailable, cannot connect to " + scanner.getName());
            reportConnectFailure();
            return;
        }

        updateConnectionState(STATE_CONNECTING);

        if (scanner.getScannerType() == BluetoothScanner.ScannerType.BLE) {
            try {
                bleScanService = newBleLink(adapter);
                bleScanService.scanLeDevice(true);
            } catch (SecurityException | IllegalStateException | NullPointerException e) {
                Log.i(TAG, "BLE search failed: " + e.getMessage());
                reportConnectFailure();
            }
        } else {
            classicLink = new ClassicLink(adapter, scanner.getDevice(), secureSocket);
            classicLink.start();
        }
    }

    /**
     * Drops the link at the app's request. The disconnect that follows is not reported to the
     * screens as a lost reader.
     */
    public void disconnect() {
        boolean hadLink = connectionState != STATE_DISCONNECTED;
        disconnectRequested = hadLink;
        connectionState = STATE_DISCONNECTED;
        if (bleScanService != null) {
            try {
                bleScanService.disconnect();
            } catch (SecurityException | IllegalStateException | NullPointerException e) {
                Log.i(TAG, "BLE disconnect: " + e.getMessage());
            }
        }
        if (classicLink != null) {
            classicLink.cancel();
            classicLink = null;
        }
    }

    /**
     * Closes both kinds of link without waiting for their callbacks.
     */
    private void closeLinks() {
        if (bleScanService != null) {
            try {
                bleScanService.scanLeDevice(false);
            } catch (SecurityException | IllegalStateException | NullPointerException e) {
                // Bluetooth off or no permission: nothing is scanning
            }
            bleScanService.close();
            bleScanService = null;
        }
        if (classicLink != null) {
            classicLink.cancel();
            classicLink = null;
        }
        connectionState = STATE_DISCONNECTED;
    }

    /**
     * The BLEScanService of the current BLE link; when there is none, one is made for a SureSense
     * reader. The stand-in SureSense reader delivers its reads through it.
     */
    BLEScanService bleLink() {
        if (bleScanService == null) {
            bleScanService = newBleLink(findAdapter());
        }
        return bleScanService;
    }

    /**
     * Called by the links: 1 connecting, 2 connected, 3 connected and reading. 1 shows CONNECTING,
     * 2 and 3 show CONNECTED.
     */
    public void updateConnectionState(int state) {
        int previous = connectionState;
        connectionState = state;
        if (state == STATE_CONNECTING) {
            dispatchStatus(ScanServiceListener.ConnectionStatus.CONNECTING);
        } else if (state >= STATE_CONNECTED && previous < STATE_CONNECTED) {
            dispatchStatus(ScanServiceListener.ConnectionStatus.CONNECTED);
        }
    }

    /**
     * Called by the links when the reader went away (or, from BLEScanService, when a device taken
     * for a SureSense reader lacks its profile). Reported once; a disconnect the app asked for is
     * not reported.
     */
    public void notifyClientDisconnected() {
        int previous = connectionState;
        connectionState = STATE_DISCONNECTED;
        if (disconnectRequested) {
            disconnectRequested = false;
            return;
        }
        if (previous == STATE_DISCONNECTED) {
            return;
        }
        // In the wrong-profile case the link is still open; the reconnect a screen starts on this
        // report closes it (connect drops any current link first).
        runOnMain(() -> {
            for (ScanServiceListener l : liveListeners()) {
                l.notifyDeviceDisconnected();
            }
        });
    }

    /**
     * A reader's text: the microchip, optionally followed by ",temperature" (SureSense sends e.g.
     * "985121045296938,38.2°C"). The screen in front gets it as a MicrochipScan; a missing
     * temperature arrives as "".
     */
    public void notifyClientOfScan(String scanText) {
        if (scanText == null) {
            return;
        }
        String[] parts = scanText.split(",", 2);
        String microchip = parts[0].trim();
        if (microchip.isEmpty()) {
            return;
        }
        String temperature = parts.length > 1 ? parts[1].trim() : "";
        Log.i(TAG, "Scan received " + microchip + (temperature.isEmpty() ? "" : " " + temperature));
        if (connectionState < STATE_CONNECTED) {
            // A reader that sends a chip is connected, whatever was reported before.
            updateConnectionState(STATE_READY);
        }
        deliverScan(new MicrochipScan(microchip, temperature, System.currentTimeMillis()));
    }

    private void deliverScan(final MicrochipScan scan) {
        runOnMain(() -> {
            ScanServiceListener front = frontListener();
            if (front != null) {
                front.didReceiveScan(scan);
            } else {
                Log.i(TAG, "No screen to receive scan " + scan.getMicrochip());
            }
        });
    }

    private void reportConnectFailure() {
        connectionState = STATE_DISCONNECTED;
        runOnMain(() -> {
            ScanServiceListener front = frontListener();
            if (front != null) {
                front.notifyConnectFailure();
            }
        });
    }

    private void dispatchStatus(final ScanServiceListener.ConnectionStatus status) {
        runOnMain(() -> {
            for (ScanServiceListener l : liveListeners()) {
                l.updateStatus(status);
            }
        });
    }

    /**
     * Runs at once on the main thread, otherwise posts there.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Registered screens still alive, most recent first. Finished activities are skipped.
     */
    private List<ScanServiceListener> liveListeners() {
        List<ScanServiceListener> live = new ArrayList<>();
        synchronized (listeners) {
            Iterator<WeakReference<ScanServiceListener>> it = listeners.iterator();
            while (it.hasNext()) {
                ScanServiceListener l = it.next().get();
                if (l == null) {
                    it.remove();
                } else if (l instanceof Activity && ((Activity) l).isDestroyed()) {
                    it.remove();
                } else if (!(l instanceof Activity) || !((Activity) l).isFinishing()) {
                    live.add(l);
                }
            }
        }
        return live;
    }

    private ScanServiceListener frontListener() {
        List<ScanServiceListener> live = liveListeners();
        return live.isEmpty() ? null : live.get(0);
    }

    /**
     * Counts each reader's use, per serial number, reader kind and app, in the "ScannerUsage"
     * preferences (once the service has a context) and the log. The serial is null until the
     * reader has reported it.
     */
    public static void recordUsage(String serialNumber, String readerType, String appName) {
        String key = String.format(Locale.ENGLISH, "%s|%s|%s", readerType, serialNumber == null ? "unknown" : serialNumber.trim(), appName);
        ScanService service = peekInstance();
        int count = 1;
        if (service != null && service.context != null) {
            SharedPreferences prefs = service.context.getSharedPreferences(USAGE_PREFS, Context.MODE_PRIVATE);
            count = prefs.getInt(key, 0) + 1;
            prefs.edit().putInt(key, count).putLong(key + "|last", System.currentTimeMillis()).apply();
        }
        Log.i(TAG, String.format(Locale.ENGLISH, "Usage %s: %d", key, count));
    }

    /**
     * Given to each BLEScanService as its delegate; forwards to the registered screens while that
     * BLEScanService is the current link. (A replaced one's 40 s search timer still fires.)
     */
    private class BleDelegate implements ScanServiceListener {
        private BLEScanService link;

        private boolean isCurrent() {
            return link != null && link == bleScanService;
        }

        @Override
        public void updateStatus(ConnectionStatus status) {
            if (isCurrent()) {
                dispatchStatus(status);
            }
        }

        @Override
        public void notifyConnectFailure() {
            if (isCurrent()) {
                reportConnectFailure();
            }
        }

        @Override
        public void notifyDeviceNotFound() {
            // BLEScanService's timer is not cancelled when a reader is found, so it also fires
            // after a successful connection or a disconnect. Only a search still in progress has
            // really found nothing.
            if (!isCurrent() || connectionState != STATE_CONNECTING) {
                return;
            }
            connectionState = STATE_DISCONNECTED;
            runOnMain(() -> {
                ScanServiceListener front = frontListener();
                if (front != null) {
                    front.notifyDeviceNotFound();
                }
            });
        }

        @Override
        public void didReceiveScan(MicrochipScan scan) {
            if (isCurrent()) {
                deliverScan(scan);
            }
        }

        @Override
        public void notifyDeviceDisconnected() {
            if (isCurrent()) {
                notifyClientDisconnected();
            }
        }
    }

    private BLEScanService newBleLink(BluetoothAdapter adapter) {
        BleDelegate delegate = new BleDelegate();
        BLEScanService link = new BLEScanService(adapter, this);
        delegate.link = link;
        link.setDelegate(delegate);
        return link;
    }

    /**
     * A classic reader over a serial socket: connects on its own thread, then reads lines, each one
     * a chip number, until the socket closes.
     */
    private class ClassicLink extends Thread {
        private final BluetoothAdapter adapter;
        private final BluetoothDevice device;
        private final boolean secure;
        private volatile BluetoothSocket socket;
        private volatile boolean cancelled = false;

        ClassicLink(BluetoothAdapter adapter, BluetoothDevice device, boolean secure) {
            super("ClassicReaderLink");
            this.adapter = adapter;
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            try {
                if (device == null) {
                    throw new IOException("No device");
                }
                socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                adapter.cancelDiscovery();
                socket.connect();
            } catch (IOException | SecurityException e) {
                Log.i(TAG, "Classic connect failed: " + e.getMessage());
                closeSocket();
                if (!cancelled && classicLink == this) {
                    reportConnectFailure();
                }
                return;
            }
            if (cancelled) {
                closeSocket();
                return;
            }
            updateConnectionState(STATE_READY);

            StringBuilder line = new StringBuilder();
            byte[] buffer = new byte[256];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    for (int i = 0; i < n; i++) {
                        char c = (char) (buffer[i] & 0xFF);
                        if (c == '\r' || c == '\n') {
                            String text = line.toString().trim();
                            line.setLength(0);
                            if (!text.isEmpty()) {
                                notifyClientOfScan(text);
                            }
                        } else if (c >= 0x20) {
                            line.append(c);
                        }
                    }
                }
            } catch (IOException e) {
                Log.i(TAG, "Classic link closed: " + e.getMessage());
            }
            closeSocket();
            if (!cancelled && classicLink == this) {
                notifyClientDisconnected();
            }
        }

        void cancel() {
            cancelled = true;
            closeSocket();
        }

        private void closeSocket() {
            BluetoothSocket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
