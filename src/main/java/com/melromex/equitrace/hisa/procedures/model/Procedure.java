/*
 * Models one procedure record for an animal identified by microchip: its schedule, the people
 * lists it belongs to, result details and sync timestamps, with every timestamp held in epoch
 * seconds. A record is built from a JSON object or through setters, and toString(farmName) writes
 * it back as JSON passed through a server-safe string filter. Scheduling turns on startDate and
 * repeatDays: updateForNextRepeat and updateIfMissedYesterday move startDate forward and store the
 * change through ProcedureDB, and the due-date string methods can trigger that move as a side
 * effect. Treatment times are a colon-separated list of hour values, shifted from a source UTC
 * offset to the device's offset, and createNote joins the descriptive fields into a Note.
 */
package com.melromex.equitrace.hisa.procedures.model;

import android.text.TextUtils;
import android.util.Log;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.treatments.FrequencyHandler;
import com.melromex.equitrace.utils.HfmUtils;
import com.melromex.equitrace.utils.SafeStringUtils;
import com.melromex.equitrace.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Procedure {
	public static final int REPEAT_EVERY_6_MONTHS = -2;
	public static final int REPEAT_EVERY_12_MONTHS = -3;
	public static final int REPEAT_START_OF_EACH_MONTH = -1;
	public static final int REPEAT_EVERY = -5;
	public static final int REPEAT_ONCE = -4;
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_PROLONGED = -7;
	public static final int REPEAT_EVERY_DAYS = -6;

	public static final int DRUG_NOT_PROLONGED = 0;
	public static final int DRUG_UNTIL_CANCELLED = 1;
	public static final int DRUG_UNTIL_FOALING = 2;
	public static final int DRUG_UNTIL_DATE = 3;

	/**
	 * These are the values the scheduling methods compare repeat against: NONE is a single
	 * occurrence, ONCE is one more occurrence repeatDays later, after which updateForNextRepeat
	 * resets it to NONE, and EVERY keeps advancing.
	 */
	public static final int PROC_REPEAT_NONE = 0;
	public static final int PROC_REPEAT_ONCE = 1;
	public static final int PROC_REPEAT_EVERY = 2;

	/**
	 * Empty until setupInvoiceRef fills it.
	 */
	protected String invoiceRef = "";
	private String microchip;
	private String name;
	/**
	 * Parsed by frequencyInHours: "once" or empty gives 0, a digits-only value counts as hours,
	 * and other values are read from their inner characters, as days when they end in 'd'.
	 */
	private String Frequency;
	/**
	 * Creation time in seconds; it also serves as the treatment id and is the basis of uniqueKey.
	 */
	private long ts;
	private int repeat;
	private int repeatInterval;
	/**
	 * May be null; lastGivenDateString unboxes it, so it must be set before that call.
	 */
	private Long lastGivenTS;
	/**
	 * Day interval between repeats; the JSON constructor and toString read and write it under the
	 * key "duration", not the duration field.
	 */
	private int repeatDays;
	private long givenDate;
	private int reminderDays;
	/**
	 * Next due time in seconds; the scheduling and due-date methods unbox it, so it must be set
	 * before they run.
	 */
	private Long startDate;
	private long endDate;
	private int scheduledKey;
	private int duration;
	private String user;
	private long updated;
	/**
	 * Short display name of the zone that treatmentTimes are expressed in, with timezoneS as that
	 * zone's UTC offset in seconds.
	 */
	private String timezone;
	private int timezoneS;
	private int withdrawalHours;
	/**
	 * Colon-separated hour values, for example "8:20".
	 */
	private String treatmentTimes;
	/**
	 * Null or 0 means the procedure is running; isStopped treats any other value as stopped.
	 */
	private Long stoppedTS;
	private String notesToAdd;
	private String vet;
	private float latitude;
	private float longitude;
	private long earliestNextTreatment;
	private boolean isOnlyLastTreatmentMissed;
	private boolean vetList;
	private boolean farrierList;
	private boolean dentistList;
	private boolean staffList;
	private String horseHisaId;
	private String vetHisaId;
	private long hisaSentTS;
	private String result;
	private String condition;
	private String structure;
	protected String joints;
	private int procedureIndex;
	/**
	 * The name constructor sets this to -1 and the other constructors leave it at 0; createNote
	 * mentions plates only when it is above zero.
	 */
	private int numberXrayPlates;

	public Procedure() {
		// Seconds, matching every other timestamp in this class.
		ts = System.currentTimeMillis()/1000;
	}

	public Procedure(String n) {
		name = n;
		ts = System.currentTimeMillis()/1000;
		numberXrayPlates = -1;
	}

	/**
	 * ts is set first so it still has a value if parsing fails before "ts". Each getX call throws
	 * JSONException on a missing key, so the first missing required key ends parsing and the
	 * fields after it keep their defaults. Only condition and hisaSentTS are checked with has()
	 * first. The repeat code is read from "repeatS".
	 */
	public Procedure(JSONObject obj) {
		ts = System.currentTimeMillis()/1000;

		try {
			microchip = obj.getString("microchip");
			repeat = obj.getInt("repeatS");
			startDate = obj.getLong("startTS");
			repeatDays = obj.getInt("duration");
			ts = obj.getLong("ts");
			user = obj.getString("user");
			name = obj.getString("name");
			lastGivenTS = obj.getLong("lastGivenTS");
			updated = obj.getLong("updated");
			stoppedTS = obj.getLong("stoppedTS");
			timezone = obj.getString("timezone");
			timezoneS = obj.getInt("timezoneS");
			notesToAdd = obj.getString("notes");
			vet = obj.getString("vet");
			latitude = (float) obj.getDouble("latitude");
			longitude = (float) obj.getDouble("longitude");
			// The list flags arrive as integers, and any positive value means true.
			int tmp = obj.getInt("vetList");
			vetList = (tmp > 0);
			tmp = obj.getInt("farrierList");
			farrierList = (tmp > 0);
			tmp = obj.getInt("dentistList");
			dentistList = (tmp > 0);
			tmp = obj.getInt("staffList");
			staffList = (tmp > 0);
			horseHisaId = obj.getString("horseHisaId");
			vetHisaId = obj.getString("vetHisaId");
			result = obj.getString("result");
			if(obj.has("condition")) {
				condition = obj.getString("condition");
			}
			structure = obj.getString("structure");
			if(obj.has("hisaSentTS")) {
				hisaSentTS = obj.getLong("hisaSentTS");
			}
		} catch(JSONException e) {
			Log.e("Equitrace", "Exception on Procedure constructor");
		}
	}


	public String getMicrochip() {
		return microchip;
	}

	public void setMicrochip(String microchip) {
		this.microchip = microchip;
	}

	/**
	 * Getters like this one turn null into "", so createNote and callers can test isEmpty without
	 * null checks.
	 */
	public String getName() {
		if(name == null) {
			return "";
		} else {
			return name;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResult() {
		if(result == null) {
			return "";
		} else {
			return result;
		}
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCondition() {
		if(condition == null) {
			return "";
		} else {
			return condition;
		}
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getStructure() {
		if(structure == null) {
			return "";
		} else {
			return structure;
		}
	}

	public void setStructure(String structure) {
		this.structure = structure;
	}

	/**
	 * Unlike getJointsString, this returns null rather than an empty result when nothing is set.
	 * The pipe is escaped because split takes a regex, where an unescaped | would match the empty
	 * string.
	 */
	public String[] getJoints() {
		if(joints == null || joints.length() == 0) {
			return null;
		} else {
			return joints.split("\\|");
		}
	}

	public String getJointsString() {
		if(joints == null) {
			return "";
		} else if(joints.length() == 0) {
			return "";
		} else {
			return joints;
		}
	}

	public void setJoints(String joints) {
		this.joints = joints;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public long getTsLong() {
		return ts;
	}

	public long getGivenDate() {
		return givenDate;
	}

	public void setGivenDate(long givenDate) {
		this.givenDate = givenDate;
	}

	public long getGivenDateLong() {
		return givenDate;
	}

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public int getScheduledKey() {
		return scheduledKey;
	}

	public void setScheduledKey(int scheduledKey) {
		this.scheduledKey = scheduledKey;
	}

	public String getFrequency() {
		if(Frequency == null) {
			return "";
		} else {
			return Frequency;
		}
	}

	public void setFrequency(String frequency) {
		Frequency = frequency;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public int getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(int interval) {
		repeatInterval = interval;
	}

	public Long getLastGiven() {
		return lastGivenTS;
	}

	public void setLastGiven(Long lastGiven) {
		lastGivenTS = lastGiven;
	}

	public int getRepeatDays() {
		return repeatDays;
	}

	public void setRepeatDays(int repeatDays) {
		this.repeatDays = repeatDays;
	}

	public int getReminderDays() {
		return reminderDays;
	}

	public void setReminderDays(int reminderDays) {
		this.reminderDays = reminderDays;
	}

	public int getWithdrawalHours() {
		return withdrawalHours;
	}

	public void setWithdrawalHours(int withdrawalHours) {
		this.withdrawalHours = withdrawalHours;
	}

	public String getTreatmentTimes() {
		return treatmentTimes;
	}

	/**
	 * String.join with a single element returns that element unchanged, so this yields the stored
	 * string, or "" when there is none.
	 */
	public String getTreatmentTimesString() {
		if(treatmentTimes == null) {
			return "";
		} else if(treatmentTimes.length() == 0) {
			return "";
		} else {
			return String.join(":", treatmentTimes);
		}
	}

	public void setTreatmentTimes(String treatmentTimes) {
		this.treatmentTimes = treatmentTimes;
	}

	/**
	 * Shifts each hour by the whole-hour difference between the device's current UTC offset and
	 * fromTimezoneS. Example: device at +3600 s and source at 0 gives hours = 1, so "8:20" becomes
	 * "9:21". Integer division truncates, so a half-hour difference adds nothing, and results are
	 * not wrapped, so 23 plus 1 becomes 24.
	 */
	public void setTreatmentTimesFromString(String newTimes, int fromTimezoneS) {
		if(newTimes == null || newTimes.length() == 0) {
			treatmentTimes = "";
		} else {
			ArrayList<String> theTimes = new ArrayList<>(Arrays.asList(newTimes.split(":")));
			// Fixed to false, so the stored name is always the standard-time name, unlike
			// setTreatmentTimesFromArray, which checks daylight time.
			boolean dst = false;
			GregorianCalendar cal = new GregorianCalendar();
			TimeZone tz = cal.getTimeZone();
			// getOffset at the current instant includes any daylight-saving shift in effect now.
			int timezone_offset = tz.getOffset(System.currentTimeMillis())/1000;
			int offset = timezone_offset - fromTimezoneS;
			int hours = offset/3600;

			// set the timezone into procedure so the times will be displayed correctly
			String localTimeZone = tz.getDisplayName(dst, TimeZone.SHORT);
			timezone = localTimeZone;
			// The stored offset becomes the device's, so a later conversion must use it as its
			// source offset.
			timezoneS = timezone_offset;

			if(!theTimes.isEmpty()) {
				for(int x = 0; x < theTimes.size(); x ++) {
					// A non-numeric entry makes parseInt throw NumberFormatException, and
					// treatmentTimes is then left unchanged.
					int time = Integer.parseInt(theTimes.get(x));
					time += hours;
					theTimes.set(x, String.valueOf(time));
				}
			}
			treatmentTimes = TextUtils.join(":", theTimes);
		}
	}

	/**
	 * Does the same conversion as setTreatmentTimesFromString but writes the shifted values back
	 * into the caller's list, so the caller sees them too. An empty list stores "".
	 */
	public void setTreatmentTimesFromArray(ArrayList<String> newTimes, int fromTimeZoneS) {
		GregorianCalendar cal = new GregorianCalendar();
		TimeZone tz = cal.getTimeZone();
		int timezone_offset = tz.getOffset(System.currentTimeMillis())/1000;
		int offset = timezone_offset - fromTimeZoneS;
		int hours = offset/3600;

		// set the timezone into procedure so the times will be displayed correctly
		boolean dst = tz.inDaylightTime(new Date());
		Locale locale = Locale.getDefault();
		String localTimeZone = tz.getDisplayName(dst, TimeZone.SHORT, locale);
		setTimezone(localTimeZone);
		setTimezoneS(timezone_offset);

		if(!newTimes.isEmpty()) {
			for(int x = 0; x < newTimes.size(); x ++) {
				int time = Integer.parseInt(newTimes.get(x));
				time += hours;
				newTimes.set(x, String.valueOf(time));
			}
		}

		treatmentTimes = TextUtils.join(":", newTimes);
	}

	/**
	 * Returns a new mutable list each time, so changes to it do not reach treatmentTimes.
	 */
	public ArrayList<String> getTreatmentTimesArray() {
		if (treatmentTimes == null || treatmentTimes.isEmpty()) {
			return new ArrayList<>();
		} else {
			return new ArrayList<String>(Arrays.asList(treatmentTimes.split(":")));
		}
	}

	/**
	 * Parsing into integers is left to FrequencyHandler. Unset times give an empty array without
	 * calling it.
	 */
	public int[] getListOfTreatmentTimes() {
		if(treatmentTimes == null || treatmentTimes.isEmpty()) {
			return new int[0];
		} else {
			return FrequencyHandler.getTreatmentTimesFromString(treatmentTimesAsString());
		}
	}

	public String getHorseHisaId() {
		return horseHisaId == null ? "" : horseHisaId;
	}

	public void setHorseHisaId(String horseHisaId) {
		this.horseHisaId = horseHisaId;
	}

	public String getVetHisaId() {
		return vetHisaId == null ? "" : vetHisaId;
	}

	public void setVetHisaId(String vetHisaId) {
		this.vetHisaId = vetHisaId;
	}

	public long getHisaSentTS() {
		return hisaSentTS;
	}

	public void setHisaSentTS(long hisaSentTS) {
		this.hisaSentTS = hisaSentTS;
	}

	public String getVet() {
		return vet == null ? "" : vet;
	}
	public void setVet(String vet) {
		this.vet = vet;
	}
	public long getUpdated() {
		return updated;
	}
	/**
	 * The Long argument is unboxed into a primitive, so null throws NullPointerException.
	 */
	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	public Long getStoppedTS() {
		// Null is reported as 0, the same value isStopped treats as not stopped.
		return stoppedTS == null ? 0L : stoppedTS;
	}

	/**
	 * Passing 0 marks the procedure as running again.
	 */
	public void setStoppedTS(long stopped) {
		stoppedTS = stopped;
	}

	public String getUser() {
		return user == null ? "" : user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getTimezone() {
		return timezone == null ? "" : timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getTimezoneS() {
		return timezoneS;
	}

	public void setTimezoneS(int timezoneS) {
		this.timezoneS = timezoneS;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public boolean isVetList() {
		return vetList;
	}

	public void setVetList(boolean vetList) {
		this.vetList = vetList;
	}

	public boolean isFarrierList() {
		return farrierList;
	}

	public void setFarrierList(boolean farrierList) {
		this.farrierList = farrierList;
	}

	public boolean isStaffList() {
		return staffList;
	}

	public void setStaffList(boolean staffList) {
		this.staffList = staffList;
	}

	public boolean isDentistList() {
		return dentistList;
	}

	public void setDentistList(boolean dentistList) {
		this.dentistList = dentistList;
	}

	public String getNotesToAdd() {
		return notesToAdd == null ? "" : notesToAdd;
	}

	public int getNumberXrayPlates() {
		return numberXrayPlates;
	}

	public void setNumberXrayPlates(int numberXrayPlates) {
		this.numberXrayPlates = numberXrayPlates;
	}

	public int getProcedureIndex() {
		return procedureIndex;
	}

	public void setProcedureIndex(int i) {
		procedureIndex = i;
	}

	public void setNotesToAdd(String notesToAdd) {
		this.notesToAdd = notesToAdd;
	}

	public String noteString() {
		return "";
	}

	public long getEarliestNextTreatment() {
		return earliestNextTreatment;
	}

	public void setEarliestNextTreatment(long earliestNextTreatment) {
		this.earliestNextTreatment = earliestNextTreatment;
	}

	public boolean isOnlyLastTreatmentMissed() {
		return isOnlyLastTreatmentMissed;
	}

	public void setIsOnlyLastTreatmentMissed(boolean isOnlyLastTreatmentMissed) {
		this.isOnlyLastTreatmentMissed = isOnlyLastTreatmentMissed;
	}

	/**
	 * Traced cases: "ONCE" gives 0, "" gives 0, and "12" gives 12. A value like "x3d" drops its
	 * first and last characters, parses "3" and multiplies by 24, giving 72; "x8h" gives 8. If the
	 * middle is not a number, including single-character values where substring throws, the result
	 * is 0.
	 */
	public int frequencyInHours() {

		int length = getFrequency().length();

		// if the frequency is 'once' return 0
		if(getFrequency().compareToIgnoreCase("once") == 0) {
			return 0;
		}
		if(length == 0) {
			return 0;
		// if entry is just a number - treat as number of hours
		} else if(TextUtils.isDigitsOnly(getFrequency())) {
			return Integer.parseInt(getFrequency());
		} else {
			int hours;
			try {
				hours = Integer.parseInt(getFrequency().substring(1, length - 1));
			} catch(Exception e) {
				hours = 0;
			}
			if(getFrequency().charAt(length - 1) == 'd') {
				hours = hours * 24;   // frequency is indicated in days so convert to hours
			}
			return hours;
		}
	}

	public boolean isStopped() {
		if(stoppedTS == null) {
			return false;
		} else if (stoppedTS != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The 7-day test runs before the 365-day test, so 364 days reads as 52 weeks while 365 reads
	 * as one year and 730 as two years. 14 gives two weeks, 10 uses the days string, and 1 gives
	 * one day. A repeatDays of 0 passes the 7-day test and yields the one-week text.
	 */
	public String repeatIntervalAsString() {
		String value;
		String result;
		if(repeat == PROC_REPEAT_NONE) {
			return "";
		} if(repeatDays % 7 == 0) {
			if(repeatDays/7 > 1) {
				value = String.format(Locale.getDefault(), EquiTrace.getContext().getString(R.string.num_weeks), repeatDays/7);
			} else {
				value = EquiTrace.getContext().getString(R.string.one_week);
			}
		} else if(repeatDays % 365 == 0) {
			if(repeatDays/365 > 1) {
				value = String.format(Locale.getDefault(), EquiTrace.getContext().getString(R.string.num_years), repeatDays/365);
			} else {
				value = EquiTrace.getContext().getString(R.string.one_year);
			}
		} else if(repeatDays > 1) {
			value = String.format(Locale.getDefault(), EquiTrace.getContext().getString(R.string.num_days), String.valueOf(repeatDays));
		} else {
			value = EquiTrace.getContext().getString(R.string.one_day);
		}

		// Any non-zero repeat other than ONCE gets the "every" wording.
		if(repeat == PROC_REPEAT_ONCE) {
			result = String.format(Locale.getDefault(), EquiTrace.getContext().getString(R.string.repeat_in_interval), value);
		} else {
			result = String.format(Locale.getDefault(), EquiTrace.getContext().getString(R.string.repeat_every_interval), value);
		}
		return result;
	}

	// implementation for updating repeating procedures
	public void updateForNextRepeat(boolean doSync) {
		if(repeat == Procedure.PROC_REPEAT_ONCE || repeat == Procedure.PROC_REPEAT_EVERY) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(startDate * 1000);

			// A 365-day interval adds a calendar year, so the date stays the same across leap
			// years.
			if(repeatDays == 365) {
				cal.add(Calendar.YEAR, 1);
			} else {
				// Other intervals add elapsed seconds, so across a daylight-saving change the
				// local clock time of the next due moment shifts by an hour.
				int incSeconds = 86400 * repeatDays;
				cal.add(Calendar.SECOND, incSeconds);
			}

			startDate = cal.getTimeInMillis() / 1000L;
			if(repeat == Procedure.PROC_REPEAT_ONCE) {
				// Resetting to NONE makes a later call do nothing, so a ONCE procedure advances a
				// single time.
				repeat = Procedure.PROC_REPEAT_NONE;
			}
			if(doSync) {
				ProcedureDB.getInstance().updatePendingProcedure(this, false);
				ProcedureDB.getInstance().syncRecords(null);
			}
		}
	}

	/**
	 * The window runs from the start of the day three days ago (86400 * 3000 ms is three days) up
	 * to one second before today's start. Example: on the 10th, start dates from the start of the
	 * 7th up to just before midnight at the end of the 9th qualify. The name is matched against
	 * localized strings, ignoring case. A match is only written to the pending store, with no
	 * sync, and true reports that it moved.
	 */
	public boolean updateIfMissedYesterday() {
		Date d = TimeUtils.startOfDay(System.currentTimeMillis() - (86400 * 3000));
		long missedThreshold = d.getTime()/1000;
		d = TimeUtils.startOfDay(System.currentTimeMillis());
		long yesterdayMorning = (d.getTime()/1000) - 1;

		// only farriery and dental procedures are moved on by a day
		boolean proceed = false;
		if(getName().equalsIgnoreCase(EquiTrace.getContext().getString(R.string.farriery))) {
			proceed = true;
		} else if(getName().equalsIgnoreCase(EquiTrace.getContext().getString(R.string.dental))) {
			proceed = true;
		}

		if(proceed && getStartDate() >= missedThreshold && getStartDate() < yesterdayMorning) {
			Long newStartDate = TimeUtils.addTime(getStartDate() * 1000, 1, 0, 0);
			setStartDate(newStartDate / 1000);
			ProcedureDB.getInstance().updatePendingProcedure(this, false);
			return true;
		}
		return false;
	}

	public String treatmentTimesAsString() {
		if(treatmentTimes == null) {
			return "";
		}
		return String.join(":", treatmentTimes);
	}

	/**
	 * Converts seconds to milliseconds for the formatter.
	 */
	public String lastGivenDateString(DateTimeUtils dateTimeUtils) {
		return dateTimeUtils.formatDateTime(lastGivenTS * 1000);
	}

	/**
	 * A future start is shown as is. A past start with a zero frequency is first advanced, with a
	 * DB write and sync, by a single interval, so the result can still be in the past, for example
	 * when repeat is NONE and nothing changes. A non-zero frequency gives "".
	 */
	public String dueNextDateString(DateTimeUtils dateTimeUtils) {
		if(getStartDate() > new Date().getTime()/1000) {
			return dateTimeUtils.formatShortDate(getStartDate() * 1000);
		} else if(frequencyInHours() == 0) {
			this.updateForNextRepeat(true);
			return dateTimeUtils.formatShortDate(getStartDate() * 1000);
		} else {
			return "";
		}
	}

	/**
	 * Same rules as dueNextDateString with the full date and time, but the advance and its DB sync
	 * happen only when getNextIfOld is true.
	 */
	public String dueNextDateAndTimeString(DateTimeUtils dateTimeUtils, boolean getNextIfOld) {
		if(getStartDate() > new Date().getTime()/1000) {
			return dateTimeUtils.formatFullDateTime(getStartDate() * 1000);
		} else if(frequencyInHours() == 0) {
			if(getNextIfOld) updateForNextRepeat(true);
			return dateTimeUtils.formatFullDateTime(getStartDate() * 1000);
		} else {
			return "";
		}
	}

	/**
	 * NONE ends half a day after start, and ONCE ends repeatDays days after start. Any other
	 * repeat adds 315360000 seconds, which is 3650 days, per repeat day; for 30 days that is about
	 * 300 years past start.
	 */
	public Date endsAtDate() {
		long endsAt = startDate;
		if(repeat == PROC_REPEAT_NONE) {
			endsAt += (86400/2);
		} else if(repeat == PROC_REPEAT_ONCE) {
			endsAt += (86400L * repeatDays);
		} else {
			endsAt += (315360000L * repeatDays);
		}
		return new Date(endsAt * 1000);
	}

	public void setLists(boolean vet, boolean farrier, boolean dentist,boolean staff) {
		vetList = vet;
		farrierList = farrier;
		dentistList = dentist;
		staffList = staff;
	}

	/**
	 * Builds text like "Xray: LF|RF; clear". Trace: "Xray:" plus " LF|RF", then the result sees
	 * last char 'F', so ";" and " clear" are added. The result and vet parts add a separator only
	 * when the trimmed text does not already end in ';' or ':'. procedureIndex chooses the role
	 * label in front of the vet name.
	 */
	public Note createNote(String microchip, String user) {
		StringBuilder noteText = new StringBuilder(String.format(Locale.getDefault(), "%s:", name));
		if(!getCondition().isEmpty()) {
			noteText.append(" ");
			noteText.append(getCondition());
			noteText.append(";");
		}
		if(!getJointsString().isEmpty()) {
			noteText.append(" ");
			noteText.append(getJointsString());
		}
		if(!getStructure().isEmpty()) {
			noteText.append(" ");
			noteText.append(getStructure());
		}
		if(!getResult().isEmpty()) {
			char lastChar = noteText.toString().trim().charAt(noteText.toString().trim().length() - 1);
			if(lastChar != ';' && lastChar != ':') {
				noteText.append(";");
			}
			noteText.append(" ");
			noteText.append(getResult());
		}
		if(getNumberXrayPlates() > 0) {
			noteText.append(" ");
			noteText.append(EquiTrace.getContext().getString(R.string.x_plates, getNumberXrayPlates()));
		}
		if(!getVet().isEmpty()) {
			char lastChar = noteText.toString().trim().charAt(noteText.toString().trim().length() - 1);
			if(lastChar != ';' && lastChar != ':') {
				noteText.append("; ");
			}
			// procedure index 1 is farriery, 2 is dental
			if(procedureIndex == 1) {
				noteText.append(EquiTrace.getContext().getString(R.string.farrier));
				noteText.append(": ");
				noteText.append(getVet());
			} else if(procedureIndex == 2) {
				noteText.append(EquiTrace.getContext().getString(R.string.dentist));
				noteText.append(": ");
				noteText.append(getVet());
			} else {
				noteText.append(EquiTrace.getContext().getString(R.string.vet));
				noteText.append(": ");
				noteText.append(getVet());
			}
		}

		// The Note is dated by the last given time. toIntExact throws ArithmeticException once the
		// current seconds value exceeds the int range.
		return new Note(microchip, noteText.toString(), user, getLastGiven(), false, -1, 0, "",
				0, Math.toIntExact(new Date().getTime() / 1000), NoteCategory.STANDARD_NOTE);
	}

	/**
	 * Example: microchip "A1" and ts 5 give "A1-5".
	 */
	public static String key(String microchip, long ts) {
		return String.format("%s-%d", microchip, ts);
	}

	/**
	 * Nullable user, name, notes and the HISA and detail strings are written as "". Android's
	 * JSONObject.put with a null Object value removes the key, so a null startDate, lastGivenTS,
	 * timezone or vet leaves that key out. Any JSONException is swallowed, and the keys written up
	 * to that point are kept.
	 */
	public String toString(String farmName) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("microchip", getMicrochip());
			jsonObject.put("repeat", repeat);
			jsonObject.put("startTS", startDate);
			jsonObject.put("duration", repeatDays);
			jsonObject.put("ts", getTs());
			jsonObject.put("user", user == null ? "" : user);
			jsonObject.put("name", name == null ? "" : name);
			jsonObject.put("lastGivenTS", lastGivenTS);
			jsonObject.put("updated", updated);
			jsonObject.put("farm", farmName);
			jsonObject.put("stoppedTS", getStoppedTS());
			jsonObject.put("timezone", timezone);
			jsonObject.put("timezoneS", timezoneS);
			jsonObject.put("notes", notesToAdd == null ? "" : notesToAdd);
			jsonObject.put("vet", vet);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			jsonObject.put("vetList", vetList);
			jsonObject.put("farrierList", farrierList);
			jsonObject.put("dentistList", dentistList);
			jsonObject.put("staffList", staffList);
			jsonObject.put("horseHisaId", horseHisaId == null ? "" : horseHisaId);
			jsonObject.put("vetHisaId", vetHisaId == null ? "" : vetHisaId);
			jsonObject.put("result", result == null ? "" : result);
			jsonObject.put("condition", condition == null ? "" : condition);
			jsonObject.put("structure", structure == null ? "" : structure);

		} catch (JSONException e) {
		}
		return SafeStringUtils.serverSafeString(jsonObject.toString());
	}

	/**
	 * Multiplying by 10000 leaves four low decimal digits free; ts 123 gives 1230000.
	 */
	public long uniqueKey() {
		return getTs() * 10000;
	}

	public long getTreatmentId() {
		return ts;
	}

	/**
	 * Must be called before getInvoiceRef returns anything other than "".
	 */
	public void setupInvoiceRef() {
		String ref;

		ref = HfmUtils.invoiceRefForProcedure(this);
		invoiceRef = ref;
	}

	public String getInvoiceRef(){
		return invoiceRef == null ? "" : invoiceRef;
	}
}
