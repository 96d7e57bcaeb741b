/*
 * Links a horse's microchip to a rule in a given US state, with a sync timestamp; a link is built
 * from values or from JSON, and toString writes it back out as JSON.
 */
package com.melromex.equitrace;

import org.json.JSONException;
import org.json.JSONObject;

public class HorseRule {
    private String microchip;
    private Rule rule;
    private UsState state;
    private long syncTS;

    public HorseRule(String microchip, Rule rule, UsState state, long syncTS) {
        this.microchip = microchip;
        this.rule = rule;
        this.state = state;
        this.syncTS = syncTS;
    }

    /**
     * Keys are read in order, so a missing or wrongly typed key stops parsing at that point and
     * leaves later fields null or 0. The rule id and state code are resolved through
     * Rule.getRuleById and UsState.getStateByCode.
     */
    public HorseRule(JSONObject horseRuleObj) {
        try {
            microchip = horseRuleObj.getString("microchip");
            rule = Rule.getRuleById(horseRuleObj.getInt("rule"));
            state = UsState.getStateByCode(horseRuleObj.getString("state"));
            syncTS = horseRuleObj.getLong("syncTS");
        } catch (JSONException e) {
            // incomplete objects keep the fields read so far
        }
    }

    public String getMicrochip() {
        return microchip;
    }

    public Rule getRule() {
        return rule;
    }

    public UsState getState() {
        return state;
    }

    @Override
    public String toString() {
        JSONObject horseRuleObj = new JSONObject();
        try {
            horseRuleObj.put("microchip", microchip);
            // The rule is written as its enum ordinal and a null state as an empty code; rule must
            // be non-null here.
            horseRuleObj.put("rule", rule.ordinal());
            horseRuleObj.put("state", state == null ? "" : state.getCode());
            horseRuleObj.put("syncTS", syncTS);
        } catch (JSONException e) {
        }
        return horseRuleObj.toString();
    }
}
