/*
 * Lists the rule choices, each with a long and a short label and whether a state must also be
 * chosen; only QH, STD and TB require one. Labels are looked up from string resources once, when
 * the enum class initializes, so EquiTrace.getContext() must already work by then, and later
 * locale changes do not reach them.
 */
package com.melromex.equitrace;

public enum Rule {
    NONE(R.string.none, R.string.none, false),
    NOT_INVOLVED(R.string.horseNotInvolvedInCompetition, R.string.horseNotInvolvedInCompetition, false),
    CUSTOM(R.string.customWithdrawalTimes, R.string.customWithdrawalTimes, false),
    QH(R.string.quarterHorseRacing, R.string.quarterHorseRacing, true),
    STD(R.string.usTrottingAssociation, R.string.usTrottingAssociation, true),
    AQHA(R.string.aqhaGuidelines, R.string.aqhaGuidelines, false),
    TB(R.string.usThoroughBredRacing, R.string.thoroughBredRacing, true),
    USEF(R.string.usef, R.string.usef, false),
    FEI(R.string.fei, R.string.fei, false),
    EHSLC(R.string.ehslcEuropeanRacing, R.string.ehslcEuropeanRacing, false),
    RA(R.string.racingAustralia, R.string.racingAustralia, false),
    NEMAC(R.string.nemac, R.string.nemac, false),
    HISA(R.string.hisa_regulations, R.string.hisa, false);

    private final String description;
    private final String shortDescription;
    private final boolean stateRequired;

    Rule(int description, int shortDescription, boolean stateRequired) {
        this.description = EquiTrace.getContext().getResources().getString(description);
        this.shortDescription = EquiTrace.getContext().getResources().getString(shortDescription);
        this.stateRequired = stateRequired;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public boolean isStateRequired() {
        return stateRequired;
    }

    /**
     * Ids are ordinals and follow declaration order: 0 is NONE and 6 is TB. Reordering or
     * inserting constants changes what stored ids mean, and an id with no constant returns null.
     */
    public static Rule getRuleById(int id) {
        for (Rule rule: Rule.values()) {
            if (rule.ordinal() == id) {
                return rule;
            }
        }

        return null;
    }
}
