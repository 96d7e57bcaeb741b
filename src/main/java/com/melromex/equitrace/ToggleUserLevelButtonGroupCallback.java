/*
 * Receives stored user details whenever a ToggleUserLevelButtonGroup button is clicked.
 */
package com.melromex.equitrace;

public interface ToggleUserLevelButtonGroupCallback {
  void userTypeSelected(int userId, String userName, int userAuth, String userHorseList, int row);
}
