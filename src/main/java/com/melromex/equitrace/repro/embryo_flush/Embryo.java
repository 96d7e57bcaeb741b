/*
 * Holds the details of one flushed embryo and renders them as text. The int constructor marks
 * size, grade and days since ovulation with -1, stage with STAGE_NOT_SET, and vet and note with
 * empty strings, and both note builders test these markers to decide what to print.
 * generateNoteAsShort yields an "Embryo N: ...; " segment that callers can join with others, while
 * getReceipientNote builds a recipient-side line using TermsDB wording. encryptEmbryoWithStallion
 * and the String constructor share one '#'-separated field order: grade, stage value, size,
 * stallion, donor, days, vet. Index, note and recipient are not carried.
 */
package com.melromex.equitrace.repro.embryo_flush;

import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

public class Embryo {

    private int index;
    private int grade;
    private com.melromex.equitrace.repro.embryo_flush.EmbryoStage stage;
    /**
     * -1 marks an unset size; only values above 0 are printed.
     */
    private int size; // micrometer
    private String embryoNote;
    private com.melromex.equitrace.repro.db.MareData recipient;

    // stallion details
    private String stallion;

    // donor details
    private String donor;

    /**
     * -1 marks unset. generateNoteAsShort prints any value of 0 or more, while getReceipientNote
     * only puts the day count in its prefix when it is above 0.
     */
    private int daysSinceOvulation;

    // Veterinarian
    private String vet;

    /**
     * Example: index 2, grade 1, MORULA, size 150, days 6, and no vet, note or recipient gives
     * "Embryo 2: Grade 1, Morula, 150µm, Days since ovulation: 6; ". The trailing "; " lets
     * several embryo segments be joined into one line.
     */
    public String generateNoteAsShort(boolean complete){

        int possibleStrLength = 0;
        StringBuilder note = new StringBuilder();

        // With size, grade and stage all unset the result is empty, whatever the vet, note, days
        // or recipient hold.
        if(this.size == -1 && this.grade == -1 && this.stage == com.melromex.equitrace.repro.embryo_flush.EmbryoStage.STAGE_NOT_SET && possibleStrLength == 0){
            return "";
        }

        // Both a grade of 0 and the -1 marker are skipped.
        if(this.grade > 0){
            note.append(String.format("Grade %d,", this.grade));
        }

        if(this.stage != com.melromex.equitrace.repro.embryo_flush.EmbryoStage.STAGE_NOT_SET){
            // Stages other than these three add nothing to the note.
            switch(this.stage){
                case MORULA:
                    note.append(" Morula,");
                    break;
                case EARLY_BLASTOCYST:
                    note.append(" Early Blastocyst,");
                    break;
                case BLASTOCYST:
                    note.append(" Blastocyst,");
                    break;
            }
        }

        if(this.size > 0){
            note.append(" ");
            note.append(String.format("%d\u00B5m,", this.size));
        }

        if(daysSinceOvulation >= 0){
            note.append(" ");
            note.append(String.format("Days since ovulation: %d", getDaysSinceOvulation()));
        }

        // getVet maps a null vet to "", so calling length() here does not depend on the vet having
        // been set.
        if(getVet().length() > 0){
            note.append(" ");
            note.append(String.format("Vet: %s", getVet()));
        }

        if(this.embryoNote.length() > 0){
            note.append(" ");
            note.append(this.embryoNote);
        }

        String txTo = "";
        if(this.recipient != null){
            txTo = String.format("to be transferred to %s ", this.recipient.getName());
        }
        // Either some detail text or a recipient is enough to produce a segment.
        if(note.length() <= 0 && txTo.length() <= 0){
            return "";
        }
        return String.format("Embryo %d: %s%s; ", getIndex(), txTo, note.toString());
    }

