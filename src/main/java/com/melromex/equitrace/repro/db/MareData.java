/*
 * Holds one mare's breeding record (cover, ovulation, pregnancy, foaling, abortion, and the tease,
 * flush, transfer and oocyte due times) and derives the status text and next-check destination
 * shown for her. A record comes from a positional cursor row, a decrypted pipe-separated string in
 * toString's layout, a Parcel, or direct values. Copies round-trip through writeToParcel and
 * readFromParcel, whose field orders must match. launchMareCheckDestination classifies the mare by
 * days since cover, ovulation, abortion and foaling, and two label methods localize that class.
 * Cysts and foetal photos are '#'-joined for storage and moved as horse documents, and hasChanged
 * compares toComparableString with the saved originalData.
 */
package com.melromex.equitrace.repro.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.melromex.equitrace.DataModel;
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDocument;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.Follicle;
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.Ovary;
import com.melromex.equitrace.repro.pregnancy_scan.FoetalPhoto;
import com.melromex.equitrace.repro.terms.TermsDB;
import com.melromex.equitrace.repro.uterine_cysts.Cyst;
import com.melromex.equitrace.treatments.StringUtils;
import com.melromex.equitrace.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class Object which MareData definition and basic logic for
 *
 * Extends {@link DataModel}.
 * Implements {@link Parcelable}.
 * Implements Cloneable.
 */
public class MareData extends DataModel implements Parcelable, Cloneable {

    /**
     * <h1>Int value for Natural Cover</h1>
     *    <p>The Int value for Natural Cover</p>
     */
    public static final int NATURAL_COVER = 1;

    /**
     * <h1>Int value for Artificial Insemination</h1>
     *    <p>The Int value for Artificial Insemination</p>
     */
    public static final int ARTIFICIAL_INSEMINATION = 2;

    /**
     * <h1>Int value for Donor</h1>
     *    <p>The Int value for Donor</p>
     */
    public static final int DONOR = 4;

    /**
     * <h1>Int value for Recipient</h1>
     *    <p>The Int value for Recipient</p>
     */
    public static final int RECIPIENT = 8;

    /**
     * <h1>Int value for Recipient Embryo Transfer</h1>
     *    <p>The Int value for Recipient Embryo Transfer</p>
     */
    public static final int RECIPIENT_EMBRYO_TRANSFER = 16;

    /**
     * <h1>Int value for Recipient ICSI</h1>
     *    <p>The Int value for Recipient ICSI</p>
     */
    public static final int RECIPIENT_ICSI = 32;

    /**
     * <h1>Int value for Oocyte Donor</h1>
     *    <p>The Int value for Oocyte Donor</p>
     */
    public static final int OOCYTE_DONOR = 64;


    /**
     * <h1>Int value for length of 1 day in seconds</h1>
     *    <p>The Int value for length of 1 day in seconds (24*60*60)</p>
     */
    public static final int DAY = 86400;

    /**
     * <h1>Length of Mare Gestation Since Cover</h1>
     *    <p>The length of Mare Gestation Since Cover in seconds - Default value is 340 days =
     *    29376000 seconds</p>
     */
    public static long GESTATION_SINCE_COVER = 29376000;

    /**
     * <h1>Static Creator Object of type MareData</h1>
     *    <p>The static Creator Object of type MareData.
     *    The Creator must be an object implementing the interface Parcelable.Creator.
     *    This is also used by arrays. Name: "CREATOR". Type: MareData"</p>
     */
    public static final Creator CREATOR = new Creator() {
        // Rebuilds a mare by reading fields in the exact order writeToParcel wrote them; copy and
        // the copy constructor both depend on this to duplicate a record.
        public MareData createFromParcel(Parcel in) {
            return new MareData(in);
        }

        // Gives the platform a typed array when several mares are unparcelled at once.
        public MareData[] newArray(int size) {
            return new MareData[size];
        }
    };

    /**
     * Snapshot string of the record as it was loaded. hasChanged compares it with
     * toComparableString and hasCoveredChanged reads covered from index 2, so it must be saved in
     * that comparable layout. It travels through the Parcel, so copies keep the same baseline.
     */
    private String originalData;

    /**
     * <h1>String mareData Class Tag</h1>
     *    <p>The String mareData Class Tag - default is "MareData", used for debugging</p>
     */
    private static final String TAG = "MareData";

    String microchip;

    String stallion;

    String stall;

    private String barn;

    private String stallAsString;

    private String edemaFluidString;

    private String field;

    String farm;

    /**
     * Seconds timestamp of the next scheduled check. toComparableString leaves it out, so moving
     * only this value does not make hasChanged report an edit.
     */
    long checkTS;

    /**
     * Seconds timestamp of the last check done, formatted by lastCheckString; zero means none.
     */
    long checkedTS;

    /**
     * Non-zero means covered, since isCovered tests only for zero. The cursor constructor resets
     * it to 0 when the cover is more than 400 days old.
     */
    int covered;

    /**
     * Cover time in seconds. foalDueTS is derived from it by adding GESTATION_SINCE_COVER, and the
     * day counts treat zero or less as not covered.
     */
    long coverTS;

    /**
     * <h1>Long originalCoverTS</h1>
     *    <p>The original cover timestamp as read from the DB.
     *    Set in constructor and updated only if stored by storeOriginalCoverTS.</p>
     */
    long originalCoverTS;

    /**
     * When the next cover or insemination is due, in seconds. Zero means none, which makes
     * coverDueDateString return an empty string.
     */
    long coverDueTS;

    long teaseDueTS;

    long flushDueTS;

    long transferDueTS;

    long oocyteDueTS;

    /**
     * The time-label and hour fields for each due event are only stored, parcelled and put into
     * toString; no method here interprets their values.
     */
    int coverTimeLabel;

    int teaseTimeLabel;

    int flushTimeLabel;

    int transferTimeLabel;

    int oocyteTimeLabel;

    int coverHour;

    int teaseHour;

    int flushHour;

    int transferHour;

    int oocyteHour;

    /**
     * The *Original time-label fields change only through their setters and are not written to the
     * Parcel, so copies made by copy or the copy constructor start them at zero.
     */
    private int coverTimeLabelOriginal;

    private int teaseTimeLabelOriginal;

    private int flushTimeLabelOriginal;

    private int transferTimeLabelOriginal;

    private int oocyteTimeLabelOriginal;

    /**
     * Filled from the foaled argument of the value constructor, from the scannedInFoal column, or
     * from the decrypted payload.
     */
    int scannedInFoal;

    int stitched;

    int maiden;

    /**
     * Foaling time in seconds; zero means none. In lastStatusDateString it competes with
     * abortedTS, and the later of the two is reported.
     */
    long lastFoaledTS;

    int prevFoals;

    /**
     * Bit mask built from the constants above. isNaturalCover, isRecipient and similar methods
     * test single bits, while getCoverTypeString and launchMareCheckDestination compare whole
     * values. For example, 24 (8 + 16) is a recipient to isRecipient and getCoverTypeString, but
     * it matches neither RECIPIENT nor RECIPIENT_EMBRYO_TRANSFER in launchMareCheckDestination.
     */
    int coverType;

    /**
     * Ovulation time in seconds; ovulated() is true when it is positive. The cursor constructor
     * clears it when a mare that is not covered ovulated more than 12 days ago.
     */
    long ovulatedTS;

    /**
     * Non-zero means pregnant. The foal-due strings return empty when it is zero, even if
     * foalDueTS is set.
     */
    int pregnant;

    /**
     * Abortion time in seconds. When a cover exists, isAborted counts it only if it falls after
     * coverTS.
     */
    long abortedTS;

    /**
     * Value of the updated column read by the cursor constructor. updatedTS is the separate
     * timestamp set when this class modifies the record.
     */
    long updated;

    long updatedTS;

    /**
     * Records made from a microchip alone start this at -1; the other constructors take it from
     * their source.
     */
    int fetalSexing;

    private String stallion2;

    private String embryoData;

    private String lastCheck;

    /**
     * Number of foals carried. nextBreedingCheck picks the twins text at 2 and the triplets text
     * at 3. It is neither read by the cursor constructor nor parcelled.
     */
    private int foalCount;

    /**
     * Appended after " - " in the twins and triplets texts of nextBreedingCheck.
     */
    private String breedingFoalString;

    /**
     * isInHeat treats only the value 1 as in heat; any other value, including 2, counts as not in
     * heat.
     */
    private int inHeat;

    /**
     * Built by storeFolicleBreedingLabel from both ovaries, and shown by stallionOrFollicleLabel
     * when the mare is not covered.
     */
    private String breedingFollicleSizeLabel;

    /**
     * The cursor, value and parcel paths compute this as coverTS + GESTATION_SINCE_COVER.
     * setCoverTS does not touch it, so a changed cover also needs setFoalDueTS.
     */
    long foalDueTS;

    /**
     * Starts as an empty list so the loops below work before any decode. decodeUterineCysts
     * replaces it only for non-empty input.
     */
    private List<Cyst> uterineCysts = new ArrayList<>();

    /**
     * Both ovaries start null. isOvulated and createHFMEntryForProcedure check for null, and
     * storeFolicleBreedingLabel needs both to be set.
     */
    private Ovary leftOvary;

    private Ovary rightOvary;

    private long fetalSexingTS;

    private long embryoTransferTS;

    private String vetName;

    /**
     * Starts empty. decodeFoetalPhotos swaps in a new list only for input other than empty, "0" or
     * "[]".
     */
    private List<FoetalPhoto> foetalPhotos = new ArrayList<>();

    /**
     * Procedure entries keyed by the payload string passed to addHfmEntry; a second entry with the
     * same key replaces the first. In a Parcel they appear as a count followed by key and payload
     * pairs.
     */
    private HashMap<String, HfmEntry> hfmEntries = new HashMap<>();

    /**
     * The diagnostics, treatment, uterine flush, recheck and cover notes are fragments that the
     * hasOnly... checks strip from a full note. Each getter returns an empty string for null.
     */
    private String diagnosticsNote;

    private String treatmentNote;

    private String uterineFlushNote;

    /**
     * Time of a check being edited. When it is positive, nextBreedingCheck counts days since cover
     * from it instead of from the device clock.
     */
    private long inProgressCheckTS;

    private String recheckNote;

    private String coverNote;

    /**
     * Highest-valued check kind recorded by updateLastCheckDone; lastCheck holds its text.
     */
    private LastCheckDone lastCheckDoneVal;

    /**
     * Written into HFM entries as its decimal digits.
     */
    private int cervix;

    private ResetCoverDueType resetCoverDueTypeVal;

    /**
     * <h1>Boolean inDB</h1>
     *    <p>Boolean inDB is set to true if Mare was loaded from the DB</p>
     */
    private boolean inDB;

    private boolean updateNeeded;

    /**
     * Horse record found by microchip in the cursor constructor, and null in records built any
     * other way. When it is null, getName returns an empty string.
     */
    Horse horse;

    private boolean nextCheckSet;

    private boolean coverTypeAIOnly;

    private boolean coverTypeFixed;

    private boolean scheduleAIImmediately;

    /**
     * Set false when the cursor constructor expires a cover or ovulation, and true for records
     * decrypted from scan data.
     */
    boolean synced;

    String heading;

    /**
     * <h1>MareData Constructor</h1>
     *    <p>Set MareData with values from Cursor</p>
     * @param cursor the Cursor
     * @param horseDrug the HorseDrugDB
     * @param horseDB the HorseDB
     */
    public MareData(Cursor cursor, HorseDB horseDB, HorseDrugDB horseDrug) {

        // Columns are read by position with a running index, so this order must match
        // standardFields. Reading stops after inHeat, leaving the last four listed columns unread.
        int i = 0;
        microchip = cursor.getString(i++);
        farm = cursor.getString(i++);
        checkTS = cursor.getLong(i++);
        checkedTS = cursor.getLong(i++);
        covered = cursor.getInt(i++);
        coverDueTS = cursor.getLong(i++);
        coverTS = cursor.getLong(i++);
        // Keeps the cover time as loaded, so daysSinceCoverUsingDBCoverTS can still count from it
        // after setCoverTS changes coverTS.
        originalCoverTS = coverTS;
        coverTimeLabel = cursor.getInt(i++);
        coverHour = cursor.getInt(i++);
        scannedInFoal = cursor.getInt(i++);
        stitched = cursor.getInt(i++);
        fetalSexing = cursor.getInt(i++);
        maiden = cursor.getInt(i++);
        lastFoaledTS = cursor.getLong(i++);
        prevFoals = cursor.getInt(i++);
        stallion = cursor.getString(i++);
        coverType = cursor.getInt(i++);

        ovulatedTS = cursor.getInt(i++);
        teaseDueTS = cursor.getLong(i++);
        teaseTimeLabel = cursor.getInt(i++);
        teaseHour = cursor.getInt(i++);
        flushDueTS = cursor.getLong(i++);
        flushTimeLabel = cursor.getInt(i++);
        flushHour = cursor.getInt(i++);
        transferDueTS = cursor.getLong(i++);
        transferTimeLabel = cursor.getInt(i++);
        transferHour = cursor.getInt(i++);
        oocyteDueTS = cursor.getLong(i++);
        oocyteTimeLabel = cursor.getInt(i++);
        oocyteHour = cursor.getInt(i++);

        pregnant = cursor.getInt(i++);
        abortedTS = cursor.getInt(i++);

        updated = cursor.getInt(i++);

        // Cysts and photos arrive as '#'-joined strings and are decoded with the microchip, so
        // each item is tied to its mare.
        String cysts = cursor.getString(i++);
        decodeUterineCysts(microchip, cysts);

        String photos = cursor.getString(i++);
        decodeFoetalPhotos(microchip, photos);

        stallion2 = cursor.getString(i++);
        embryoData = cursor.getString(i++);
        lastCheck = cursor.getString(i++);
        inHeat = cursor.getInt(i++);

        // When the horse is found, its record and its microchip replace the raw column value, and
        // the location lookup below uses that microchip.
        if (horseDB != null) {
            Horse h = horseDB.getHorse(microchip);
            horse = h;
            if (h != null) {
                microchip = h.getMicrochip();
            }
        }
        // Location fields are filled only when a current location exists for the microchip.
        // Otherwise stall, barn and field stay null, and getStall returns an empty string.
        if ((horseDrug != null) && horseDrug.getCurrentHorseLocation(microchip) != null) {
            setLocation(horseDrug.getCurrentHorseLocation(microchip));
        }

        // The expiry checks below compare against the device clock in seconds.
        long now = System.currentTimeMillis()/1000;

        // A cover more than 400 days old is dropped, and the record is flagged unsynced with
        // updatedTS set to now. Example: a cover 401 days old is 34,646,400 seconds, above
        // 400*86400 = 34,560,000, so covered becomes 0.
        if (isCovered() && now - coverTS > 400 * 24 * 60 * 60) {
            covered = 0;
            setSynced(false);
            setUpdatedTS(now);
        }
        // For a mare that is not covered, an ovulation older than 12 days is cleared the same way.
        // Example: 13 days is 1,123,200 seconds, more than 12*86400 = 1,036,800.
        if (!isCovered() && ovulated()) {
            if (now - getOvulatedTS() > 12 * 24 * 60 * 60) {
                ovulatedTS = 0;
                setSynced(false);
                setUpdatedTS(now);
            }
        }
        // The due date is derived from coverTS, which the 400-day expiry above leaves unchanged.
        foalDueTS = coverTS + GESTATION_SINCE_COVER;
        // Marks the record as loaded from the database; the microchip constructor sets this false
        // instead.
        setInDB(true);
    }

