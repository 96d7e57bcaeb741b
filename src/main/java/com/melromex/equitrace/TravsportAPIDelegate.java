/*
 * Callbacks for a horse lookup: found, not found, connection error or authentication failure.
 */
package com.melromex.equitrace;

public interface TravsportAPIDelegate {
  void horseFound(Horse horse);
  void horseNotFound(String transportHorseIdentifier);
  void connectionError(String message);
  void authFailed();
}
