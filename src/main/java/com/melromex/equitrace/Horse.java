/*
 * Holds one horse's record (identity, birth date, sex, pedigree, farm, status, sync flags) and
 * derives display names, ages and labels from it. Instances come from a JSON object, from field
 * values with a supplied microchip, or from field values with a microchip computed by hashing
 * name, sire, dam, farm and year. A cached display name is rebuilt by the constructors and by the
 * setters and update call that change name, dam or year, and nonBlankName and numericNameStart
 * read that cache. Age, sex labels and the broodmare check read the shared UserDetails singleton
 * for hemisphere and login state. update copies another record's fields into this one and marks it
 * touched.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Horse {
    
    // Status Constants
    public static final int  OFF_PROPERTY   = 1;
    public static final int  SOLD           = 2;
    public static final int  DECEASED       = 3;
    public static final int  DELETED        = 4;

    // Sex Constants
    public static final int  UNKNOWN        = 0;
    /**
     * These, with UNKNOWN above, are the values getSexAsInt returns.
     */
    public static final int  MALE           = 1;
    public static final int  FEMALE         = 2;
    public static final int  GELDING        = 3;
    
    // Report-to-HISA Constants
    public static final int  REPORT_TO_HISA         = 0;

    /**
     * isReportToHISA is true only for REPORT_TO_HISA, which is also the field's default; this
     * value or any other turns reporting off.
     */
    public static final int  DONT_REPORT_TO_HISA    = 1;
    
    public static final int  NORMAL         = 0;
    
    /**
     * Primary id, taken from JSON, passed in, or computed by microchipAsHash.
     */
    private String microchip;
    /**
     * Extra chip numbers; their getters return "" when null.
     */
    private String microchip2, microchip3;
    private String name;
    private String brand;
    /**
     * Birth date parts, with month 1-based (getAge and dateOfBirthAsString subtract one); a
     * non-positive part makes the age and date methods fall back to coarser forms.
     */
    private int year, month, day;
    private String colour;
    /**
     * setSex stores only S, F or G, and the constructors turn a leading C into S and M into F, but
     * other codes such as H are kept as given and still read by the sex methods.
     */
    private String sex;
    private String sire;
    private String dam;
    private String breed;
    private long syncTS;
    private boolean synced;
    /**
     * Set true by update; otherwise changed only through setTouched.
     */
    private boolean touched;
    private String farm;
    private String notes;
    private String location;
    /**
     * Compared against the status constants by the isX checks and the three status string methods.
     */
    private int status;
    private boolean parseError;
    /**
     * setHisaID strips dashes before storing; hasHISA treats the id as present only at exactly 10
     * characters.
     */
    private String hisaID;
    private String clinic;
    private String reproString;
    private int reportToHISA = REPORT_TO_HISA;
    private Rule rulesSet;
    private String rulesSetState;
    /**
     * Compared with the user's assigned division in isHorseDivisionedForUser.
     */
    private int divisionId = 0;
    private String linkURL;
    private long lastTouchTS;
    /**
     * Memoized ScanDB answer, meaningful only once temperatureCheckDone is true.
     */
    private boolean hasTemperatureChip;
    private boolean temperatureCheckDone;
    private boolean selected;
    /**
     * Cache read by nonBlankName and refreshed by updateNonBlankName.
     */
    private String storedNonBlankName;
    private HorseLocation horseLocation;

    /**
     * Fills only the keys present in the JSON, so absent keys leave fields at their defaults (null
     * strings, zero year). foalYear arrives as a string and is parsed to an int, and gender goes
     * through setSex so it is normalized to S, F or G. Month, day, the extra chips and status are
     * not set by this constructor.
     */
    public Horse(String json) {
        try {
            JSONObject horseObject = new JSONObject(json);
            if (horseObject.has("microchipNo")) {
                microchip = horseObject.getString("microchipNo");
            }
            if (horseObject.has("horseName")) {
                name = horseObject.getString("horseName");
            }
            if (horseObject.has("horseNo")) {
                brand = horseObject.getString("horseNo");
            }
            if (horseObject.has("foalYear")) {
                year = Integer.parseInt(horseObject.getString("foalYear"));
            }
            if (horseObject.has("color")) {
                colour = horseObject.getString("color");
            }
            if (horseObject.has("gender")) {
                setSex(horseObject.getString("gender"));
            }
            if (horseObject.has("damName")) {
                dam = horseObject.getString("damName");
            }
            if (horseObject.has("sireName")) {
                sire = horseObject.getString("sireName");
            }
            if (horseObject.has("linkURL")) {
                linkURL = horseObject.getString("linkURL");
            }
            if (horseObject.has("hisaId")) {
                hisaID = horseObject.getString("hisaId");
            }
            if (horseObject.has("clinic")) {
                clinic = horseObject.getString("clinic");
            }
            updateNonBlankName();
        } catch (JSONException e) {
            // On a JSONException, fields read before the failure keep their values and the display
            // name is not rebuilt.
            Log.i("USTA", "Json Exception " + e.getMessage());
        }
    }

    // Microchip is derived from a hash of the horse's details
    public Horse(String mc2, String mc3, String name, String brand, int year, int month, int day, String colour,
                 String sex, String sire, String dam, String breed, int status, long syncTS, boolean synced,
                 String Farm, String hisaID, String clinic, int shouldReport, int division) {
        // The fields the hash reads (name, sire, dam, farm, year) must all be assigned before
        // microchipAsHash runs near the end; calling it earlier would hash unset fields.
        this.microchip2 = mc2;
        this.microchip3 = mc3;
        this.name = name;
        this.brand = brand;
        this.year = year;
        this.month = month;
        this.day = day;
        this.colour = colour;
        this.sex = sex;
        temperatureCheckDone = false;
        // The second check sees the value left by the first, so C becomes S and M becomes F, while
        // any other code is kept unchanged.
        if (this.sex != null && this.sex.length() > 0) {
            if (this.sex.charAt(0) == 'C')
                this.sex = "S";
            if (this.sex.charAt(0) == 'M')
                this.sex = "F";
        }
        this.sire = sire;
        this.dam = dam;
        this.breed = breed;
        this.status = status;
        this.syncTS = syncTS;
        this.synced = synced;
        this.farm = Farm;
        this.hisaID = hisaID;
        this.clinic = clinic;
        reportToHISA = shouldReport;
        microchip = microchipAsHash();
        divisionId = division;
        updateNonBlankName();
    }

    /**
     * Same as the hashing constructor, except the primary microchip is taken directly instead of
     * computed.
     */
    public Horse(String mc, String mc2, String mc3, String name, String brand, int year, int month, int day, String colour,
                 String sex, String sire, String dam, String breed, int status, long syncTS, boolean synced,
                 String Farm, String hisaID, String clinic, int shouldReport, int division) {
        this.microchip = mc;
        this.microchip2 = mc2;
        this.microchip3 = mc3;
        this.name = name;
        this.brand = brand;
        this.year = year;
        this.month = month;
        this.day = day;
        this.colour = colour;
        this.sex = sex;
        temperatureCheckDone = false;
        if (this.sex != null && this.sex.length() > 0) {
            if (this.sex.charAt(0) == 'C')
                this.sex = "S";
            if (this.sex.charAt(0) == 'M')
                this.sex = "F";
        }
        this.sire = sire;
        this.dam = dam;
        this.breed = breed;
        this.status = status;
        this.syncTS = syncTS;
        this.synced = synced;
        this.farm = Farm;
        this.hisaID = hisaID;
        this.clinic = clinic;
        reportToHISA = shouldReport;
        divisionId = division;
        updateNonBlankName();
    }

    /**
     * Concatenates name, sire, dam, farm and year with no separators (null fields print as
     * "null"), hashes the UTF-8 bytes with SHA-256 and keeps the last 11 hex digits. Eleven hex
     * digits are 44 bits, at most 17592186044415, so the value always fits the zero-padded
     * 15-digit format. Equal inputs give equal chips, and "" is returned if SHA-256 or UTF-8 is
     * unavailable.
     */
    private String microchipAsHash() {
        String string = String.format(Locale.getDefault(), "%s%s%s%s%d", name, sire, dam, farm, year);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(string.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded byte: 0x0a becomes 266, then "10a", then "0a".
                hexString.append(Integer.toString((messageDigest[i] & 255) + 0x100, 16).substring(1));
            }
            int length = hexString.length();
            String subString = hexString.substring(length - 11); // Take the last 11 hex digits so the value fits in 15 decimal digits
            long rawHash = Long.parseLong(subString, 16);
            return String.format(Locale.getDefault(),"%015d",rawHash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public boolean isTouched() {
        return touched;
    }

    public boolean getParseError() {
        return parseError;
    }

    public String getMicrochip() {
        return microchip;
    }

    public String getMicrochip2() {
        if (microchip2 == null)
            return "";
        return microchip2;
    }

    public String getMicrochip3() {
        if (microchip3 == null)
            return "";
        return microchip3;
    }

    public String getName() {
        return name;
    }

    // if the horse has no name use:
    // - formatted year + " " + dam, if dam is specified
    // - Unnamed, if dam not specified
    public String nonBlankName() {
        // Returns the cached value when set, which the constructors normally provide; otherwise it
        // builds the name with the same rules as updateNonBlankName and caches it.
        String nonBlankName;
        if (storedNonBlankName != null) {
            nonBlankName = storedNonBlankName;
        } else {
            if (name.length() > 0 && name.compareToIgnoreCase("Unnamed") != 0) {
                nonBlankName = name;
            } else if (dam.length() > 0) {
                nonBlankName = String.format(Locale.getDefault(),"%02d %s",Math.max(year % 100, 0), dam);
            } else {
                nonBlankName = "Unnamed";
            }
            storedNonBlankName = nonBlankName;
        }
        return nonBlankName;
    }

    /**
     * Unlike nonBlankName's fallback, this tolerates a null name and dam. The name is used unless
     * it is empty or any casing of "Unnamed"; otherwise it uses the dam preceded by a two-digit
     * year, so year 2019 and dam "Bella" give "19 Bella", and a negative year%100 is clamped to
     * 00.
     */
    private void updateNonBlankName() {
        String nonBlankName;
        if (name != null && name.length() > 0 && name.compareToIgnoreCase("Unnamed") != 0) {
            nonBlankName = name;
        } else if (dam != null && dam.length() > 0) {
            nonBlankName = String.format(Locale.getDefault(),"%02d %s",Math.max(year % 100, 0), dam);
        } else {
            nonBlankName = "Unnamed";
        }
        storedNonBlankName = nonBlankName;
    }


    public String getBrand() {
        if (brand == null)
            return "";
        return brand;
    }

    public String getSire() {
        return sire;
    }

    public int getYear() { return year; }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public String getBreed() {
        return breed;
    }

    public String getColour() {
        if (colour == null)
            return "";
        return colour;
    }

    public String getDam() {
        if (dam == null)
            return "";
        return dam;
    }

    public String getSex() {
        return sex;
    }

    /**
     * Maps on the first letter: H, S or C give MALE, F or M give FEMALE, null or empty gives
     * UNKNOWN, and every other letter, including G, gives GELDING.
     */
    public int getSexAsInt() {
        if (sex == null || sex.length() == 0)
            return UNKNOWN;
        if ((sex.charAt(0) == 'H') || (sex.charAt(0) == 'S') || (sex.charAt(0) == 'C'))
            return MALE;
        if ((sex.charAt(0) == 'F') || (sex.charAt(0) == 'M'))
            return FEMALE;
        return GELDING;
    }

    public String getLocation() {
        if (location == null)
            return "";
        return location;
    }

    public int getStatus() {
        return status;
    }

    public long getSyncTS() {
        return syncTS;
    }

    public String getFarm() {
        return farm;
    }

    /**
     * Defaults to the exact-date calculation, which itself falls back when month, day or year is
     * missing.
     */
    public double getAge() {
        return getAge(true);
    }

    /**
     * Returns age in years as a fraction, or -1 whenever year is not positive. With
     * use_calendar_year and a full date it counts calendar years plus the month difference over
     * 12, ignoring days: born May 2020, today March 2024, gives (4*12 - 2)/12 = 3.83. Otherwise
     * the user's hemisphere chooses between a 1 January birthday and a day count to 1 August.
     */
    public double getAge(boolean use_calendar_year) {
        // Work out age given year (and month!)
        int age;
        int months;
        Calendar date_of_birth;
        Calendar today;

        if (use_calendar_year && month > 0 && day > 0 && year > 0) {
            date_of_birth = new GregorianCalendar(year, month - 1, day);
            today = new GregorianCalendar();
            Date today_date = new Date();
            today.setTime(today_date);
            age = today.get(Calendar.YEAR) - date_of_birth.get(Calendar.YEAR);
            months = today.get(Calendar.MONTH) - date_of_birth.get(Calendar.MONTH);
        } else {
            // Northern branch: with 1 January as the birthday, a 2021 foal in March 2024 gives
            // (3*12 + 2)/12 = 3.17.
            if (year > 0 && UserDetails.getInstance().getHemisphere() == UserDetails.Hemisphere.NORTHERN) {
                // use Jan, 1st of birth year for horses in the northern hemisphere

                date_of_birth = new GregorianCalendar(year, Calendar.JANUARY, 1);
                today = new GregorianCalendar();
                Date today_date = new Date();
                today.setTime(today_date);
                age = today.get(Calendar.YEAR) - date_of_birth.get(Calendar.YEAR);
                months = today.get(Calendar.MONTH) - date_of_birth.get(Calendar.MONTH);
            } else {
                if (year > 0) {

                    // A missing month defaults to index 7 (August) and a missing day to 1, so an
                    // unknown birth date lands on 1 August of the foal year.
                    int mon;
                    if (getMonth() > 0)
                        mon = getMonth() - 1;
                    else
                        mon = 7;

                    int day;
                    if (getDay() > 0)
                        day = getDay();
                    else
                        day = 1;

                    date_of_birth = new GregorianCalendar(year, mon, day);
                    // Moving birth one second later makes the millisecond difference fall just
                    // short of whole days, so integer division drops a day: born 1 August 2020 and
                    // measured at 1 August 2024 gives 1460 days and exactly 4.0, instead of
                    // 1461/365.
                    if (mon > -1 || Calendar.getInstance().get(Calendar.MONTH) < Calendar.AUGUST) {
                        date_of_birth.add(Calendar.SECOND, 1);
                    }
                    // age is measured up to 1st August of the current year
                    int today_year = Calendar.getInstance().get(Calendar.YEAR);
                    today = new GregorianCalendar();
                    // The reference is midnight on 1 August of the current year whether or not
                    // that day has passed, so the value stays fixed within a calendar year and
                    // steps up when the year changes.
                    today.set(Calendar.DAY_OF_MONTH, 1);
                    today.set(Calendar.MONTH, Calendar.AUGUST);
                    today.set(Calendar.YEAR, today_year);
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    int days_diff = (int)((today.getTimeInMillis()
                            - date_of_birth.getTimeInMillis()) / 1000 / 60 / 60 / 24);

                    return (days_diff / 365.0);
                } else {
                    return -1;
                }
            }
        }

        return (((long) age * 12 + (months)) / 12.0);
    }

    /**
     * Counts whole years from first to last, subtracting one when last falls before first's
     * anniversary: 15 June 2020 to 14 June 2024 gives 4 - 1 = 3.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Queries the ScanDB only on the first call for this object and memoizes the answer, so later
     * changes in the database are not seen by this instance.
     */
    public boolean hasTemperatureChip(ScanDB scan_db) {
        if (!temperatureCheckDone) {
            hasTemperatureChip = scan_db.doesHorseHaveTemperature(this);
            temperatureCheckDone = true;
        }
        return hasTemperatureChip;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setParseError(boolean pe) {
        parseError = pe;
    }

    /**
     * Name, dam and year feed the cached display name, so these three setters rebuild it; other
     * setters leave it alone.
     */
    public void setName(String n) {
        name = n;
        updateNonBlankName();
    }

    public void setBreed(String b) {
        breed = b;
    }

    public void setColour(String c) {
        colour = c;
    }

    public void setDam(String d) {
        dam = d;
        updateNonBlankName();
    }

    public void setLocation(String l) {
        location = l;
    }

    /**
     * Empty input keeps the current sex; otherwise H, S or C become S, F or M become F, and any
     * other first letter becomes G, so this setter never stores H, C or M.
     */
    public void setSex(String s) {
        if (s.isEmpty())
            return;
        if ((s.charAt(0) == 'H') || (s.charAt(0) == 'S') || (s.charAt(0) == 'C'))
            sex = "S";
        else if ((s.charAt(0) == 'F') || (s.charAt(0) == 'M'))
            sex = "F";
        else
            sex = "G";
    }

    public void setSire(String s) {
        sire = s;
    }

    public void setBrand(String b) { brand = b; }

    public void setMicrochip(String chip) { microchip = chip; }

    public void setMicrochip2(String chip) { microchip2 = chip; }

    public void setMicrochip3(String chip) { microchip3 = chip; }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public void setYear(int year) {
        this.year = year;
        updateNonBlankName();
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) { this.day = day; }

    public void setSynced(boolean synced){
        this.synced = synced;
    }

    public void setTouched(boolean touched){ this.touched = touched; }

    public void setStatus(int status) { this.status = status; }

    public void setSyncTS(long sync_ts) { this.syncTS = sync_ts; }

    public String getClinic() {
        if (clinic == null) {
            return "";
        }
        return clinic;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    /**
     * Returns "" unless hasHISA accepts the stored id.
     */
    public String getHisaID() {
        if (!hasHISA())
            return "";
        return hisaID;
    }

    /**
     * Dashes are removed before storing, so a dashed input must reduce to 10 characters to pass
     * hasHISA.
     */
    public void setHisaID(String ID) {
        ID = ID.replace("-", "");
        hisaID = ID;
    }

    public String getReproString() {
        if (reproString == null) {
            return "";
        }
        return reproString;
    }

    public boolean isReportToHISA() { return (reportToHISA == REPORT_TO_HISA); }

    public int getReportToHISA() { return reportToHISA; }

    public void setReportToHISA(int rthisa) { reportToHISA = rthisa; }

    public void setReproString(String repro) {
        reproString = repro;
    }

    public void setDivisionId(int id) {
        divisionId = id;
    }

    public int getDivisionId() {
        return divisionId;
    }

    /**
     * Age here is only the current year minus the foal year, so a 2022 foal reads as 3 through all
     * of 2025 and is still a Colt or Filly, while a year of 0 gives a large age and the adult
     * label. Adult males show as "Horse" when logged into USTA, else "Stallion"; any letter that
     * is not male or female gives "Gelding".
     */
    public String sexAsString() {
        
        Integer age = (Calendar.getInstance().get(Calendar.YEAR) - year);
        if (sex == null || sex.length() == 0)
            return "";
        else if ((sex.charAt(0) == 'S') || (sex.charAt(0) == 'C') || (sex.charAt(0) == 'H'))
            return ((age <= 3) ? "Colt" : (UserDetails.getInstance().isLoggedIntoUSTA() ? "Horse" : "Stallion") );
        else if ((sex.charAt(0) == 'F') || (sex.charAt(0) == 'M'))
            return (age <= 3 ? "Filly" : "Mare");
        else
            return "Gelding";    
    }

    public boolean isMale() {
        return (sex != null && sex.length() > 0 && (sex.charAt(0) == 'S' || sex.charAt(0) == 'C' || sex.charAt(0) == 'H'));
    }

    public boolean isFemale() {
        return (sex != null && sex.length() > 0 && (sex.charAt(0) == 'F' || sex.charAt(0) == 'M'));
    }

    /**
     * Truncates getAge() to whole years, so a female qualifies only from a full two years, and the
     * -1 for an unknown year never qualifies.
     */
    public boolean isBroodmare() {
        int years = (int)getAge();
        return (sex != null && sex.length() > 0 && (sex.charAt(0) == 'F' || sex.charAt(0) == 'M') && years >= 2);
    }

    /**
     * Emits 20 pipe-separated fields in a fixed order with English number formatting; null strings
     * print as "null".
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,"%s|%s|%s|%d|%s|%s|%s|%s|%d|%d|%s|%s|%s|%s|%d|%d|%s|%s|%d|%d", microchip,
                name, colour, year, sire, dam, sex, breed, syncTS, status, microchip2, microchip3, brand, farm,
                month, day, hisaID, clinic, reportToHISA, divisionId);
    }

    /**
     * Values pass through getters, so a null brand, chip, colour, dam or clinic arrives as "", and
     * a HISA id that fails hasHISA also arrives as "". Sex is copied raw, without setSex
     * normalization. Location, notes, link URL, repro string, rules and selection state are not
     * copied and keep their own values.
     */
    public void update(Horse fromHorse) {
        name = fromHorse.getName();
        brand = fromHorse.getBrand();
        microchip = fromHorse.getMicrochip();
        microchip2 = fromHorse.getMicrochip2();
        microchip3 = fromHorse.getMicrochip3();
        year = fromHorse.getYear();
        month = fromHorse.getMonth();
        day = fromHorse.getDay();
        colour = fromHorse.getColour();
        sex = fromHorse.getSex();
        status = fromHorse.getStatus();
        touched = true;
        sire = fromHorse.getSire();
        dam = fromHorse.getDam();
        breed = fromHorse.getBreed();
        syncTS = fromHorse.getSyncTS();
        synced = fromHorse.isSynced();
        farm = fromHorse.getFarm();
        month = fromHorse.getMonth();
        day = fromHorse.getDay();
        hisaID = fromHorse.getHisaID();
        clinic = fromHorse.getClinic();
        reportToHISA = fromHorse.reportToHISA;
        divisionId = fromHorse.getDivisionId();
        updateNonBlankName();
    }

    public String dateOfBirthAsString() {
        return Horse.dateOfBirthAsString(year, month, day);
    }
    
    /**
     * A full date gives the locale's short date format, a year alone gives just the year, and a
     * non-positive year gives "".
     */
    public static String dateOfBirthAsString(int year, int month, int day) {
        DateFormat date_formatter = DateFormat.getDateInstance(DateFormat.SHORT);
	if ((year > 0) && (month > 0) && (day > 0)) {
            GregorianCalendar date_of_birth = new GregorianCalendar(year, month-1, day);
            return date_formatter.format(date_of_birth.getTime());
        } else if (year > 0) {
            return String.format(Locale.ENGLISH, "%d", year);
        } else {
            return "";
        }
    }

    /**
     * Chooses the most detailed form the parts allow: a short full date, the year plus an
     * abbreviated month, the year alone, or "". The months array is indexed by the 1-based month
     * with slot 0 empty, so year 2020, month 3 and no day give "2020 " followed by the March
     * abbreviation.
     */
    public static String longDateOfBirthAsString(Context context, int year, int month, int day) {
        DateFormat date_formatter = DateFormat.getDateInstance(DateFormat.SHORT);

        String[] months = {"",
                context.getString(R.string.jan_abbrev),
                context.getString(R.string.feb_abbrev),
                context.getString(R.string.mar_abbrev),
                context.getString(R.string.apr_abbrev),
                context.getString(R.string.may_abbrev),
                context.getString(R.string.jun_abbrev),
                context.getString(R.string.jul_abbrev),
                context.getString(R.string.aug_abbrev),
                context.getString(R.string.sep_abbrev),
                context.getString(R.string.oct_abbrev),
                context.getString(R.string.nov_abbrev),
                context.getString(R.string.dec_abbrev)};
        if ((year > 0) && (month >= 0) && (day > 0)) {
            GregorianCalendar date_of_birth = new GregorianCalendar(year, month-1, day);
            return date_formatter.format(date_of_birth.getTime());
        } else if ((year > 0) && (month >= 0)) {
            return String.format(Locale.ENGLISH, "%d %s", year, months[month]);
        } else if (year > 0) {
            return String.format(Locale.ENGLISH, "%d", year);
        } else {
            return "";
        }
    }
    
    /**
     * Returns lower-case words for use inside sentences; status 0, DELETED and unlisted values
     * give "".
     */
    public String stringForStatus(Context context) {
        int status = getStatus();

        String str = "";
        switch (status) {
            case DECEASED:
                str = context.getString(R.string.deceased).toLowerCase();
                break;
            case SOLD:
                str = context.getString(R.string.sold).toLowerCase();
                break;
            case OFF_PROPERTY:
                str += context.getString(R.string.having_left_the_property);
                break;
            case UNKNOWN:
                break;
        }
        return str;
    }

    /**
     * Gives capitalised titles for the three off-property statuses; any other status gives "".
     */
    public String titleForStatus(Context context) {
        String str = "";
        switch (getStatus()) {
            case DECEASED: str = context.getString(R.string.deceased); break;
            case SOLD: str = context.getString(R.string.sold); break;
            case OFF_PROPERTY: str = context.getString(R.string.off_property);
        }
    return str;

    }

    /**
     * Works like titleForStatus, but every other status, including DELETED and 0, exports as
     * on-property.
     */
    public String statusForExport(Context context) {
        String str = "";
        switch (getStatus()) {
            case DECEASED: str = context.getString(R.string.deceased); break;
            case SOLD: str = context.getString(R.string.sold); break;
            case OFF_PROPERTY: str = context.getString(R.string.off_property); break;
            default:str = context.getString(R.string.on_property); break;
        }
        return str;
    }

    public Rule getRulesSet() {
        return rulesSet;
    }

    public void setRulesSet(Rule rulesSet) {
        this.rulesSet = rulesSet;
    }

    public String getRulesSetState() {
        return rulesSetState;
    }

    public void setRulesSetState(String rulesSetState) {
        this.rulesSetState = rulesSetState;
    }

    public boolean isDeleted() { return status == DELETED; }

    public String getLinkURL() {
        return linkURL;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public boolean isOffProperty() {
        return (getStatus() == OFF_PROPERTY);
    }

    public boolean isSold() {
        return (getStatus() == SOLD);
    }
    public boolean isDeceased() {
        return (getStatus() == DECEASED);
    }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean flag) { selected = flag; }

    /**
     * Requires hasHISA, then builds the dashed form from characters 0, 1-2, 4-5 and 7-9 of the
     * stored 10-character id.
     */
    public String hisaIdFormatted() {
        if (!hasHISA())
            return "";
        return String.format(Locale.getDefault(),"%c-%s-%s-%s", hisaID.charAt(0), hisaID.substring(1,3),
                hisaID.substring(4,6), hisaID.substring(7,10));
    }

    /**
     * Accepts only ids exactly 10 characters long; null and the bare prefixes "H" and "H-" are
     * rejected.
     */
    public boolean hasHISA() {

        if (hisaID == null)
            return false;
        if (hisaID.equals("H"))
            return false;
        if (hisaID.equals("H-"))
            return false;
        return (hisaID.length() == 10);
    }

    public long getLastTouchTS() {
        return lastTouchTS;
    }

    public void setLastTouchTS(long lastTouchTS) {
        this.lastTouchTS = lastTouchTS;
    }
    
    public HorseLocation getHorseLocation() {
        return horseLocation;
    }
    
    public void setHorseLocation(HorseLocation location) {
        horseLocation = location;
    }

    /**
     * Tests the display name rather than the raw name, so an unnamed foal shown as "19 Bella"
     * counts as numeric.
     */
    public boolean numericNameStart() {
        String effectiveName = nonBlankName();
        
        if (effectiveName.length() == 0)
            return false;

        char firstLetter = effectiveName.charAt(0);
        
        return (firstLetter >= '0' && firstLetter <= '9');
    }

    /**
     * True when the user has no division restriction, or when their assigned division equals this
     * horse's divisionId, which stays 0 for horses built from JSON.
     */
    public boolean isHorseDivisionedForUser() {
        return (!UserDetails.getInstance().isUserDivisioned() ||
                UserDetails.getInstance().getUserDivisionAssigned() == getDivisionId());
    }
}