    /**
     * <h1>MareData Constructor</h1>
     *    <p>Set MareData with values from microchip</p>
     * @param microchip the String
     */
    public MareData(String microchip){
        this.microchip = microchip;
        // fetalSexing starts at -1 here, while every other numeric field starts at zero.
        fetalSexing = -1;
        setInDB(false);
    }

    /**
     * <h1>MareData Constructor</h1>
     *
     * MareData Constructor from individual mare values.
     *
     */
    public MareData(String microchip, String farm, int covered, long coverTS, int foaled,
                    int stitched,
                    int fetalSexing, int maiden, long lastFoaledTS, int prevFoals, String stallion,
                    int coverType, long abortedTS) {
        // inDB stays false and originalData null, so hasChanged reports true for this record until
        // a baseline is stored.
        this.microchip = microchip;
        this.farm = farm;
        this.covered = covered;
        this.coverTS = coverTS;
        // The foaled argument is stored as scannedInFoal.
        this.scannedInFoal = foaled;
        this.stitched = stitched;
        this.fetalSexing = fetalSexing;
        this.maiden = maiden;
        this.lastFoaledTS = lastFoaledTS;
        this.prevFoals = prevFoals;
        this.stallion = stallion;
        this.coverType = coverType;
        // Example: coverTS 1,000,000 gives foalDueTS 30,376,000, which is 340 days of 86,400
        // seconds later.
        foalDueTS = this.coverTS + GESTATION_SINCE_COVER;
        this.abortedTS = abortedTS;
    }

    /**
     * <h1>MareData Constructor</h1>
     *
     * MareData Constructor is used for decrypting mare scan data.
     *
     */
    public MareData(byte[] encryptedData, String key) throws IOException {
        // decryptData is inherited from DataModel, and a null result is reported to the caller as
        // an IOException.
        String decryptedString = decryptData(key, encryptedData);
        if (decryptedString == null)
            throw new IOException("Invalid Scan Encryption");

        // Splits on a literal '|', escaped because split takes a regex. Java's split drops
        // trailing empty strings, but toString's layout ends with the numeric inHeat, so payloads
        // in that layout keep all their fields.
        String[] components = decryptedString.split("\\|");

        int i = 0;
        // Fields follow toString's order through teaseDueTS. A NumberFormatException from any
        // numeric field propagates out of the constructor.
        microchip = components[i++];
        checkTS = Long.parseLong(components[i++]);
        checkedTS = Long.parseLong(components[i++]);
        covered = Integer.parseInt(components[i++]);
        coverDueTS = Long.parseLong(components[i++]);
        coverTS = Long.parseLong(components[i++]);
        coverTimeLabel = Integer.parseInt(components[i++]);
        coverHour = Integer.parseInt(components[i++]);
        scannedInFoal = Integer.parseInt(components[i++]);
        stitched = Integer.parseInt(components[i++]);
        fetalSexing = Integer.parseInt(components[i++]);
        maiden = Integer.parseInt(components[i++]);
        lastFoaledTS = Long.parseLong(components[i++]);
        prevFoals = Integer.parseInt(components[i++]);
        stallion = components[i++];
        coverType = Integer.parseInt(components[i++]);
        ovulatedTS = Long.parseLong(components[i++]);
        pregnant = Integer.parseInt((components[i++]));
        abortedTS = Long.parseLong(components[i++]);

        teaseDueTS = Long.parseLong(components[i++]);
        // the remaining fields are only present in the longer format
        if (components.length > 31) {
            // More than 31 components means the eleven tease, flush, transfer and oocyte fields
            // follow, bringing the index to 31.
            teaseTimeLabel = Integer.parseInt(components[i++]);
            teaseHour = Integer.parseInt(components[i++]);
            flushDueTS = Long.parseLong(components[i++]);
            flushTimeLabel = Integer.parseInt(components[i++]);
            flushHour = Integer.parseInt(components[i++]);
            transferDueTS = Long.parseLong(components[i++]);
            transferTimeLabel = Integer.parseInt(components[i++]);
            transferHour = Integer.parseInt(components[i++]);
            oocyteDueTS = Long.parseLong(components[i++]);
            oocyteTimeLabel = Integer.parseInt(components[i++]);
            oocyteHour = Integer.parseInt(components[i++]);

            // Each tail field is read only if present, so shorter payloads leave cysts and photos
            // as their empty defaults.
            if (i < components.length) {
                decodeUterineCysts(microchip, components[i++]);
            }

            if (i < components.length) {
                decodeFoetalPhotos(microchip, components[i++]);
            }

            // stallion2 and embryoData are read as a pair, which needs at least two components
            // left.
            if (i < components.length - 1) {
                stallion2 = components[i++];
                embryoData = components[i++];
            }
            // lastCheck defaults to an empty string when the payload ends before it.
            if (i < components.length) {
                this.lastCheck = components[i++];
            } else {
                lastCheck = "";
            }
            // inHeat is read last, so the index is not advanced.
            if (i < components.length) {
                inHeat = Integer.parseInt(components[i]);
            }
        }

        // updatedTS is copied from updated, which this constructor does not read, and the record
        // is marked synced.
        this.updatedTS = (int) updated;
        this.synced = true;
    }

    /**
     * <h1>MareData Constructor</h1>
     *
     * MareData Constructor is used for transfering mare data in Parcel format.
     *
     */
    public MareData(Parcel in) {
        // Every field comes from readFromParcel, so this constructor builds exactly what
        // writeToParcel stored.
        readFromParcel(in);
    }

    /**
     * <h1>MareData Constructor</h1>
     *
     * MareData Constructor copying another MareData through a Parcel.
     *
     */
    public MareData(MareData inMareData) {
        // Copies by serializing the source into a fresh Parcel and reading it back, so only the
        // fields writeToParcel writes survive. Location, horse, ovaries, notes, originalCoverTS
        // and the sync and inDB flags come back at their defaults.
        Parcel out = Parcel.obtain();
        inMareData.writeToParcel(out, 0);
        // Rewinds the Parcel; without this, reading would start after the written data.
        out.setDataPosition(0);
        readFromParcel(out);
    }

    /**
     * <h1>writeToParcel</h1>
     *
     * Writes the mare specific data to the Parcel.
     *
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order is the wire format. readFromParcel must read the same types in the same
        // sequence, or every later field shifts.
        dest.writeString(microchip);
        dest.writeLong(checkTS);
        dest.writeLong(checkedTS);
        dest.writeString(farm);
        dest.writeInt(covered);
        dest.writeLong(coverTS);
        dest.writeLong(coverDueTS);
        dest.writeInt(coverTimeLabel);
        dest.writeInt(coverHour);
        dest.writeInt(scannedInFoal);
        dest.writeInt(stitched);
        dest.writeInt(fetalSexing);
        dest.writeInt(maiden);
        dest.writeLong(lastFoaledTS);
        dest.writeInt(prevFoals);
        dest.writeString(stallion);
        dest.writeInt(coverType);
        dest.writeLong(ovulatedTS);
        dest.writeLong(teaseDueTS);
        dest.writeInt(teaseTimeLabel);
        dest.writeInt(teaseHour);
        dest.writeLong(flushDueTS);
        dest.writeInt(flushTimeLabel);
        dest.writeInt(flushHour);
        dest.writeLong(transferDueTS);
        dest.writeInt(transferTimeLabel);
        dest.writeInt(transferHour);
        dest.writeLong(oocyteDueTS);
        dest.writeInt(oocyteTimeLabel);
        dest.writeInt(oocyteHour);
        dest.writeInt(pregnant);

        dest.writeLong(abortedTS);

        dest.writeString(stallion2);
        dest.writeString(embryoData);
        dest.writeString(lastCheck);
        dest.writeInt(inHeat);

        // Cysts and photos travel as their '#'-joined encodings and are decoded again on read.
        String encodedCysts = uterineCystsEncoded();
        dest.writeString(encodedCysts);

        String encodedPhotos = foetalPhotosEncoded();
        dest.writeString(encodedPhotos);

        dest.writeLong(inProgressCheckTS);

        dest.writeString(originalData);

        dest.writeString(vetName);

        // HFM entries are written as a count followed by key and payload pairs, with each payload
        // produced for this mare's farm. An exception is logged, and any entries after it are not
        // written.
        try {
            Iterator<String> it = hfmEntries.keySet().iterator();
            int len = hfmEntries.size();
            dest.writeInt(len);
            while (it.hasNext()) {
                String key = it.next();
                dest.writeString(key);
                dest.writeString(hfmEntries.get(key).payloadString(getFarm()));
            }
        } catch (Exception ex) {
            Log.e(TAG, "ERROR: " + ex.getMessage());
        }
    }

    /**
     * <h1>Copy method copies MareData from inMareData to CREATOR.createFromParcel(out)</h1>
     *    <p>The Copy method is used copy MareData from inMareData to CREATOR.createFromParcel(out)
     *    by writting the inMareData to Parcel, ready it for being written to another object,
     *    hence a copy of it.
     *    See the Parcelable interface Object.</p>
     * @param inMareData the MareData
     * @return out is the mareData
     */
    public static MareData copy (MareData inMareData) {
        // create a copy of it, so that we can make changes to the copy and then discard
        Parcel out = Parcel.obtain();
        // Same Parcel round trip as the copy constructor, so the copy lacks the fields that
        // writeToParcel omits.
        inMareData.writeToParcel(out, 0);
        out.setDataPosition(0);
        // CREATOR is declared without a type argument, so its result needs this cast.
        MareData mareData = (MareData)CREATOR.createFromParcel(out);
        return mareData;
    }

    /**
     * <h1>readFromParcel</h1>
     *    <p>Reads the MareData fields from the Parcel in the order written by writeToParcel.</p>
     * @param in the Parcel
     */
    public void readFromParcel(Parcel in) {
        // Mirrors writeToParcel field for field; a field added to one must be added to the other
        // at the same place.
        microchip = in.readString();
        checkTS = in.readLong();
        checkedTS = in.readLong();
        farm = in.readString();
        covered = in.readInt();
        coverTS = in.readLong();
        coverDueTS = in.readLong();
        coverTimeLabel = in.readInt();
        coverHour = in.readInt();
        scannedInFoal = in.readInt();
        stitched = in.readInt();
        fetalSexing = in.readInt();
        maiden = in.readInt();
        lastFoaledTS = in.readLong();
        prevFoals = in.readInt();
        stallion = in.readString();
        coverType = in.readInt();
        ovulatedTS = in.readLong();
        teaseDueTS = in.readLong();
        teaseTimeLabel = in.readInt();
        teaseHour = in.readInt();
        flushDueTS = in.readLong();
        flushTimeLabel = in.readInt();
        flushHour = in.readInt();
        transferDueTS = in.readLong();
        transferTimeLabel = in.readInt();
        transferHour = in.readInt();
        oocyteDueTS = in.readLong();
        oocyteTimeLabel = in.readInt();
        oocyteHour = in.readInt();
        pregnant = in.readInt();

        abortedTS = in.readLong();

        // The due date is derived again rather than parcelled.
        foalDueTS = coverTS + GESTATION_SINCE_COVER;
        stallion2 = in.readString();
        embryoData = in.readString();
        lastCheck = in.readString();
        inHeat = in.readInt();

        String encodedCysts = in.readString();
        decodeUterineCysts(microchip, encodedCysts);

        String encodedPhotos = in.readString();
        decodeFoetalPhotos(microchip, encodedPhotos);

        inProgressCheckTS = in.readLong();

        originalData = in.readString();

        setVetName(in.readString());

        // Reads the count written by writeToParcel, then rebuilds each HfmEntry from its payload
        // string and stores it under its key. A failure is logged and the remaining entries are
        // skipped.
        try {
            int len = in.readInt();
            for (int i = 0; i < len; i++) {
                String key = in.readString();
                HfmEntry entry = new HfmEntry(in.readString());

                addHfmEntry(entry, key);
            }
        } catch (Exception ex) {
            Log.e(TAG, "ERROR: " + ex.getMessage());
        }
    }

