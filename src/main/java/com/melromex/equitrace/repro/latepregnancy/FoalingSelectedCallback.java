/*
 * Lets the foaling page report which foaling option is checked, passing its view id.
 */
package com.melromex.equitrace.repro.latepregnancy;

public interface FoalingSelectedCallback {
    public void foalingSelected(int checkedId);
}
