/*
 * Makes five toggle buttons act as a single-choice group shown only through background drawables.
 * A click highlights that button and resets the others, or clears the choice if the button was
 * already selected; selected holds the chosen button's view id, or -1 for none. Each click,
 * whether it selects or deselects, passes the group's stored user fields to the callback if one is
 * set.
 */
package com.melromex.equitrace;

import android.widget.Button;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ToggleUserLevelButtonGroup {

  private ArrayList<Button> buttons = new ArrayList<>();
  private int selected = -1;
  private ToggleUserLevelButtonGroupCallback callback;
  private int userId;
  private String name;
  private int auth;
  private String userHorseList;
  private int row;

  public ToggleUserLevelButtonGroup(ToggleButton btn1, ToggleButton btn2, ToggleButton btn3, ToggleButton btn4, ToggleButton btn5) {
    buttons.add(btn1);
    buttons.add(btn2);
    buttons.add(btn3);
    buttons.add(btn4);
    buttons.add(btn5);
    for (Button btn: buttons) {
      btn.setOnClickListener(view -> {

        for (Button b : buttons) {
          if (b == btn) {

            // Comparison is by view id, so turning a button off by a second click depends on each
            // button having a distinct id.
            if (selected == b.getId()) {
              selected = -1;
              b.setBackgroundResource(R.drawable.repro_grey_rounded_no_border_button);
            } else {
              b.setBackgroundResource(R.drawable.repro_grey_rounded_button_selected);
              selected = b.getId();
            }
            // Notify callback
            if (callback != null) { callback.userTypeSelected(userId, name, auth, userHorseList, row ); }

          } else {
            b.setBackgroundResource(R.drawable.repro_grey_rounded_no_border_button);
          }

        }
      });
    }

  }

  private void buttonPressed(ToggleButton btn) {
  }

  public void setCallback(ToggleUserLevelButtonGroupCallback callback) {
    this.callback = callback;
  }

  public int getSelected() {
    return selected;
  }

  public void clearSelected() {
    selected = -1;
    for(int i = 0; i < buttons.size(); i++) {
      buttons.get(i).setBackgroundResource(R.drawable.repro_grey_rounded_no_border_button);
    }
  }

  /**
   * Takes a list position from 0 to 4, yet stores that button's view id, so getSelected returns an
   * id, not the position; an out-of-range position clears every highlight but leaves selected
   * unchanged. The callback is not notified.
   */
  public void setSelected(int selectedId) {
    for(int i = 0; i < buttons.size(); i++) {
      if (i == selectedId) {
        buttons.get(i).setBackgroundResource(R.drawable.repro_grey_rounded_button_selected);
        selected = buttons.get(i).getId();
      } else {
        buttons.get(i).setBackgroundResource(R.drawable.repro_grey_rounded_no_border_button);
      }
    }
  }
}