    /**
     * <h1>standardFields</h1>
     *    <p>Returns the list of mare columns read from the DB</p>
     */
    public static String standardFields() {
        // Column list for the mare query. The cursor constructor reads columns by position in this
        // order, and the aborted column fills abortedTS.
        return "microchip, farm, checkTS, checkedTS, covered, " +
                "coverDueTS, coverTS, coverTimeLabel, coverHour, scannedInFoal, " +
                "stitched, fetalSexing, maiden, lastFoaledTS, prevFoals, " +
                "stallion, coverType, ovulatedTS, " +
                "teaseDueTS, teaseTimeLabel, teaseHour, " +
                "flushDueTS, flushTimeLabel, flushHour, " +
                "transferDueTS, transferTimeLabel, transferHour, " +
                "oocyteDueTS, oocyteTimeLabel, oocyteHour, " +
                "pregnant, aborted, updated, cysts, photos, stallion2, embryoData, lastCheck, inHeat, " +
                "maxfollicle, foalCount, embryoTransferTS, breedingFoalString";
    }

    /**
     * <h1>setLocation sets Location from Horse Location</h1>
     *    <p>The setLocation sets Location from Horse Location</p>
     * @param hl the HorseLocation
     */
    private void setLocation(HorseLocation hl) {
        stall = hl.getStall();
        barn = hl.getBarn();
        field = hl.getField();
        // stallAsString holds the location's full text, produced by asString(false).
        stallAsString = hl.asString(false);
    }

    /**
     * <h1>uterineCystsEncoded combines uterine cysts into string uterineCysts</h1>
     *    <p>The uterineCystsEncoded combines uterine cysts into string uterineCysts seperated by #.
     *    See {@link com.melromex.equitrace.treatments.StringUtils}</p>
     * @return StringUtils.join(uterineCysts, "#")
     */
    public String uterineCystsEncoded() {
        // Each cyst encodes itself, and the parts are joined with '#', the separator
        // decodeUterineCysts splits on.
        ArrayList<String> uterineCysts = new ArrayList<>();
        for (Cyst cyst : this.uterineCysts) {
            uterineCysts.add(cyst.encode());
        }

        return StringUtils.join(uterineCysts, "#");
    }

    /**
     * <h1>foetalPhotosEncoded combines foetal photos into string foetalPhotos</h1>
     *    <p>The foetalPhotosEncoded combines foetal photos into string photos seperated by #.
     *    See {@link com.melromex.equitrace.treatments.StringUtils}</p>
     * @return StringUtils.join(photos, "#")
     */
    public String foetalPhotosEncoded() {
        // Returns an empty string for a null or empty list, which decodeFoetalPhotos reads back as
        // no photos. Null entries are skipped.
        if ((foetalPhotos == null) || (foetalPhotos.size() <= 0)) {
            return "";
        }
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < foetalPhotos.size(); i ++) {
            if (foetalPhotos.get(i) != null)
                photos.add(foetalPhotos.get(i).encode());
        }

