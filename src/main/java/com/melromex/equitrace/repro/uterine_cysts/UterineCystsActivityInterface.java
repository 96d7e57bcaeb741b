/*
 * Actions the cyst list asks of its hosting screen, by list position.
 */
package com.melromex.equitrace.repro.uterine_cysts;

public interface UterineCystsActivityInterface {
  void edit(int position);
  void openCystPhotos(int position);
  void updateCystDescription(int position, String cystDescription);
}