    /**
     * Grade, note and recipient are left out of this line. Example: stage BLASTOCYST with term T,
     * size 200, days 7 and vet V. "T," followed by " 200µm" gives "T, 200µm", the vet part makes
     * "T, 200µm - transferred by V;", and the prefix gives "Embryo - 7 day: T, 200µm - transferred
     * by V;".
     */
    public String getReceipientNote(){
        StringBuilder note = new StringBuilder();
        TermsDB db = TermsDB.getInstance();

        // Returns empty only when both size and stage are unset; grade is not checked.
        if(this.size == -1 && this.stage == com.melromex.equitrace.repro.embryo_flush.EmbryoStage.STAGE_NOT_SET){
            return "";
        }

        if(this.stage != com.melromex.equitrace.repro.embryo_flush.EmbryoStage.STAGE_NOT_SET){
            switch(this.stage){
                case MORULA:
                    note.append(db.getTerm("Embryo Flush", "Morula", true));
                    note.append(",");
                    break;
                case EARLY_BLASTOCYST:
                    note.append(db.getTerm("Embryo Flush", "Early Blastocyst", true));
                    note.append(",");
                    break;
                case BLASTOCYST:
                    note.append(db.getTerm("Embryo Flush", "Blastocyst", true));
                    note.append(",");
                    break;
            }
        }

        if(this.size > 0){
            note.append(" ");
            note.append(String.format("%d\u00B5m", this.size));
        }
        // Drops the comma left after the stage term when no size followed it.
        if(note.length() > 0 && note.toString().endsWith(",")){
            note.setLength(note.length() - 1);
        }

        if(getVet().length() > 0){
            note.append(" ");
            note.append(String.format("- transferred by %s;", getVet()));
        }

        if(note.length() > 0){
            // A day count of 0 or the -1 marker falls back to the plain "Embryo: " prefix.
            if(this.daysSinceOvulation > 0){
                note.insert(0, String.format("Embryo - %d day: ", this.daysSinceOvulation));
            }else{
                note.insert(0, "Embryo: ");
            }
            // Guarantees a closing ';' whether or not the vet part already supplied one.
            if(note.charAt(note.length()-1) != ';'){
                note.append(";");
            }
        }

        return note.toString();
    }

    /**
     * Encodes the embryo together with the given stallion and donor.
     *
     * @return '#' separated values of the embryo fields
     */
    public String encryptEmbryoWithStallion(String stallion, String donor){
        // Uses the passed stallion and donor rather than the stored ones. The String constructor
        // reads the fields back in this order, so a '#' inside stallion, donor or vet would shift
        // every field after it.
        String result = String.format("%d#%d#%d#%s#%s#%d#%s", getGrade(), getStage().getValue(), getSize(), stallion, donor, getDaysSinceOvulation(), getVet());
        return result;
    }

    /**
     * With fewer than five fields, grade, stage, size, stallion and donor stay at Java defaults (0
     * or null); index and note are never set here. Integer.parseInt throws NumberFormatException
     * on a non-numeric field. String.split drops trailing empty strings, so an encoding that ended
     * with an empty vet yields six fields and vet stays null, which getVet reports as "".
     */
    public Embryo(String data){
        String[] fields = data.split("#");
        if(fields.length >= 5){
            setGrade(Integer.parseInt(fields[0]));
            setStage(com.melromex.equitrace.repro.embryo_flush.EmbryoStage.fromInteger(Integer.parseInt(fields[1])));
            setSize(Integer.parseInt(fields[2]));
            setStallion(fields[3]);
            setDonor(fields[4]);
        }
        if(fields.length > 5) {setDaysSinceOvulation(Integer.parseInt(fields[5]));}

        if(fields.length > 6) {setVet(fields[6]);}
    }

    /**
     * Used for a new embryo; the values set here are the markers both note builders treat as not
     * set.
     */
    public Embryo(int index){
        setIndex(index);

        // set initial value for embryo details
        setSize(-1);
        setGrade(-1);
        setStage(com.melromex.equitrace.repro.embryo_flush.EmbryoStage.STAGE_NOT_SET);
        setEmbryoNote("");
        setDaysSinceOvulation(-1);
        setVet("");
    }

    
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public com.melromex.equitrace.repro.embryo_flush.EmbryoStage getStage() {
        return stage;
    }

    public void setStage(EmbryoStage stage) {
        this.stage = stage;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getEmbryoNote() {
        return embryoNote;
    }

    public void setEmbryoNote(String embryoNote) {
        this.embryoNote = embryoNote;
    }

    public MareData getRecipient() {
        return recipient;
    }

    public void setRecipient(MareData recipient) {
        this.recipient = recipient;
    }

    public String getStallion() {
        return stallion;
    }

    public void setStallion(String stallion) {
        this.stallion = stallion;
    }

    public String getDonor() {
        return donor;
    }

    public void setDonor(String donor) {
        this.donor = donor;
    }

    public int getDaysSinceOvulation() {
        return daysSinceOvulation;
    }

    public void setDaysSinceOvulation(int daysSinceOvulation) {
        this.daysSinceOvulation = daysSinceOvulation;
    }

    /**
     * Callers, including both note builders, rely on this never returning null.
     */
    public String getVet() {
        if(vet == null){
            return "";
        }
        return vet;
    }

    public void setVet(String vet) {
        this.vet = vet;
    }

}
