/*
 * Contract for the callback run when a Caslicks sheet finishes.
 */
package com.melromex.equitrace.repro.caslicks;

public interface CaslicksFragmentInterface {
    void next();
}