        return StringUtils.join(photos, "#");
    }

    /**
     * <h1>getMicrochip returns microchip</h1>
     * <p>returns microchip</p>
     *
     * @return microchip
     */
    public String getMicrochip() { return microchip; }

    /**
     * <h1>getCheckTS returns checkTS</h1>
     * <p>returns checkTS</p>
     *
     * @return checkTS
     */
    public long getCheckTS() { return checkTS; }

    /**
     * <h1>setCheckTS sets checkTS</h1>
     * <p>sets checkTS</p>
     *
     * @param value the long value
     */
    public void setCheckTS(long value) {
        checkTS = value;
    }

    /**
     * <h1>getName returns name</h1>
     * <p>returns String name which is horse != null ? nonBlankName : blank</p>
     *
     * @return String name
     */
    public String getName() { String name = (horse != null ? horse.nonBlankName() : ""); return name;}

    /**
     * <h1>setCheckedTS sets checkedTS</h1>
     * <p>sets checkedTS</p>
     *
     * @param value the long value
     */
    public void setCheckedTS(long value) {
        checkedTS = value;
    }

    /**
     * <h1>getCheckedTS returns checkedTS</h1>
     * <p>returns checkedTS</p>
     *
     * @return checkedTS
     */
    public long getCheckedTS() {
        return checkedTS;
    }


    /**
     * <h1>getStall returns stall</h1>
     * <p>returns stall</p>
     *
     * @return stall
     */
    public String getStall() {
        // Returns an empty string when no location has set the stall.
        String sAux = "";
        if (stall != null) {
            sAux = stall;
        }
        return sAux;
    }


    /**
     * <h1>getFarm returns farm</h1>
     * <p>returns farm</p>
     *
     * @return farm
     */
    public String getFarm() {
        return farm;
    }

    /**
     * <h1>getCovered returns covered</h1>
     * <p>returns covered</p>
     *
     * @return covered
     */
    public int getCovered(){
        return covered;
    }

    /**
     * <h1>setCovered sets covered</h1>
     * <p>sets covered</p>
     *
     * @param value the int value
     */
    public void setCovered(int value) {
        covered = value;
    }

    /**
     * <h1>isCovered returns true if covered != 0</h1>
     * <p>returns true if covered != 0</p>
     *
     * @return true if covered != 0
     */
    public boolean isCovered() {
        return (covered != 0);
    }

    /**
     * <h1>getCoverTS returns coverTS</h1>
     * <p>returns coverTS</p>
     *
     * @return coverTS
     */
    public long getCoverTS() {
        return coverTS;
    }

    /**
     * <h1>getOriginalCoverTS returns originalCoverTS</h1>
     * <p>returns originalCoverTS</p>
     *
     * @return originalCoverTS
     */
    public long getOriginalCoverTS() {
        return originalCoverTS;
    }

    /**
     * <h1>setCoverTS sets coverTS</h1>
     * <p>sets coverTS</p>
     *
     * @param value the long value
     */
    public void setCoverTS(long value) {
        // Changes neither foalDueTS nor originalCoverTS; setFoalDueTS and storeOriginalCoverTS
        // update those.
        coverTS = value;
    }

    /**
     * <h1>storeOriginalCoverTS stores originalCoverTS</h1>
     * <p>sets originalCoverTS = coverTS</p>
     */
    public void storeOriginalCoverTS() {
        // Moves the baseline used by daysSinceCoverUsingDBCoverTS to the current coverTS.
        originalCoverTS = coverTS;
    }

    /**
     * <h1>getCoverDueTS returns coverDueTS</h1>
     * <p>returns coverDueTS</p>
     *
     * @return coverDueTS
     */
    public long getCoverDueTS() {
        return coverDueTS;
    }

    public int getCoverHour() {return coverHour;}

    public long getCoverTimeLabel(){return coverTimeLabel;}

    // new methods for ET/ICSI
    public void setCoverDueTS(long l) {
        coverDueTS = l;
    }
    public void setTeaseDueTS(long l) {
        teaseDueTS = l;
    }
    public void setFarm(String farm) {
        this.farm = farm;
    }
    public void setFlushDueTS(long l) {
        flushDueTS = l;
    }
    public void setTransferDueTS(long l) {
        transferDueTS = l;
    }
    public void setOocyteDueTS(long l) {
        oocyteDueTS = l;
    }
    public void setCoverTimeLabel(int coverTimeMC) {
        coverTimeLabel = coverTimeMC;
    }
    public void setTeaseTimeLabel(int teaseTimeMC) {
        teaseTimeLabel = teaseTimeMC;
    }
    public void setFlushTimeLabel(int flushTimeMC) {
        flushTimeLabel = flushTimeMC;
    }
    public void setTransferTimeLabel(int transferTimeMC) {
        transferTimeLabel = transferTimeMC;
    }
    public void setOocyteTimeLabel(int oocyteTimeMC) {
        oocyteTimeLabel = oocyteTimeMC;
    }
    public void setCoverHour(int coverHour) {
        this.coverHour = coverHour;
    }
    public void setTeaseHour(int teaseHour) {
        this.teaseHour = teaseHour;
    }
    public void setFlushHour(int flushHour) {
        this.flushHour = flushHour;
    }
    public void setTransferHour(int transferHour) {
        this.transferHour = transferHour;
    }
    public void setOocyteHour(int oocyteHour) {
        this.oocyteHour = oocyteHour;
    }

    public long getTeaseDueTS() {
        return teaseDueTS;
    }
    public int getTeaseTimeLabel(){return teaseTimeLabel;}
    public int getTeaseHour() {return teaseHour;}
    public long getFlushDueTS() {
        return flushDueTS;
    }
    public int getFlushTimeLabel(){return flushTimeLabel;}
    public int getFlushHour() {return flushHour;}
    public long getTransferDueTS() {
        return transferDueTS;
    }
    public int getTransferTimeLabel(){return transferTimeLabel;}
    public int getTransferHour() {return transferHour;}
    public long getOocyteDueTS() {
        return oocyteDueTS;
    }
    public int getOocyteTimeLabel(){return oocyteTimeLabel;}
    public int getOocyteHour() {return oocyteHour;}

    /**
     * <h1>setUpdatedTS sets updatedTS</h1>
     * <p>sets updatedTS</p>
     *
     * @param value the long value
     */
    public void setUpdatedTS(long value) {
        updatedTS = value;
    }

    /**
     * <h1>getUpdatedTS returns updatedTS</h1>
     * <p>returns updatedTS</p>
     *
     * @return updatedTS
     */
    public long getUpdatedTS() {
        return updatedTS;
    }

    /**
     * <h1>setScannedInFoal sets scannedInFoal</h1>
     * <p>sets scannedInFoal</p>
     *
     * @param value the int value
     */
    public void setScannedInFoal(int value) {
        this.scannedInFoal = value;
    }

    /**
     * <h1>getScannedInFoal returns scannedInFoal</h1>
     * <p>returns scannedInFoal</p>
     *
     * @return scannedInFoal
     */
    public int getScannedInFoal() {
        return scannedInFoal;
    }

    public int getStitched() {return stitched;}

    public void setStitched(int stitched)  {this.stitched = stitched;}

    /**
     * Any positive value counts as stitched.
     */
    public boolean isStitched(){return stitched > 0;}

    public void setFetalSexing(int fetalSexing) {
        this.fetalSexing = fetalSexing;
    }

    public int getFetalSexing() {
        return fetalSexing;
    }

    public int getMaiden() {return maiden;};

    public void setMaiden(int maiden){this.maiden = maiden;}

    public String getStallion2() {
        // Returns an empty string instead of null.
        String sAux = "";
        if (stallion2 != null) {
            sAux = stallion2;
        }
        return sAux;
    }

    /**
     * <h1>Get In Heat</h1>
     *  <p>Get In Heat</p>
     * @return the int
     */
    public int getInHeat() {
        return inHeat;
    }

    /**
     * <h1>Checks if In Heat</h1>
     *  <p>Checks if In Heat</p>
     * @return true if In Heat
     */
    public boolean isInHeat() {
        return inHeat == 1;
    }

    /**
     * <h1>setLastFoaledTS sets lastFoaledTS</h1>
     * <p>sets lastFoaledTS</p>
     *
     * @param value the long value
     */
    public void setLastFoaledTS(long value) {
        lastFoaledTS = value;
    }

    /**
     * <h1>getLastFoaledTS returns lastFoaledTS</h1>
     * <p>returns lastFoaledTS</p>
     *
     * @return lastFoaledTS
     */
    public long getLastFoaledTS() {
        return lastFoaledTS;
    }

    /**
     * <h1>setPrevFoals sets prevFoals</h1>
     * <p>sets prevFoals</p>
     *
     * @param prevFoals the int value
     */
    public void setPrevFoals(int prevFoals) {
        this.prevFoals = prevFoals;
    }

    /**
     * <h1>getPrevFoals returns prevFoals</h1>
     * <p>returns prevFoals</p>
     *
     * @return prevFoals
     */
    public int getPrevFoals() {
        return prevFoals;
    }

    /**
     * <h1>setStallion sets stallion</h1>
     * <p>sets stallion</p>
     *
     * @param stallion the String stallion
     */
    public void setStallion(String stallion) {
        this.stallion = stallion;
    }

    /**
     * <h1>getStallion returns stallion</h1>
     * <p>returns stallion</p>
     *
     * @return stallion
     */
    public String getStallion() {
        String sAux = "";
        if (stallion != null) {
            sAux = stallion;
        }
        return sAux;
    }

    /**
     * <h1>getCoverType returns coverType</h1>
     * <p>returns coverType</p>
     *
     * @return coverType
     */
    public int getCoverType() { return coverType;};

    /**
     * <h1>getCoverTypeString returns the cover type description</h1>
     * <p>returns the description of coverType</p>
     *
     * @return the cover type description
     */
    public String getCoverTypeString() {
        String coverTypes = "";
        // Matches whole values, not bits. 24 is RECIPIENT plus RECIPIENT_EMBRYO_TRANSFER (8 + 16)
        // and 40 is RECIPIENT plus RECIPIENT_ICSI (8 + 32), and both show as Recipient. Any value
        // not listed, including 0, 1 and combinations such as 3, falls to Natural Cover.
        switch (coverType) {
            case ARTIFICIAL_INSEMINATION:  coverTypes = "Artificial Insemination"; break;
            case RECIPIENT:
            case  RECIPIENT_ICSI:
            case  RECIPIENT_EMBRYO_TRANSFER:
            case  24:
            case  40:
                                           coverTypes = "Recipient"; break;
            case OOCYTE_DONOR:               coverTypes = "Ooctye Donor"; break;
            case DONOR:
                                           coverTypes = "Embryo Donor"; break;
            default:
                                           coverTypes = "Natural Cover";
        }
        return coverTypes;
    }

    /**
     * <h1>getBarn returns barn</h1>
     * <p>returns barn</p>
     *
     * @return barn
     */
    public String getBarn() {
        return barn;
    }

    /**
     * <h1>setBarn sets barn</h1>
     * <p>sets barn</p>
     *
     * @param value the String barn
     */
    public void setBarn(String value) { barn = value; }

    /**
     * <h1>getStallAsString returns stallAsString</h1>
     * <p>returns stallAsString</p>
     *
     * @return stallAsString
     */
    public String getStallAsString() {
        return stallAsString;
    }

    /**
     * <h1>setStallAsString sets stallAsString</h1>
     * <p>sets stallAsString</p>
     *
     * @param value the String value
     */
    public void setStallAsString(String value) {
        stallAsString = value;
    }

    /**
     * <h1>getField returns field</h1>
     * <p>returns field</p>
     *
     * @return field
     */
    public String getField() {
        return field;
    }

    /**
     * <h1>setField sets field</h1>
     * <p>sets field</p>
     *
     * @param value the String value
     */
    public void setField(String value) {
        field = value;
    }

    /**
     * <h1>getEdemaFluidString returns edemaFluidString</h1>
     * <p>returns edemaFluidString</p>
     *
     * @return String edemaFluidString
     */
    public String getEdemaFluidString() {
        String sAux = "";
        if (edemaFluidString != null) {
            sAux = edemaFluidString;
        }
        return sAux;
    }

    /**
     * <h1>setEdemaFluidString sets edemaFluidString</h1>
     * <p>sets edemaFluidString</p>
     *
     * @param edemaFluidString the String value
     */
    public void setEdemaFluidString (String edemaFluidString) {
        this.edemaFluidString = edemaFluidString;
    }

    public int getCervix() {
        return cervix;
    }

    public void setCervix(int cervix) {
        this.cervix = cervix;
    }

    /**
     * <h1>setCoverType sets coverType</h1>
     * <p>sets coverType</p>
     *
     * @param value the int value
     */
    public void setCoverType(int value) {
        coverType = value;
    }

    /**
     * <h1>getOvulatedTS returns ovulatedTS</h1>
     * <p>returns ovulatedTS</p>
     *
     * @return ovulatedTS
     */
    public long getOvulatedTS() {
        return ovulatedTS;
    };

    /**
     * <h1>setOvulatedTS sets ovulatedTS</h1>
     * <p>sets ovulatedTS</p>
     *
     * @param value the long value
     */
    public void setOvulatedTS(long value) {
        ovulatedTS = value;
    }

    /**
     * <h1>getPregnant returns pregnant</h1>
     * <p>returns pregnant</p>
     *
     * @return pregnant
     */
    public int getPregnant() {return pregnant;};

    /**
     * <h1>setPregnant sets pregnant</h1>
     * <p>sets pregnant</p>
     *
     * @param value the int value
     */
    public void setPregnant(int value){
        pregnant = value;
    }

    /**
     * <h1>isPregnant returns true if pregnant</h1>
     * <p>returns true if pregnant</p>
     *
     * @return true if pregnant
     */
    public boolean isPregnant() {
        return (pregnant != 0);
    }

    public void setCoverTypeFixed(boolean coverTypeFixed) {
        this.coverTypeFixed = coverTypeFixed;
    }

    public boolean isCoverTypeFixed() {
        return coverTypeFixed;
    }

    /**
     * <h1>setAborted sets abortedTS</h1>
     * <p>sets abortedTS</p>
     *
     * @param abortedTS the long value
     */
    public void setAborted(long abortedTS) { this.abortedTS = abortedTS; }

    /**
     * <h1>getAborted returns abortedTS</h1>
     * <p>returns abortedTS</p>
     *
     * @return abortedTS
     */
    public long getAborted() { return abortedTS; }

    /**
     * <h1>isAborted returns true if aborted</h1>
     * <p>returns true if aborted</p>
     *
     * @return true if aborted
     */
    public boolean isAborted() {
        // When a cover is on record, an abortion counts only if it is later than the cover;
        // without one, any positive abortedTS counts. Example: coverTS 1000 with abortedTS 900
        // gives false, and with abortedTS 1100 gives true.
        if (abortedTS == 0)
            return false;
        else
            if (coverTS > 0) {
                if (abortedTS > coverTS)
                    return true;
                else
                    return false;
            }
        else {
                if (abortedTS > 0) {
                    return true;
                }
                else {
                    return false;
                }
            }
    }

    /**
     * <h1>getUpdated returns updated</h1>
     * <p>returns updated</p>
     *
     * @return updated
     */
    public long getUpdated() {
        return updated;
    }

    /**
     * <h1>setFoalDueTS sets foalDueTS</h1>
     * <p>sets foalDueTS</p>
     *
     * @param value the long value
     */
    public void setFoalDueTS(long value) {
        foalDueTS = value;
    }

    /**
     * <h1>getFoalDueTS returns foalDueTS</h1>
     * <p>returns foalDueTS</p>
     *
     * @return foalDueTS
     */
    public long getFoalDueTS() {
        return foalDueTS;
    }

    /**
     * <h1>setSynced sets synced</h1>
     * <p>sets synced</p>
     *
     * @param value Boolean
     */
    public void setSynced(boolean value) {
        synced = value;
    }

    /**
     * <h1>isSynced returns synced</h1>
     * <p>returns synced</p>
     *
     * @return synced
     */
    public boolean  isSynced() { return synced; }

    /**
     * <h1>setHeading sets heading</h1>
     * <p>sets heading</p>
     */

    public void setHeading(String heading) {
        this.heading = heading;
    }

    /**
     * <h1>getHeading returns heading</h1>
     * <p>returns heading</p>
     *
     * @return heading
     */
    public String getHeading() {return  heading;}

    /**
     * <h1>getCoverTimeLabelOriginal returns coverTimeLabelOriginal</h1>
     * <p>returns coverTimeLabelOriginal</p>
     *
     * @return coverTimeLabelOriginal
     */
    public int getCoverTimeLabelOriginal (){
        return coverTimeLabelOriginal;
    }

    /**
     * <h1>setCoverTimeLabelOriginal sets coverTimeLabelOriginal</h1>
     * <p>sets coverTimeLabelOriginal</p>
     *
     * @param coverTimeLabelOriginal the int value
     */
    public void setCoverTimeLabelOriginal(int coverTimeLabelOriginal) {
        this.coverTimeLabelOriginal = coverTimeLabelOriginal;
    }

    /**
     * <h1>getTeaseTimeLabelOriginal returns teaseTimeLabelOriginal</h1>
     * <p>returns teaseTimeLabelOriginal</p>
     *
     * @return teaseTimeLabelOriginal
     */
    public int getTeaseTimeLabelOriginal (){
        return teaseTimeLabelOriginal;
    }

    /**
     * <h1>setTeaseTimeLabelOriginal sets teaseTimeLabelOriginal</h1>
     * <p>sets teaseTimeLabelOriginal</p>
     *
     * @param teaseTimeLabelOriginal the int value
     */
    public void setTeaseTimeLabelOriginal(int teaseTimeLabelOriginal) {
        this.teaseTimeLabelOriginal = teaseTimeLabelOriginal;
    }

    /**
     * <h1>getFlushTimeLabelOriginal returns flushTimeLabelOriginal</h1>
     * <p>returns flushTimeLabelOriginal</p>
     *
     * @return flushTimeLabelOriginal
     */
    public int getFlushTimeLabelOriginal (){
        return flushTimeLabelOriginal;
    }

    /**
     * <h1>setFlushTimeLabelOriginal sets flushTimeLabelOriginal</h1>
     * <p>sets flushTimeLabelOriginal</p>
     *
     * @param flushTimeLabelOriginal the int value
     */
    public void setFlushTimeLabelOriginal(int flushTimeLabelOriginal) {
        this.flushTimeLabelOriginal = flushTimeLabelOriginal;
    }

    /**
     * <h1>getTransferTimeLabelOriginal returns transferTimeLabelOriginal</h1>
     * <p>returns transferTimeLabelOriginal</p>
     *
     * @return transferTimeLabelOriginal
     */
    public int getTransferTimeLabelOriginal (){
        return transferTimeLabelOriginal;
    }

    /**
     * <h1>setTransferTimeLabelOriginal sets transferTimeLabelOriginal</h1>
     * <p>sets transferTimeLabelOriginal</p>
     *
     * @param transferTimeLabelOriginal the int value
     */
    public void setTransferTimeLabelOriginal(int transferTimeLabelOriginal) {
        this.transferTimeLabelOriginal = transferTimeLabelOriginal;
    }

    /**
     * <h1>getOocyteTimeLabelOriginal returns oocyteTimeLabelOriginal</h1>
     * <p>returns oocyteTimeLabelOriginal</p>
     *
     * @return oocyteTimeLabelOriginal
     */
    public int getOocyteTimeLabelOriginal (){
        return oocyteTimeLabelOriginal;
    }

    /**
     * <h1>setOocyteTimeLabelOriginal sets oocyteTimeLabelOriginal</h1>
     * <p>sets oocyteTimeLabelOriginal</p>
     *
     * @param oocyteTimeLabelOriginal the int value
     */
    public void setOocyteTimeLabelOriginal(int oocyteTimeLabelOriginal) {
        this.oocyteTimeLabelOriginal = oocyteTimeLabelOriginal;
    }

    /**
     * <h1>getBreedingFollicleSizeLabel returns breedingFollicleSizeLabel</h1>
     * <p>returns breedingFollicleSizeLabel</p>
     *
     * @return breedingFollicleSizeLabel
     */
    public String getBreedingFollicleSizeLabel() {
        String sAux = "";
        if (breedingFollicleSizeLabel != null) {
            sAux = breedingFollicleSizeLabel;
        }
        return sAux;
    }

    /**
     * <h1>setBreedingFollicleSizeLabel sets breedingFollicleSizeLabel</h1>
     * <p>sets breedingFollicleSizeLabel</p>
     *
     * @param value the String value
     */
    public void setBreedingFollicleSizeLabel(String value) {
        breedingFollicleSizeLabel = value;
    }

    /**
     * <h1>getFoalCount returns foalCount</h1>
     * <p>returns foalCount</p>
     *
     * @return foalCount
     */
    public int getFoalCount() {return foalCount;}

    /**
     * <h1>setFoalCount sets foalCount</h1>
     * <p>sets foalCount</p>
     *
     * @param value the int foalCount value
     */
    public void setFoalCount(int value) {
        foalCount = value;
    };

    /**
     * <h1>getEmbryoTransferTS returns embryoTransferTS</h1>
     * <p>returns embryoTransferTS</p>
     *
     * @return embryoTransferTS
     */
    public long getEmbryoTransferTS() {return embryoTransferTS;}

    /**
     * <h1>setEmbryoTransferTS sets embryoTransferTS</h1>
     * <p>sets embryoTransferTS</p>
     *
     * @param value the long value
     */
    public void setEmbryoTransferTS(long value) {
        embryoTransferTS = value;
    }

    /**
     * <h1>getBreedingFoalString returns breedingFoalString</h1>
     * <p>returns breedingFoalString</p>
     *
     * @return breedingFoalString
     */
    public String getBreedingFoalString() {
        String sAux = "";
        if (breedingFoalString != null) {
            sAux = breedingFoalString;
        }
        return sAux;
    };

    /**
     * <h1>setBreedingFoalString sets breedingFoalString</h1>
     * <p>sets breedingFoalString</p>
     *
     * @param value the String value
     */
    public void setBreedingFoalString(String value) {
        breedingFoalString = value;
    }

    /**
     * <h1>setCoverTypeAIOnly sets coverTypeAIOnly</h1>
     * <p>Sets if Cover Type AI only</p>
     *
     * @param value the boolean value
     */
    public void setCoverTypeAIOnly(boolean value) {
        coverTypeAIOnly = value;
    }

    /**
     * <h1>isCoverTypeAIOnly returns coverTypeAIOnly</h1>
     * <p>Returns if Cover Type AI only</p>
     *
     * @return coverTypeAIOnly
     */
    public boolean isCoverTypeAIOnly() {
        return coverTypeAIOnly;
    }

    /**
     * <h1>Set Uterine Cysts</h1>
     *  <p>decode Uterine Cysts into Array containing Individual Cysts data</p>
     * @param microchip the Horse microchip
     * @param wholeString the String of Uterine Cysts Enclosed
     */
    public void decodeUterineCysts(String microchip, String wholeString) {
        // Null, empty or "0" leaves the current list untouched. Any other string replaces the list
        // with one Cyst per '#'-separated part.
        if ((wholeString == null) || wholeString.length() <= 0 || wholeString.equals("0")) {
            return;
        }
        String[] individualCysts = wholeString.split("#");
        uterineCysts = new ArrayList<>();
        for (String cyst : individualCysts) {
            this.uterineCysts.add(new Cyst(microchip, cyst));
        }
    }

    /**
     * <h1>public void loadCystImages</h1>
     *  <p>Downloads the uterine cyst images that are not loaded yet</p>
     * @param userDetails the UserDetails
     * @param activity for getFilesDir()
     * @param loadedCallback the LoadedCallback interface calls onLoadComplete.
     * See {@link LoadedCallback}
     */
    public void loadCystImages(final UserDetails userDetails, final Activity activity,
                               final LoadedCallback loadedCallback) {
        // First counts the cysts that have an image index but no loaded image, so completion can
        // be signalled after the last of them.
        int imagesToDownload = 0;
        for (final Cyst cyst : uterineCysts) {
            if ((cyst.getImageIndex() > 0) && (cyst.getImage() == null))
                imagesToDownload ++;
        }

        for (final Cyst cyst : uterineCysts) {
            // Skips cysts that have no stored image or already hold one.
            if ((cyst.getImageIndex() <= 0) || (cyst.getImage() != null))
                continue;

            // The document name is the cyst's file name for this microchip plus ".jpg", the same
            // name uploadCystImages uses.
            final String imageFileName = cyst.imageFileName(microchip) + ".jpg";
            final HorseDocument horseDocument = new HorseDocument(microchip,
                getName(), userDetails.getFarmCode(),
                cyst.getImageIndex(), imageFileName, ".jpg",
                    cyst.getCystDescription());
            // The download result arrives through the callback, which records the local file path
            // on the cyst. onError is empty, so a failed download leaves the path unchanged.
            horseDocument.downloadDocument(userDetails, activity.getFilesDir(),
                    new HorseDocument.DownloadCallback() {
                        @Override
                        public void onDownload(File photoFile, String filePath) {
                            cyst.setImagePath(photoFile.getPath());
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });

            // The counter drops as each downloadDocument call returns, so onLoadComplete fires
            // right after the last request is issued. With nothing pending, every cyst is skipped
            // and onLoadComplete is not called at all.
            imagesToDownload --;
            if (imagesToDownload <= 0)
                loadedCallback.onLoadComplete();
        }
    }

    /**
     * Uploads each cyst flagged for upload from its local image path, using the user's name, farm
     * code and password hash. Every upload reports to the same callback.
     */
    public void uploadCystImages(final Context activity, final UserDetails userDetails,
                                 final HorseDocument.Callback callback) {
        for (Cyst cyst : uterineCysts) {
            if (!cyst.isToUpload())
                continue;

            final String imageFileName = cyst.imageFileName(microchip) + ".jpg";
            final HorseDocument horseDocument = new HorseDocument(microchip,
                    userDetails.getName(),
                    userDetails.getFarmCode(),
                    cyst.getImageIndex(), imageFileName, ".jpg",
                    cyst.photoDescription(activity));
            horseDocument.uploadDocument(userDetails.getPasswordHash(), imageFileName,
                    new File(cyst.getImagePath()), callback);
        }
    }

    /**
     * Logs once before the loop when photos exist, then uploads each non-null photo flagged for
     * upload, named the same way as in loadFoetalPhotos.
     */
    public void uploadFoetalPhotos(UserDetails userDetails, HorseDocument.Callback callback) {
        if (foetalPhotos.size() > 0)
            Log.i("Equitrace", "About to upload photos");
        for (FoetalPhoto p : foetalPhotos) {
            if (p == null)
                continue;
            if (!p.isToUpload()) {
               continue;
            }
            Log.i("Equitrace", "Photo to upload");
            final String imageFileName = p.imageFileName(microchip) + ".jpg";
            final HorseDocument horseDocument = new HorseDocument(microchip,
                    userDetails.getName(),
                    userDetails.getFarmCode(),
                    p.getImageIndex(), imageFileName, ".jpg",
                    p.getPhotoDescription());
            horseDocument.uploadDocument(userDetails.getPasswordHash(), imageFileName,
                    new File(p.getImagePath()), callback);
        }
    }

    /**
     * Same counting scheme as loadCystImages, for foetal photos with an empty document
     * description.
     */
    public void loadFoetalPhotos(final UserDetails userDetails, final Activity activity,
                                 final LoadedCallback loadedCallback) {
        int imagesToDownload = 0;
        for (final FoetalPhoto p : foetalPhotos) {
            if ((p.getImageIndex() > 0) && (p.getImage() == null))
                imagesToDownload ++;
        }

        for (final FoetalPhoto p : foetalPhotos) {
            if ((p.getImageIndex() <= 0) || (p.getImage() != null))
                continue;

            final String imageFileName = p.imageFileName(microchip) + ".jpg";
            final HorseDocument horseDocument = new HorseDocument(microchip,
                    getName(), userDetails.getFarmCode(),
                    p.getImageIndex(), imageFileName, ".jpg", "");

            horseDocument.downloadDocument(userDetails, activity.getFilesDir(),
                    new HorseDocument.DownloadCallback() {
                        @Override
                        public void onDownload(File photoFile, String filePath) {
                            p.setImagePath(photoFile.getPath());
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });

            // As in loadCystImages, completion is signalled after the last pending download call
            // returns, and not at all when no photo is pending.
            imagesToDownload --;
            if (imagesToDownload <= 0)
                loadedCallback.onLoadComplete();
        }
    }

    /**
     * Empty, "0" and "[]" leave the list as it is; otherwise each '#' part becomes a FoetalPhoto.
     * A null string throws inside the try and is caught and printed, leaving the list unchanged. A
     * failure midway leaves only the photos decoded so far.
     */
    public void decodeFoetalPhotos(final String microchip, final String wholeString){
        try {
            if ((wholeString.length() <= 0) || wholeString.equals("0") || wholeString.equals("[]"))
                return;
            String[] photos = wholeString.split("#");
            foetalPhotos = new ArrayList<>();
            for (String photo : photos) {
                foetalPhotos.add(new FoetalPhoto(microchip, photo));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * <h1>startOfMidday returns the Long start of Midday timestamp in seconds</h1>
     * <p>returns the Long start of Midday timestamp in seconds by using startOfHourOfDay with Midday
     * as 12</p>
     * @param ts the timestamp in seconds
     * @return startOfHourOfDay
     */

    public static long startOfMidday(long ts) {
        // Example: any time of day maps to 12:00:00 local time on the same day.
        return startOfHourOfDay(ts,12);
    }

    /**
     * <h1>startOfHourOfDay returns the Long start of the given hour timestamp in seconds</h1>
     * <p>returns the timestamp in seconds of the given hour of the same day, with 0 mins and 0 secs</p>
     * @param ts the timestamp in seconds
     * @param hour the hour of the day
     * @return startOfDay
     */
    public static long startOfHourOfDay(long ts, int hour){
        // Works in the device's default time zone: the calendar keeps the date of ts and
        // overwrites hour, minute and second. Example: a ts at 15:42:10 local with hour 0 returns
        // that day's 00:00:00. Milliseconds are not reset, but a seconds value times 1000 has
        // none.
        Calendar c = new GregorianCalendar();
        Date d = new Date(ts * 1000);
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        Date d1 = c.getTime();
        long startOfDay = d1.getTime() / 1000;
        return startOfDay;
    };

    /**
     * <h1>hourOfDay returns the timestamp with the hour set</h1>
     * <p>returns the timestamp in seconds with the Calendar.HOUR field set to hour</p>
     * @param ts the timestamp in seconds
     * @param hour the hour
     * @return hourOfDay
     */
    private static long hourOfDay(long ts, int hour) {
        // Calendar.HOUR is the 12-hour field, so the AM/PM half of ts is kept and minutes and
        // seconds are untouched. Example: a ts at 15:20 with hour 3 stays 15:20, and with hour 1
        // becomes 13:20.
        Calendar c = new GregorianCalendar();
        Date d = new Date(ts * 1000);
        c.setTime(d);
        c.set(Calendar.HOUR, hour);
        Date d1 = c.getTime();
        long hourOfDay = d1.getTime() / 1000;
        return hourOfDay;
    }

    public String getFoalDueString(Context context){
        // Empty when there is no due date or the mare is not pregnant; otherwise the date is
        // formatted with the device's short date format.
        if (foalDueTS <= 0 || pregnant == 0)
            return "";

        java.sql.Date foalDueDate = new java.sql.Date(foalDueTS * 1000);
        String dueDateString = DateFormat.getDateFormat(context).format(foalDueDate);
        return dueDateString;
    }

    /**
     * <h1>getCheckedComment</h1>
     *  <p>getCheckedComment returns the date when the mare was stitched</p>
     * @param context the Context
     * @return checkedComment the String containing the stitched date
     */
    public String getCheckedComment(Context context) {
        String checkedComment = "";
        // stitched holds the timestamp in seconds of when it was done
        if (isStitched()) {
            // The 1000L makes the multiplication long, because an int seconds timestamp times 1000
            // would overflow int.
            java.sql.Date checkedDate = new java.sql.Date(stitched * 1000L);
            checkedComment = DateFormat.getDateFormat(context).format(checkedDate) + " " + LanguageUtils.getFarmLocalisedString(context, R.string.stitched);
        }
        return checkedComment;
    }

    /**
     * <h1>daysSinceCover returns the number of days since cover</h1>
     * <p>returns the number of days between the cover day and the given day, or -1 if not covered</p>
     * @param currentTS the timestamp in seconds
     * @return days
     */
    public int daysSinceCover(long currentTS) {
        // Passes both times, in milliseconds, through TimeUtils.startOfDay before TimeUtils counts
        // the days between them; -1 means no cover.
        if (coverTS > 0) {
            int days = TimeUtils.daysBetweenDatesWithDate(TimeUtils.startOfDay(coverTS * 1000),
                    TimeUtils.startOfDay(currentTS * 1000));
            return days;
        } else
            return -1;
    }

    public int daysSinceCoverUsingDBCoverTS(long currentTS) {
        // Counts from originalCoverTS instead of coverTS, cutting both times to local midnight and
        // dividing by DAY. Example: a cover at 18:00 and currentTS at 09:00 three days later give
        // 3*86400/86400 = 3.
        if (originalCoverTS > 0) {
            long coverTimeOfDay = startOfHourOfDay(originalCoverTS, 0);
            long currentTimeOfDay = startOfHourOfDay(currentTS, 0);
            int days = (int) ((currentTimeOfDay - coverTimeOfDay) / DAY);
            return days;
        } else
            return -1;
    }

    public int daysSinceOvulation(){
        // Measured against the device clock, not a passed-in time; -1 means no ovulation is
        // recorded.
        if (ovulatedTS > 0){
            long currentTS = System.currentTimeMillis()/1000;
            long currentTimeOfDay = startOfHourOfDay(currentTS,0);
            long ovulationTimeOfDay = startOfHourOfDay(ovulatedTS, 0);
            int days = (int) ((currentTimeOfDay - ovulationTimeOfDay)/DAY);
            return days;
        } else
            return -1;
    }

    public int daysSinceAbortion(long currentTS){
        // Only the abortion time is cut to midnight. currentTS is used as given, and integer
        // division drops the partial day. Example: an abortion at 10:00 and a currentTS two days
        // and eight hours after that midnight give 2.
        if (abortedTS > 0){
            long abortionTimeOfDay = startOfHourOfDay(abortedTS, 0);
            int days = (int) ((currentTS - abortionTimeOfDay)/DAY);
            return days;
        }else
        return -1;
    }

    public int daysSinceFoaling(long currentTS){
        // Same scheme for the last foaling; -1 means no foaling is recorded.
        if (lastFoaledTS > 0){
            long foalTimeOfDay = startOfHourOfDay(lastFoaledTS, 0);
            int days = (int) ((currentTS - foalTimeOfDay)/DAY);
            return days;
        }else
            return -1;
    }

    /**
     * Based on the timestamp, unlike isOvulated, which looks at the ovaries' recorded finding.
     */
    public boolean ovulated() {
        return (ovulatedTS > 0);
    }


    /**
     * <h1>coveredDateString</h1>
     *  <p>if coverTS > 0 returns the formatted cover date</p>
     * @param context the Context
     * @return coveredComment the String containing the cover date
     */
    public String coveredDateString(Context context) {
        String coveredComment = "";
        if (coverTS > 0) {
            java.sql.Date coveredDate = new java.sql.Date(coverTS * 1000);
            coveredComment = DateFormat.getDateFormat(context).format(coveredDate);
        }
        return coveredComment;
    }

    /**
     * <h1>coveredSinceDateString returns the String with the number of days since mare covered</h1>
     * <p>returns the String with the number of days since mare covered by getting the startOfHourOfDay
     * of the covertime and calculating the difference with the currentTimeOfDay
     * and formating to "%d " day else "s</p>
     * @return coveredSinceDateString
     */
    public String coveredSinceDateString() {


        // Uses the device clock and local midnights, and picks the singular form only for exactly
        // 1. Example: covered yesterday evening and checked this morning gives "1 day".
        long coverTimeOfDay = startOfHourOfDay(coverTS, 0);
        long currentTS = System.currentTimeMillis() / 1000;
        long currentTimeOfDay = startOfHourOfDay(currentTS, 0);
        int days = (int) ((currentTimeOfDay - coverTimeOfDay)/DAY);
        return String.format(days == 1 ? "%d day" : "%d days", days);
    }

    /**
     * <h1>coveredSinceDateString returns the String value of days since covered</h1>
     * <p>returns the String value of days since covered by calculating the daysSinceCover and formating to "%d day" else "s</p>
     * @param nowTS the long TS
     * @return coveredSinceDateString
     */
    public String coveredSinceDateString(long nowTS) {
        // Counts with daysSinceCover at nowTS instead of the device clock.
        int days = daysSinceCover(nowTS);
        return String.format(days == 1 ? "%d day" : "%d days", days);
    }

    public String abortedSinceDateString() {

        long abortedTimeOfDay = startOfHourOfDay(abortedTS, 0);
        long currentTS = System.currentTimeMillis() / 1000;
        long currentTimeOfDay = startOfHourOfDay(currentTS, 0);
        int days = (int) ((currentTimeOfDay - abortedTimeOfDay)/DAY);
        return String.format(days == 1 ? "%d day" : "%d days", days);

    }

    public String abortedSinceDateString(long nowTS) {
        // Cuts both times to local midnight, unlike daysSinceAbortion, which cuts only the
        // abortion time.
        long currentTimeOfDay = startOfHourOfDay(nowTS,0);
        long abortedTimeOfDay = startOfHourOfDay(abortedTS, 0);
        int days = (int) ((currentTimeOfDay - abortedTimeOfDay)/DAY);
        return String.format(days == 1 ? "%d day" : "%d days", days);

    }

    public String foaledString(Context context) {
        if(lastFoaledTS > 0) {
            java.sql.Date foaledDate = new java.sql.Date(lastFoaledTS * 1000);
            return DateFormat.getDateFormat(context).format(foaledDate);
        } else
            return "";
    }

    /**
     * For recipients, no cover and no ovulation shows the follicle label, no cover with ovulation
     * shows the recipient text, and a cover shows the stallion. Other mares show the stallion when
     * covered and the follicle label otherwise.
     */
    public String stallionOrFollicleLabel(Context context){
        if (isRecipient()){
            if (!isCovered() && !ovulated())
                return breedingFollicleSizeLabel;
            else if (!isCovered() && ovulated())
                return context.getString(R.string.recipient);
            else
                return stallion;
        } else {
            if (isCovered())
                return stallion;
            else
                return breedingFollicleSizeLabel;
        }
    }


    /**
     * <h1>Returns the last status date string</h1>
     *
     * First checks for donor, then recipient, then foaled or aborted,
     * then covered, then maiden
     * @return lastStatusDateString
     */

    public String lastStatusDateString(Context context) {
        // ts is assigned inside the cover test below, so it holds coverTS only on that branch.
        long nowTS = Calendar.getInstance().getTimeInMillis() / 1000, ts = 0;
        String statusDateString = "";

        // isDonor tests the OOCYTE_DONOR bit, so a coverType of plain DONOR does not return here.
        if (isDonor()){
            return context.getString(R.string.embryoDonor);

        } else if (isRecipient() && !isCovered()) {
            if (ovulatedTS > 0) {
                // An ovulation less than two days (172,800 seconds) old reads as ovulated, and an
                // older one as last ovulated; both show the formatted ovulation date.
                if (ovulated() && (nowTS - ovulatedTS < (24 * 60 * 60) * 2))
                    return String.format(Locale.getDefault(), context.getString(R.string.ovulated_x),
                            ovulatedDateString(context));
                else
                    return String.format(Locale.getDefault(), context.getString(R.string.last_ovulated_x),
                            ovulatedDateString(context));
            } else
                return context.getString(R.string.recipient);

        } else if ((lastFoaledTS > 0) || (abortedTS > 0)) {
            String msg;
            // The later of abortion and foaling wins, and equal times use the foaling text.
            // Example: foaled at 1000 and aborted at 2000 gives the aborted text.
            if (abortedTS > lastFoaledTS) {
                msg = context.getString(R.string.aborted_colon);
                // SimpleDateFormat takes a Number as milliseconds, so the seconds value is scaled
                // by 1000. Abortions and foalings show day, month and year, while covers below
                // show only day and month.
                statusDateString = abortedTS > 0 ? new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(abortedTS * 1000) : "";
            } else {
                msg = context.getString(R.string.foaled_colon);
                statusDateString = lastFoaledTS > 0 ? new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(lastFoaledTS * 1000) : "";
            }
            return statusDateString != null ? String.format(Locale.getDefault(), "%s %s", msg, statusDateString) : "";
        } else if ((ts = coverTS) > 0) {
            String msg = isArtificialInsemination() ? context.getString(R.string.inseminated_colon) : context.getString(R.string.covered_colon);
            statusDateString = new SimpleDateFormat("dd/MM", Locale.getDefault()).format(ts * 1000);
            return statusDateString != null ? String.format(Locale.getDefault(), "%s %s", msg, statusDateString) : "";
        }

        // When nothing above matched, a mare with the natural-cover bit is labelled maiden, and
        // any other gets an empty string.
        if (isNaturalCover())
            return context.getString(R.string.maiden);

        return "";
    }

    /**
     * <h1>Returns the next breeding check text</h1>
     *    <p>Describes the current breeding state of the mare</p>
     * @param context the Context
     * @return the next breeding check text
     */
    public String nextBreedingCheck(Context context) {
        // Checks run in a fixed order and the first match wins: a foaling or abortion under three
        // days old, then pregnancy, then an uncovered non-recipient's ovulation, then texts by
        // cover type, and finally "open".
        long nowTS = Calendar.getInstance().getTimeInMillis() / 1000;

        // 3*24*60*60 is 259,200 seconds, so a foaling 2 days ago shows its date and one 4 days ago
        // does not.
        if (lastFoaledTS > 0 && nowTS - lastFoaledTS < 3 * 24 * 60 * 60)
            return String.format(Locale.getDefault(), context.getString(R.string.foaled_date),
                    foaledString(context));
        if (abortedTS > 0 && nowTS - abortedTS < 3 * 24 * 60 * 60)
            return String.format(Locale.getDefault(), context.getString(R.string.aborted_date),
                    abortedString(context));
        if (isPregnant())
            return getInFoalDaysDueDate(context, nowTS);
        if (!isRecipient() && ovulated() && !isCovered())
            return String.format(Locale.getDefault(), context.getString(R.string.ovulated_x),
                    ovulatedDateString(context));

        String foalString = "";
        // Recipients that are not pregnant report either not ovulated or the days since ovulation,
        // with "day" or "days" chosen from the same count.
        if (isRecipient()) {
            if (isPregnant()) {
                if (breedingFoalString.length() > 0)
                    foalString = String.format(Locale.getDefault(), " - %s", breedingFoalString);
                if (foalCount == 2)
                    return String.format(Locale.getDefault(), context.getString(R.string.twins_x), foalString);
                else if (foalCount == 3)
                    return String.format(Locale.getDefault(), context.getString(R.string.triplets_x), foalString);
                else
                    return getInFoalDaysDueDate(context, nowTS);
            }
            if (!ovulated())
                return context.getString(R.string.not_ovulated);
            return String.format(Locale.getDefault(), context.getString(R.string.ovulated_days_day),
                    daysSinceOvulation(),
                    context.getString(daysSinceOvulation() == 1 ? R.string.day : R.string.days));
        }

        if (isNaturalCover()) {
            if (isPregnant()) {
                if (getBreedingFoalString().length() > 0)
                    foalString = String.format(Locale.getDefault(), " - %s", getBreedingFoalString());
                if (foalCount == 2)
                    return String.format(Locale.getDefault(), context.getString(R.string.twins_x), foalString);
                else if (foalCount == 3)
                    return String.format(Locale.getDefault(), context.getString(R.string.triplets_x), foalString);
                else
                    return getInFoalDaysDueDate(context, nowTS);
            }
            // The difference is negative for a future due date, so any upcoming cover qualifies,
            // as does one less than six days past. Example: due 5 days ago qualifies, due 7 days
            // ago does not.
            if (coverDueTS > 0 && nowTS - coverDueTS < 6 * 24 * 60 * 60)
                return String.format(Locale.getDefault(), context.getString(R.string.for_cover_date),
                        coverDueDateString(context));
            // Days since cover are counted from the in-progress check time when one is set,
            // otherwise from now.
            if (isCovered()) {
                long fromTS = getInProgressCheckTS() > 0 ? getInProgressCheckTS() : System.currentTimeMillis() / 1000;
                return String.format(Locale.getDefault(), context.getString(R.string.covered_x_days),
                        daysSinceCover(fromTS));
            }
        }

        // isArtificialInsemination also accepts coverType exactly DONOR. Unlike natural cover, any
        // positive coverDueTS is shown here whatever its age.
        if (isArtificialInsemination()) {
            if (isPregnant())
                return getInFoalDaysDueDate(context, nowTS);
            if (coverDueTS > 0)
                return String.format(Locale.getDefault(), context.getString(R.string.for_insemination_date),
                        coverDueDateString(context));
            if (isCovered()) {
                long fromTS = getInProgressCheckTS() > 0 ? getInProgressCheckTS() : System.currentTimeMillis() / 1000;
                return String.format(Locale.getDefault(), context.getString(R.string.inseminated_x_days),
                        daysSinceCover(fromTS));
            }
        }

        return context.getString(R.string.open);
    }

    /**
     * Combines days since cover at nowTS with the short due-date text, which is empty when the
     * mare is not pregnant.
     */
    public String getInFoalDaysDueDate(Context context, long nowTS) {
        return String.format(Locale.getDefault(), context.getString(R.string.in_foal_days_due_date),
                daysSinceCover(nowTS), foalDueShortString(context));
    }

    /**
     * <h1>Returns the mare Display text</h1>
     *    <p>returns todoText</p>
     * @param activity the Activity
     * @param nowTS the long current TimeStamp
     * @param termsDB the Terms Dictionary Database
     * @return todoText
     */
    public String mareDisplayText(Activity activity, long nowTS, TermsDB termsDB) {
        // Maps the destination from launchMareCheckDestination to text, using nowTS for day
        // counts. It differs from mareToCheckLabel in two places. Repro U/S is blank for a covered
        // mare. A pregnancy-scan destination shows days covered unless the mare is already
        // pregnant, and then shows the ovary-scan text.
        String todoText = "";
        MareCheckDestination destination = launchMareCheckDestination(nowTS);
        if (destination == MareCheckDestination.OV_CHECK)
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.ov_check);
        else if (destination == MareCheckDestination.TREATMENTS)
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.treatments);
        else if (destination == MareCheckDestination.REPRO_US){
            todoText = (!isCovered() ? termsDB.getTermWithKeyDefault("Repro U/S", "Repro U/S") : "");
        }
        else if (destination == MareCheckDestination.PREGNANCY_SCAN) {
            if (!isPregnant()) {
                String statusString = String.format(Locale.getDefault(),
                        activity.getString(R.string.covered_date),coveredSinceDateString(nowTS));
                todoText = statusString;
            } else {
                todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.ovary_scan);
            }
        } else if (destination == MareCheckDestination.HEARTBEAT_SCAN)
            todoText = termsDB.getTermWithKeyDefault("Heart Beat Scan", "Heart Beat Scan");
        else if (destination == MareCheckDestination.COVERED_MID) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.covered_date),
                    coveredSinceDateString(nowTS));
        } else if (destination == MareCheckDestination.COVERED_LATE) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.covered_date),
                    this.coveredSinceDateString(nowTS));
        } else if (destination == MareCheckDestination.ABORTED_X) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.aborted_date),
                    abortedSinceDateString(nowTS));
        } else if (destination == MareCheckDestination.FOALED_X) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.foaled_date),
                    foaledString(activity));
        } else if (destination == MareCheckDestination.EMBRYO_FLUSH) {
            todoText = termsDB.getTermWithKeyDefault("Embryo Flush", "Embryo Flush");
        } else if (destination == MareCheckDestination.EMBRYO_TRANSFER) {
            todoText = termsDB.getTermWithKeyDefault("Mare for Transfer", "Embryo Transfer");
        } else if (destination == MareCheckDestination.OOCYTE_COLLECTION) {
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.oocyteCollection);
        } else {
            // Any other destination, including those launchMareCheckDestination does not return,
            // falls back to the ovary-scan text.
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.ovary_scan);
        }

        return todoText;
    }

    /**
     * Each destination carries a fixed int, so it can be stored or passed as a number and mapped
     * back with getByValue.
     */
    public enum MareCheckDestination {
        ABORTED_X(0),
        COVERED_MID(1),
        COVERED_LATE(2),
        COVER_INSEMINATION(3),
        EMBRYO_FLUSH(4),
        EMBRYO_TRANSFER(5),
        ET_RECIPIENT(6),
        FOALED_X(7),
        OV_CHECK(8),
        REPRO_US(9),
        HEARTBEAT_SCAN(10),
        OOCYTE_COLLECTION(11),
        PREGNANCY_SCAN(12),
        TREATMENTS(13),
        MAREDATA_SETUP(14),
        FOALING_DEST(15),
        UTERINE_FLUSH(16);

        private final int value;
        private static final Map<Integer, MareCheckDestination> BY_VALUE = new HashMap<>();

        static {
            // Filled once when the enum loads. Values must stay unique, since a duplicate would
            // overwrite the earlier entry, and getByValue returns null for an unknown number.
            for (MareCheckDestination mareCheckDestination : values()) {
                BY_VALUE.put(mareCheckDestination.getValue(), mareCheckDestination);
            }
        }

        public static MareCheckDestination getByValue(int val){ return BY_VALUE.get(val); }

        MareCheckDestination(int value) {this.value = value;}

        public int getValue() { return value; }
    }

    /**
     * Needs both ovaries set. The label is the short left-ovary text and its largest-follicle
     * label, then "; ", then the same for the right ovary.
     */
    public void storeFolicleBreedingLabel(Context context) {
        StringBuilder sb = new StringBuilder();
        String leftStr = context.getString(R.string.left_ovary_short);
        String leftFolicleLabel = leftOvary.generateLargestFollicleLabel();
        String rightStr = context.getString(R.string.right_ovary_short);
        String rightFolicleLabel = rightOvary.generateLargestFollicleLabel();
        sb.append(leftStr)
                .append(leftFolicleLabel)
                .append("; ")
                .append(rightStr)
                .append(rightFolicleLabel);
        breedingFollicleSizeLabel = sb.toString();
    }

    public String abortedString(Context context) {
        if(abortedTS > 0) {
            java.sql.Date abortedDate = new java.sql.Date(abortedTS * 1000);
            return DateFormat.getDateFormat(context).format(abortedDate);
        } else {
            return "";
        }
    }

    // this gets the date of the last scan
    public String lastCheckString(Context context) {
        if (checkedTS > 0) {
            java.sql.Date lastCheckedDate = new java.sql.Date(checkedTS * 1000);
            return DateFormat.getDateFormat(context).format(lastCheckedDate);
        }
        else
            return "";
    }

    // this gets the date of the next scan
    public String nextCheckDateString(Context context) {
        if (checkTS > 0)  {
            java.sql.Date nextCheckDate = new java.sql.Date(checkTS * 1000);
            return DateFormat.getDateFormat(context).format(nextCheckDate);
        }
        else
            return "";
    }

    /**
     * Returns the live list, so changes made by the caller affect this record.
     */
    public List<Cyst> getUterineCysts(){
        return uterineCysts;
    }

    /**
     * Same '#'-joined form as uterineCystsEncoded, built with TextUtils.join; toString and
     * toComparableString use this one.
     */
    public String getUterineCystsEncoded() {
        ArrayList<String> cysts = new ArrayList<>();
        for (int i = 0; i < uterineCysts.size(); i ++) {
            cysts.add(uterineCysts.get(i).encode());
        }
        return TextUtils.join("#", cysts);
    }

    /**
     * Replaces the list reference, so later add, delete and update calls act on the list passed
     * in.
     */
    public void setUterineCysts(List<Cyst> uterineCysts) {
        this.uterineCysts = uterineCysts;
    }

    public void addUterineCyst(Cyst cyst) {
        uterineCysts.add(cyst);
    }

    public void deleteUterineCyst(int position) {
        uterineCysts.remove(position);
    }

    public void updateCyst(Cyst cyst, int position) {
        uterineCysts.set(position, cyst);
    }

    public boolean isNaturalCover() {
        // Bit test: 1 and 3 count as natural cover, 2 does not.
        return (coverType & NATURAL_COVER) != 0;
    }

    public boolean isArtificialInsemination() {
        // True for the insemination bit or for coverType exactly DONOR. Example: 4 gives true, 6
        // (4 + 2) gives true, and 12 (8 + 4) gives false.
        return (coverType & ARTIFICIAL_INSEMINATION) != 0 || (coverType == DONOR);
    }

    public boolean isArtificialInseminationOnly() {
        // Bit test only, so a coverType of plain DONOR gives false here.
        return (coverType & ARTIFICIAL_INSEMINATION) != 0;
    }

    public boolean isDonor() {
        // Tests the OOCYTE_DONOR bit (64), not DONOR (4).
        return (coverType & OOCYTE_DONOR) != 0;
    }

    public boolean isRecipient() {
        // True for any value with bit 8 set, including 24 and 40.
        return (coverType & RECIPIENT) != 0;
    }

    public Ovary getLeftOvary() {
        return leftOvary;
    }

    public void setLeftOvary(Ovary leftOvary) {
        this.leftOvary = leftOvary;
    }

    public Ovary getRightOvary() {
        return rightOvary;
    }

    public void setRightOvary(Ovary rightOvary) {
        this.rightOvary = rightOvary;
    }

    public long getFetalSexingTS() {
        return fetalSexingTS;
    }

    public void setFetalSexingTS(long ts) {
        this.fetalSexingTS = ts;
    }

    public String getEmbryoData() {
        String sAux = "";
        if (embryoData != null) {
            sAux = embryoData;
        }
        return sAux;
    }

    public void setEmbryoData(String embryoData) {
        this.embryoData = embryoData;
    }

    public List<FoetalPhoto> getFoetalPhotos(){
        return foetalPhotos;
    }

    /**
     * Unlike foetalPhotosEncoded, photos with an empty image path are left out; this version feeds
     * toString and toComparableString.
     */
    public String getFoetalPhotosEncoded() {
        if (foetalPhotos == null || foetalPhotos.size() == 0)
            return "";

        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < foetalPhotos.size(); i ++) {
            if ((foetalPhotos.get(i) != null) && !foetalPhotos.get(i).getImagePath().isEmpty())
                photos.add(foetalPhotos.get(i).encode());
        }
        return TextUtils.join("#", photos);
    }

    public void setFoetalPhotos(List<FoetalPhoto> foetalPhotos) {
        this.foetalPhotos = foetalPhotos;
    }

    public LastCheckDone getLastCheckDone() {
        return lastCheckDoneVal;
    }

    /**
     * Keeps the check with the highest value: a lower value is ignored, and an equal or higher one
     * replaces the stored check and copies its text into lastCheck. On the first call the field is
     * set before the comparison, so it is stored and its text copied. Example: with value 3
     * stored, 2 is ignored and 5 replaces it.
     */
    public void updateLastCheckDone(LastCheckDone mcld) {
        if (lastCheckDoneVal == null)
            lastCheckDoneVal = mcld;

        if (mcld.getValue() < lastCheckDoneVal.getValue())
            return;

        lastCheckDoneVal = mcld;
        lastCheck = lastCheckDoneVal.getText();
    }

    public ResetCoverDueType getResetCoverDueType() {
        return resetCoverDueTypeVal;
    }

    public void setResetCoverDueType(ResetCoverDueType value) {
        resetCoverDueTypeVal = value;
    }

    public String getLastCheck() {
        String l = "";
        if (lastCheck != null) {
            l = lastCheck;
        }
        return l;
    }

    public void setLastCheck(String l) {
        lastCheck = l;
    }

    public void setInHeat(int value) {
        inHeat = value;
    }

    public void setStallion2(String value) {
        stallion2 = value;
    }

    public boolean isUpdateNeeded() {
        return updateNeeded;
    }

    public void setUpdateNeeded(boolean updateNeeded) {
        this.updateNeeded = updateNeeded;
    }

    public boolean isNextCheckSet() {
        return nextCheckSet;
    }

    public void setNextCheckSet(boolean nextCheckSet) {
        this.nextCheckSet = nextCheckSet;
    }

    public boolean isScheduleAIImmediately() {
        return scheduleAIImmediately;
    }

    public void setScheduleAIImmediately(boolean value) {
        this.scheduleAIImmediately = value;
    }

    /**
     * True when either ovary's other finding is ovulation; an ovary that is not set is skipped.
     */
    public boolean isOvulated() {
        if (leftOvary != null && leftOvary.getOther() == Follicle.Other.OVULATION)
            return true;

        if (rightOvary != null && rightOvary.getOther() == Follicle.Other.OVULATION)
            return true;

        return false;
    }

    public boolean isInDB() {
        return inDB;
    }

    public void setInDB(boolean inDB) {
        this.inDB = inDB;
    }

    /** Basically just calls launchMareCheckDestination, but with a String
     * @param activity
     * @param nowTS - current timestamp
     * @param termsDB - reference to dictionary
     * @return String
     */
    public String mareToCheckLabel(Activity activity, long nowTS, TermsDB termsDB) {
        String todoText = "";
        // The destination is chosen at nowTS, but the covered and aborted day counts use the
        // no-argument forms, which read the device clock.
        MareCheckDestination destination = launchMareCheckDestination(nowTS);
        if (destination == MareCheckDestination.OV_CHECK)
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.ov_check);
        else if (destination == MareCheckDestination.TREATMENTS)
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.treatments);
        else if (destination == MareCheckDestination.REPRO_US)
            todoText = termsDB.getTermWithKeyDefault("Repro U/S", "Repro U/S");
        else if (destination == MareCheckDestination.PREGNANCY_SCAN)
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.pregnancy_scan);
        else if (destination == MareCheckDestination.HEARTBEAT_SCAN)
            todoText = termsDB.getTermWithKeyDefault("Heart Beat Scan", "Heart Beat Scan");
        else if (destination == MareCheckDestination.COVERED_MID) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.covered_date),
                    coveredSinceDateString());
        } else if (destination == MareCheckDestination.COVERED_LATE) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.covered_date),
                    coveredSinceDateString());
        } else if (destination == MareCheckDestination.ABORTED_X) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.aborted_date),
                    abortedSinceDateString());
        } else if (destination == MareCheckDestination.FOALED_X) {
            todoText = String.format(LanguageUtils.getFarmLocalisedString(activity, R.string.foaled_date),
                    foaledString(activity));
        } else if (destination == MareCheckDestination.EMBRYO_FLUSH) {
            todoText = termsDB.getTermWithKeyDefault("Embryo Flush", "Embryo Flush");
        } else if (destination == MareCheckDestination.EMBRYO_TRANSFER) {
            todoText = termsDB.getTermWithKeyDefault("Mare for Transfer", "Embryo Transfer");
        } else if (destination == MareCheckDestination.OOCYTE_COLLECTION) {
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.oocyteCollection);
        } else {
            todoText = LanguageUtils.getFarmLocalisedString(activity, R.string.ovary_scan);
        }

        return todoText;
    }

    /**
     * Moves ts to 1 May at 00:00:00 local time in the year of ts. If that is already past by the
     * device clock, the following year is used. Example: a ts in March while now is June gives May
     * of the next year.
     */
    public static long nextMay(long ts) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(ts * 1000);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, Calendar.MAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() < System.currentTimeMillis())
            c.add(Calendar.YEAR, 1);
        return c.getTime().getTime() / 1000;
    }

    /**
     * month is the zero-based Calendar month, the year is the current one and the time is local
     * midnight. A day past the month's end rolls into the next month under the lenient default
     * calendar.
     */
    public static long getTimestampForMonth(int month, int day) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Last second of the calendar year containing ts, in local time.
     */
    public static long getEndOfYear(long ts) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(ts * 1000);
        c.set(Calendar.DAY_OF_MONTH, 31);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime().getTime() / 1000;
    }

    public String coverDueDateString(Context context) {
        String message = "";
        if (coverDueTS == 0)
            return message;
        java.sql.Date coverDueDate = new java.sql.Date(coverDueTS * 1000);
        message = DateFormat.getDateFormat(context).format(coverDueDate);
        return message;
    }

    public String ovulatedDateString(Context context) {
        String message = "";
        if (ovulatedTS == 0)
            return message;
        java.sql.Date ovulatedDate = new java.sql.Date((long)ovulatedTS * 1000);
        message = DateFormat.getDateFormat(context).format(ovulatedDate);
        return message;
    }

    public String foalDueShortString(Context context) {
        // The due date is shortened by DateTimeUtils, set up with the display country name of the
        // current locale. The result is empty when the mare is not pregnant or has no due date.
        Locale l = context.getResources().getConfiguration().locale;
        String countryName = l.getDisplayCountry();
        DateTimeUtils dateTimeUtils = new DateTimeUtils(countryName);
        String message = "";
        if ((foalDueTS <= 0) || (pregnant == 0))
            return message;
        message = dateTimeUtils.formatDayMonthAbbrev(foalDueTS * 1000);
        return message;
    }

    public HfmEntry createHFMEntryForProcedure(Context context,
                                               HFMProcedure hfmProcedure,
                                               String farm, long nowTS, HorseLocation horseLocation,
                                               UserDetails userDetails) {
        // Maps the procedure to its HFM name. HFM_PHYSICAL, HFM_POSTFOALING_CHECK and
        // HFM_POSTABORTION_CHECK have no case and keep the default "Check".
        String procedure = "Check";
        switch (hfmProcedure) {
            case HFM_ABORTION:
                procedure = "Abortion";
                break;
            case HFM_ALARM:
                procedure = "Foal Alarm";
                break;
            case HFM_CASLICKS:
                procedure = "Caslicks";
                break;
            case HFM_COVER:
                procedure = "Bred";
                break;
            case HFM_DIAG_BIOCHEMISTRY:
                procedure = "Biochemistry";
                break;
            case HFM_DIAG_CEM_SWAB:
                procedure = "CEM Swab";
                break;
            case HFM_DIAG_PROGESTERONE:
                procedure = "Progesterone Assay";
                break;
            case HFM_DIAG_CERVICAL_SWAB:
                procedure = "Cervical Swab";
                break;
            case HFM_DIAG_CYTOLGY:
                procedure = "Cytology";
                break;
            case HFM_DIAG_ENDOMETRIAL_SWAB:
                procedure = "Endometrial Swab";
                break;
            case HFM_DIAG_EIA_BLOOD:
                procedure = "EIA Blood";
                break;
            case HFM_DIAG_EVA_BLOOD:
                procedure = "EVA Blood";
                break;
            case HFM_DIAG_HEMATOLOGY:
                procedure = "Hematology";
                break;
            case HFM_DIAG_SERUM_AMYLOID:
                procedure = "Serum Amyloid A";
                break;
            case HFM_DIAG_UTERINE_BIOPSY:
                procedure = "Uterine Biopsy";
                break;
            case HFM_FETAL_ECG:
                procedure = "Fetal ECG";
                break;
            case HFM_FETAL_SEXING:
                procedure = "Fetal Sexing";
                break;
            case HFM_FLUSH:
                procedure = "Embryo Flush";
                break;
            case HFM_INJECT_TRIPLET:
                procedure = "Inject Triplet";
                break;
            case HFM_INJECT_TWIN:
                procedure = "Inject Twin";
                break;
            case HFM_FOALING:
                procedure = "Foaling";
                break;
            case HFM_INSEMINATION:
                procedure = "Insemination";
                break;
            case HFM_MOVEMENT:
                procedure = "Movement";
                break;
            case HFM_OPEN_CASLICKS:
                procedure = "Open Caslicks";
                break;
            case HFM_OVULATION_CHECK:
                procedure = "Ovulation Check";
                break;
            case HFM_PALPATION:
                procedure = "Palp";
                break;
            case HFM_ULTRASOUND:
                procedure = "Scan";
                break;
            case HFM_PREGNANCY_SCAN:
                procedure = "Pregnancy Scan";
                break;
            case HFM_REPRO_US:
                procedure = "Repro U/S";
                break;
            case HFM_SQUEEZE_TRIPLET:
                procedure = "Squeeze Triplet";
                break;
            case HFM_SQUEEZE_TWIN:
                procedure = "Squeeze Twin";
                break;
            case HFM_TEASE:
                procedure = "Tease";
                break;
            case HFM_TRANSFER:
                procedure = "Embryo Transfer";
                break;
            case HFM_UTERINE_FLUSH:
                procedure = "uterine flush";
                break;
        }
        // The entry takes its farm and time from the arguments rather than from this record, and a
        // null location gives an empty barn, stall and field.
        HfmEntry entry = new HfmEntry(microchip, farm, procedure, nowTS);
        entry.setBarn(horseLocation != null ? horseLocation.getBarn() : "");
        entry.setStall(horseLocation != null ? horseLocation.getStall() : "");
        entry.setField(horseLocation != null ? horseLocation.getField() : "");
        entry.setPregExamStatus("");
        String pregExamSeason;
        // In the northern hemisphere the season is the current year. In the southern hemisphere,
        // from January to June a pregnant mare's season is the previous year (MONTH is zero-based
        // and JUNE is 5). Example: southern, March, pregnant gives last year, and not pregnant
        // gives this year. The device clock is used, not nowTS.
        if (userDetails.isNorthernHemisphere())
            pregExamSeason = (new SimpleDateFormat("yyyy", Locale.getDefault()))
                    .format(new java.sql.Date(System.currentTimeMillis()));
        else {
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            if (cal.get(Calendar.MONTH) <= Calendar.JUNE && isPregnant())
                pregExamSeason = Integer.toString(currentYear - 1);
            else
                pregExamSeason = Integer.toString(currentYear);
        }
        entry.setPregExamSeason(pregExamSeason);
        // Ovary labels are empty when an ovary is not set, and the cervix value is written as its
        // number.
        entry.setTeasingLeftOvary(leftOvary != null ? leftOvary.generateLargestFollicleLabel() : "");
        entry.setTeasingRightOvary(rightOvary != null ? rightOvary.generateLargestFollicleLabel() : "");
        entry.setTeasingCervix(String.format(Locale.getDefault(), "%d", getCervix()));
        entry.setTeasingOther(getEdemaFluidString());
        // performedBy is set only for a non-empty vet name.
        if (getVetName().length() > 0)
            entry.setPerformedBy(getVetName());
        return entry;
    }

    public void addHfmEntry(HfmEntry hfmEntry, String procedurePayload) {
        // Creates the map if needed; an existing entry under the same key is replaced.
        if (hfmEntries == null)
            hfmEntries = new HashMap<>();
        hfmEntries.put(procedurePayload, hfmEntry);
    }

    public void clearHfmEntryForKey(String key) {
        if (hfmEntries == null)
            return;
        hfmEntries.remove(key);
    }

    public HfmEntry hfmEntryForKey(String key) {
        // Returns null when no entry has that key.
        return hfmEntries.get(key);
    }

    public boolean hasHfmEntries() {
        if (hfmEntries == null)
            return false;
        return hfmEntries.size() > 0;
    }

    public HashMap<String, HfmEntry> getHfmEntries() {
        return hfmEntries;
    }

    public boolean hasOnlyDiagnostics_Treatment_UterineFlush_Entries(String note) {
        // An empty note gives false. Each known fragment (recheck, diagnostics, treatment, uterine
        // flush) is removed wherever it occurs, and the note qualifies only if nothing but
        // whitespace remains. Separators such as ';' are not removed here. Example: a note equal
        // to the diagnostics note plus a trailing space gives true.
        if (note.length() == 0)
            return false;
        if (note.contains(getRecheckNote()))
            note = note.replace(getRecheckNote(), "");
        if (note.contains(getDiagnosticsNote()))
            note = note.replace(getDiagnosticsNote(), "");
        if (note.contains(getTreatmentNote()))
            note = note.replace(getTreatmentNote(), "");
        if (note.contains(getUterineFlushNote()))
            note = note.replace(getUterineFlushNote(), "");
        return note.trim().length() == 0;
    }

    public boolean hasOnlyCoverEntry(String note) {
        // Removes the cover note and then every ';'. Example: a note "X;" with cover note "X"
        // becomes empty and gives true.
        if (note.length() == 0)
            return false;
        if (note.contains(getCoverNote()))
            note = note.replace(getCoverNote(), "").replace(";", "");
        return note.trim().length() == 0;
    }

    public String getDiagnosticsNote() {
        return diagnosticsNote != null ? diagnosticsNote : "";
    }

    public void setDiagnosticsNote(String value) {
        diagnosticsNote = value;
    }

    public String getTreatmentNote() {
        return treatmentNote != null ? treatmentNote : "";
    }

    public void setTreatmentNote(String value) {
        treatmentNote = value;
    }

    public String getUterineFlushNote() {
        return uterineFlushNote != null ? uterineFlushNote : "";
    }

    public void setUterineFlushNote(String value) {
        uterineFlushNote = value;
    }

    public long getInProgressCheckTS() {
        return inProgressCheckTS;
    }

    public void setInProgressCheckTS(long inProgressCheckTS) {
        this.inProgressCheckTS = inProgressCheckTS;
    }

    public String getOriginalData() {
        return originalData;
    }

    public void setOriginalData(String value) {
        originalData = value;
    }

    public String getRecheckNote() {
        return recheckNote != null ? recheckNote : "";
    }

    public void setRecheckNote(String value) {
        recheckNote = value;
    }

    public String getCoverNote() {
        return coverNote != null ? coverNote : "";
    }

    public void setCoverNote(String value) {
        coverNote = value;
    }

    public String getVetName() { return vetName != null ? vetName : ""; }

    /**
     * True even for an empty name, unlike the length test used in createHFMEntryForProcedure.
     */
    public boolean hasVetName() {
        return (vetName != null);
    }

    public String getVetNameForNote() {
        // Formats the vet text through the application context from EquiTrace; the result is empty
        // when there is no vet name.
        if ((vetName == null) || vetName.length() == 0)
            return "";

        return String.format(EquiTrace.getContext().getString(R.string.vet_colon_vetname), vetName);
    }

    public void setVetName(String value) {
        vetName = value;
    }

    public boolean hasChanged() {
        // A missing baseline counts as changed. Otherwise the comparable string must equal
        // originalData exactly, so the baseline must be saved from toComparableString, and a
        // change to checkTS alone is not detected.
        if (originalData == null)
            return true;

        String currentString = toComparableString();

        return ((originalData != null) && !currentString.equals(originalData));
    }

    public boolean hasCoveredChanged() {
        // A missing baseline counts as unchanged here, unlike in hasChanged.
        if (originalData == null)
            return false;

        // Reads covered from index 2 of the baseline: in toComparableString's layout that is
        // microchip, checkedTS, covered. A baseline of four fields or fewer counts as unchanged.
        String[] es = getOriginalData().split("\\|");
        if (es.length <= 4)
            return false;

        int oldCovered = Integer.parseInt(es[2]);
        return !(covered == oldCovered);
    }

    @Override
    public String toString() {
        // Builds 37 pipe-separated fields with Locale.ENGLISH, so numbers are not written in
        // locale-specific digits. This is the layout that encryptWithKey encrypts and the
        // decrypting constructor parses.
        return String.format(Locale.ENGLISH, "%s|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%s|%d|" +
                        "%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%s|%s|%s|%s|%s|%d",
                microchip, checkTS, checkedTS, covered, coverDueTS, coverTS, coverTimeLabel,
                coverHour, scannedInFoal, stitched, fetalSexing,
                maiden, lastFoaledTS, prevFoals, stallion, coverType,
                ovulatedTS, pregnant, abortedTS, teaseDueTS,
                teaseTimeLabel, teaseHour, flushDueTS,
                flushTimeLabel, flushHour, transferDueTS,
                transferTimeLabel, transferHour, oocyteDueTS,
                oocyteTimeLabel, oocyteHour, getUterineCystsEncoded(),
                getFoetalPhotosEncoded(), stallion2 != null ? stallion2 : "", embryoData != null ? embryoData : "",
                lastCheck != null ? lastCheck : "", inHeat
        );
    }

    /**
     * <h1>toComparableString returns the String data from Mare used to detect changes</h1>
     * <p>returns the String data from Mare without checkTS, compared against originalData</p>
     *
     * @return String the format of Mare data eg: microchip, checkedTS, coverTS, fetalSexing, stallion etc.
     */
    public String toComparableString() {
        // Same as toString without checkTS, giving 36 fields; hasChanged compares it with
        // originalData.
        return String.format(Locale.ENGLISH, "%s|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%s|%d|" +
                        "%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%d|%s|%s|%s|%s|%s|%d",
                microchip, checkedTS, covered, coverDueTS, coverTS, coverTimeLabel,
                coverHour, scannedInFoal, stitched, fetalSexing,
                maiden, lastFoaledTS, prevFoals, stallion, coverType,
                ovulatedTS, pregnant, abortedTS, teaseDueTS,
                teaseTimeLabel, teaseHour, flushDueTS,
                flushTimeLabel, flushHour, transferDueTS,
                transferTimeLabel, transferHour, oocyteDueTS,
                oocyteTimeLabel, oocyteHour, getUterineCystsEncoded(),
                getFoetalPhotosEncoded(), stallion2 != null ? stallion2 : "", embryoData != null ? embryoData : "",
                lastCheck != null ? lastCheck : "", inHeat
        );
    }

    public byte[] encryptWithKey(String key) {
        // Encrypts toString's text with the inherited helper; the decrypting constructor rebuilds
        // a record from these bytes and the same key.
        return encryptDataWithKey(key, this.toString());
    }

    public MareCheckDestination launchMareCheckDestination(long mareNowTS) {
        MareCheckDestination destination;
        // Not ovulated: covered 0 to 5 days returns OV_CHECK and 6 to 9 days returns REPRO_US.
        // Ovulated: coverType exactly RECIPIENT returns EMBRYO_TRANSFER 3 to 13 days after
        // ovulation, and exactly RECIPIENT_EMBRYO_TRANSFER returns EMBRYO_FLUSH 6 to 10 days
        // after.
        int daysSinceCover = this.daysSinceCover(mareNowTS);
        if (!this.ovulated()) {
            if (daysSinceCover >= 0  && daysSinceCover <= 5)
                return MareCheckDestination.OV_CHECK;
            else if (daysSinceCover > 5 && daysSinceCover < 10)
                return MareCheckDestination.REPRO_US;
        } else {
            // daysSinceOvulation reads the device clock, not mareNowTS.
            int daysSinceOv = this.daysSinceOvulation();
                if (daysSinceOv >=3 && daysSinceOv <= 13  && this.getCoverType() == RECIPIENT)
                    return MareCheckDestination.EMBRYO_TRANSFER;
                else if (daysSinceOv >= 6 && daysSinceOv <= 10 && this.getCoverType() == RECIPIENT_EMBRYO_TRANSFER)
                    return MareCheckDestination.EMBRYO_FLUSH;
        }
        // Otherwise the days since cover decide. 10 to 25 gives PREGNANCY_SCAN and 26 to 54 gives
        // HEARTBEAT_SCAN. For a pregnant, non-aborted mare, 55 to 274 gives COVERED_MID and 275 on
        // gives COVERED_LATE. Next, an abortion under 5 days old gives ABORTED_X and a foaling 0
        // to 5 days old gives FOALED_X, else REPRO_US. Example: ovulated and covered 30 days ago
        // gives HEARTBEAT_SCAN.
        if (daysSinceCover >= 10 && daysSinceCover <= 25)
            destination = MareCheckDestination.PREGNANCY_SCAN;
        else if (daysSinceCover > 25 && daysSinceCover < 55)
            destination = MareCheckDestination.HEARTBEAT_SCAN;
        else if (daysSinceCover >= 55 && daysSinceCover <= 274 && isPregnant() && !isAborted())
            destination = MareCheckDestination.COVERED_MID;
        else if (daysSinceCover >= 275 && isPregnant() && !isAborted())
            destination = MareCheckDestination.COVERED_LATE;
        else if (isAborted() && daysSinceAbortion(mareNowTS) < 5)
            destination = MareCheckDestination.ABORTED_X;
        else if (daysSinceFoaling(mareNowTS) >= 0 && daysSinceFoaling(mareNowTS) <= 5)
            destination = MareCheckDestination.FOALED_X;
        else {
            destination = MareCheckDestination.REPRO_US;
        }

        return destination;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    /**
     * <h1>Interface for loaded photo as callback onLoadComplete, onError</h1>
     * Interface for loaded photo as callback onLoadComplete, onError
     *
     */
    public interface LoadedCallback {
        /**
         * The loaders in this class call only onLoadComplete.
         */
        void onLoadComplete();
        void onError(Exception ex);
    }

    public enum HFMProcedure {
        /**
         * createHFMEntryForProcedure turns each constant into its HFM procedure name.
         */
        HFM_REPRO_US,
        HFM_UTERINE_FLUSH,
        HFM_CASLICKS,
        HFM_OPEN_CASLICKS,
        HFM_DIAG_CEM_SWAB,
        HFM_DIAG_CERVICAL_SWAB,
        HFM_DIAG_ENDOMETRIAL_SWAB,
        HFM_DIAG_CYTOLGY,
        HFM_DIAG_UTERINE_BIOPSY,
        HFM_DIAG_EIA_BLOOD,
        HFM_DIAG_EVA_BLOOD,
        HFM_DIAG_HEMATOLOGY,
        HFM_DIAG_BIOCHEMISTRY,
        HFM_DIAG_SERUM_AMYLOID,
        HFM_DIAG_PROGESTERONE,
        HFM_PREGNANCY_SCAN,
        HFM_SQUEEZE_TWIN,
        HFM_SQUEEZE_TRIPLET,
        HFM_INJECT_TWIN,
        HFM_INJECT_TRIPLET,
        HFM_OVULATION_CHECK,
        HFM_TEASE,
        HFM_ABORTION,
        HFM_COVER,
        HFM_FETAL_SEXING,
        HFM_PALPATION,
        HFM_ULTRASOUND,
        HFM_PHYSICAL,
        HFM_ALARM,
        HFM_FETAL_ECG,
        HFM_FOALING,
        HFM_INSEMINATION,
        HFM_FLUSH,
        HFM_TRANSFER,
        HFM_MOVEMENT,
        HFM_POSTFOALING_CHECK,
        HFM_POSTABORTION_CHECK
    }
}
