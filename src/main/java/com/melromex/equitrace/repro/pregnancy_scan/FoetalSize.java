/*
 * Holds the scan findings for one embryo (size in millimetres, heartbeat state, a small flag and a
 * free-text description) and turns them into a short note. The fragment keeps one instance per
 * embryo position and edits it through the setters, and generateNote reads the fields together
 * with localised terms from TermsDB. Size -1 means not measured and HEARTBEAT_NOT_SET means no
 * heartbeat finding, and the constructor starts every instance in that empty state.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.Locale;

public class FoetalSize {
    /**
     * One-based embryo position used for the "Embryo n" prefix; it is fixed at construction.
     */
    final private int index;
    private int size;
    private Heartbeat heartbeat;
    private boolean small;
    private String imagePath;
    private String embryoDescription;
    private static String TERM_SCREEN = "Pregnancy";

    public FoetalSize(int index){
        this.index = index;
        setSize(-1);
        setHeartbeat(Heartbeat.HEARTBEAT_NOT_SET);
        setSmall(false);
        setEmbryoDescription("");
    }

    public enum Heartbeat {
        /**
         * The fragment passes getValue() to its button group's setSelected, whose buttons are
         * listed in this same order, so 0, 1 and 2 must stay aligned with heartbeat, possible
         * heartbeat and no heartbeat.
         */
        HEARTBEAT_NOT_SET(-1),
        HEARTBEAT(0),
        POSSIBLE_HEARTBEAT(1),
        NO_HEARTBEAT(2);

        private final int value;

        private Heartbeat(int value) {
            this.value = value;
        };

        public int getValue() {
            return value;
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) { this.size = size; }

    public Heartbeat getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(Heartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getEmbryoDescription() {return embryoDescription;}

    public void setEmbryoDescription(String embryoDescription) {this.embryoDescription = embryoDescription;}

    public int getIndex() {return index;}

    /**
     * Each optional finding is appended as a space-separated part ending in a comma, and only a
     * final trailing comma is removed. Example: index 2, no description, size 25, small set and
     * HEARTBEAT give "Embryo 2 25mm, small, heartbeat present", if the terms read Small and
     * Heartbeat.
     */
    public String generateNote(boolean includeIndex) {
        int index = getIndex();
        StringBuilder stringBuilder = new StringBuilder();
        TermsDB termsDB = TermsDB.getInstance();
        if (includeIndex) {
            stringBuilder.append(String.format(Locale.getDefault(), "Embryo %d", index));
        }
        if (embryoDescription.length() > 0){
            stringBuilder.append(stringBuilder.length()>0? " ": "");
            stringBuilder.append(embryoDescription);
            stringBuilder.append(",");
        }
        // 0 counts as measured and prints "0mm"; only -1 is skipped.
        if (size > -1){
            stringBuilder.append(stringBuilder.length()>0? " ": "");
            stringBuilder.append(String.format(Locale.getDefault(), "%dmm", size));
            stringBuilder.append(",");
        }
        if (small) {
            stringBuilder.append(stringBuilder.length()>0? " ": "");
            stringBuilder.append(termsDB.getTerm(TERM_SCREEN, "Small", true).toLowerCase());
            stringBuilder.append(",");
        }
        // The heartbeat clause always starts with a space, even when nothing precedes it, and has
        // no comma, so it ends the note.
        if (heartbeat.equals(Heartbeat.HEARTBEAT)) {
            stringBuilder.append(" ");
            stringBuilder.append(termsDB.getTerm(TERM_SCREEN, "Heartbeat", true).toLowerCase());
            stringBuilder.append(" present");
        } else if (heartbeat.equals(Heartbeat.POSSIBLE_HEARTBEAT)) {
            stringBuilder.append(" ");
            stringBuilder.append(termsDB.getTerm(TERM_SCREEN, "?Heartbeat", true).toLowerCase());
            stringBuilder.append(" imaged");
        } else if (heartbeat.equals(Heartbeat.NO_HEARTBEAT)) {
            stringBuilder.append(" ");
            stringBuilder.append(termsDB.getTerm(TERM_SCREEN, "No Heartbeat", true).toLowerCase());
            stringBuilder.append(" detected");
        }
        // This only strips the comma left by the last optional part, which happens when no
        // heartbeat clause followed it.
        if (stringBuilder.toString().endsWith(",")){
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

}
