/*
 * Chooses which title UterineFlushDrugFragment shows on its page.
 */
package com.melromex.equitrace.repro.uterine_flush_treatment;

public enum DrugFragmentType {POST_FOALING, ABORTION, ADD_DRUG}
