/*
 * Gives each kind of reproductive check a fixed integer code from 1 to 10 and a display label, and
 * fromInteger turns a code back into its constant.
 */
package com.melromex.equitrace.repro.db;

public enum LastCheckDone {
    CHK_PHYSICAL_DEV_CHECK(1,"Physical Dev Check"),
    CHK_OPEN_CASLICKS(2,"Open Caslicks"),
    CHK_PALPATION(3,"Palpation"),
    CHK_ULTRASOUND(4,"Ultrasound"),
    CHK_FOETAL_ECG(5,"Fetal ECG"),
    CHK_FETAL_SEXING(6,"Fetal Sexing"),
    CHK_FOAL_ALARM(7,"Foal Alarm"),
    CHK_FOALED(8,"Foaled"),
    CHK_ABORTION(9,"Abortion"),
    CHK_OVULATION(10,"Ovulation");

    /**
     * fromInteger repeats these codes as literal cases, so any new or renumbered constant needs a
     * matching case there.
     */
    private final int value;
    private final String text;

    LastCheckDone(int value,String text){
        this.value=value;
        this.text=text;
    }
    public int getValue() { return value; }

    public String getText(){return text;}

    /**
     * Any code outside 1 to 10, such as 0 or 11, falls through the switch and returns null rather
     * than throwing, so callers must check the result.
     */
    public static LastCheckDone fromInteger(int x){
        switch(x){
            case 1:
                return LastCheckDone.CHK_PHYSICAL_DEV_CHECK;
            case 2:
                return LastCheckDone.CHK_OPEN_CASLICKS;
            case 3:
                return LastCheckDone.CHK_PALPATION;
            case 4:
                return LastCheckDone.CHK_ULTRASOUND;
            case 5:
                return LastCheckDone.CHK_FOETAL_ECG;
            case 6:
                return LastCheckDone.CHK_FETAL_SEXING;
            case 7:
                return LastCheckDone.CHK_FOAL_ALARM;
            case 8:
                return LastCheckDone.CHK_FOALED;
            case 9:
                return LastCheckDone.CHK_ABORTION;
            case 10:
                return LastCheckDone.CHK_OVULATION;
        }
        return null;
    }
}
