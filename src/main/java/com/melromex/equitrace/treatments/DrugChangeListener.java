/*
 * A callback run when a drug's details have changed.
 */
package com.melromex.equitrace.treatments;

public interface DrugChangeListener {

    void notifyChange();
}
