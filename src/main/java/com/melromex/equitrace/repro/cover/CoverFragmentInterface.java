/*
 * Callback receiving the cover note and whether to reopen the sheet.
 */
package com.melromex.equitrace.repro.cover;

public interface CoverFragmentInterface {
  void coverFragmentDone(String note, boolean openCoverFragment);
}
