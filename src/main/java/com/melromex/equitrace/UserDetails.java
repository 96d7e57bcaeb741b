/*
 * Holds the signed-in user's profile, subscription mode, farm memberships, permission flags and
 * display and notification settings in one process-wide instance, and persists them to Android
 * SharedPreferences. getInstance creates the instance lazily, and loadData binds the sharedPref
 * field before filling the fields through loadFromPreferences, which falls back to defaults when
 * no name is stored. Methods that write through sharedPref without checking it first, such as
 * saveData(), selectFarm, setInstallTS and the purchase-token and permission setters, need
 * loadData to have run. saveData(SharedPreferences) writes every field back, including one Farm
 * record per membership and keys suffixed with the current farm code. Passwords are checked by
 * comparing an HMAC-SHA256 hex digest keyed by the user name against the stored hash.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melromex.equitrace.divisions.api.DivisionsParser;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.utils.EncryptionUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetails {

    /**
     * Single shared instance created by getInstance; nothing in this class sets it back to null.
     */
    private static UserDetails instance = null;
    /**
     * Preference key for the install time in epoch seconds; loadData writes it only when
     * getInstallTS returns 0.
     */
    public static final String INSTALL_TS = "installTS";
    /**
     * Preference key for the epoch-second start of the free-trial grace period, written by
     * startFreeTrialGracePeriod and read by gracePeriodExpired.
     */
    public static final String GRACE_PERIOD_START = "gracePeriodStart";

    /**
     * Keys for permission flags that are read and written directly through sharedPref, outside
     * saveData and loadFromPreferences.
     */
    private static final String DISPLAYED_LOCATION_REASON = "displayed_location_reason";
    private static final String DISPLAYED_BLUETOOTH_REASON = "displayed_bluetooth_reason";
    private static final String DENIED_BLUETOOTH_PERMISSION = "denied_bluetooth_permission";
    private static final String DENIED_LOCATION_PERMISSION = "denied_location_permission";
    private static final String FIREBASE_TOKEN = "firebase_token";

    /**
     * Subscription modes held in mode. The is* predicates group them, so isCloud is true for
     * CLOUD, BASIC and PREMIUM, and titleFromMode picks a display string. reset also assigns FREE
     * to userType.
     */
    public static final int FREE = 0;
    public static final int FREETRIALGRACE = 1;
    public static final int FREETRIAL = 2;
    public static final int CLOUD = 3;
    public static final int PRO = 4;
    public static final int PREMIUM = 5;
    public static final int BASIC = 6;

    /**
     * Bit flags combined into breedingTypes. When breedingTypes loads as 0, loadFromPreferences
     * ORs all four, giving 0x001 | 0x002 | 0x004 | 0x008 = 0x00F, or 15.
     */
    public static final int TYPE_NATURAL_COVER = 0x001;
    public static final int TYPE_ARTIFICIAL_INSEMINATION = 0x002;
    public static final int TYPE_EMBRYO_TRANSFER = 0x004;
    public static final int TYPE_ICSI = 0x008;

    /**
     * Farm categories persisted under "farmType" as their integer value; fromInteger turns that
     * value back into a constant.
     */
    public enum FarmType {
        Unknown(0),
        BreedingFarm(1),
        NonBreedingFarm(2),
        MixedBreedingFarm(3),
        Hospital(4),
        Official(5);
        private final int value;
        private FarmType(int value) {
            this.value = value; }

        public int getValue() { return value; }
        /**
         * Reverses getValue for 0 through 5; any other integer returns null.
         */
        public static FarmType fromInteger(int x) {
            switch(x) {
                case 0:
                    return Unknown;
                case 1:
                    return BreedingFarm;
                case 2:
                    return NonBreedingFarm;
                case 3:
                    return MixedBreedingFarm;
                case 4:
                    return Hospital;
                case 5:
                    return Official;
            }
            return null;
        } }


    public enum Hemisphere {
        NORTHERN,SOUTHERN
    }

    /**
     * Starts as Unknown. saveData calls farmType.getValue(), so this must hold a constant whenever
     * data is saved.
     */
    private FarmType farmType = FarmType.Unknown;

    private String purchaseToken;
    private String purchaseSku;
    /**
     * Written only by storeProPurchaseToken, which persists it at once under "proPurchaseToken";
     * loadFromPreferences does not read that key.
     */
    private String proPurchaseToken;

    private boolean subscriptionVerified;
    private String email;
    /**
     * Starts empty so getTempEmail returns "" before any set; setTempEmail may still store null,
     * which the getter also maps to "".
     */
    private String tempEmail = "";

    private String name;
    private String firstName;
    private String lastName;
    private String dob;
    private String hisaId;
    private String farmCode;
    /**
     * horseListStr is the colon-separated form saved under "horseList". horseList is its parsed
     * set, used for membership checks, and is null when the user has no horse restriction.
     */
    private String horseListStr;
    private Set<String> horseList;
    /**
     * Loaded from the farm-scoped "hisaReview_<farmCode>" key split on "|". It is null when that
     * key is absent, and saveData then writes nothing for it.
     */
    private HashSet<String> hisaUsers;

    private boolean demoUser;
    private boolean protectData;
    private boolean useTouchId;
    private boolean soundOn;
    private boolean authorized;
    private boolean authenticated;
    /**
     * Set true by setAsDemoUser and setValidSettings(true); reset and the no-name defaults in
     * loadFromPreferences clear it.
     */
    private boolean validSettings;

    private String currentProduct;
    private int userType;
    /**
     * Current subscription mode, one of FREE through BASIC; selectFarm copies it from the chosen
     * Farm.
     */
    private int mode;

    /**
     * passwordHash is the hex HMAC that hashMac produces from the password keyed by name.
     * passwordRaw is whatever setPassword last received. saveData persists both.
     */
    private String passwordHash;
    private String passwordRaw;

    /**
     * tempUnits comes from the locale or the "tempCelsius" preference. manualTempUnits overrides
     * it, and NOT_SET makes getManualTempUnits fall back to tempUnits.
     */
    private TempEntry.TempUnits tempUnits;
    private TempEntry.TempUnits manualTempUnits;

    private boolean weightInKgs;

    /**
     * Persisted under "hisaWithdrawalOverride"; reset and the no-name defaults zero it.
     */
    private int hisaWithdrawalOverride;

    private boolean notifyTreatmentsDue;
    private boolean notifyTreatmentsMissed;
    /**
     * Boxed so that an unset value can be detected; saveData replaces null with 60 before writing.
     */
    private Integer notificationTimeDelayTreatmentMissed;

    private Hemisphere hemisphere;
    private boolean arrangeCovers;
    private boolean addVetToExam = true;
    private boolean hisaEnabled;
    /**
     * Bitmask of the TYPE_* flags. A loaded value of 0 is widened to all four flags.
     */
    private int breedingTypes;
    /**
     * Store that saveData() and the direct preference writers use. loadData, gracePeriodExpired
     * and the lazy getters assign it, while reset receives its store as a parameter and leaves
     * this field unchanged.
     */
    private SharedPreferences sharedPref;

    // Treatment notifications settings
    private boolean treatmentsDueNotifications;
    private boolean treatmentsMissedNotifications;
    private boolean emailNotifications;
    private String emailNotificationsAddress;
    private boolean appNotifications;
    /**
     * The no-name defaults set this to -1, but an existing user whose key is missing loads 0.
     */
    private int notificationHourOfDay;
    /**
     * Boxed reminder day values; saveData fills a null first, second or third value with 21, 14 or
     * 7 and keeps that in the field.
     */
    private Integer firstReminderDay;
    private Integer secondReminderDay;
    private Integer thirdReminderDay;
    private boolean firstReminderEnabled;
    private boolean secondReminderEnabled;
    private boolean thirdReminderEnabled;

    /**
     * Each of these four is saved under a global key and under a key suffixed with the farm code.
     * Loading prefers the farm key and falls back to the global one.
     */
    private Rule defaultRule;
    private UsState defaultState;
    private Rule customRule;
    private UsState customState;

    /**
     * Farm memberships keyed by farm code. saveData writes each Farm through its own saveData and
     * then the "|"-joined list of codes under "farmList".
     */
    private Hashtable<String, Farm> farmHashtable;
    /**
     * Maps keys of the form "<frequency>_<drugId>", for example "q12h_7", to a time string. It is
     * stored as JSON under "treatmentTimesByDrug".
     */
    private Map<String, String> treatmentTimesByDrug = new HashMap<>();
    private boolean horseIdHideBirth;
    private boolean horseIdHidePedigree;
    private boolean horseIdHideTrainer;
    private boolean horseIdHideOwner;
    private boolean horseIdHideTemperature;
    private boolean horseIdHideWeights;
    private boolean horseIdHideDocuments;
    private boolean horseIdHideAllScans;
    private boolean horseIdHideCompetition;
    private boolean horseIdHideEditDetails;
    private boolean horseIdHideNotes;
    private boolean horseIdHideTreatments;
    private boolean horseIdHideRepro;

    private boolean owner;

    /**
     * Epoch seconds of the last recorded activity, held only in memory. It starts at 0, so
     * requiresReauthentication returns true until resetActivityMonitor has run.
     */
    private long lastActivityTS;

    /**
     * farmDivisions holds the current farm's divisions. userDivisionsStr is the user's
     * "|"-separated division ids and userDivisionsSet its parsed form. userDivisionAssigned is the
     * selected id, which setUserDivisions and loading move into the set when they find it outside.
     */
    private ArrayList<Division> farmDivisions = new ArrayList<>();
    private String userDivisionsStr;
    private Set<String> userDivisionsSet = new HashSet<>();
    private int userDivisionAssigned = 0;

    private String ustaUsername;
    private String ustaPassword;
    /**
     * Algorithm name passed to both SecretKeySpec and Mac.getInstance in hashMac.
     */
    private static final String HASH_ALGORITHM = "HmacSHA256";

    /**
     * Synchronized so that concurrent first calls cannot build two instances. The returned
     * instance stays empty until loadData runs.
     */
    public static synchronized UserDetails getInstance() {
        if (instance == null)
            instance = new UserDetails();
        return instance;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getTempEmail() {
        return tempEmail == null ? "" : tempEmail;
    }

    /**
     * Returns the same field as getName.
     */
    public String getScreenName() {
        return name;
    }
    public String getFarmCode() {
        return farmCode;
    }
    public FarmType getFarmType() { return farmType; }
    public int getUserType() {
        return userType;
    }
    public String getPasswordHash() {
        return passwordHash;
    }
    public TempEntry.TempUnits getTempUnits() { return tempUnits; }
    /**
     * Returns manualTempUnits unless it is NOT_SET. For example, NOT_SET with tempUnits FAHRENHEIT
     * returns FAHRENHEIT.
     */
    public TempEntry.TempUnits getManualTempUnits() { return manualTempUnits != TempEntry.TempUnits.NOT_SET ? manualTempUnits : tempUnits; }

    public boolean isAuthorized() { return authorized; }
    public boolean isAuthenticated() { return authenticated; }

    public boolean isNotifyTreatmentsDue() {
        return notifyTreatmentsDue;
    }
    public boolean isNotifyTreatmentsMissed() {
        return notifyTreatmentsMissed;
    }
    public Integer getNotificationTimeDelayTreatmentMissed() {
        return notificationTimeDelayTreatmentMissed;
    }
    public Rule getDefaultRule() { return defaultRule; }
    public UsState getDefaultState() { return defaultState; }

    public Rule getCustomRule() { return customRule; }
    public UsState getCustomState() { return customState; }

    public void setNotifyTreatmentsDue(boolean notifyTreatmentsDue) {
        this.notifyTreatmentsDue = notifyTreatmentsDue;
    }

    public Hemisphere getHemisphere() { return hemisphere; }

    public void setNotifyTreatmentsMissed(boolean notifyTreatmentsMissed) {
        this.notifyTreatmentsMissed = notifyTreatmentsMissed;
    }
    public void setNotificationTimeDelayTreatmentMissed(Integer notificationTimeDelayTreatmentMissed) {
        this.notificationTimeDelayTreatmentMissed = notificationTimeDelayTreatmentMissed;
    }
    public void setDefaultRule(Rule rule) {
        defaultRule = rule;
    }
    public void setDefaultState(UsState state) {
        defaultState = state;
    }
    public void setCustomRule(Rule rule) {
        customRule = rule;
    }
    public void setCustomState(UsState state) {
        customState = state;
    }

    public void setName(String s) {
        name = s;
    }
    public void setEmail(String email) { this.email = email; }
    public void setTempEmail(String email) { this.tempEmail = email; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getDob() { return dob; }
    public void setDob(String dob) { this.dob = dob; }

    public void setFarmCode(String s) { farmCode = s; }
    public void setFarmType(FarmType ft) { farmType = ft; }
    public void setProtectData(boolean v) {
        protectData = v;
    }

    public void setUseTouchId(boolean v) {
        useTouchId = v;
    }
    public void setAuthorized(boolean auth) { authorized = auth; }
    /**
     * Rebuilds the horse restriction from a colon-separated id list and reports whether it
     * changed. Null or empty input clears both forms and returns whether a non-empty restriction
     * existed before. Input equal to the stored string returns false without reparsing. For
     * example, "12:34" gives horseList {"12","34"} and returns true.
     */
    public boolean setHorseList(String horseListStr) {
        if (horseListStr == null || horseListStr.isEmpty()) {
            boolean wasLimited = isLimitedHorse();
            horseList = null;
            this.horseListStr = null;
            return wasLimited;
        }
        if (this.horseListStr != null && this.horseListStr.equals(horseListStr)) {
           // No change
            return false;
        }
        this.horseListStr = horseListStr;
        horseList = new HashSet<>(Arrays.asList(horseListStr.split(":")));
        return true;
    }

    /**
     * Both getters map null to an empty value so callers need no null checks.
     */
    public String getUserDivisionsStr() { return userDivisionsStr == null ? "" : userDivisionsStr; }
    public Set<String> getUserDivisions() { return userDivisionsSet == null ? new HashSet<>() : userDivisionsSet; }

    public int getUserDivisionAssigned() { return this.userDivisionAssigned; }
    public void setUserDivisionAssigned(int i) { this.userDivisionAssigned = i; }

    /**
     * Any value passes when the user has no divisions; otherwise the jockey string must be one of
     * the user's division ids.
     */
    public boolean horseAssignedToUserDivision(String jockey) {
        if (getUserDivisions().isEmpty())
            return true;
        return userDivisionsSet.contains(jockey);
    }
    /**
     * Same contract as setHorseList, but for "|"-separated division ids. Clearing also resets
     * userDivisionAssigned to 0. When the assigned id is 0 or missing from the new set, it becomes
     * whichever id the HashSet iterator yields first, which is not necessarily the first id in the
     * string. That id goes through Integer.parseInt, so ids must be numeric.
     */
    public boolean setUserDivisions(String divisionsStr) {
        if (divisionsStr == null || divisionsStr.isEmpty()) {
            boolean wasDivisioned = isUserDivisioned();
            userDivisionsSet = null;
            this.userDivisionsStr = null;
            this.userDivisionAssigned = 0;
            return wasDivisioned;
        }
        if (this.userDivisionsStr != null && this.userDivisionsStr.equals(divisionsStr)) {
            // No change
            return false;
        }
        this.userDivisionsStr = divisionsStr;
        userDivisionsSet = new HashSet<>(Arrays.asList(userDivisionsStr.split("\\|")));
        if (!userDivisionsSet.isEmpty() && userDivisionAssigned == 0 || !userDivisionsSet.contains(String.valueOf(userDivisionAssigned))) {
            // Default to the first one...
            userDivisionAssigned = Integer.parseInt(userDivisionsSet.iterator().next());
        }
        return true;
    }

    public void setUserType(int ut) {
        userType = ut;
    }

    /**
     * Needs at least two characters in both name and farm code; for example, name "A" fails even
     * with a valid farm code.
     */
    public boolean isValid() {
        if (name != null && name.length() > 1  && farmCode != null && farmCode.length() > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Call only when isLimitedHorse() is true, because horseList is null when no restriction is
     * set.
     */
    public boolean isLimitedHorseAllowed(String id) {
        return horseList.contains(id);
    }

    public boolean isValidSettings() {
        return validSettings;
    }

    public void setSubscriptionVerified(boolean v) {
        subscriptionVerified = v;
    }

    public boolean isSubscriptionVerified() {
        return subscriptionVerified;
    }

    public void setOwner(boolean o) {
        owner = o;

    }
    public void setTempUnits(TempEntry.TempUnits c) {
        tempUnits = c;
    }

    public void setManualTempUnits(TempEntry.TempUnits c) {
        manualTempUnits = c;
    }
    public String getPasswordRaw() {
        return passwordRaw;
    }

    public void setPassword(String s) {
        passwordRaw = s;
    }

    public void setUstaUsername(String u) {
        ustaUsername = u;
    }
    /**
     * Maps null to "" so that isLoggedIntoUSTA can check the length directly.
     */
    public String getUstaUsername() { return ustaUsername == null ? "" : ustaUsername; }
    public void setUstaPassword(String u) {
        // Passes the current ustaUsername along with the password to EncryptionUtils, so
        // setUstaUsername must come first. getUstaPassword decrypts with whatever username is
        // current at that time.
        ustaPassword = EncryptionUtils.encryptDataWithKey(ustaUsername, u);
    }
    public boolean hasUstaPassword() { return ustaPassword != null && ustaPassword.length() > 0; }
    /**
     * Null or empty stored values return "" without calling EncryptionUtils.
     */
    public String getUstaPassword() {
        if (ustaPassword == null) return "";
        if (ustaPassword.length() == 0) return "";
        return EncryptionUtils.decryptData(ustaUsername, ustaPassword);
    }

    public void setPurchaseSku(String s) { purchaseSku = s; }
    public void setHemisphere(Hemisphere h) { hemisphere = h; }


    /**
     * Hashes with the current name as key, so the name must be set first. On a SignatureException
     * the previous hash is kept.
     */
    public void updatePassword(String s) {
        try {
            passwordHash = hashMac(s, name);
        }
        catch (SignatureException e) {}
    }

    public int getBreedingTypes() {
        return breedingTypes;
    }
    public void setBreedingTypes(int t) { breedingTypes = t; }

    public boolean isArrangeCovers() {
        return arrangeCovers;
    }

    public void setArrangeCovers(boolean v) {
        arrangeCovers = v;
    }

    public boolean isAddVetToExam() { return addVetToExam; }
    public void setAddVetToExam(boolean v) {
        addVetToExam = v;
    }

    public boolean isHisaEnabled() { return hisaEnabled; }
    public void setHisaEnabled(boolean v) { hisaEnabled = v; }

    public boolean isWeightInKgs() { return weightInKgs; }
    public void setWeightInKgs(boolean v) { weightInKgs = v; }

    public boolean isHorseIdHideBirth() {
        return horseIdHideBirth;
    }
    public void setHorseIdHideBirth(boolean horseIdHideBirth) {
        this.horseIdHideBirth = horseIdHideBirth;
    }
    public boolean isHorseIdHidePedigree() {
        return horseIdHidePedigree;
    }
    public void setHorseIdHidePedigree(boolean horseIdHidePedigree) {
        this.horseIdHidePedigree = horseIdHidePedigree;
    }
    public boolean isHorseIdHideTrainer() {
        return horseIdHideTrainer;
    }
    public void setHorseIdHideTrainer(boolean horseIdHideTrainer) {
        this.horseIdHideTrainer = horseIdHideTrainer;
    }
    public boolean isHorseIdHideOwner() {
        return horseIdHideOwner;
    }
    public void setHorseIdHideOwner(boolean horseIdHideOwner) {
        this.horseIdHideOwner = horseIdHideOwner;
    }
    public boolean isHorseIdHideTemperature() {
        return horseIdHideTemperature;
    }
    public void setHorseIdHideTemperature(boolean horseIdHideTemperature) {
        this.horseIdHideTemperature = horseIdHideTemperature;
    }
    public boolean isHorseIdHideWeights() {
        return horseIdHideWeights;
    }
    public void setHorseIdHideWeights(boolean horseIdHideWeights) {
        this.horseIdHideWeights = horseIdHideWeights;
    }
    public boolean isHorseIdHideDocuments() {
        return horseIdHideDocuments;
    }
    public void setHorseIdHideDocuments(boolean horseIdHideDocuments) {
        this.horseIdHideDocuments = horseIdHideDocuments;
    }
    public boolean isHorseIdHideAllScans() {
        return horseIdHideAllScans;
    }
    public void setHorseIdHideAllScans(boolean horseIdHideAllScans) {
        this.horseIdHideAllScans = horseIdHideAllScans;
    }
    public boolean isHorseIdHideCompetition() {
        return horseIdHideCompetition;
    }
    public void setHorseIdHideCompetition(boolean horseIdHideCompetition) {
        this.horseIdHideCompetition = horseIdHideCompetition;
    }
    public boolean isHorseIdHideEditDetails() {
        return horseIdHideEditDetails;
    }
    public void setHorseIdHideEditDetails(boolean horseIdHideEditDetails) {
        this.horseIdHideEditDetails = horseIdHideEditDetails;
    }
    public boolean isHorseIdHideNotes() {
        return horseIdHideNotes;
    }
    public void setHorseIdHideNotes(boolean horseIdHideNotes) {
        this.horseIdHideNotes = horseIdHideNotes;
    }
    public boolean isHorseIdHideTreatments() {
        return horseIdHideTreatments;
    }
    public void setHorseIdHideTreatments(boolean horseIdHideAllScans) {
        this.horseIdHideTreatments = horseIdHideAllScans;
    }
    public boolean isHorseIdHideRepro() {
        return horseIdHideRepro;
    }
    public void setHorseIdHideRepro(boolean horseIdHideAllScans) {
        this.horseIdHideRepro = horseIdHideAllScans;
    }

    /**
     * Strips hyphens on read, for example "12-34" to "1234", and maps null to "".
     */
    public String getHisaId() { return hisaId != null ? hisaId.replace("-", "") : ""; }

    public void setFarmDivisions(ArrayList<Division> farmDivisions) {
        this.farmDivisions = farmDivisions;
    }

    public ArrayList<Division> getFarmDivisions() {
        return farmDivisions == null ? new ArrayList<>() : farmDivisions;
    }
    /**
     * Strips hyphens on write; s must not be null because replace is called on it directly.
     */
    public void setHisaId(String s) { hisaId = s.replace("-", ""); }

    /**
     * Fills in demo values in memory only and saves nothing. Temperature units follow the locale
     * country: "US" in any case gives FAHRENHEIT and anything else gives CELSIUS, with the manual
     * override left NOT_SET.
     */
    public void setAsDemoUser(Context context) {
        name = "DemoUser";
        farmCode = "DemoFarm";
        email = "";
        owner = false;
        useTouchId = false;
        protectData = false;
        demoUser = true;
        authorized = false;
        soundOn = true;
        userType = User.FULL_ACCESS;
        validSettings = true;
        farmDivisions = new ArrayList<>();
        String userCountry = context.getResources().getConfiguration().locale.getCountry();
        this.tempUnits = userCountry.compareToIgnoreCase("US") == 0 ? TempEntry.TempUnits.FAHRENHEIT :
                TempEntry.TempUnits.CELSIUS;
        manualTempUnits = TempEntry.TempUnits.NOT_SET;
    }

    /**
     * Returns the core fields to a signed-out state and saves straight into the given store.
     * Unlike setAsDemoUser, it copies the locale-derived units into manualTempUnits rather than
     * leaving them NOT_SET. Fields that are not assigned here, such as the farm table and rules,
     * keep their values and are saved too.
     */
    public void reset(Context context, SharedPreferences sharedPref) {
        name = "";
        email = "";
        farmCode = "";
        farmType = FarmType.Unknown;
        protectData = true;
        useTouchId = true;
        soundOn = true;
        authorized = false;
        owner = false;
        subscriptionVerified = false;
        demoUser = false;
        validSettings = false;
        userType = FREE;
        mode = FREETRIAL;
        treatmentTimesByDrug = new HashMap<>();
        weightInKgs = true;
        hisaWithdrawalOverride = 0;
        farmDivisions = new ArrayList<>();
        String userCountry = context.getResources().getConfiguration().locale.getCountry();
        this.tempUnits = userCountry.compareToIgnoreCase("US") == 0 ? TempEntry.TempUnits.FAHRENHEIT :
                 TempEntry.TempUnits.CELSIUS;

        this.manualTempUnits = this.tempUnits;

        saveData(sharedPref);
    }

    /**
     * Keys an HMAC-SHA256 with the platform-default bytes of key and MACs the default bytes of
     * text. The 32-byte result becomes 64 lowercase hex characters. A missing algorithm or a
     * rejected key surfaces as SignatureException, and a null key or text throws from getBytes.
     */
    static public String hashMac(String text, String key) throws java.security.SignatureException
    {
        try {
            Key sk = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(text.getBytes());
            return toHexString(hmac);
        }
        catch (NoSuchAlgorithmException e1) {
            throw new SignatureException("error building signature, no such algorithm in device " + HASH_ALGORITHM);
        }
        catch (InvalidKeyException e2) {
            throw new SignatureException("error building signature, invalid key " + HASH_ALGORITHM);
        }
    }

    /**
     * Rehashes the candidate with the current name and compares it with passwordHash. Any
     * exception, including a null name or a null stored hash, yields false rather than
     * propagating.
     */
    public boolean authenticate(String passwordRaw) {
        boolean authenticated = false;
        try {
            String hash = hashMac(passwordRaw, name);
            if (hash.compareTo(passwordHash) == 0)
                authenticated = true;

        } catch (Exception e) {}

        return authenticated;
    }

    public void setPasswordHash(String s) {
        passwordHash = s;
    }


    /**
     * Writes two lowercase hex digits per byte, treating bytes as unsigned, so {0x0a, (byte)0xff}
     * becomes "0aff". An empty array gives "".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return sb.toString();
    }

    /**
     * Binds the default preferences and loads from them when a name is stored; otherwise it only
     * starts an empty farm table. In both cases it records the install time if none exists yet.
     */
    public void loadData(Context context) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        name = sharedPref.getString("name", null);
        if (name == null) {
            farmHashtable = new Hashtable<>();
        } else {
            loadFromPreferences(context);
        }
        if (getInstallTS(context) == 0) {
            setInstallTS(System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Like the Context overload, but with no name in the default preferences it also checks the
     * activity's private preferences. When a name is found there, the data is loaded from that
     * store and then saved into the default preferences, and later calls use the default store.
     */
    public void loadData(Activity activity) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences (activity);
        name = sharedPref.getString("name", null);
        if (name == null) {
            // Perhaps we have an older version that was using the default preferences...
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            name = sharedPref.getString("name", null);
            if (name != null) {
                // Then we are using the old method...
                loadFromPreferences(activity);

                // Re-save using newer method...
                sharedPref = PreferenceManager.getDefaultSharedPreferences (activity);
                saveData(sharedPref);
            } else {
                // Then point to the new default preferences, and load up new farm list...
                sharedPref = PreferenceManager.getDefaultSharedPreferences (activity);
                farmHashtable = new Hashtable<>();
            }
        } else
            loadFromPreferences(activity);

        // Runs after sharedPref points to the default preferences, so the install time is always
        // stored there.
        if (getInstallTS(activity) == 0) {
            setInstallTS(System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Reads from whichever store sharedPref is bound to. A stored "demoMode" flag replaces
     * everything with demo values and returns early. A missing or empty name selects built-in
     * defaults. The password and USTA fields at the end are read on both of those paths.
     */
    public void loadFromPreferences(Context context) {
        if (sharedPref.getBoolean("demoMode", false)) {
            setAsDemoUser(context);
            return;
        }
        name = sharedPref.getString("name", null);
        farmCode = sharedPref.getString("farmCode", null);
        email = sharedPref.getString("email", "");
        // No stored user: every field gets a default in memory, and nothing is written until
        // saveData runs.
        if (name == null || name.length() == 0) {
            hisaId = "";
            firstName = "";
            lastName = "";
            dob = "";
            protectData = true;
            useTouchId = true;
            authorized = false;
            soundOn = true;
            mode = FREE;
            owner = false;
            validSettings = false;
            subscriptionVerified = false;
            purchaseToken = null;
            purchaseSku = null;
            farmHashtable = new Hashtable<>();
            notifyTreatmentsDue = false;
            notifyTreatmentsMissed = false;
            notificationTimeDelayTreatmentMissed = 0;
            this.tempUnits = TempEntry.TempUnits.FAHRENHEIT;
            manualTempUnits = TempEntry.TempUnits.NOT_SET;
            defaultRule = null;
            defaultState = null;
            customRule = null;
            customState = null;
            treatmentTimesByDrug = new HashMap<>();
            hemisphere = Hemisphere.NORTHERN;
            arrangeCovers = false;
            addVetToExam = true;
            hisaEnabled = false;
            breedingTypes = 0;
            horseListStr = "";
            // Kilograms unless the first configured locale's ISO3 country is "USA".
            weightInKgs = !context.getResources().getConfiguration().getLocales().get(0).getISO3Country().equals("USA");
            horseIdHideBirth = false;
            horseIdHidePedigree = false;
            horseIdHideTrainer = true;
            horseIdHideOwner = true;
            horseIdHideTemperature = false;
            horseIdHideWeights = false;
            horseIdHideDocuments = false;
            horseIdHideAllScans = false;
            horseIdHideCompetition = false;
            horseIdHideEditDetails = false;
            horseIdHideNotes = false;
            horseIdHideTreatments = false;
            horseIdHideRepro = false;
            hisaWithdrawalOverride = 0;
            treatmentsDueNotifications = false;
            treatmentsMissedNotifications = false;
            emailNotifications = false;
            emailNotificationsAddress = "";
            appNotifications = false;
            notificationHourOfDay = -1;
            firstReminderDay = 0;
            secondReminderDay = 0;
            thirdReminderDay = 0;
            firstReminderEnabled = false;
            secondReminderEnabled = false;
            thirdReminderEnabled = false;
            ustaUsername = "";
            ustaPassword = "";
            farmDivisions = new ArrayList<Division>();
            userDivisionsStr = "";
            userDivisionsSet = new HashSet<>();
            userDivisionAssigned = 0;
        } else {
            hisaId = sharedPref.getString("hisaId", "");
            firstName = sharedPref.getString("firstName", "");
            lastName = sharedPref.getString("lastName", "");
            dob = sharedPref.getString("dob", "");
            protectData = sharedPref.getBoolean("protect", true);
            useTouchId = sharedPref.getBoolean("touchId", true);
            // Unlike the no-name defaults, a missing "authorized" key loads as true for a stored
            // user.
            authorized = sharedPref.getBoolean("authorized", true);
            soundOn = sharedPref.getBoolean("soundOn", true);
            owner = sharedPref.getBoolean("owner", false);

            validSettings = sharedPref.getBoolean("validSettings", false);

            mode = sharedPref.getInt("mode", FREE);
            farmType = FarmType.fromInteger(sharedPref.getInt("farmType", FarmType.Unknown.getValue()));

            String hListStr = sharedPref.getString("horseList", "");
            // Clears horseListStr first so that setHorseList cannot take its no-change shortcut
            // and always rebuilds horseList from the stored string.
            horseListStr = "";
            setHorseList(hListStr == null ? "" : hListStr);

            userType = sharedPref.getInt("userType", FREE);
            subscriptionVerified = sharedPref.getBoolean("subscriptionVerified", false);
            // A missing "tempCelsius" key loads as CELSIUS.
            this.tempUnits =
                    sharedPref.getBoolean("tempCelsius", true) ? TempEntry.TempUnits.CELSIUS :
                            TempEntry.TempUnits.FAHRENHEIT;
            manualTempUnits =
                    TempEntry.TempUnits.fromInt(sharedPref.getInt("manualTempUnits", 2));
            purchaseToken = sharedPref.getString("purchaseToken", null);
            purchaseSku = sharedPref.getString("purchaseSku", null);
            String serializeStr = sharedPref.getString("farmList", null);

            notifyTreatmentsDue = sharedPref.getBoolean("notifyTreatmentsDue", false);
            notifyTreatmentsMissed = sharedPref.getBoolean("notifyTreatmentsMissed", false);
            // Hemisphere.valueOf throws IllegalArgumentException if the stored name matches
            // neither constant.
            hemisphere = Hemisphere.valueOf(sharedPref.getString("hemisphere", Hemisphere.NORTHERN.name()));
            notificationTimeDelayTreatmentMissed = sharedPref.getInt("notificationTimeDelayTreatmentMissed", 0);

            breedingTypes = sharedPref.getInt("breedingTypes", 0);

            // Without a stored "farmList", the current farm alone is rebuilt from the fields
            // already loaded. With one, each "|"-separated code is rebuilt through Farm's
            // preference constructor.
            farmHashtable = new Hashtable<>();
            if (serializeStr == null || serializeStr.length() == 0) {
                // No serialized version found.
                if (farmCode != null) {
                    Farm farm = new Farm(farmCode, farmType, authorized, owner,
                            isFreeTrial(), userType, horseListStr, mode, breedingTypes);
                    farmHashtable.put(farmCode, farm);
                }
            } else {
                // Serialized version found - deserialize into individual farms...
                String[] farms = serializeStr.split("\\|");
                for (String f : farms) {
                    Farm farm = new Farm(f, sharedPref);
                    farmHashtable.put(f, farm);
                }
            }

            // Each lookup tries the farm-suffixed key and then the global key. When neither exists
            // the field keeps its previous in-memory value rather than becoming null.
            String rule = sharedPref.getString(String.format(Locale.getDefault(), "defaultRule_%s", farmCode), null);
            // For backwards compatibility, check the base value if not found per farm...
            if (rule == null)
                rule = sharedPref.getString("defaultRule", null);
            if (rule != null)
                defaultRule = Rule.valueOf(rule);

            String state = sharedPref.getString(String.format(Locale.getDefault(), "defaultState_%s", farmCode), null);
            if (state == null)
                state = sharedPref.getString("defaultState", null);
            if (state != null)
                defaultState = UsState.valueOf(state);

            rule = sharedPref.getString(String.format(Locale.getDefault(), "customRule_%s", farmCode), null);
            // For backwards compatibility, check the base value if not found per farm...
            if (rule == null)
                rule = sharedPref.getString("customRule", null);
            if (rule != null)
                customRule = Rule.valueOf(rule);

            state = sharedPref.getString(String.format(Locale.getDefault(), "customState_%s", farmCode), null);
            if (state == null)
                state = sharedPref.getString("customState", null);
            if (state != null)
                customState = UsState.valueOf(state);

            // Null when the farm has no stored review list, otherwise a set split on "|".
            String hisaUsersStr = sharedPref.getString(String.format(Locale.getDefault(), "hisaReview_%s", farmCode), null);
            hisaUsers = hisaUsersStr != null ? new HashSet<>(Arrays.asList(hisaUsersStr.split("\\|"))) : null;
            // Missing data parses from "{}" into an empty map. A stored value that Gson turns into
            // null, such as "null", is replaced by an empty map so later put calls work.
            String timesJson = sharedPref.getString("treatmentTimesByDrug", "{}");
            treatmentTimesByDrug = new Gson().fromJson(timesJson, new TypeToken<HashMap<String, String>>(){}.getType());
            if (treatmentTimesByDrug == null)
                treatmentTimesByDrug = new HashMap<>();

            arrangeCovers = sharedPref.getBoolean("arrangeCovers", false);
            addVetToExam = sharedPref.getBoolean("addVetToExam", true);
            hisaEnabled = sharedPref.getBoolean("hisaEnabled", false);
            weightInKgs = sharedPref.getBoolean("weightInKgs", !context.getResources().getConfiguration().getLocales().get(0).getISO3Country().equals("USA"));
            horseIdHideBirth = sharedPref.getBoolean("horseIdHideBirth", false);
            horseIdHidePedigree = sharedPref.getBoolean("horseIdHidePedigree", false);
            horseIdHideTrainer = sharedPref.getBoolean("horseIdHideTrainer", false);
            horseIdHideOwner = sharedPref.getBoolean("horseIdHideOwner", false);
            horseIdHideTemperature = sharedPref.getBoolean("horseIdHideTemperature", false);
            horseIdHideNotes = sharedPref.getBoolean("horseIdHideNotes", false);
            horseIdHideTreatments = sharedPref.getBoolean("horseIdHideTreatments", false);
            horseIdHideWeights = sharedPref.getBoolean("horseIdHideWeights", false);
            horseIdHideDocuments = sharedPref.getBoolean("horseIdHideDocuments", false);
            horseIdHideAllScans = sharedPref.getBoolean("horseIdHideAllScans", false);
            horseIdHideCompetition = sharedPref.getBoolean("horseIdHideCompetition", false);
            horseIdHideEditDetails = sharedPref.getBoolean("horseIdHideEditDetails", false);
            horseIdHideRepro = sharedPref.getBoolean("horseIdHideRepro", false);
            hisaWithdrawalOverride = sharedPref.getInt("hisaWithdrawalOverride", 0);

            // A TB default rule whose default state is Louisiana becomes HISA in memory. TB with
            // West, with any other state or with no state stays TB.
            if (defaultRule == Rule.TB && defaultState != null) {
                if (!defaultState.equals(UsState.West)) {
                    if (defaultState.equals(UsState.Louisiana)){
                        defaultRule = Rule.HISA;
                    }
                }
            }

            treatmentsDueNotifications = sharedPref.getBoolean("treatmentsDueNotifications", false);
            treatmentsMissedNotifications = sharedPref.getBoolean("treatmentsMissedNotifications", false);
            emailNotifications = sharedPref.getBoolean("emailNotifications", false);
            emailNotificationsAddress = sharedPref.getString("emailNotificationsAddress", "");
            appNotifications = sharedPref.getBoolean("appNotifications", false);
            notificationHourOfDay = sharedPref.getInt("notificationHourOfDay", 0);

            firstReminderDay = sharedPref.getInt("firstReminderDay", 0);
            secondReminderDay = sharedPref.getInt("secondReminderDay", 0);
            thirdReminderDay = sharedPref.getInt("thirdReminderDay", 0);

            firstReminderEnabled = sharedPref.getBoolean("firstReminderEnabled", false);
            secondReminderEnabled = sharedPref.getBoolean("secondReminderEnabled", false);
            thirdReminderEnabled = sharedPref.getBoolean("thirdReminderEnabled", false);

            // The farm-scoped JSON may be absent, so DivisionsParser receives null in that case.
            String farmDivisionsStr = sharedPref.getString(String.format(Locale.getDefault(), "farmDivisionsStr_%s", farmCode), null);
            farmDivisions = DivisionsParser.parseJSONString(farmDivisionsStr);

            userDivisionsStr = sharedPref.getString(String.format(Locale.getDefault(), "userDivisionsStr_%s", farmCode), null);
            // Null or empty stored text gives an empty set, never null.
            userDivisionsSet = userDivisionsStr != null && !userDivisionsStr.isEmpty() ? new HashSet<>(Arrays.asList(userDivisionsStr.split("\\|"))) : new HashSet<>();
            userDivisionAssigned = sharedPref.getInt("userDivisionAssigned", 0);
            // Keeps the assigned id inside a non-empty set: if it is 0 or not a member, it is
            // replaced by the set iterator's first id. An empty set leaves it unchanged.
            if (!userDivisionsSet.isEmpty() && userDivisionAssigned == 0 || !userDivisionsSet.isEmpty() && !userDivisionsSet.contains(String.valueOf(userDivisionAssigned))) {
                // Default to the first one...
                userDivisionAssigned = Integer.parseInt(userDivisionsSet.iterator().next());
            }

        }

        // A grace-period mode drops to FREE once more than 172800 seconds have passed since the
        // stored start. For example, start 1000 and now 174801 differ by 173800, so the mode
        // becomes FREE. gracePeriodExpired also rebinds sharedPref to the default preferences.
        if (mode == FREETRIALGRACE && gracePeriodExpired(context))
            mode = FREE;

        // Zero means no types were chosen, so all four flags are enabled.
        if (breedingTypes == 0) {
            breedingTypes = TYPE_NATURAL_COVER | TYPE_ARTIFICIAL_INSEMINATION | TYPE_EMBRYO_TRANSFER | TYPE_ICSI;
        }

        // Read on both the stored-name path and the default path. This replaces the empty USTA
        // values set in the defaults branch with whatever is stored.
        passwordHash = sharedPref.getString("passwordHash", null);
        passwordRaw = sharedPref.getString("passwordRaw", null);
        authenticated = sharedPref.getBoolean("authenticated", false);
        ustaUsername = sharedPref.getString("ustaUsername", "");
        ustaPassword = sharedPref.getString("ustaPassword", "");

    }

    public boolean isDemoUser() {
        return demoUser;
    }
    public boolean isOwner () {
        return owner;
    }
    public boolean isProtectData() {
        return protectData;
    }
    public void setValidSettings(boolean v) { validSettings = v; }
    public boolean isUseTouchId() { return useTouchId; }
    public boolean isSoundOn() { return soundOn; }
    public void setSoundOn(boolean v) { soundOn = v; }
    /**
     * Writes to the store bound by loadData; calling it before any binding fails on the null
     * field.
     */
    public void saveData() {
        saveData(sharedPref);
    }

    public boolean isTreatmentsDueNotifications() {
        return treatmentsDueNotifications;
    }

    public void setTreatmentsDueNotifications(boolean treatmentsDueNotifications) {
        this.treatmentsDueNotifications = treatmentsDueNotifications;
    }

    public boolean isTreatmentsMissedNotifications() {
        return treatmentsMissedNotifications;
    }

    public void setTreatmentsMissedNotifications(boolean treatmentsMissedNotifications) {
        this.treatmentsMissedNotifications = treatmentsMissedNotifications;
    }

    public boolean isEmailNotifications() {
        return emailNotifications;
    }

    public void setEmailNotifications(boolean emailNotifications) {
        this.emailNotifications = emailNotifications;
    }

    public String getEmailNotificationsAddress() {
        return emailNotificationsAddress == null ? "" : emailNotificationsAddress;
    }

    public void setEmailNotificationsAddress(String emailNotificationsAddress) {
        this.emailNotificationsAddress = emailNotificationsAddress;
    }

    public boolean isAppNotifications() {
        return appNotifications;
    }

    public void setAppNotifications(boolean appNotifications) {
        this.appNotifications = appNotifications;
    }

    public int getNotificationHourOfDay() {
        return notificationHourOfDay;
    }

    public void setNotificationHourOfDay(int notificationHourOfDay) {
        this.notificationHourOfDay = notificationHourOfDay;
    }

    public int getFirstReminderDay() {
        return firstReminderDay;
    }

    public void setFirstReminderDay(int firstReminderDay) {
        this.firstReminderDay = firstReminderDay;
    }

    public int getSecondReminderDay() {
        return secondReminderDay;
    }

    public void setSecondReminderDay(int secondReminderDay) {
        this.secondReminderDay = secondReminderDay;
    }

    public int getThirdReminderDay() {
        return thirdReminderDay;
    }

    public void setThirdReminderDay(int thirdReminderDay) {
        this.thirdReminderDay = thirdReminderDay;
    }

    public boolean isFirstReminderEnabled() {
        return firstReminderEnabled;
    }

    public void setFirstReminderEnabled(boolean firstReminderEnabled) {
        this.firstReminderEnabled = firstReminderEnabled;
    }

    public boolean isSecondReminderEnabled() {
        return secondReminderEnabled;
    }

    public void setSecondReminderEnabled(boolean secondReminderEnabled) {
        this.secondReminderEnabled = secondReminderEnabled;
    }

    public boolean isThirdReminderEnabled() {
        return thirdReminderEnabled;
    }

    public void setThirdReminderEnabled(boolean thirdReminderEnabled) {
        this.thirdReminderEnabled = thirdReminderEnabled;
    }

    /**
     * Stages every field in one editor and commits it asynchronously with apply, so values reach
     * disk after this returns. It also writes defaults back into boxed fields that are null, and
     * it needs a non-null farmType.
     */
    public void saveData(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("name", name);
        editor.putString("hisaId", hisaId);
        editor.putString("email", email);
        editor.putString("firstName", firstName);
        editor.putString("lastName", lastName);
        editor.putString("dob", dob);
        editor.putString("farmCode", farmCode);
        editor.putString("horseList", horseListStr);
        editor.putString("purchaseSku", purchaseSku);
        editor.putInt("farmType", farmType.getValue());
        editor.putInt("userType", userType);
        editor.putBoolean("protect", protectData);
        editor.putBoolean("touchId", useTouchId);
        editor.putBoolean("authorized", authorized);
        editor.putBoolean("authenticated", authenticated);
        editor.putInt("mode", mode);
        editor.putBoolean("owner", owner);
        editor.putBoolean("validSettings", validSettings);
        editor.putBoolean("soundOn", soundOn);

        editor.putString("passwordHash", passwordHash);
        editor.putString("passwordRaw", passwordRaw);

        editor.putString("ustaUsername", ustaUsername);
        editor.putString("ustaPassword", ustaPassword);

        editor.putBoolean("subscriptionVerified", subscriptionVerified);
        editor.putBoolean("tempCelsius", this.tempUnits == TempEntry.TempUnits.CELSIUS);
        // A null manual unit is saved as the id of NOT_SET.
        editor.putInt("manualTempUnits", (manualTempUnits == null ? TempEntry.TempUnits.NOT_SET : manualTempUnits).id());

        editor.putBoolean("notifyTreatmentsDue", notifyTreatmentsDue);
        editor.putBoolean("notifyTreatmentsMissed", notifyTreatmentsMissed);

        // A null hemisphere skips the write, leaving any previously stored value in place.
        if (hemisphere != null)
            editor.putString("hemisphere", hemisphere.name());

        if (notificationTimeDelayTreatmentMissed == null) {
            notificationTimeDelayTreatmentMissed = 60;
        }

        editor.putInt("notificationTimeDelayTreatmentMissed", notificationTimeDelayTreatmentMissed);

        editor.putInt("breedingTypes", breedingTypes);

        // Farm records are written only when a current farm code exists. An empty or null table is
        // seeded first with a Farm built from the current fields, so farmList always includes at
        // least the current farm.
        if (farmCode != null && farmCode.length() > 0) {
            if (farmHashtable == null || farmHashtable.size() == 0) {
                Farm farm = new Farm(farmCode, farmType, authorized, owner,
                        isFreeTrial(), userType, horseListStr, mode, breedingTypes);
                farmHashtable = new Hashtable<>();
                farmHashtable.put(farmCode, farm);
            }

            // Save each farm, then the list of farm codes
            for (String key : farmHashtable.keySet()) {
                farmHashtable.get(key).saveData(editor);
            }

            editor.putString("farmList", farmListAsString());
        }

        // Write the default setting values, but then also the per farm values
        if (defaultRule != null) {
            editor.putString("defaultRule", defaultRule.name());
            editor.putString(String.format(Locale.getDefault(), "defaultRule_%s",farmCode), defaultRule.name());
        }
        if (defaultState != null) {
            editor.putString("defaultState", defaultState.name());
            editor.putString(String.format(Locale.getDefault(), "defaultState_%s",farmCode), defaultState.name());
        }
        if (customRule != null) {
            editor.putString("customRule", customRule.name());
            editor.putString(String.format(Locale.getDefault(), "customRule_%s",farmCode), customRule.name());
        }
        if (customState != null) {
            editor.putString("customState", customState.name());
            editor.putString(String.format(Locale.getDefault(), "customState_%s",farmCode), customState.name());
        }
        if (hisaUsers != null) {
            editor.putString(String.format(Locale.getDefault(), "hisaReview_%s",farmCode), String.join("|", hisaUsers));
        }
        editor.putBoolean("arrangeCovers", arrangeCovers );
        editor.putBoolean("addVetToExam", addVetToExam );
        editor.putBoolean("hisaEnabled", hisaEnabled );
        editor.putString("treatmentTimesByDrug", new Gson().toJson(treatmentTimesByDrug));
        editor.putBoolean("weightInKgs", weightInKgs );
        editor.putBoolean("horseIdHideBirth", horseIdHideBirth );
        editor.putBoolean("horseIdHidePedigree", horseIdHidePedigree );
        editor.putBoolean("horseIdHideTrainer", horseIdHideTrainer );
        editor.putBoolean("horseIdHideOwner", horseIdHideOwner );
        editor.putBoolean("horseIdHideTemperature", horseIdHideTemperature );
        editor.putBoolean("horseIdHideWeights", horseIdHideWeights );
        editor.putBoolean("horseIdHideDocuments", horseIdHideDocuments );
        editor.putBoolean("horseIdHideAllScans", horseIdHideAllScans );
        editor.putBoolean("horseIdHideCompetition", horseIdHideCompetition );
        editor.putBoolean("horseIdHideEditDetails", horseIdHideEditDetails );
        editor.putBoolean("horseIdHideNotes", horseIdHideNotes );
        editor.putBoolean("horseIdHideTreatments", horseIdHideTreatments );
        editor.putBoolean("horseIdHideRepro", horseIdHideRepro );
        editor.putInt("hisaWithdrawalOverride", hisaWithdrawalOverride );

        editor.putBoolean("treatmentsDueNotifications", treatmentsDueNotifications );
        editor.putBoolean("treatmentsMissedNotifications", treatmentsMissedNotifications );
        editor.putBoolean("emailNotifications", emailNotifications );
        editor.putString("emailNotificationsAddress", emailNotificationsAddress );
        editor.putBoolean("appNotifications", appNotifications );
        editor.putInt("notificationHourOfDay", notificationHourOfDay );

        if (firstReminderDay == null) firstReminderDay = 21;
        editor.putInt("firstReminderDay", firstReminderDay );

        if (secondReminderDay == null) secondReminderDay = 14;
        editor.putInt("secondReminderDay", secondReminderDay );

        if (thirdReminderDay == null) thirdReminderDay = 7;
        editor.putInt("thirdReminderDay", thirdReminderDay );

        editor.putBoolean("firstReminderEnabled", firstReminderEnabled );
        editor.putBoolean("secondReminderEnabled", secondReminderEnabled );
        editor.putBoolean("thirdReminderEnabled", thirdReminderEnabled );

        // Each Division is converted through its JSON string. One that fails to parse is skipped,
        // and an empty or null list stores "".
        if (farmDivisions != null && !farmDivisions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Division division: farmDivisions) {
                try {
                    array.put(new JSONObject(division.toJSONString()));
                } catch (Exception e) {

                }
            }
            String farmDivisionsStr = array.toString();
            editor.putString(String.format(Locale.getDefault(), "farmDivisionsStr_%s", farmCode), farmDivisionsStr);
        } else {
            editor.putString(String.format(Locale.getDefault(), "farmDivisionsStr_%s", farmCode), "");
        }


        // Joined with "|" in HashSet order, so the saved text may differ in order from the string
        // that setUserDivisions received.
        if (userDivisionsSet != null && !userDivisionsSet.isEmpty()) {
            editor.putString(String.format(Locale.getDefault(), "userDivisionsStr_%s", farmCode),
                    String.join("|", userDivisionsSet));
        } else {
            editor.putString(String.format(Locale.getDefault(), "userDivisionsStr_%s", farmCode), "");
        }
        // Stored under a global key, unlike the farm-suffixed division lists.
        editor.putInt("userDivisionAssigned", userDivisionAssigned);
        editor.apply();
    }

    /**
     * Normalizes the frequency, stores the time under the combined key and saves everything at
     * once. For example, frequency "12" with drugId 7 stores under "q12h_7".
     */
    public void updateTreatmentTimesForDrug(String frequency, int drugId, String time) {
        frequency = normalizeFrequencyString(frequency);
        treatmentTimesByDrug.put(formatKeyForFrequencyDrug(frequency, String.valueOf(drugId)), time);
        saveData();
    }

    /**
     * Uses the same normalization as the update method, so "12" and "q12h" read the same entry; it
     * returns null when none exists.
     */
    public String getTreatmentTimesForDrug(String frequency, String drugId) {
        frequency = normalizeFrequencyString(frequency);
        return treatmentTimesByDrug.get(formatKeyForFrequencyDrug(frequency, drugId));
    }
    /**
     * Wraps bare values as "q<value>h", so "8" becomes "q8h". "once" in any case and anything
     * already starting with "q" pass through unchanged, and null is returned as null.
     */
    public String normalizeFrequencyString(String frequency) {
        if (frequency != null && !frequency.equalsIgnoreCase("once") && !frequency.startsWith("q")) {
            frequency = String.format("q%sh", frequency);
        }
        return frequency;    }
    /**
     * Fixed to Locale.ENGLISH so the key text does not depend on the device locale.
     */
    public String formatKeyForFrequencyDrug(String frequency, String drugId) {
        return String.format(Locale.ENGLISH, "%s_%s", frequency, drugId);
    }
    /**
     * Joins the farm codes with "|", the same delimiter loadFromPreferences splits on. The order
     * follows Hashtable iteration, so two farms may come out as "A|B" or "B|A".
     */
    private String farmListAsString() {
        StringBuilder sb = new StringBuilder();
        for (String key : farmHashtable.keySet()) {
            Farm farm = farmHashtable.get(key);
            if (sb.length() > 0)
                sb.append("|");
            sb.append(farm.getFarm());
        }
        return sb.toString();
    }

    /**
     * Without a farm table it returns a set holding just the current farm code. Otherwise it
     * returns the table's live key set, so removing from the result also removes the farm.
     */
    public Set<String>  farmMembership() {
        if (farmHashtable == null)
            return new HashSet<>(Arrays.asList(farmCode));
        else
            return farmHashtable.keySet();
    }

    /**
     * Returns a new list, so changes to the list itself do not affect the table.
     */
    public ArrayList<Farm> farmSet() {
        return new ArrayList<>(farmHashtable.values());
    }

    // True if member of farm...
    public boolean isMemberOfFarm(String f) {

        // Needs farmHashtable to exist, which loadData guarantees.
        if (farmHashtable.containsKey(f)) {
            return true;
        }

        return false;
    }

    public boolean multipleFarms() {
        // True only when more than one farm is held; a null table counts as one or none.
        if (farmHashtable != null && farmHashtable.size() > 1)
                return true;

        return false;
    }

    /**
     * The new Farm copies the user's current userType, horse list and breeding types. An existing
     * entry with the same code is replaced, and nothing is saved until saveData runs.
     */
    public void addFarm(String f, FarmType ft, boolean a, boolean o, boolean freeTrialMode, int farmMode) {
        Farm farm = new Farm(f, ft, a, o, freeTrialMode, userType, horseListStr, farmMode, breedingTypes);
        farmHashtable.put(f, farm);
    }

    public Farm getFarm(String f) {
        return farmHashtable.get(f);
    }

    /**
     * Unknown farm codes are ignored. Neither this.mode nor the preferences change here.
     */
    public void updateFarmMode(String farm, int m) {
        Farm f = farmHashtable.get(farm);
        if (f != null)
            f.setMode(m);
    }

    public HashSet<String> getHisaUsers() {
        return hisaUsers;
    }

    public void setHisaUsers(HashSet<String> s) {
        hisaUsers = s;
    }

    /**
     * Removes the farm. If it was the current farm, compared ignoring case, the farm that comes
     * first in the table's iteration becomes current. At least one other farm must remain in that
     * case, because next() on an empty table throws NoSuchElementException. The result is then
     * saved.
     */
    public void leaveFarm(String f) {
        farmHashtable.remove(f);

        if (f.compareToIgnoreCase(farmCode) == 0) {
            // Switch current farm to another...
            selectFarm(farmHashtable.entrySet().iterator().next().getValue());
        }

        saveData();
    }

    /**
     * Copies the farm's code, authorization, ownership, type and mode into the user fields. It
     * then reloads rule and state from the farm's keys with a global fallback, where a missing
     * value keeps the current one, and saves.
     */
    public void selectFarm(Farm farm) {
        farmCode = farm.getFarm();
        authorized = farm.isAuthorized();
        owner = farm.isOwner();
        farmType = farm.getType();

        String rule = sharedPref.getString(String.format(Locale.getDefault(), "defaultRule_%s", farmCode), null);
        // For backwards compatibility, check the base value if not found per farm...
        if (rule == null)
            rule = sharedPref.getString("defaultRule", null);
        if (rule != null)
            defaultRule = Rule.valueOf(rule);

        String state = sharedPref.getString(String.format(Locale.getDefault(), "defaultState_%s", farmCode), null);
        if (state == null)
            state = sharedPref.getString("defaultState", null);
        if (state != null)
            defaultState = UsState.valueOf(state);

        rule = sharedPref.getString(String.format(Locale.getDefault(), "customRule_%s", farmCode), null);
        // For backwards compatibility, check the base value if not found per farm...
        if (rule == null)
            rule = sharedPref.getString("customRule", null);
        if (rule != null)
            customRule = Rule.valueOf(rule);

        state = sharedPref.getString(String.format(Locale.getDefault(), "customState_%s", farmCode), null);
        if (state == null)
            state = sharedPref.getString("customState", null);
        if (state != null)
            customState = UsState.valueOf(state);

        // The mode is taken from the selected farm
        mode = farm.getMode();

        saveData();
    }

    public void setFree() {
        mode = FREE;
    } // Base subscription state

    public void setFreeTrial() {
        mode = FREETRIAL;
    }
    public void setPro() {
        mode = PRO;
    }

    /**
     * true selects PREMIUM, false selects BASIC.
     */
    public void setPremium(boolean isPremium) {
        mode = isPremium ? PREMIUM : BASIC;
    }
    public void setCloud() {
        mode = CLOUD;
    }
    public int getMode() { return mode; }
    public boolean isPro() { return mode == PRO; }
    /**
     * CLOUD counts as premium, and BASIC, PREMIUM and CLOUD all count as cloud.
     */
    public boolean isPremium() { return mode == PREMIUM || mode == CLOUD; }
    public boolean isCloud() { return mode == CLOUD || mode == BASIC || mode == PREMIUM; }
    public boolean isBasic() { return mode == BASIC; }
    /**
     * Owners have full access whatever their userType.
     */
    public boolean isFullAccess() { return userType == User.FULL_ACCESS || this.isOwner(); }
    public boolean isFreeTrial() { return mode == FREETRIAL; }
    public boolean isFreeTrialGrace() { return mode == FREETRIALGRACE; }
    public boolean isFreeVersion() {
        return mode == FREE;
    }

    public void startFreeTrial() {
        mode = FREETRIAL;
    }

    /**
     * The start time is written to the preferences at once, but the mode change itself is only
     * stored by a later saveData.
     */
    public void startFreeTrialGracePeriod() {
        mode = FREETRIALGRACE;

        long now = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(GRACE_PERIOD_START, now);
        editor.apply();
    }

    /**
     * 48 hours × 3600 seconds = 172800 seconds.
     */
    private static final long GRACE_PERIOD_INTERVAL = 172800; // 48 * 60 * 60 (2 days)

    public String getPurchaseToken() { return purchaseToken; }
    public String getPurchaseSku() { return purchaseSku; }
    /**
     * Clears the SKU in memory and storage. The current purchaseToken is written back unchanged.
     */
    public void invalidateSubscription() {
        purchaseSku = null;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("purchaseToken", purchaseToken);
        editor.putString("purchaseSku", null);
        editor.apply();
    }

    /**
     * Writes both values straight to the preferences without waiting for saveData. saveData writes
     * purchaseSku again but never purchaseToken.
     */
    public void storePurchaseToken(String sku, String p) {
        purchaseToken = p;
        purchaseSku = sku;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("purchaseToken", purchaseToken);
        editor.putString("purchaseSku", purchaseSku);
        editor.apply();
    }

    public void storeProPurchaseToken(String p) {
        proPurchaseToken = p;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("proPurchaseToken", proPurchaseToken);
        editor.apply();
    }
    /**
     * A missing start key reads as 0, so now minus 0 far exceeds the interval and the period
     * counts as expired.
     */
    private boolean gracePeriodExpired(Context context) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long gracePeriodStart = sharedPref.getLong(GRACE_PERIOD_START, 0);

        long now = System.currentTimeMillis() / 1000;
        return (now - gracePeriodStart) > GRACE_PERIOD_INTERVAL;
    }

    /**
     * FREETRIALGRACE is shown as Free. Any unlisted mode falls back to the same string as BASIC.
     */
    public int titleFromMode() {
        switch (mode) {
            case BASIC:
                return R.string.Normal;
            case CLOUD:
                return R.string.Cloud;
            case FREE:
            case FREETRIALGRACE:
                return R.string.Free;
            case FREETRIAL:
                return R.string.FreeTrial;
            case PRO:
                return R.string.Pro;
            case PREMIUM:
                return R.string.Premium;
        }
        return R.string.Normal;
    }


    /**
     * Stores the current time in epoch seconds; the log line only notes the reset.
     */
    public void resetActivityMonitor() {
        long now = System.currentTimeMillis() / 1000;
        Log.i("ACTIVITYMON", String.format("Reset"));

        lastActivityTS = now;
    }

    /**
     * Allows 1200 seconds, or 20 minutes. A check inside that window also restarts it, so the
     * timeout slides. For example, with the last activity at 1000 and now 2100, the gap of 1100
     * returns false and moves the mark to 2100.
     */
    public boolean requiresReauthentication() {
        long now = System.currentTimeMillis() / 1000;
        Log.i("ACTIVITYMON", String.format("%d seconds since last activity", now - lastActivityTS));
        // More than 20 minutes of inactivity
        if ((now - lastActivityTS) > 1200) {
            return true;
        } else {
            resetActivityMonitor();
            return false;
        }
    }

    public boolean isNorthernHemisphere() { return getHemisphere() == Hemisphere.NORTHERN; }

    /**
     * Editing is blocked for LEVEL_2 and VIEW_ONLY users and for any user on an Official farm.
     */
    public boolean canEditHorseDetails() {
        return userType != User.LEVEL_2
                && farmType != FarmType.Official
                && userType != User.VIEW_ONLY;
    }

    public boolean viewOnly() {
        return userType == User.VIEW_ONLY;
    }

    /**
     * True only when a parsed horse set exists and is non-empty.
     */
    public boolean isLimitedHorse() {
        if (horseList == null)
            return false;

        return horseList != null && horseList.size() > 0;
    }

    /**
     * A null set and an empty set both mean the user is not divisioned.
     */
    public boolean isUserDivisioned() {
        if (userDivisionsSet == null)
            return false;

        return !userDivisionsSet.isEmpty();
    }

    /**
     * Derives the unit enum from the weightInKgs flag.
     */
    public Weight.WeightUnits getWeightUnits() {
        return (isWeightInKgs() ? Weight.WeightUnits.KGS : Weight.WeightUnits.LBS);
    }

    /**
     * Binds the default preferences when nothing is bound yet, and returns 0 when no install time
     * has been recorded.
     */
    public long getInstallTS(Context context) {
        if (sharedPref == null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        }
        long installTS = sharedPref.getLong(INSTALL_TS, 0);
        return installTS;
    }

    /**
     * Needs sharedPref to be bound already; it is applied asynchronously.
     */
    public void setInstallTS(long currentTimeInSeconds) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(INSTALL_TS, currentTimeInSeconds);
        editor.apply();
    }

    /**
     * Counts as new for 600 seconds, or 10 minutes, after the recorded install time. For example,
     * installed at 5000 and checked at 5599 gives a difference of 599, so the install is new.
     */
    public boolean isNewInstall(Activity activity) {
        long currentTimeInSeconds = Calendar.getInstance().getTimeInMillis() / 1000; // Seconds

        long installTS = getInstallTS(activity); // Expect in Seconds
        long secondsDifference = currentTimeInSeconds - installTS;

        // Check if there is 10 minutes of difference
        return secondsDifference < 600;
    }

    /**
     * Written directly, so sharedPref must be bound. Nothing in this class writes false back to
     * this key.
     */
    public void setDeniedBluetooth(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DENIED_BLUETOOTH_PERMISSION, true);
        editor.apply();
    }

    /**
     * Binds the default preferences if loadData has not yet run. The second check falls back to
     * the activity's private preferences, and a missing key reads as false.
     */
    public boolean isDeniedBluetooth(Activity activity){
        if (sharedPref == null) {
            // Possible that the preferences are still not loaded (due to loadData not done yet)
            sharedPref = PreferenceManager.getDefaultSharedPreferences (activity);
        }

        if (sharedPref == null) {
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        }

        return sharedPref.getBoolean(DENIED_BLUETOOTH_PERMISSION, false);
    }

    public void setDisplayedBluetoothReason(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DISPLAYED_BLUETOOTH_REASON, true);
        editor.apply();
    }

    /**
     * The only method here that clears one of the permission flags.
     */
    public void resetDisplayedBluetoothReason(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DISPLAYED_BLUETOOTH_REASON, false);
        editor.apply();
    }

    public boolean isDisplayedBluetoothReason(Activity activity){
        if (sharedPref == null) {
            // Possible that the preferences are still not loaded (due to loadData not done yet)
            sharedPref = PreferenceManager.getDefaultSharedPreferences (activity);
        }

        if (sharedPref == null) {
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        }

        return sharedPref.getBoolean(DISPLAYED_BLUETOOTH_REASON, false);
    }

    public void setDeniedLocation(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DENIED_LOCATION_PERMISSION, true);
        editor.apply();
    }

    public boolean isDeniedLocation(Activity activity){
        if (sharedPref == null) {
            // Possible that the preferences are still not loaded (due to loadData not done yet)
            sharedPref = PreferenceManager.getDefaultSharedPreferences (activity);
        }

        if (sharedPref == null) {
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        }

        return sharedPref.getBoolean(DENIED_LOCATION_PERMISSION, false);
    }

    public void setDisplayedLocationReason(){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DISPLAYED_LOCATION_REASON, true);
        editor.apply();
    }

    public boolean isDisplayedLocationReason(Activity activity){
        if (sharedPref == null) {
            // Possible that the preferences are still not loaded (due to loadData not done yet)
            sharedPref = PreferenceManager.getDefaultSharedPreferences (activity);
        }

        if (sharedPref == null) {
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        }

        return sharedPref.getBoolean(DISPLAYED_LOCATION_REASON, false);
    }

    /**
     * Gives the same result as getHisaId for any non-null id, for example "1-2" to "12", and maps
     * null to "".
     */
    public String getHisaIdShort() {
        return hisaId == null ? "" : String.join("", hisaId.split("-"));
    }

    /**
     * Binds through the application context when needed, so it works before loadData. The token is
     * stored outside saveData and loadFromPreferences.
     */
    public void setFirebaseToken(String token) {
        if (sharedPref == null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences (EquiTrace.getContext());
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(FIREBASE_TOKEN, token);
        editor.apply();

    }
    public String getFirebaseToken() {
        if (sharedPref == null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences (EquiTrace.getContext());
        }
        return sharedPref.getString(FIREBASE_TOKEN, "");
    }

    /**
     * Requires both a non-empty username and a non-empty stored encrypted password; the password
     * is not decrypted for this check.
     */
    public boolean isLoggedIntoUSTA() {
        return getUstaUsername().length() > 0 && hasUstaPassword();
    }


    /**
     * True if any delivery channel or any of the three reminders is on. The treatmentsDue and
     * treatmentsMissed flags are not considered.
     */
    public boolean hasTreatmentNotificationsEnabled() {
        // 3 Reminder options - Email notifications - App notifications
        return emailNotifications || appNotifications || firstReminderEnabled || secondReminderEnabled || thirdReminderEnabled;
    }
}
