/*
 * Holds one user's account and subscription details. It can be built field by field, from a
 * JSONObject, or from a JSON string that is first parsed into a JSONObject. The JSON constructors
 * read each field with a default, so absent keys leave empty strings, 0 or false, and they keep
 * the whole object's text in json. Every String getter returns an empty string in place of null,
 * because the no-argument constructor and the setters can leave fields null. isValid relies on
 * this when it checks the intercom_jwt value.
 */
package com.melromex.equitrace.user_info.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private String firstname;
    private String lastname;
    private String country;
    private String state;
    private String usefId;
    private String usefEntityType;
    private int userId;
    private String farmcode;
    private String email;
    private boolean is_usef_member_discount_selected;
    private String equitrace_token;
    private boolean verified;
    private boolean isVerificationLinkExpired;
    private int max_horses;
    private String subscription_id;
    private String plan;

    private String intercom_jwt;
    /**
     * Raw JSON text of the user record. The JSON constructors set it from the whole parsed object,
     * and the long constructor takes it as given. A setter changing another field does not rebuild
     * it.
     */
    private String json;

    /**
     * Leaves every field at its Java default (null, 0, false); the getters turn null strings into
     * empty ones.
     */
    public UserInfo() {
    }

    /**
     * Copies each argument as given, with no null checks. The last argument becomes json and is
     * not compared with the other values.
     */
    public UserInfo(String firstname, String lastname, String country, String state, String usefId, String usefEntityType, int userId, String farmcode, String email, boolean isUsefMemberDiscountSelected, String equitraceToken, boolean verified, boolean isVerificationLinkExpired, int maxHorses, String subscriptionId, String plan, String intercomJwt, String usdDetailsJson) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.country = country;
        this.state = state;
        this.usefId = usefId;
        this.usefEntityType = usefEntityType;
        this.userId = userId;
        this.farmcode = farmcode;
        this.email = email;
        this.is_usef_member_discount_selected = isUsefMemberDiscountSelected;
        this.equitrace_token = equitraceToken;
        this.verified = verified;
        this.isVerificationLinkExpired = isVerificationLinkExpired;
        this.max_horses = maxHorses;
        this.subscription_id = subscriptionId;
        this.plan = plan;
        this.intercom_jwt = intercomJwt;
        this.json = usdDetailsJson;
    }

    /**
     * Reads each known key with optString, optInt or optBoolean, so a missing key yields the
     * default shown instead of a JSONException. For example, an object holding only firstname
     * gives userId 0, verified false and an empty plan.
     */
    public UserInfo(JSONObject userDetails) {
        try {
            this.firstname = userDetails.optString("firstname", "");
            this.lastname = userDetails.optString("lastname", "");
            this.country = userDetails.optString("country", "");
            this.state = userDetails.optString("state", "");
            this.usefId = userDetails.optString("usefId", "");
            this.usefEntityType = userDetails.optString("usefEntityType", "");
            this.userId = userDetails.optInt("userId", 0);
            this.farmcode = userDetails.optString("farmcode", "");
            this.email = userDetails.optString("email", "");
            this.is_usef_member_discount_selected = userDetails.optBoolean("is_usef_member_discount_selected", false);
            this.equitrace_token = userDetails.optString("equitrace_token", "");
            this.verified = userDetails.optBoolean("verified", false);
            this.isVerificationLinkExpired = userDetails.optBoolean("isVerificationLinkExpired", false);
            this.max_horses = userDetails.optInt("max_horses", 0);
            this.subscription_id = userDetails.optString("subscription_id", "");
            this.plan = userDetails.optString("plan", "");
            this.intercom_jwt = userDetails.optString("intercom_jwt", "");
            // Stores the source object's text so getJson can return the full record, including
            // keys that are not mapped to fields.
            this.json = userDetails.toString();
        } catch (Exception e) {
            // Any exception raised while reading is rethrown unchecked, so callers of this
            // constructor need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parsing the string can throw JSONException, which is passed to the caller. Once parsed, the
     * same defaults as the JSONObject constructor apply.
     */
    public UserInfo(String usdDetailsJson) throws JSONException {
        this(new JSONObject(usdDetailsJson));
    }

    /**
     * A record counts as valid only when it carries a non-empty intercom_jwt. A null value also
     * fails, because the getter maps it to an empty string.
     */
    public boolean isValid() {
        return !getIntercom_jwt().isEmpty();
    }




    //region Getters & Setters

    public String getFirstname() {
        // This null-safe pattern is repeated for every String field: a null field reads as an
        // empty string, so callers can use isEmpty or equals without a null check.
        return firstname != null ? firstname : "";
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname != null ? lastname : "";
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCountry() {
        return country != null ? country : "";
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state != null ? state : "";
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUsefId() {
        return usefId != null ? usefId : "";
    }

    public void setUsefId(String usefId) {
        this.usefId = usefId;
    }

    public String getUsefEntityType() {
        return usefEntityType != null ? usefEntityType : "";
    }

    public void setUsefEntityType(String usefEntityType) {
        this.usefEntityType = usefEntityType;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFarmcode() {
        return farmcode != null ? farmcode : "";
    }

    public void setFarmcode(String farmcode) {
        this.farmcode = farmcode;
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isIs_usef_member_discount_selected() {
        return is_usef_member_discount_selected;
    }

    public void setIs_usef_member_discount_selected(boolean is_usef_member_discount_selected) {
        this.is_usef_member_discount_selected = is_usef_member_discount_selected;
    }

    public String getEquitrace_token() {
        return equitrace_token != null ? equitrace_token : "";
    }

    public void setEquitrace_token(String equitrace_token) {
        this.equitrace_token = equitrace_token;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerificationLinkExpired() {
        return isVerificationLinkExpired;
    }

    public void setVerificationLinkExpired(boolean verificationLinkExpired) {
        isVerificationLinkExpired = verificationLinkExpired;
    }

    public int getMax_horses() {
        return max_horses;
    }

    public void setMax_horses(int max_horses) {
        this.max_horses = max_horses;
    }

    public String getSubscription_id() {
        return subscription_id != null ? subscription_id : "";
    }

    public void setSubscription_id(String subscription_id) {
        this.subscription_id = subscription_id;
    }

    public String getPlan() {
        return plan != null ? plan : "";
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getIntercom_jwt() {
        return intercom_jwt != null ? intercom_jwt : "";
    }

    public void setIntercom_jwt(String intercom_jwt) {
        this.intercom_jwt = intercom_jwt;
    }

    /**
     * Returns the stored JSON text, or an empty string if there is none. The text reflects
     * construction time or the last setJson call, not later changes made through other setters.
     */
    public String getJson() {
        return json != null ? json : "";
    }

    public void setJson(String json) {
        this.json = json;
    }


    //endregion

    
}
