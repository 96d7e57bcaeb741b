/*
 * Share targets by which printListForMethod chooses how a report is sent.
 */
package com.melromex.equitrace.view_data;

public enum ShareOption {
    DIRECT_PRINT,
    EMAIL,
    CSV,
    SMS,
    WHATSAPP;
}
