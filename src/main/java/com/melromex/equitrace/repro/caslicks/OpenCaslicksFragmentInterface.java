/*
 * Contract for receiving the opened Caslicks note and flag.
 */
package com.melromex.equitrace.repro.caslicks;

public interface OpenCaslicksFragmentInterface {
    void save(String openedCaslicksNote, boolean caslicksOpened);
}
