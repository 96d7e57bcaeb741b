package com.melromex.scannersdk;

/**
 * What a screen implements to hear from ScanService: the reader's connection state, failures,
 * and each microchip read. ScanService calls these on the main thread.
 */
public interface ScanServiceListener {

    /**
     * The state shown on the scanner button. CONNECT asks the user to pick a reader,
     * TRYING_TO_CONNECT and CONNECTING are the two stages before CONNECTED, READY_FOR_SCAN and
     * READ_MICROCHIP follow a connected reader's reads.
     */
    enum ConnectionStatus {
        CONNECT,
        TRYING_TO_CONNECT,
        CONNECTING,
        CONNECTED,
        READY_FOR_SCAN,
        READ_MICROCHIP
    }

    void updateStatus(ConnectionStatus status);

    /**
     * The chosen reader could not be reached.
     */
    void notifyConnectFailure();

    /**
     * A BLE search ended without finding a reader.
     */
    void notifyDeviceNotFound();

    void didReceiveScan(MicrochipScan scan);

    /**
     * A connected reader went away without the app asking for it.
     */
    void notifyDeviceDisconnected();
}
