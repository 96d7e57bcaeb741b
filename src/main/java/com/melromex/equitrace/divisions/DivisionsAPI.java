/*
 * Declares an empty class with no members or behaviour.
 */
package com.melromex.equitrace.divisions;

public class DivisionsAPI {
}
