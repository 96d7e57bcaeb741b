/*
 * Callback through which DiagnosticsFragment hands its generated note text to its host.
 */
package com.melromex.equitrace.repro.diagnostics;

public interface DiagnosticsFragmentInterface {
    void noteGenerated(String text);
}
