/*
 * Wires a list of cycling count buttons so each tap advances that button's own count, then reads
 * the counts back as a flat list of button positions. Buttons act independently: tapping one never
 * resets another, and the only state is each button's pressed count.
 */
package com.melromex.equitrace.repro;

import java.util.ArrayList;

public class CyclicButtonGroup {

    private ArrayList<CyclicOutlineButton> buttons;

    public CyclicButtonGroup(ArrayList<CyclicOutlineButton> buttons) {

        this.buttons = buttons;

        for (int i = 0; i < buttons.size(); i++) {
            CyclicOutlineButton btn = buttons.get(i);
            btn.setIndex(i);
            btn.setOnClickListener(v -> btn.select());
        }
    }

    public ArrayList<Integer> getSelected() {
        ArrayList<Integer> pressed = new ArrayList<>();

        // Each position is added once per press, so counts 0, 2, 1 give [1, 1, 2]; an empty list
        // means nothing is pressed.
        for (int i = 0; i < buttons.size(); i++) {
            int pressedCount = buttons.get(i).getPressedCount();
            for (int j = 0; j < pressedCount; j++)
                 pressed.add(i);
        }

        return pressed;
    }

    public void clearSelected() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).deselect();
            updateAll();
        }
    }

    public int getButtonCount() {
        return buttons.size();
    }

    public void updateButtonTitle(int index, String title) {
        buttons.get(index).setTitle(title);
    }

    public void updateAll() {
        // Synchronize the UI for each of the buttons
        for (CyclicOutlineButton btn : buttons) {
            btn.refreshButton();
        }
    }
}
