/*
 * Holds one medication's data, loaded from a database row, and computes its withdrawal times in
 * hours for a horse under a chosen rule set and optional state. setDrugFromCursor fills the fixed
 * fields and builds drugAttributesByRuleState, so it must run before any rule lookup; until then
 * getDrugAttributes returns null for every key. regulatoryWithdrawal is the main entry point: it
 * combines getStandardWithdrawalDays, getWithdrawalDays and getBestGuessWithdrawalDays. These
 * consult HorseDrugDB for earlier doses, NSAID overlap and HISA stacking, then scale for repeat
 * doses, joints and the fetlock rule. Custom drugs round-trip through a Base64 JSON string.
 */
package com.melromex.equitrace;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Drug  implements Cloneable {
	private int id;
	private String drugName;
	/**
	 * Read from column 4; the getBestGuessWithdrawalDays overload without an amount passes it as
	 * the administered amount.
	 */
	private Double dose;

	/**
	 * Holds one of the DRUG, WORMER, VACCINE, JOINT or SEDATIVE codes declared at the end of the
	 * class; a drug has one type at a time, so each setAs method replaces the previous one.
	 */
	private int type;
	private String tradeNames;
	private String doseUnits;
	/**
	 * Copied from dose1 only in setDrugFromCursor, and only when column 6 held a number; setDose1
	 * and decodeAsCustomDrug change dose1 without touching this value.
	 */
	private double Amount;
	private String drug;
	/**
	 * dose1 to dose3 stay null when their text column is empty; getDose1 reports null as 0.0,
	 * while getDose2 and getDose3 return null as is.
	 */
	private Double dose1;
	private String route1;
	private Double dose2;
	private String route2;
	private Double dose3;
	private String route3;

	private String batch;
	private String expiry;

	/**
	 * Kept as text, either a plain number of hours or a form such as q12h or q2d, which
	 * frequencyString produces and frequencyInHours reads back.
	 */
	private String frequency1;
	private String frequency2;
	private String frequency3;
	private String competitionString;

	/**
	 * Per-rule status codes from columns 24 to 31, with USEF_Exceptions from column 16. isBanned
	 * treats 1 as banned for FEI, HISA, EHSLC and AQHA; isControlledMedication tests 2 and
	 * isLimitOfDetection tests 4 for FEI, HISA and EHSLC. USEF itself is returned as the standard
	 * USEF withdrawal, and USEF_Exceptions 3 selects the under-2 handling.
	 */
	private int USEF_Exceptions, USEF, FEI,EHSLC,HISA,RA,USTA,AQHA, NEMAC;
	/**
	 * Dose-count limits for the AQHA and USEF NSAID case in getWithdrawalDays: at or below this
	 * many doses, with no other NSAID and no overdose, the fixed time is nsaid1.
	 */
	private int AQHA_NSAID3, USEF_NSAID3;
	/**
	 * When set, the standard EHSLC time becomes 720 for horses aged 4 or more and -1 below that,
	 * and isBannedOsphos3yrs reports a ban for younger horses.
	 */
	private boolean EHSLC_osphos;
	private boolean USEF_GR411;
	/**
	 * Multiplier applied by applyJointsFactorAdjustment when a listed joint matches;
	 * setAsIntraArticular resets it to 1.
	 */
	private double jointFactor;
	/**
	 * Only the value 1 lets doesCARuleApply match fetlock joints under HISA.
	 */
	private int HISA_Fetlock;
	private int HISA_Stacking;
	private int HISA_Stacking_1_Detection, HISA_Stacking_1_Withdrawal;
	private int HISA_Stacking_2_Detection, HISA_Stacking_2_Withdrawal;

	/**
	 * Used only by adjustForIncreasedDose; zero or less leaves the withdrawal unchanged.
	 */
	private double increased_dose_factor;
	/**
	 * Values at or below 0.00001 count as zero, which turns off cumulative-dose scaling and makes
	 * the NSAID repeat factor 1.
	 */
	private double multiple_dose_factor;

	/**
	 * When positive, replaces EHSLC_withdrawal as the standard EHSLC time and makes
	 * regulatoryWithdrawal raise the dose-adjusted time to at least EHSLC_withdrawal.
	 */
	private int EHSLC_Calculation;
	private String EHSLC_Extra_Text;
	private String EHSLC_Detection_Info;
	/**
	 * The *_Detection_text codes pick a label in hisaDetectionText and hisaDetectionTimeText;
	 * codes outside 1 to 5 give empty text.
	 */
	private int EHSLC_Detection_text, EHSLC_Detection_time,EHSLC_withdrawal;
	private String FEI_Detection_Info;
	private String FEI_Extra_Text;
	private String FEI_Special;
	private int FEI_Detection_text, FEI_Detection_time,FEI_withdrawal;
	/**
	 * Plays the same role for HISA as EHSLC_Calculation does for EHSLC, against HISA_withdrawal.
	 */
	private int HISA_Calculation;
	private String HISA_Detection_Info;
	private String HISA_Extra_Text;
	private int HISA_Detection_text, HISA_Detection_time,HISA_withdrawal;

	private String customRoute;
	/**
	 * Overrides the standard time for EHSLC, HISA and FEI when positive, is the standard time for
	 * rules without their own branch, and is returned directly by getWithdrawalDays for id 1.
	 */
	private int customWithdrawalHours;

	public int getId() {
		return id;
	}

	public String getTradeNames() {
		return tradeNames;
	}


	public String getRoute1() {
		return route1;
	}

	public void setRoute1(String newRoute) {
		route1 = newRoute;
	}

	public String getRoute2() {
		return route2;
	}

	public String getRoute3() {
		return route3;
	}

	public String getFrequency1() {
		return frequency1;
	}

	public String getFrequency2() {
		return frequency2;
	}

	public String getFrequency3() {
		return frequency3;
	}


	/**
	 * Matched against the full joint string, prefix included; a match under USEF or AQHA with
	 * special code 5 sets withdrawal to 28 * 24 hours.
	 */
	private Set<String> jointsWith28DaysWithdrawal = new HashSet<String>(
			Arrays.asList("HS:Left Sacro-Iliac", "HS:Right Sacro-Iliac"));
	/**
	 * Matched after dropping the first three characters of each joint, so entries here carry no
	 * prefix; a match multiplies withdrawal by jointFactor for rules other than AQHA, USEF and
	 * STD.
	 */
	private Set<String> jointsWithWithdrawal = new HashSet<String>(
			Arrays.asList("Navicular", "Navicular", "Tarso- metatarsal", "Distal Intertarsal", "Tibio- Tarsal", "Femoro- patellar", "Lateral femorotibial", "Medial femorotibial","Cervical Vertebrae" ,"Thoracic Articular Facet Joints","Thoracic Interspinous Spaces","Lumbar Articular Facet Joints","Lumbar Interspinous Spaces" ,"Left Sacro-Iliac","Right Sacro-Iliac"));
	/**
	 * Matched against full joint strings, prefix included, by doesCARuleApply.
	 */
	private Set<String> jointsForCARule = new HashSet<String>(
			Arrays.asList("LF:Fetlock", "RF:Fetlock", "LH:Fetlock", "RH:Fetlock"));


	/**
	 * Keyed by the lowercase rule name, or by state code and rule name joined with an underscore,
	 * as derived from column names in setDrugFromCursor.
	 */
	private Map<String, DrugAttributes> drugAttributesByRuleState = new HashMap<String, DrugAttributes>();

	// converts a frequency in hours to "q<n>d" when it is a whole number of days above 24,
	// otherwise to "q<n>h"; non-numeric frequencies are returned unchanged
	public static String frequencyString(String freq) {

		// The length check keeps an empty string away from parseInt. Examples: 48 gives q2d, 24
		// gives q24h because only multiples above 24 become days, and 36 gives q36h.
		if (TextUtils.isDigitsOnly(freq) && freq.length() > 0) {
			int hours = Integer.parseInt(freq);
			String result;
			if (hours > 24 && hours%24==0) {
				int days = hours / 24;
				result = String.format(Locale.getDefault(),"q%dd",days);
			}  else
				result = String.format(Locale.getDefault(),"q%dh", hours);
			return result;
		} else
			return freq;
	}

	public String getFrequency1String() {
		return Drug.frequencyString(frequency1);
	}

	public String getFrequency2String() {
		if (frequency2 == null) return "";
		return Drug.frequencyString(frequency2);
	}

	public String getFrequency3String() {
		if (frequency3 == null) return "";
		return Drug.frequencyString(frequency3);
	}

	public int getUSEF_Exceptions() {
		return USEF_Exceptions;
	}

	private String getStateCode(UsState state) {
		if (state == null) {
			return null;
		} else {
			return state.getCode();
		}
	}

	public int getType() {
		return type;
	}

	public String getBatch() {
		return batch;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setBatch(String batch) {
		this.batch = batch;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public void setCustomWithdrawalHours(int customWithdrawalHours) {
		this.customWithdrawalHours = customWithdrawalHours;
	}

	public int getCustomWithdrawalHours() {
		return customWithdrawalHours;
	}

	public double getDose(UsState state, Rule rule) {
		return getDose(getStateCode(state), rule.name());
	}

	/**
	 * Returns the table dose for the rule, or 0 when the rule name is null or there is no entry
	 * for it.
	 */
	public double getDose(String stateCode, String ruleName) {
		if (ruleName == null) {
			return 0;
		}
		DrugAttributes drugAttributes = getDrugAttributes(stateCode, ruleName);
		return (drugAttributes != null ? drugAttributes.dose : 0);
	}

	public void setDoseUnits(String doseUnits) {
		this.doseUnits = doseUnits;
	}

	/**
	 * Passes regulatory as true, so the administered amount feeds the dose-adjusted calculation as
	 * well as the best guess.
	 */
	public WithdrawalResult regulatoryWithdrawal(int currNumDoses, HorsePendingAdminDrug hd, Horse h, Rule rule, UsState state, boolean bestGuess)
	{	return regulatoryWithdrawal(currNumDoses,hd,h,rule,state,bestGuess,true);
	}

	/**
	 * Returns the override when the pending administration has one; otherwise it chooses among the
	 * standard time, the dose-adjusted time and the best-guess time. The flag is set false when
	 * the override is used, when the standard time beats a positive best guess, or when neither
	 * best-guess path applies.
	 */
	public WithdrawalResult regulatoryWithdrawal(int currNumDoses, HorsePendingAdminDrug hd, Horse h, Rule rule, UsState state, boolean bestGuess, boolean regulatory)
	{	int cornersWithdrawal = 0;
		boolean isBestGuess = true;
 		String joints[] = hd.getJoints();
		// A positive override short-circuits every calculation, so doses, rule, state and joints
		// are ignored.
		if (hd.getOverrideWithdrawal() > 0)
		{	cornersWithdrawal = hd.getOverrideWithdrawal();
			isBestGuess = false;
		}
		else {
			// Zero or negative dose counts are treated as one dose, which keeps the (currNumDoses
			// - 1) time offsets in the callees from going negative.
			if (currNumDoses < 1) currNumDoses = 1;
			// The horse's age matters here for the USEF under-2 case and the EHSLC osphos case.
			int standardCornersWithdrawal = getStandardWithdrawalDays( rule,  state, h.getAge());
			// With regulatory false the amount passed on is 0, while the best-guess call below
			// always uses hd.getAmount(); the bestGuess flag becomes the callees' regulatory
			// argument, which decides whether future planned doses are added.
			cornersWithdrawal = getWithdrawalDays((regulatory) ? hd.getAmount() : 0, h, rule, state, currNumDoses, joints, bestGuess, hd.frequencyInHours());
			int bestGuessCornersWithdrawalDays = getBestGuessWithdrawalDays(hd.getAmount(), h, rule, state,
					currNumDoses, joints, bestGuess, hd.frequencyInHours());
			// For HISA and EHSLC with a positive Calculation field, the dose-adjusted time is
			// raised to the rule's withdrawal field unless the pending administration carries its
			// own withdrawal hours. Example: EHSLC_withdrawal 72 and a computed 48 give 72.
			if (rule == Rule.HISA || rule == Rule.EHSLC) {
				String stateCode = state != null ? state.getCode() : null;
				DrugAttributes drugAttributes = getDrugAttributes(stateCode, rule.toString());
				int calculation = rule == Rule.HISA ? getHISA_Calculation() : getEHSLC_Calculation();
				int stdCornersWithdrawal = rule == Rule.HISA ? getHISA_withdrawal() : getEHSLC_withdrawal();
				if (hd.getWithdrawalHours() <= 0 && calculation > 0 && cornersWithdrawal < stdCornersWithdrawal) {
					cornersWithdrawal = stdCornersWithdrawal;
				}
			}
			// When standard and best guess are both positive, the larger wins and the
			// dose-adjusted value above is discarded, with ties going to the standard time.
			// Example: standard 48 and best guess 72 give 72 flagged as best guess; best guess 36
			// gives 48, not flagged.
			if (standardCornersWithdrawal > 0 && bestGuessCornersWithdrawalDays > 0)
			{	if (bestGuessCornersWithdrawalDays > standardCornersWithdrawal) {
					cornersWithdrawal = bestGuessCornersWithdrawalDays;
				} else {
					cornersWithdrawal = standardCornersWithdrawal;
					isBestGuess = false;
				}
			}
			else if ((cornersWithdrawal == 0) && (rule != Rule.CUSTOM))
			{	cornersWithdrawal = bestGuessCornersWithdrawalDays;
			}
			else
			{	isBestGuess = false;
			}

			// Standard times of exactly 12, 15, 24 or 48 act as a minimum for the final value;
			// other standard values set no minimum.
			if ((standardCornersWithdrawal == 12 || standardCornersWithdrawal == 15 || standardCornersWithdrawal == 24 || standardCornersWithdrawal == 48) && cornersWithdrawal < standardCornersWithdrawal) {
				cornersWithdrawal = standardCornersWithdrawal;
			}
		}
		return new WithdrawalResult(cornersWithdrawal, isBestGuess);
	}

	public int getEHSLC_Calculation() {
		return EHSLC_Calculation;
	}

	public void setEHSLC_Calculation(int EHSLC_Calculation) {
		this.EHSLC_Calculation = EHSLC_Calculation;
	}

	public String getEHSLC_Extra_Text() {
		return EHSLC_Extra_Text;
	}

	public void setEHSLC_Extra_Text(String EHSLC_Extra_Text) {
		this.EHSLC_Extra_Text = EHSLC_Extra_Text;
	}

	public String getEHSLC_Detection_Info() {
		return EHSLC_Detection_Info;
	}

	public void setEHSLC_Detection_Info(String EHSLC_Detection_Info) {
		this.EHSLC_Detection_Info = EHSLC_Detection_Info;
	}

	public int getEHSLC_Detection_text() {
		return EHSLC_Detection_text;
	}

	public void setEHSLC_Detection_text(int EHSLC_Detection_text) {
		this.EHSLC_Detection_text = EHSLC_Detection_text;
	}

	public int getEHSLC_Detection_time() {
		return EHSLC_Detection_time;
	}

	public void setEHSLC_Detection_time(int EHSLC_Detection_time) {
		this.EHSLC_Detection_time = EHSLC_Detection_time;
	}

	public int getEHSLC_withdrawal() {
		return EHSLC_withdrawal;
	}

	public void setEHSLC_withdrawal(int EHSLC_withdrawal) {
		this.EHSLC_withdrawal = EHSLC_withdrawal;
	}

	public String getFEI_Detection_Info() {
		return FEI_Detection_Info;
	}

	public void setFEI_Detection_Info(String FEI_Detection_Info) {
		this.FEI_Detection_Info = FEI_Detection_Info;
	}

	public String getFEI_Extra_Text() {
		return FEI_Extra_Text;
	}

	public void setFEI_Extra_Text(String FEI_Extra_Text) {
		this.FEI_Extra_Text = FEI_Extra_Text;
	}

	public String getFEI_Special() {
		return FEI_Special;
	}

	public void setFEI_Special(String FEI_Special) {
		this.FEI_Special = FEI_Special;
	}

	public int getFEI_Detection_text() {
		return FEI_Detection_text;
	}

	public void setFEI_Detection_text(int FEI_Detection_text) {
		this.FEI_Detection_text = FEI_Detection_text;
	}

	public int getFEI_Detection_time() {
		return FEI_Detection_time;
	}

	public void setFEI_Detection_time(int FEI_Detection_time) {
		this.FEI_Detection_time = FEI_Detection_time;
	}

	public int getFEI_withdrawal() {
		return FEI_withdrawal;
	}

	public void setFEI_withdrawal(int FEI_withdrawal) {
		this.FEI_withdrawal = FEI_withdrawal;
	}

	public String getHISA_Detection_Info() {
		return HISA_Detection_Info;
	}

	public void setHISA_Detection_Info(String HISA_Detection_Info) {
		this.HISA_Detection_Info = HISA_Detection_Info;
	}

	public String getHISA_Extra_Text() {
		return HISA_Extra_Text;
	}

	public void setHISA_Extra_Text(String HISA_Extra_Text) {
		this.HISA_Extra_Text = HISA_Extra_Text;
	}

	public int getHISA_Calculation() {
		return HISA_Calculation;
	}

	public void setHISA_Calculation(int HISA_Calculation) {
		this.HISA_Calculation = HISA_Calculation;
	}

	public int getHISA_Detection_text() {
		return HISA_Detection_text;
	}

	public void setHISA_Detection_text(int HISA_Detection_text) {
		this.HISA_Detection_text = HISA_Detection_text;
	}

	public int getHISA_Detection_time() {
		return HISA_Detection_time;
	}

	public void setHISA_Detection_time(int HISA_Detection_time) {
		this.HISA_Detection_time = HISA_Detection_time;
	}

	public int getHISA_withdrawal() {
		return HISA_withdrawal;
	}

	public void setHISA_withdrawal(int HISA_withdrawal) {
		this.HISA_withdrawal = HISA_withdrawal;
	}

	public int getHISA_Stacking() {
		return HISA_Stacking;
	}

	public void setHISA_Stacking(int HISA_Stacking) {
		this.HISA_Stacking = HISA_Stacking;
	}

	public int getHISA_Stacking_1_Detection() {
		return HISA_Stacking_1_Detection;
	}

	public void setHISA_Stacking_1_Detection(int HISA_Stacking_1_Detection) {
		this.HISA_Stacking_1_Detection = HISA_Stacking_1_Detection;
	}

	public int getHISA_Stacking_1_Withdrawal() {
		return HISA_Stacking_1_Withdrawal;
	}

	public void setHISA_Stacking_1_Withdrawal(int HISA_Stacking_1_Withdrawal) {
		this.HISA_Stacking_1_Withdrawal = HISA_Stacking_1_Withdrawal;
	}

	public int getHISA_Stacking_2_Detection() {
		return HISA_Stacking_2_Detection;
	}

	public void setHISA_Stacking_2_Detection(int HISA_Stacking_2_Detection) {
		this.HISA_Stacking_2_Detection = HISA_Stacking_2_Detection;
	}

	public int getHISA_Stacking_2_Withdrawal() {
		return HISA_Stacking_2_Withdrawal;
	}

	public void setHISA_Stacking_2_Withdrawal(int HISA_Stacking_2_Withdrawal) {
		this.HISA_Stacking_2_Withdrawal = HISA_Stacking_2_Withdrawal;
	}

	public int getUSEF() {
		return USEF;
	}

	public void setUSEF(int USEF) {
		this.USEF = USEF;
	}

	public int getFEI() {
		return FEI;
	}

	public void setFEI(int FEI) {
		this.FEI = FEI;
	}

	public int getEHSLC() {
		return EHSLC;
	}

	public void setEHSLC(int EHSLC) {
		this.EHSLC = EHSLC;
	}

	public int getHISA() {
		return HISA;
	}

	public void setHISA(int HISA) {
		this.HISA = HISA;
	}

	public int getRA() {
		return RA;
	}

	public void setRA(int RA) {
		this.RA = RA;
	}

	public int getUSTA() {
		return USTA;
	}

	public void setUSTA(int USTA) {
		this.USTA = USTA;
	}

	public int getAQHA() {
		return AQHA;
	}

	public void setAQHA(int AQHA) {
		this.AQHA = AQHA;
	}

	public int getNEMAC() {
		return NEMAC;
	}

	public void setNEMAC(int NEMAC) {
		this.NEMAC = NEMAC;
	}

	public double getAmount() { return Amount; }

	/**
	 * Reads the table value only; the eight-argument overload does the dose-aware calculation.
	 */
	public int getWithdrawalDays(UsState state, Rule rule) {
		return getWithdrawalDays(getStateCode(state), rule.name());
	}

	public int getWithdrawalDays(String stateCode, String ruleName) {
		if (ruleName == null) {
			return 0;
		}

		DrugAttributes drugAttributes = getDrugAttributes(stateCode, ruleName);
		return (drugAttributes != null ? drugAttributes.withdrawalDays : 0);
	}

	public int getBestGuessWithdrawalDays(UsState state, Rule rule) {
		return getBestGuessWithdrawalDays(getStateCode(state), rule.name());
	}

	/**
	 * Table value only, with no dose, joint or fetlock adjustment.
	 */
	public int getBestGuessWithdrawalDays(String stateCode, String ruleName) {
		if (ruleName == null) {
			return 0;
		}

		DrugAttributes drugAttributes = getDrugAttributes(stateCode, ruleName);
		return (drugAttributes != null ? drugAttributes.bestGuessWithdrawalDays : 0);
	}

	public String getHtmlText(UsState state, Rule rule) {
		return getHtmlText(getStateCode(state), rule.name());
	}

	public String getHtmlText(String stateCode, String ruleName) {
		if (ruleName == null) {
			return "";
		}
		DrugAttributes drugAttributes = getDrugAttributes(stateCode, ruleName);
		return (drugAttributes != null ? drugAttributes.htmlText : "");
	}

	/**
	 * State codes take part only for QH, STD and TB, and for those a null state falls back to the
	 * plain rule key. Example: state code ab with rule QH looks up ab_qh, while other rules ignore
	 * the state. ruleName must not be null.
	 */
	public DrugAttributes getDrugAttributes(String stateCode, String ruleName) {
		if (stateCode != null && ruleRequiresState(ruleName)) {
			return drugAttributesByRuleState.get(String.format("%s_%s", stateCode.toLowerCase(), ruleName.toLowerCase()));
		} else {
			return drugAttributesByRuleState.get(ruleName.toLowerCase());
		}
	}

	/**
	 * Case-insensitive, so QH, qh and Qh all use state-specific keys.
	 */
	private boolean ruleRequiresState(String ruleName) {
		return (ruleName.equalsIgnoreCase("QH") ||
				ruleName.equalsIgnoreCase("STD") ||
				ruleName.equalsIgnoreCase("TB"));
	}

	public String getDrugName() {
		return drugName;
	}

	public Double getDose() {
		return dose;
	}

	public Double getDose1() {
		if (dose1 == null) return 0.0;
		return dose1;
	}

	public Double getDose2() {
		return dose2;
	}

	public Double getDose3() {
		return dose3;
	}

	public String getDoseUnits() {
		return doseUnits;
	}

	/**
	 * A drug counts as an NSAID for a rule when its entry has a positive nsaid2 value; a missing
	 * entry gives false.
	 */
	public boolean isNSAID(Rule rule, UsState s) {
		String code = null;
		if (s != null) {
			code = s.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, rule.toString());
		return drugAttributes != null && drugAttributes.nsaid2 > 0;
	}

	public int NSAID2(Rule rule, UsState s) {
		String code = null;
		if (s != null) {
			code = s.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, rule.toString());
		return drugAttributes == null ? 0 : drugAttributes.nsaid2;
	}

	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}

	/**
	 * Expects columns 0 to 55 in the fixed order read here, followed by zero or more groups of
	 * eight rule or state columns.
	 */
	public void setDrugFromCursor(Cursor cursor) {
		id = cursor.getInt(0);
		if (id == 394) {
			dose = new Double(0.0);
		}
		drugName = cursor.getString(1);
		type = cursor.getInt(2);
		tradeNames = cursor.getString(3);
		dose = cursor.getDouble(4);
		doseUnits = cursor.getString(5);
		String temp1 = cursor.getString(6);
		// Dose columns 6 to 8 hold text; an empty string leaves the field unchanged, and
		// Double.valueOf throws on other non-numeric text.
		if (!temp1.isEmpty()) dose1 = Double.valueOf(temp1);
		String temp2 = cursor.getString(7);
		if (!temp2.isEmpty()) dose2 = Double.valueOf(temp2);
		String temp3 = cursor.getString(8);
		if (!temp3.isEmpty()) dose3 = Double.valueOf(temp3);
		route1 = cursor.getString(9);
		route2 = cursor.getString(10);
		route3 = cursor.getString(11);
		frequency1 = cursor.getString(12);
		frequency2 = cursor.getString(13);
		frequency3 = cursor.getString(14);
		competitionString = cursor.getString(15);
		USEF_Exceptions = cursor.getInt(16);
		// Flag columns count as true only for the value 1.
		EHSLC_osphos = (cursor.getInt(17) == 1);
		USEF_GR411 = (cursor.getInt(18) == 1);
		jointFactor = cursor.getDouble(19);
		AQHA_NSAID3 = cursor.getInt(20);
		USEF_NSAID3 = cursor.getInt(21);
		increased_dose_factor = cursor.getDouble(22);
		multiple_dose_factor = cursor.getDouble(23);
		USEF = cursor.getInt(24);
		FEI = cursor.getInt(25);
		EHSLC = cursor.getInt(26);
		HISA = cursor.getInt(27);
		RA = cursor.getInt(28);
		USTA = cursor.getInt(29);
		AQHA = cursor.getInt(30);
		NEMAC = cursor.getInt(31);

		EHSLC_Calculation = cursor.getInt(32);
		EHSLC_Extra_Text = cursor.getString(33);
		EHSLC_Detection_Info = cursor.getString(34);
		EHSLC_Detection_text = cursor.getInt(35);
		EHSLC_Detection_time = cursor.getInt(36);
		EHSLC_withdrawal = cursor.getInt(37);

		FEI_Detection_Info = cursor.getString(38);
		FEI_Extra_Text = cursor.getString(39);
		FEI_Special = cursor.getString(40);
		FEI_Detection_text = cursor.getInt(41);
		FEI_Detection_time = cursor.getInt(42);
		FEI_withdrawal = cursor.getInt(43);

		HISA_Detection_Info = cursor.getString(44);
		HISA_Extra_Text = cursor.getString(45);
		HISA_Calculation =  cursor.getInt(46);
		HISA_Detection_text = cursor.getInt(47);
		HISA_Detection_time = cursor.getInt(48);
		HISA_withdrawal =  cursor.getInt(49);

		HISA_Fetlock = cursor.getInt(50);
		HISA_Stacking = cursor.getInt(51);
		HISA_Stacking_1_Detection =cursor.getInt(52);
		HISA_Stacking_1_Withdrawal =cursor.getInt(53);
		HISA_Stacking_2_Detection =cursor.getInt(54);
		HISA_Stacking_2_Withdrawal =cursor.getInt(55);

		if (dose1 != null) Amount = dose1;

		int columnIndex = 56;

		// remaining columns come in groups of 8 per rule/state
		while (columnIndex < cursor.getColumnCount()) {
			// The first column name of each group gives the map key, lowercased with _rules
			// removed, so a column named AB_QH_rules would give ab_qh, matching what
			// getDrugAttributes builds.
			String ruleStateKey = cursor.getColumnName(columnIndex).toLowerCase();
			ruleStateKey = ruleStateKey.replace("_rules", "");

			// Column order within a group is withdrawal days, dose, HTML text, best-guess days,
			// banned, special, nsaid1, nsaid2; the constructor takes them in a different order, so
			// keep each offset paired with its parameter.
			DrugAttributes drugAttributes = new DrugAttributes(
					cursor.getDouble(columnIndex + 1),
					cursor.getInt(columnIndex),
					cursor.getInt(columnIndex + 3),
					cursor.getString(columnIndex + 2),
					cursor.getInt(columnIndex + 4),
					cursor.getInt(columnIndex + 5),
					cursor.getInt(columnIndex + 6),
					cursor.getInt(columnIndex + 7));
			// A repeated key replaces the earlier group's entry.
			drugAttributesByRuleState.put(ruleStateKey, drugAttributes);
			columnIndex += 8;
		}
	}

	public void setAsDrug() {
		type = DRUG;
	}

	public void setAsSedative() {
		type = SEDATIVE;
	}

	public boolean isSedative() {
		return type == SEDATIVE;
	}

	public void setAsWormer() {
		type = WORMER;
	}

	public boolean isWormer() {
		return type == WORMER;
	}

	public void setAsVaccine() {
		type = VACCINE;
	}

	public boolean isVaccine() {
		return type == VACCINE;
	}

	/**
	 * Resetting jointFactor to 1 means a matching joint leaves the time unscaled apart from the
	 * rounding in applyJointsFactorAdjustment.
	 */
	public void setAsIntraArticular() {
		type = JOINT;
		jointFactor = 1;
	}

	public boolean isJointDrug() {
		return type == JOINT;
	}

	public boolean isUSEF_GR411() {
		return this.USEF_GR411;
	}

	/**
	 * Only AQHA entries are checked; banned code 2 is distinct from the 1 that isBanned tests.
	 */
	public boolean isAQHABanned2(Rule ruleChecked, UsState state) {
		if (ruleChecked != Rule.AQHA) return false;
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		return (drugAttributes.banned == 2);
	}

	public String getCustomRoute() {
		if (customRoute == null) {
			return "";
		} else {
			return customRoute;
		}
	}

	public void setCustomRoute(String customRoute) {
		this.customRoute = customRoute;
	}

	public void setDose1(Double dose1) {
		this.dose1 = dose1;
	}

	public void setFrequency1(String frequency1) {
		this.frequency1 = frequency1;
	}

	public void setFrequency2(String frequency2) {
		this.frequency2 = frequency2;
	}

	public void setFrequency3(String frequency3) {
		this.frequency3 = frequency3;
	}

	/**
	 * For FEI, HISA, EHSLC and AQHA the per-rule code field decides, but only when an entry
	 * exists; other rules use the entry's banned value. A missing entry gives false for every
	 * rule.
	 */
	public boolean isBanned(Rule ruleChecked, UsState state) {
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		if (drugAttributes != null) {
			if (ruleChecked == Rule.FEI) {
				return (getFEI() == 1);
			}
			if (ruleChecked == Rule.HISA) {
				return (getHISA() == 1);
			}
			if (ruleChecked == Rule.EHSLC) {
				return (getEHSLC() == 1);
			}
			if (ruleChecked == Rule.AQHA) {
				return (getAQHA() == 1);
			}
		}
		return (drugAttributes != null && drugAttributes.banned == 1);
	}

	/**
	 * True only when the rule's code field is 2, and only for FEI, HISA and EHSLC.
	 */
	public boolean isControlledMedication(Rule ruleChecked, UsState state) {
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		switch (ruleChecked) {
			case FEI:
				return(getFEI() == 2);
			case HISA:
				return(getHISA() == 2);
			case EHSLC:
				return(getEHSLC() == 2);
			default:
				return false;
		}
	}

	/**
	 * True only for code 4 under FEI, HISA or EHSLC.
	 */
	public boolean isLimitOfDetection(Rule ruleChecked, UsState state) {
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		switch (ruleChecked) {
			case FEI:
				return(getFEI() == 4);
			case HISA:
				return(getHISA() == 4);
			case EHSLC:
				return(getEHSLC() == 4);
			default:
				return false;
		}
	}

	/**
	 * True only for code 4 under FEI, HISA or EHSLC; other rules give false.
	 */
	public boolean isNotProhibited(Rule ruleChecked, UsState state) {
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		switch (ruleChecked) {
			case FEI:
				return(getFEI() == 4);
			case HISA:
				return(getHISA() == 4);
			case EHSLC:
				return(getEHSLC() == 4);
			default:
				return false;
		}
	}

	public String getCompetitionString() { return competitionString; }

	/**
	 * Horses aged 4 or more are never banned here. EHSLC bans younger horses when EHSLC_osphos is
	 * set; RA bans when special is 3 and age is below 3.5, so an RA horse aged 3.7 is not banned.
	 */
	public boolean isBannedOsphos3yrs(Rule ruleChecked, UsState state, double horseAge) {
		if (horseAge >= 4.0) {
			return false;
		}
		if (ruleChecked == Rule.EHSLC && EHSLC_osphos && (horseAge < 4.0)) {
			return true;
		}
		if (ruleChecked == Rule.RA) {
			String code = null;
			if (state != null) {
				code = state.getCode();
			}
			DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
			if (drugAttributes.special == 3 && (horseAge < 3.5)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the special code 3 ban to horses under 4 for STD, QH, NEMAC and TB; a missing entry
	 * means no ban.
	 */
	public boolean isBannedOsphos4yrs(Rule ruleChecked, UsState state, double horseAge) {
		if (horseAge >= 4.0) {
			return false;
		}
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		if (ruleChecked == Rule.STD || ruleChecked == Rule.QH || ruleChecked == Rule.NEMAC || ruleChecked == Rule.TB) {
			if (drugAttributes != null && drugAttributes.special == 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns hours mostly from per-rule fields rather than the map. USEF: 720 under age 2 with
	 * exception code 3, else the USEF field. EHSLC with osphos: 720 from age 4, else -1. EHSLC and
	 * HISA otherwise: the Calculation field if positive, else the withdrawal field, with positive
	 * customWithdrawalHours overriding. FEI: positive custom hours, else FEI_withdrawal. CUSTOM:
	 * the stored custom withdrawal for this id, or 0. Other rules return customWithdrawalHours.
	 */
	public int getStandardWithdrawalDays(Rule ruleChecked, UsState state, double horseAge) {
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		int defaultWithdrawal = customWithdrawalHours;

		if (ruleChecked == Rule.USEF) {
			if ((USEF_Exceptions == 3) && (horseAge < 2.0)) {
				return 720;
			} else {
				return getUSEF();
			}
		}

		if (ruleChecked == Rule.EHSLC ) {
			if (EHSLC_osphos) {
				if (horseAge >= 4.0) {
					return 720;
				}
				return -1;
			}
			if (EHSLC_Calculation > 0) {
				defaultWithdrawal = EHSLC_Calculation;
			} else {
				defaultWithdrawal = EHSLC_withdrawal;
			}
			if (customWithdrawalHours > 0)
				defaultWithdrawal =  customWithdrawalHours;
			return defaultWithdrawal;
		}

		if (ruleChecked == Rule.HISA) {
			if (HISA_Calculation > 0) {
				defaultWithdrawal = HISA_Calculation;
			} else {
				defaultWithdrawal = HISA_withdrawal;
			}
			if (customWithdrawalHours > 0)
				defaultWithdrawal =  customWithdrawalHours;
			return defaultWithdrawal;
		}

		if (ruleChecked == Rule.FEI) {
			if (customWithdrawalHours > 0)
				defaultWithdrawal =  customWithdrawalHours;
			else {
				defaultWithdrawal = getFEI_withdrawal();
			}
		}
		if (ruleChecked == Rule.CUSTOM) {
			// No stored custom record for this id gives 0.
			if (HorseDrugDB.getInstance().getCustomWithdrawalDrug(id) == null)
			{	defaultWithdrawal = 0;
			} else {
				defaultWithdrawal = HorseDrugDB.getInstance().getCustomWithdrawalDrug(id).getWithdrawal();
			}
		}
		return defaultWithdrawal;
	}

	/**
	 * FEI has no best-guess figure and always gives 0; other rules read bestGuessWithdrawalDays
	 * from their entry.
	 */
	public int getStandardBestGuessWithdrawalDays(Rule ruleChecked, UsState state) {
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		if (ruleChecked == Rule.FEI) return 0;
		return (drugAttributes != null ? drugAttributes.bestGuessWithdrawalDays : 0);
	}

	public int getBestGuessWithdrawalDays(Horse h, Rule ruleChecked, UsState state, int currNumDoses, String joints[], boolean regulatory, int frequency) {
		return getBestGuessWithdrawalDays(this.dose, h, ruleChecked, state, currNumDoses, joints, regulatory, frequency);
	}

	/**
	 * Starts from the table best-guess time and scales it by cumulative dose when
	 * multiple_dose_factor is set; it then applies the joint adjustment and, except under HISA,
	 * the 720 fetlock minimum.
	 */
	public int getBestGuessWithdrawalDays(double adminAmount, Horse h, Rule ruleChecked, UsState state, int currNumDoses, String joints[], boolean regulatory, int frequency) {
		int defaultWithdrawal = getStandardBestGuessWithdrawalDays(ruleChecked, state);
		double withdrawal = defaultWithdrawal;
		long time = System.currentTimeMillis() / 1000;
		float totalCalcDoses = 0;
		// time is the Unix second of the last planned dose: now plus (currNumDoses - 1) intervals
		// of frequency hours. Example: 3 doses every 12 hours put it 86400 seconds ahead.
		time += (long) (currNumDoses - 1) * frequency * 3600;
		if (multiple_dose_factor > 0.00001) {
			// HorseDrugDB gathers earlier doses over a window tied to defaultWithdrawal; with
			// regulatory set, the weighted share of later planned doses from totalFutureDoses is
			// added.
			totalCalcDoses = HorseDrugDB.getInstance().totalcalculatedDoseIncludingPrevious(h, id, (float) adminAmount, defaultWithdrawal, defaultWithdrawal / 24 + 1, time);
			if (regulatory) totalCalcDoses += totalFutureDoses(h, ruleChecked, state, currNumDoses, true, frequency, (float) adminAmount);
			double stdDose = getStandardDose(ruleChecked, state);
			double repeatDoses = totalCalcDoses - stdDose;
			// Each unit above the standard dose counts multiple_dose_factor times. Example:
			// default 48, standard dose 10, total 25 and factor 0.5 give effective 17.5 and
			// withdrawal 48 * 1.75 = 84.
			double effectiveDose = stdDose + multiple_dose_factor * (repeatDoses);
			withdrawal = defaultWithdrawal * (effectiveDose / stdDose);
		}
		// The cast drops fractions before the joint rounding.
		withdrawal = (int) applyJointsFactorAdjustment(h, ruleChecked, state, (int)withdrawal, joints);
		// Under HISA the best guess gets no fetlock minimum.
		if ((ruleChecked != Rule.HISA) && doesCARuleApply(ruleChecked, state, joints)) {
			if (withdrawal < 720) {
				withdrawal = 720;
			}
		}
		return (int) withdrawal;
	}

	/**
	 * Computes the dose-aware time. It returns custom hours for id 1, uses the NSAID rules built
	 * from nsaid1, nsaid2 and other NSAIDs in the horse, and otherwise scales the standard time by
	 * cumulative dose before the joint and fetlock adjustments.
	 */
	public int getWithdrawalDays(double adminAmount, Horse h, Rule ruleChecked, UsState state, int currNumDoses, String [] joints, boolean regulatory, int frequency) {
		// A drug with id 1 returns customWithdrawalHours directly, ignoring amount, doses, joints
		// and rule.
		if (id == 1) {
			return customWithdrawalHours;
		}
		int defaultWithdrawal = getStandardWithdrawalDays(ruleChecked, state, h.getAge());
		String code = state != null ? state.getCode() : null;
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		// For HISA, HorseDrugDB reports stacking with another drug in the horse; a first element
		// of 1 replaces the standard time with the second element.
		if (ruleChecked == Rule.HISA) {
			ArrayList<Integer> stackingInfo = HorseDrugDB.getInstance().withdrawalInformationForStackingDruginHorse(h, this);
			if (stackingInfo.get(0) == 1) {
				defaultWithdrawal = stackingInfo.get(1);
			}
		}
		// The NSAID path returns early, so joint rounding and the fetlock minimum never apply to
		// NSAIDs.
		if (isNSAID(ruleChecked, state)) {
			int nsaidWithdrawal = drugAttributes.nsaid1;
			int nsaid2 = drugAttributes.nsaid2;
			double stdDose = getStandardDose(ruleChecked, state);
			HorseDrugDB db = HorseDrugDB.getInstance();
			int otherNSAIDWithdrawal = db.withdrawalForNSAIDDruginHorse(h, id);
			// With no other NSAID withdrawal but an earlier dose of this same drug, the standard
			// dose becomes an effective repeat dose, which changes the overdose ratio below.
			if (otherNSAIDWithdrawal == 0 && db.isSameDrugInHorse(h, id)) {
				stdDose = db.effectiveDoseForRepeatDrug(h, id, adminAmount);
			}
			boolean fixedWithdrawal;
			// Outside AQHA and USEF, another NSAID's withdrawal above nsaid1 lifts the time toward
			// it, capped at nsaid2. Example: nsaid1 24, nsaid2 72 and other 48 give 48; other 96
			// gives 72.
			if (ruleChecked != Rule.AQHA && ruleChecked != Rule.USEF) {
				if (otherNSAIDWithdrawal > nsaidWithdrawal && otherNSAIDWithdrawal > nsaid2) {
					nsaidWithdrawal = nsaid2;
				} else if (otherNSAIDWithdrawal > nsaidWithdrawal && otherNSAIDWithdrawal < nsaid2) {
					nsaidWithdrawal = otherNSAIDWithdrawal;
				}
				fixedWithdrawal = false;
			} else if ((ruleChecked == Rule.AQHA && adminAmount <= stdDose && currNumDoses <= AQHA_NSAID3 && otherNSAIDWithdrawal == 0)
					|| (ruleChecked == Rule.USEF && adminAmount <= stdDose && currNumDoses <= USEF_NSAID3 && otherNSAIDWithdrawal == 0)) {
				// Within the dose-count and dose limits, the fixed time stays nsaid1.
				fixedWithdrawal = true;
			} else {
				// Any other AQHA or USEF case, such as an overdose, too many doses or another
				// NSAID, is fixed at nsaid2.
				fixedWithdrawal = true;
				nsaidWithdrawal = nsaid2;
			}
			if (fixedWithdrawal) {
				return nsaidWithdrawal;
			}
			double repeatFactor;
			if (multiple_dose_factor > 0.00001) {
				// Each dose after the first adds multiple_dose_factor to a base factor of 1.
				repeatFactor = multiple_dose_factor * (currNumDoses - 1) + 1;
			} else {
				repeatFactor = 1;
			}
			if (adminAmount > stdDose) {
				// An overdose adds nsaid2 scaled by the square of repeatFactor and by the fraction
				// above the standard dose. Example: nsaid 24, nsaid2 48, factor 0.5 and 3 doses
				// give repeatFactor 2; 1.5 times the standard dose gives 24*2 + 4*48*0.5 = 144,
				// and the standard dose alone gives 48.
				return (int) (nsaidWithdrawal * repeatFactor + repeatFactor * repeatFactor * nsaid2 * (adminAmount / stdDose - 1));
			}
			return (int) (nsaidWithdrawal * repeatFactor);
		}
		// Unix second of the last planned dose, as in getBestGuessWithdrawalDays.
		long time = System.currentTimeMillis() / 1000 + (long) frequency * (currNumDoses - 1) * 3600;
		// CUSTOM keeps its stored time unscaled, with no joint or fetlock adjustment.
		if (ruleChecked != Rule.CUSTOM) {
			if (multiple_dose_factor > 0.00001) {
				float totalCalcDoses = HorseDrugDB.getInstance().totalcalculatedDoseIncludingPrevious(h, id, (float) adminAmount, defaultWithdrawal, defaultWithdrawal / 24 + 1, time);
				if (regulatory) totalCalcDoses += totalFutureDoses(h, ruleChecked, state, currNumDoses, false, frequency, (float) adminAmount);
				double stdDose = getStandardDose(ruleChecked, state);
				// A zero standard dose gives 0 here instead of dividing by it.
				if (stdDose > 0.000001) {
					double effectiveDose = stdDose + multiple_dose_factor * (totalCalcDoses - stdDose);
					defaultWithdrawal = (int) (defaultWithdrawal * (effectiveDose / stdDose));
				} else {
					defaultWithdrawal = 0;
				}
			}
			defaultWithdrawal = (int) applyJointsFactorAdjustment(h, ruleChecked, state, defaultWithdrawal, joints);
			// The 720 minimum applies to every rule that doesCARuleApply accepts, HISA included.
			if (doesCARuleApply(ruleChecked, state, joints) && defaultWithdrawal < 720) {
				return 720;
			}
		}
		return defaultWithdrawal;
	}

	/**
	 * True only for USEF entries with special code 5, a non-empty joint list and a horse under 2
	 * with exception code 3, the same case that returns 720 early in applyJointsFactorAdjustment.
	 */
	public boolean does2yrOldRuleApply(Horse h, Rule ruleChecked, UsState state, String [] joints) {
		String code = state != null ? state.getCode() : null;
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		if (joints == null || joints.length==0) return false;
		if ((ruleChecked == Rule.USEF) && (drugAttributes.special ==5)) {
			return(h != null && USEF_Exceptions ==3 && h.getAge() < 2.0);
		} else {
			return false;
		}
	}

	/**
	 * Leaves withdrawal untouched for a null or empty joint list. Otherwise it checks joints in
	 * order, stops at the first that sets or scales the time, and rounds the result up even when
	 * no joint matched.
	 */
	public double applyJointsFactorAdjustment(Horse h, Rule rule, UsState state, double withdrawal, String [] joints) {
		String code = state != null ? state.getCode() : null;
		DrugAttributes drugAttributes = getDrugAttributes(code, rule.toString());

		if (joints != null && joints.length>0) {
			for (String joint: joints) {
				// Empty entries are skipped, but they still make the list non-empty, so the
				// rounding below still runs.
				if (joint.length() == 0) continue;
				if (((rule == Rule.USEF) || (rule == Rule.AQHA)) && drugAttributes != null && ((drugAttributes.special ==5))) {
					if (h != null && (rule == Rule.USEF) && (USEF_Exceptions == 3) && (h.getAge() < 2.0)) {
						// Returns 720 at once, without the rounding below.
						return 720;
					} else if (jointsWith28DaysWithdrawal.contains(joint)) {
						withdrawal = 28 * 24;
						break;
					}
				}
				// substring(3) drops a three-character prefix such as the LF: seen in
				// jointsForCARule before matching; AQHA, USEF and STD never get jointFactor
				// scaling.
				if ((rule != Rule.AQHA) && (rule != Rule.USEF) && (rule !=Rule.STD) && (jointsWithWithdrawal.contains(joint.substring(3)))) {
					withdrawal *= jointFactor;
					break;
				}
			}

			// round up to 6 hour steps up to 72 hours, otherwise to whole days
			double multiplier = 6;
			int quotient;
			// Example: 50 becomes ceil(50/6)*6 = 54, 73 becomes ceil(73/24)*24 = 96, and 672 stays
			// 672.
			if (withdrawal <= 72) {
				quotient = (int) Math.ceil(withdrawal / 6);
			}	else {
				multiplier = 24;
				quotient = (int)Math.ceil(withdrawal / 24);
			}
			withdrawal = (int) (multiplier * quotient) ;
		}
		return withdrawal;
	}
	
	/**
	 * Rules in the first group ignore the state and read the rule-wide entry; STD, QH and TB use
	 * the state entry when a state is given. Unlisted rules give 0.
	 */
	public int specialCode(Rule ruleChecked, UsState state) {
		String code = null;
		switch(ruleChecked)
		{	case USEF: case NEMAC: case FEI: case EHSLC: case HISA: case RA: case AQHA: case CUSTOM:
				DrugAttributes drugAttributes = getDrugAttributes(null, ruleChecked.toString());
				return (drugAttributes != null ? drugAttributes.special : 0);
				
			case STD: case QH: case TB:
				if (state != null) {
					code = state.getCode();
				}
				drugAttributes = getDrugAttributes(code, ruleChecked.toString());
				return (drugAttributes != null ? drugAttributes.special : 0);
				
			default:
				return 0;
		}		
	}
	
	/**
	 * Returns the same htmlText as getHtmlText for the rule and state, or empty text when there is
	 * no entry.
	 */
	public String altrenogestExceptionText(Rule ruleChecked, UsState state) {
		String code = null;
		if (state != null) {
			code = state.getCode();
		}
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		return (drugAttributes != null ? drugAttributes.htmlText : "");
	}

	
	/**
	 * Decides whether fetlock joints force the 720 minimum. Under HISA only HISA_Fetlock 1
	 * qualifies; other rules need state California, rule QH, STD or TB, and special code 4. After
	 * that, any joint exactly matching a jointsForCARule entry makes it true.
	 */
	public boolean doesCARuleApply(Rule rule, UsState state, String joints[]) {
		if (rule == Rule.HISA) {
			if (HISA_Fetlock != 1) {
				return false;
			}
		}
		else {
			if (state != UsState.California) {
				return false;
			} else {
				String code = state != null ? state.getCode() : null;
				DrugAttributes drugAttributes = getDrugAttributes(code, rule.toString());
				if ((rule != Rule.QH && rule != Rule.STD && rule != Rule.TB) || drugAttributes.special != 4) {
					return false;
				}
			}
		}
		if (joints == null || joints.length==0) return false;
		for (String joint: joints) {
			if (jointsForCARule.contains(joint)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the entry's htmlText for QH, STD and TB, and empty text for other rules.
	 */
	public String californiaRuleText(Rule ruleChecked, UsState state) {
		String code = state != null ? state.getCode() : null;
		DrugAttributes drugAttributes = getDrugAttributes(code, ruleChecked.toString());
		return (((ruleChecked == Rule.QH || ruleChecked == Rule.STD || ruleChecked == Rule.TB)) ? drugAttributes.htmlText : "");
	}

	/**
	 * Reference dose used as the divisor in dose scaling; 0 for unlisted rules or missing entries.
	 */
	public double getStandardDose(Rule ruleChecked, UsState state) {
		String code = null;
		switch(ruleChecked)
		{
			case USEF: case NEMAC: case FEI: case EHSLC: case HISA: case RA: case AQHA: case CUSTOM:
				DrugAttributes drugAttributes = getDrugAttributes(null, ruleChecked.toString());
				return (drugAttributes != null ? drugAttributes.dose : 0);
			case STD: case QH: case TB:
				if (state != null) {
					code = state.getCode();
				}
				drugAttributes = getDrugAttributes(code, ruleChecked.toString());
				return (drugAttributes != null ? drugAttributes.dose : 0);
			default:
				return 0;
		}
	}

	/**
	 * Each later dose i, given i*frequency hours after the first, adds newCalcDose weighted by
	 * (window - i*frequency)/window, and doses at or past the window add nothing. The window is
	 * the best-guess time when regulatory is true, else the standard time. Example: window 72,
	 * frequency 24, dose 10 and 3 doses give 48*10/72 + 24*10/72 = 10.
	 */
	private float totalFutureDoses(Horse h, Rule ruleChecked, UsState state, int currNumDoses, boolean regulatory, int frequency, float newCalcDose) {
		int cornersWithdrawal = 0;
		if (regulatory)
			cornersWithdrawal = getStandardBestGuessWithdrawalDays(ruleChecked, state);
		else
			cornersWithdrawal = getStandardWithdrawalDays(ruleChecked, state, h.getAge());
		float sum = 0;
		for (int i = 1; i < currNumDoses; i++)
			if (frequency > 0)
				if (cornersWithdrawal > i * frequency)  sum += ((cornersWithdrawal - i * frequency) * newCalcDose) / cornersWithdrawal;
		return sum;
	}

	/**
	 * Lengthens the time by increased_dose_factor for each multiple of the standard dose above 1.
	 * Example: standard 10, dose 20, factor 0.5 and 48 hours give an extra of 1 and 48 + 24 = 72.
	 */
	public int adjustForIncreasedDose(double dose, int cornersWithdrawal, Rule ruleChecked, UsState state) {
		double stdDose = getStandardDose(ruleChecked, state);
		if ((dose > stdDose) && (increased_dose_factor > 0)) {
			double extraDose = dose / stdDose - 1;
			cornersWithdrawal = (int) (cornersWithdrawal + (cornersWithdrawal * increased_dose_factor * extraDose)); // increased dose factor indicates extra dose (above 100%) for every x fold increase
		}
		return cornersWithdrawal;
	}

	/**
	 * True only for the five ids listed.
	 */
	public boolean isNotOvulatedDrug()
	{	return (id == 238 || id==239 || id == 240 || id==308 || id==309);
	}

	/**
	 * Immutable values for one rule or rule-and-state key, built only by setDrugFromCursor; the
	 * private constructor keeps other classes from creating entries.
	 */
	static class DrugAttributes {
		private final double dose;
		private final Integer withdrawalDays;
		private final String htmlText;
		private final int banned;
		private final int special;
		private final int bestGuessWithdrawalDays;
		private final int nsaid1;
		private final int nsaid2;

		private DrugAttributes(
				double dose,
				int withdrawalDays,
				int bestGuessWithdrawalDays,
				String htmlText,
				int banned,
				int special,
				int nsaid1,
				int nsaid2) {
			this.dose = dose;
			this.withdrawalDays = withdrawalDays;
			this.bestGuessWithdrawalDays = bestGuessWithdrawalDays;
			this.htmlText = htmlText;
			this.banned = banned;
			this.special = special;
			this.nsaid1 = nsaid1;
			this.nsaid2 = nsaid2;
		}
	}

	/**
	 * Turns the text forms used by frequencyString back into hours. once and empty text give 0,
	 * and plain digits are hours. Otherwise the characters between the first and last form the
	 * number, times 24 when the last character is d. Examples: q12h gives 12 and q2d gives 48; an
	 * unparseable middle gives 0.
	 */
	public static int frequencyInHours(String frequency) {
		int length = frequency.length();
		int number = 0;
		if (frequency.compareToIgnoreCase("once") == 0) return 0;
		if (length == 0 ) return 0;
		boolean isDigits = TextUtils.isDigitsOnly(frequency);
		if (isDigits) {
			number = Integer.parseInt(frequency);
			return number;
		}
		try {
			number = Integer.parseInt(frequency.substring(1,length-1));
		}
		catch (Exception e) {}
		char scale  =  frequency.charAt(length-1);
		int result = number;
		if (scale == 'd') result *= 24;
		return result;
	}


    /**
     * Object.clone is shallow, so a copy shares drugAttributesByRuleState and the joint sets with
     * the original while scalar fields are copied.
     */
    @Override
    public Drug clone() {
        try {
            return (Drug) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

	/**
	 * Decodes Base64 NO_WRAP JSON. A missing units, amount, frequency or route key keeps that
	 * field's current value. Any other missing key or parse error stops decoding silently and
	 * keeps the fields already set. The type flags can only set a type, never clear one, and
	 * intra-articular is applied last, so it wins.
	 */
	public void decodeAsCustomDrug(String base64CustomDrug) {
		byte[] bytes = Base64.decode(base64CustomDrug, Base64.NO_WRAP);
		String encodedDrug = new String(bytes);
		try {
			JSONObject json_data = new JSONObject(encodedDrug);
			drugName = json_data.getString("name");
			if (json_data.getBoolean("vaccine"))
			{	setAsVaccine();	}
			if (json_data.getBoolean("wormer"))
			{	setAsWormer();	}
			if (json_data.getBoolean("intraArticular"))
			{	setAsIntraArticular();	}
			// withdrawal is required; if it is missing, decoding stops here and units, amount,
			// frequency and route keep their values.
			customWithdrawalHours = json_data.getInt("withdrawal");
			doseUnits = json_data.optString("units", doseUnits);
			if (json_data.has("amount")) dose1 = json_data.getDouble("amount");
			frequency1 = json_data.optString("frequency", frequency1);
			customRoute = json_data.optString("route", customRoute);

			if (!customRoute.equals(route1) && !customRoute.equals(route2) && !customRoute.equals(route3)) {// route is not one of the drug's listed routes
				route1 = customRoute;
			}

		}
		catch(Exception e)
		{}
	}

	/**
	 * Writes the keys that decodeAsCustomDrug reads. org.json drops a key whose value is null, so
	 * a null dose1, route or units is left out and decoding keeps the receiver's value. At most
	 * one type flag is true, since type holds one code.
	 */
	public String encodeAsCustomDrug() {
		JSONObject json_data = new JSONObject();
		try {
			json_data.put("name", drugName);
			json_data.put("vaccine",isVaccine());
			json_data.put("wormer",isWormer());
			json_data.put("intraArticular",isJointDrug());
			json_data.put("withdrawal",getCustomWithdrawalHours());
			json_data.put("units",doseUnits);
			json_data.put("amount",dose1);
			json_data.put("frequency",frequency1);
			json_data.put("route",customRoute);
		}
		catch(JSONException e)
		{}
		// JSON errors are swallowed, so the output holds whatever keys were added before a
		// failure; a missing UTF-8 charset gives empty text.
		byte[] bytes = new byte[0];
		try {
			bytes = json_data.toString().getBytes("UTF-8");
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Labels for HISA_Detection_text codes 1 to 5; any other code gives empty text.
	 */
	public String hisaDetectionText() {
		String list = "";
		switch (HISA_Detection_text) {
			case 1:
				list = "Detection Time";
				break;
			case 2: list = "Restricted Admin"; break;
			case 3: list = "Stand Down"; break;
			case 4: list = "Vets List minimum"; break;
			case 5: list =  "Last admin time"; break;
		}
		return list;
	}

	/**
	 * Picks the detection code and authority name by rule; other rules keep the HISA code with an
	 * empty authority, which gives a label starting with a space.
	 */
	public String hisaDetectionTimeText(Rule rule) {
		String list = "";
		int times = getHISA_Detection_text();
		String authority = "";
		switch(rule) {
			case HISA:
				times = getHISA_Detection_text();
				authority = "HISA";
				break;
			case FEI:
				times = getFEI_Detection_text();
				authority = "FEI";
				break;
			case EHSLC:
				times = getEHSLC_Detection_text();
				authority = "EHSLC";
				break;
		}
		switch (times) {
			case 1: list = String.format(Locale.getDefault(),"%s Detection Time:",authority); break;
			case 2: list = String.format(Locale.getDefault(),"%s Restricted Admin Time:",authority); break;
			case 3: list = String.format(Locale.getDefault(),"%s Stand Down Time:",authority); break;
			case 4: list = String.format(Locale.getDefault(),"%s Vets List minimum:",authority); break;
			case 5: list = String.format(Locale.getDefault(),"%s Last Admin Time:",authority); break;
		}
		return list;
	}

	/**
	 * A non-static inner class, so each instance keeps a reference to the Drug that created it and
	 * can only be built through a Drug instance.
	 */
	public class WithdrawalResult {
		int withdrawal;
		boolean bestGuess;

		public WithdrawalResult(int withdrawal, boolean bestGuess) {
			this.withdrawal = withdrawal;
			this.bestGuess = bestGuess;
		}

		public int getWithdrawal() {
			return withdrawal;
		}

		public boolean isBestGuess() {
			return bestGuess;
		}
	}

	/**
	 * Values for type; the setAs methods assign them, and isSedative, isWormer, isVaccine and
	 * isJointDrug compare against them.
	 */
	public static final int DRUG = 0;
	public static final int WORMER = 1;
	public static final int VACCINE = 2;
	public static final int JOINT = 3;
	public static final int SEDATIVE = 4;
}
