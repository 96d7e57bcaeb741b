/*
 * Callbacks reporting whether updating scans failed or the scans were updated.
 */
package com.melromex.equitrace;

public interface ScanDBdelegate {
    void scanUpdateFailed();

    void scansUpdated();
}
