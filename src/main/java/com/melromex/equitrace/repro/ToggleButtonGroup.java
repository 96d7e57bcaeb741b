/*
 * Makes a set of buttons act as a single-choice group keyed by view id. Tapping the chosen button
 * again deselects it; for a cycling button it advances the count instead and deselects only when
 * the count wraps to zero. selected holds the chosen id, or -1 for none, and the group sets every
 * background itself while an optional callback hears each tap.
 */
package com.melromex.equitrace.repro;

import android.widget.Button;

import com.melromex.equitrace.R;

import java.util.ArrayList;

public class ToggleButtonGroup {

    private ArrayList<Button> buttons;
    private int selected = -1;
    private ToggleButtonGroupCallback callback;

    public ToggleButtonGroup(ArrayList<Button> buttons) {
        this.buttons = buttons;

        for (Button btn : buttons) {
            // Toggle management
            btn.setOnClickListener(v -> {
                for (Button b : buttons) {
                    if (b == btn) {
                        if (selected == b.getId()) {
                            if (b instanceof CyclicOutlineButton) {
                                CyclicOutlineButton cb = (CyclicOutlineButton) b;
                                // select() redraws the button with its own drawable, so the
                                // group's setBackgroundResource must come after it to take effect.
                                // With max 3, tapping a chosen button at count 3 wraps it to 0 and
                                // clears selected.
                                cb.select();
                                if (cb.getPressedCount() == 0) {
                                    selected = -1;
                                    b.setBackgroundResource(getUnselectedBackground(b.getId()));
                                }
                                else
                                    b.setBackgroundResource(getSelectedBackground(b.getId()));
                            }
                            else {
                                selected = -1;
                                b.setBackgroundResource(getUnselectedBackground(b.getId()));
                            }
                        }
                        else {
                            selected = b.getId();
                            if (b instanceof CyclicOutlineButton)
                                ((CyclicOutlineButton) b).select();
                            b.setBackgroundResource(getSelectedBackground(b.getId()));
                        }
                        // The callback fires after the state change, whether the tap selected or
                        // deselected, so getSelected inside it already returns the new value.
                        if (callback != null)
                            callback.toggleGroupButtonPressed(b.getId());
                    }
                    else
                    {
                        if (b instanceof CyclicOutlineButton)
                            ((CyclicOutlineButton) b).deselect();
                        b.setBackgroundResource(getUnselectedBackground(b.getId()));
                    }
                }
            });
        }
    }

    public void setCallback(ToggleButtonGroupCallback callback) {
        this.callback = callback;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Only backgrounds and selected change here; the pressed counts of cycling buttons stay as
     * they were.
     */
    public void clearSelected() {
        selected = -1;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setBackgroundResource(getUnselectedBackground(buttons.get(i).getId()));
        }
    }

    /**
     * buttonIndex is a list position, while selected stores the view id. The chosen button's count
     * is not advanced and the callback is not called.
     */
    public void setSelected(int buttonIndex) {

        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            int bId = b.getId();
            if (i == buttonIndex) {
                selected = buttons.get(i).getId();
                buttons.get(i).setBackgroundResource(getSelectedBackground(bId));
            } else {
                buttons.get(i).setBackgroundResource(getUnselectedBackground(bId));
                if (buttons.get(i) instanceof CyclicOutlineButton) {
                    CyclicOutlineButton cb = (CyclicOutlineButton) buttons.get(i);
                    cb.deselect();
                }
            }
        }
    }


    /**
     * The ovulation button has its own drawables; every other id shares the grey ones.
     */
    private int getSelectedBackground(int id) {
        if (id == R.id.button_ovulation)
            return R.drawable.repro_ovulation_rounded_button_selected;
        else
            return R.drawable.repro_grey_rounded_button_selected;
    }

    private int getUnselectedBackground(int id) {
        if (id == R.id.button_ovulation)
            return R.drawable.repro_ovulation_rounded_no_border_button;
        else
            return R.drawable.repro_grey_rounded_no_border_button;
    }
}
