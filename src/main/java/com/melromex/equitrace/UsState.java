package com.melromex.equitrace;

import java.util.ArrayList;
import java.util.List;

/**
 * The US states whose racing commissions set drug withdrawal rules. The constant name is what
 * UserDetails stores (name() / valueOf), the code is the postal abbreviation used in drug rule keys
 * such as "ky_tb", and the name is the text shown on the state picker.
 *
 * Constants are declared in alphabetical order of their display names, so the natural (ordinal)
 * ordering used when sorting the picker is alphabetical. West is West Virginia.
 */
public enum UsState {
    Alabama("Alabama", "AL", false),
    Alaska("Alaska", "AK", false),
    Arizona("Arizona", "AZ", true),
    Arkansas("Arkansas", "AR", true),
    California("California", "CA", true),
    Colorado("Colorado", "CO", true),
    Connecticut("Connecticut", "CT", false),
    Delaware("Delaware", "DE", true),
    Florida("Florida", "FL", true),
    Georgia("Georgia", "GA", false),
    Hawaii("Hawaii", "HI", false),
    Idaho("Idaho", "ID", true),
    Illinois("Illinois", "IL", true),
    Indiana("Indiana", "IN", true),
    Iowa("Iowa", "IA", true),
    Kansas("Kansas", "KS", true),
    Kentucky("Kentucky", "KY", true),
    Louisiana("Louisiana", "LA", true),
    Maine("Maine", "ME", false),
    Maryland("Maryland", "MD", true),
    Massachusetts("Massachusetts", "MA", true),
    Michigan("Michigan", "MI", true),
    Minnesota("Minnesota", "MN", true),
    Mississippi("Mississippi", "MS", false),
    Missouri("Missouri", "MO", false),
    Montana("Montana", "MT", true),
    Nebraska("Nebraska", "NE", true),
    Nevada("Nevada", "NV", false),
    NewHampshire("New Hampshire", "NH", false),
    NewJersey("New Jersey", "NJ", true),
    NewMexico("New Mexico", "NM", true),
    NewYork("New York", "NY", true),
    NorthCarolina("North Carolina", "NC", false),
    NorthDakota("North Dakota", "ND", true),
    Ohio("Ohio", "OH", true),
    Oklahoma("Oklahoma", "OK", true),
    Oregon("Oregon", "OR", true),
    Pennsylvania("Pennsylvania", "PA", true),
    RhodeIsland("Rhode Island", "RI", false),
    SouthCarolina("South Carolina", "SC", false),
    SouthDakota("South Dakota", "SD", true),
    Tennessee("Tennessee", "TN", false),
    Texas("Texas", "TX", true),
    Utah("Utah", "UT", false),
    Vermont("Vermont", "VT", false),
    Virginia("Virginia", "VA", true),
    Washington("Washington", "WA", true),
    West("West Virginia", "WV", true),
    Wisconsin("Wisconsin", "WI", false),
    Wyoming("Wyoming", "WY", true);

    private final String name;
    private final String code;
    private final boolean thoroughbredRacing;

    UsState(String name, String code, boolean thoroughbredRacing) {
        this.name = name;
        this.code = code;
        this.thoroughbredRacing = thoroughbredRacing;
    }

    /**
     * The display name, for example "New York".
     */
    public String getName() {
        return name;
    }

    /**
     * The two-letter postal code, for example "NY".
     */
    public String getCode() {
        return code;
    }

    /**
     * Matches the postal code ignoring case and surrounding spaces. Null, empty or unknown codes
     * give null.
     */
    public static UsState getStateByCode(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        for (UsState state : values()) {
            if (state.code.equalsIgnoreCase(trimmed)) {
                return state;
            }
        }
        return null;
    }

    /**
     * The states that can be picked for a rule set, in declaration (alphabetical) order. Entries
     * without a code are left out. For Thoroughbred rules only the states that hold Thoroughbred
     * racing are listed.
     */
    public static List<UsState> getListOfRealStates(boolean thoroughbred) {
        List<UsState> states = new ArrayList<>();
        for (UsState state : values()) {
            if (state.code == null || state.code.isEmpty()) {
                continue;
            }
            if (thoroughbred && !state.thoroughbredRacing) {
                continue;
            }
            states.add(state);
        }
        return states;
    }
}
