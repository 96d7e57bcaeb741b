/*
 * Declares two callbacks, one for a successful weights update and one for a failed one.
 */
package com.melromex.equitrace;

public interface WeightsDBDelegate {

    public void weightsUpdated();

    public void weightsUpdateFailed();
}
