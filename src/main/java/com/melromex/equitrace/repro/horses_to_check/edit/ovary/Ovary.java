/*
 * Holds one ovary's ultrasound findings (follicle sizes, an activity choice, an "other" finding
 * with its modifiers and counts, consistency and free text) and turns them into note text and a
 * short label. generateOvaryNote is the entry point for notes. It writes nothing until
 * follicleCount has been set to zero or more, and it takes the body from
 * generateFollicleNoteAsShortNote, which joins the parts with spaces and " - " separators. Term
 * wording comes from TermsDB under a single screen key, and the brief flag is passed through to
 * it. Unset enum and text fields read back as NOT_SET values or empty strings through their
 * getters, and the note code relies on that.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

import android.content.Context;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.Locale;

public class Ovary {

    /**
     * Screen key used for every TermsDB lookup in this class.
     */
    private static String TERM_SCREEN = "Repro U/S";
    private Follicle follicle;
    private Follicle.Consistency consistency;
    private Follicle.Other other;
    private String consistencyText;
    private String otherText;
    /**
     * Non-positive values are compared against Follicle's special activity constants. Positive
     * values only lead to the follicle-size note.
     */
    private int ovaryActivity;

    private int ovulationButtonCount = 0;  // 0 is not selected
    private int corpusLuteumCount = 0;  // 0 is not selected

    /**
     * Prefix flags written before the other finding's term. They are ignored while other is
     * NOT_SET.
     */
    private boolean possible;
    private boolean regressing;

    // Total follicle count; can differ from the number of follicle sizes that the user selected.
    private int follicleCount = -1;  // -1 is not set

    public Follicle getFollicle() {
        return follicle;
    }

    public void setFollicle(Follicle follicle) {
        this.follicle = follicle;
    }

    public int getFollicleCount() {
        return follicleCount;
    }

    public void setFollicleCount(int follicleCount) {
        this.follicleCount = follicleCount;
    }

    public Follicle.Consistency getConsistency() {
        // A null value reads as CONSISTENCY_NOT_SET, so the note code can compare with equals
        // without a null check.
        if (consistency == null) return Follicle.Consistency.CONSISTENCY_NOT_SET;
        return consistency;
    }

    public void setConsistency(Follicle.Consistency consistency) {
        this.consistency = consistency;
    }

    public Follicle.Other getOther() {
        if (other == null) return Follicle.Other.NOT_SET;
        return other;
    }

    public void setOther(Follicle.Other other) {
        this.other = other;
    }

    public void setOvulationButtonCount(int ovulationButtonCount) {
        this.ovulationButtonCount = ovulationButtonCount;
    }

    public void setCorpusLuteumCount(int corpusLuteumCount) {
        this.corpusLuteumCount = corpusLuteumCount;
    }

    public boolean isPossible() {
        return possible;
    }

    public void setPossible(boolean possible) {
        this.possible = possible;
    }

    public boolean isRegressing() {
        return regressing;
    }

    public void setRegressing(boolean regressing) {
        this.regressing = regressing;
    }

    public String getConsistencyText() {
        // A null value reads as empty, so callers can use isEmpty directly.
        return consistencyText == null ? "" : consistencyText;
    }

    public void setConsistencyText(String consistencyText) {
        this.consistencyText = consistencyText;
    }

    public String getOtherText() {
        return otherText == null ? "" : otherText;
    }

    public void setOvaryActivity(int ovaryActivity) {
        this.ovaryActivity = ovaryActivity;
    }

    public void setOtherText(String otherText) {
        this.otherText = otherText;
    }

    /**
     * Returns the label, then the donor total count and the finding text, then a closing
     * semicolon. For example, "Left ovary" with a donor count of 3 gives "Left ovary - 3 total
     * follicles - <finding text>;". In brief mode the label is prepended with no separator.
     */
    public String generateOvaryNote(String ovaryLabel, boolean donorMare, boolean brief) {

        StringBuilder sb = new StringBuilder();

        // follicleCount stays -1 until it is set, so an ovary that was never stored yields an
        // empty note even if other findings are present.
        if (follicleCount >= 0) {
            if (donorMare) {
                sb.append(String.format(Locale.getDefault(), "%d total follicles", follicleCount));
            }
            String follicleNote = generateFollicleNoteAsShortNote(brief);
            if (!follicleNote.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(" - ");
                }
                sb.append(follicleNote);
            }
            // The label and semicolon are added only when something was written, so an empty
            // result stays empty instead of becoming a bare label.
            if (sb.length() > 0) {
                String label;
                if (brief) {
                    label = String.format(Locale.getDefault(), "%s", ovaryLabel);
                } else {
                    label = String.format(Locale.getDefault(), "%s - ", ovaryLabel);
                }
                sb.insert(0, label).append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Builds the finding text in a fixed order: activity term, follicle sizes, possible/regressing
     * plus the other finding, other free text, then consistency and its free text. The result is
     * trimmed.
     */
    private String generateFollicleNoteAsShortNote(boolean brief) {

        StringBuilder sb = new StringBuilder();

        TermsDB terms = TermsDB.getInstance();

        // Non-positive activity values are the special activity choices
        if (ovaryActivity <= 0) {
            if (ovaryActivity == Follicle.NO_ACTIVITY) {
                sb.append(terms.getTerm(TERM_SCREEN, "No Activity", brief));
            } else if (ovaryActivity == Follicle.MULTIPLE_SMALL_FOLLICLES) {
                sb.append(terms.getTerm(TERM_SCREEN, "Multiple Small Follicles", brief));
            } else if (ovaryActivity == Follicle.MULTIPLE_FOLLICLES) {
                sb.append(terms.getTerm(TERM_SCREEN, "Multiple Follicles", brief));
            }
        }

        // NO_ACTIVITY suppresses the follicle sizes. Any other activity value still lists them,
        // after " - " when an activity term came first.
        if (ovaryActivity != Follicle.NO_ACTIVITY) {

            StringBuilder temporary = new StringBuilder(generateFolliclesNoteString(brief));
            // The separator is inserted only when both parts are non-empty, so neither a leading
            // nor a doubled " - " appears.
            if (sb.length() > 0 && temporary.length() > 0) temporary.insert(0, " - ");

            sb.append(temporary);
        }
        // This spacer comes before the other finding, so it is added only when that finding is
        // set.
        if (sb.length() > 0 && !getOther().equals(Follicle.Other.NOT_SET)) sb.append(" ");
        // Possible and Regressing each append their term and a trailing space, so both set with
        // HEMORRHAGIC reads "Possible Regressing Hemorrhagic".
        if (!getOther().equals(Follicle.Other.NOT_SET)) {
            if (isPossible()) {
                sb.append(terms.getTerm(TERM_SCREEN, "Possible", brief));
                sb.append(" ");
            }
            if (isRegressing()) {
                sb.append(terms.getTerm(TERM_SCREEN, "Regressing", brief));
                sb.append(" ");
            }
            switch (getOther()) {
                case HEMORRHAGIC:
                    sb.append(terms.getTerm(TERM_SCREEN, "Hemorrhagic", brief));
                    break;
                case OVULATION:
                    sb.append(terms.getTerm(TERM_SCREEN, "Ovulation", brief));
                    // The repeat suffix appears only for counts above 1. A count of 3 gives "
                    // (x3)", while 0 or 1 adds nothing.
                    sb.append(ovulationButtonCount > 1 ? String.format(Locale.getDefault(), " (x%d)", ovulationButtonCount) : "");
                    break;
                case CORPUS_HEMORRHAGICUM:
                    sb.append(terms.getTerm(TERM_SCREEN, "Corpus Hemorrhagicum", brief));
                    break;
                case ANOVULATORY:
                    sb.append(terms.getTerm(TERM_SCREEN, "Anovulatory", brief));
                    break;
                case CORPUS_LUTEUM:
                    sb.append(terms.getTerm(TERM_SCREEN, "Corpus Luteum", brief));
                    sb.append(corpusLuteumCount > 1 ? String.format(Locale.getDefault(), " (x%d)", corpusLuteumCount) : "");
                    break;
                case OLD_C_LUTEUM:
                    sb.append(terms.getTerm(TERM_SCREEN, "Old Corpus Luteum", brief));
                    break;
                default:
                    break;
            }
        }
        // Free text follows the finding after a single space, or starts the text if nothing came
        // before it.
        if (!getOtherText().isEmpty()) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(getOtherText());
        }
        // Consistency always uses the brief form of the term (true is passed whatever brief is) in
        // lower case, preceded by " - " when text already exists.
        if (!getConsistency().equals(Follicle.Consistency.CONSISTENCY_NOT_SET)) {
            if (sb.length() > 0) sb.append(" - ");
            switch (getConsistency()) {
                case FIRM:
                    sb.append(terms.getTerm(TERM_SCREEN, "Firm", true).toLowerCase());
                    break;
                case SOFT:
                    sb.append(terms.getTerm(TERM_SCREEN, "Soft", true).toLowerCase());
                    break;
                case VERY_SOFT:
                    sb.append(terms.getTerm(TERM_SCREEN, "Very Soft", true).toLowerCase());
                    break;
                case TENDER:
                    sb.append(terms.getTerm(TERM_SCREEN, "Tender", true).toLowerCase());
                    break;
                case PAINFUL:
                    sb.append(terms.getTerm(TERM_SCREEN, "Painful", true).toLowerCase());
                    break;
                default:
                    break;
            }
        }
        if (!getConsistencyText().isEmpty()) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(getConsistencyText());
        }
        // trim drops any whitespace left at the edges, such as the space after Possible or
        // Regressing when no finding term follows.
        return sb.toString().trim();
    }

    /**
     * Branches are tried from top to bottom, and the first whose condition holds sets the label.
     * Ovulation, CH, CL and old CL therefore come before the largest follicle size, which comes
     * before hemorrhagic and anovulatory. When nothing matches, the label is "-". The texts other
     * than the size come from Android string resources through the application context.
     */
    public String generateLargestFollicleLabel() {

        String label;
        Context context = EquiTrace.getContext();
        FollicleSizeRank followUpRank = FollicleSizeRank.SIZERANK_NOTSET;


        if (other == Follicle.Other.OVULATION) {
            label = context.getString(R.string.ovulation);
        } else if (other == Follicle.Other.CORPUS_HEMORRHAGICUM) {
            label = context.getString(R.string.corpus_hemorrhagicum_short);
            followUpRank = FollicleSizeRank.SIZERANK_CH;
        } else if (other == Follicle.Other.CORPUS_LUTEUM && followUpRank.value() < FollicleSizeRank.SIZERANK_CL.value()) {
            label = context.getString(R.string.corpus_luteum_short);
            followUpRank = FollicleSizeRank.SIZERANK_CL;
        } else if (other == Follicle.Other.OLD_C_LUTEUM && followUpRank.value() < FollicleSizeRank.SIZERANK_OCL.value()) {
            label = context.getString(R.string.old_corpus_luteum_short);
            followUpRank = FollicleSizeRank.SIZERANK_OCL;
        } else if (follicle != null && follicle.getSizeArray().size() > 0 && followUpRank.value() <= FollicleSizeRank.SIZERANK_SIZE.value()) {
            // Find the largest follicle size
            int largestFollicle = 0;
            // The maximum starts at 0, so sizes [18, 35, 22] give "35", and a list of only
            // non-positive sizes gives "0".
            for (int idx = 0; idx < follicle.getSizeArray().size(); idx++) {
                if (follicle.getSizeArray().get(idx) > largestFollicle) largestFollicle = follicle.getSizeArray().get(idx);
            }
            label = String.valueOf(largestFollicle);
            followUpRank = FollicleSizeRank.SIZERANK_SIZE;
        } else if (other == Follicle.Other.HEMORRHAGIC && followUpRank.value() < FollicleSizeRank.SIZERANK_HEMORRHAGIC.value()) {
            label = context.getString(R.string.hemorrhagic);
            followUpRank = FollicleSizeRank.SIZERANK_HEMORRHAGIC;
        } else if (other == Follicle.Other.ANOVULATORY && followUpRank.value() < FollicleSizeRank.SIZERANK_ANOVULATORY.value()) {
            label = context.getString(R.string.anovulatory);
            followUpRank = FollicleSizeRank.SIZERANK_ANOVULATORY;
        } else {
            label = "-";
        }
        return label;
    }

    /**
     * Returns an empty string when no follicle is set. If the follicle's note ends in ", ", those
     * two characters are cut off so the text does not end on a dangling comma.
     */
    private String generateFolliclesNoteString(boolean brief) {

        StringBuilder string = new StringBuilder();
        if (follicle != null) {
            string.append(follicle.generateNote(brief));
        }
        if (string.toString().endsWith(", ")) string.setLength(string.length()-2);
        return string.toString();
    }

    /**
     * follicle must be non-null here. Unlike the label method, the maximum starts at -1, so an
     * empty size list returns -1.
     */
    public int getFollicleMaxSize() {
        int max = -1;
        for (int idx = 0; idx < follicle.getSizeArray().size(); idx++) {
            if (follicle.getSizeArray().get(idx) > max) {
                max = follicle.getSizeArray().get(idx);
            }
        }
        return max;
    }

    public boolean hasCLOrOldCL() {
        return other == Follicle.Other.CORPUS_LUTEUM || other == Follicle.Other.OLD_C_LUTEUM;
    }

    // Returns the CL or Old CL value, or null when neither is set
    public Follicle.Other getCLOrOldCL() {
        if (other == Follicle.Other.CORPUS_LUTEUM || other == Follicle.Other.OLD_C_LUTEUM) {
            return other;
        }
        return null;
    }
}
