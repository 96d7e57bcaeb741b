/*
 * Models one horse medical record and moves it in two directions. It is filled from a JSON object,
 * a Procedure or a HorsePendingAdminDrug, and getJsonString turns it into a request body. The two
 * source constructors map their source onto a record type and the matching subset of fields, and
 * format the source's time as date and time strings through HisaUtils. They also set pk, which
 * getJsonString later reads to pick the task. Record fields left null are left out of the request,
 * and the rest of the class is plain getters and setters.
 */
package com.melromex.equitrace.api.hisa_api.models;

import com.melromex.equitrace.Drug;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.utils.HisaUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class HisaHorseMedical {
    private String locationID;
    private String hisaHorseID;
    private String treatingHisaPersonID;
    private String date;
    private String time;
    /**
     * Read from JSON as an int and exposed only through a getter; it stays 0 when the key is
     * absent and getJsonString never sends it.
     */
    private int hisaSentTS;
    private String recType; // what is to be found in record
    private String vaccine;
    private String drugName;
    private String drugRoute;
    private String drugDosage;
    private String drugPerscribingVetHisaID;
    private String procedure;
    private String surgery;
    private String dental;
    private String physiotherapy;
    private String chiropractic;
    private String conditionTreated;
    private String testName;
    private String testResults;
    private String notes;
    private String limbTreated;
    private String necropsyCategory;
    /**
     * Null unless the JSON carried a non-null preRace object; getJsonString does not send it.
     */
    private HisaPreRace preRace;
    /**
     * Holds "lat,lng" with five decimals each, set by the drug constructor or read from JSON, and
     * sent under the key "LatLng".
     */
    private String latLng;
    /**
     * ts and microchip are copied from the Procedure or drug source and put into every request;
     * the JSON constructor never sets them, so there ts is 0 and microchip null.
     */
    private long ts;
    private String structure;
    private String microchip;
    /**
     * Selects the task in getJsonString: -1 from the Procedure constructor means a procedure, and
     * 0 or more (the drug's own pk) means a treatment. It is not read from JSON, so a JSON-built
     * record keeps 0.
     */
    private int pk;

    /**
     * Set only from JSON or the setter; neither source constructor sets it and getJsonString does
     * not send it.
     */
    private String hisaHorseMedicalId;

    public HisaHorseMedical() {}

    /**
     * Copies each key only when it is present, so a missing key leaves its field null (or 0 for
     * hisaSentTS) instead of failing. The JSON keys end in "Id" while the fields end in "ID".
     */
    public HisaHorseMedical(JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("hisaHorseMedicalId"))
            hisaHorseMedicalId = jsonObj.getString("hisaHorseMedicalId");
        if (jsonObj.has("locationId"))
            locationID = jsonObj.getString("locationId");
        if (jsonObj.has("hisaHorseId"))
            hisaHorseID = jsonObj.getString("hisaHorseId");
        if (jsonObj.has("treatingHisaPersonId"))
            treatingHisaPersonID = jsonObj.getString("treatingHisaPersonId");
        if (jsonObj.has("date"))
            date = jsonObj.getString("date");
        if (jsonObj.has("time"))
            time = jsonObj.getString("time");
        if (jsonObj.has("recType"))
            recType = jsonObj.getString("recType");
        if (jsonObj.has("vaccine"))
            vaccine = jsonObj.getString("vaccine");
        if (jsonObj.has("drugName"))
            drugName = jsonObj.getString("drugName");
        if (jsonObj.has("drugRoute"))
            drugRoute = jsonObj.getString("drugRoute");
        if (jsonObj.has("drugDosage"))
            drugDosage = jsonObj.getString("drugDosage");
        if (jsonObj.has("drugPerscribingVetHisaId"))
            drugPerscribingVetHisaID = jsonObj.getString("drugPerscribingVetHisaId");
        if (jsonObj.has("procedure"))
            procedure = jsonObj.getString("procedure");
        if (jsonObj.has("surgery"))
            surgery = jsonObj.getString("surgery");
        if (jsonObj.has("dental"))
            dental = jsonObj.getString("dental");
        if (jsonObj.has("physiotherapy"))
            physiotherapy = jsonObj.getString("physiotherapy");
        if (jsonObj.has("chiropractic"))
            chiropractic = jsonObj.getString("chiropractic");
        if (jsonObj.has("conditionTreated"))
            conditionTreated = jsonObj.getString("conditionTreated");
        if (jsonObj.has("testName"))
            testName = jsonObj.getString("testName");
        if (jsonObj.has("testResults"))
            testResults = jsonObj.getString("testResults");
        if (jsonObj.has("notes"))
            notes = jsonObj.getString("notes");
        if (jsonObj.has("limbTreated"))
            limbTreated = jsonObj.getString("limbTreated");
        if (jsonObj.has("necropsyCategory"))
            necropsyCategory = jsonObj.getString("necropsyCategory");
        // The isNull check keeps an explicit JSON null from reaching getJSONObject, which throws
        // when the value is not an object.
        if (jsonObj.has("preRace") && !jsonObj.isNull("preRace")) {
            preRace = new HisaPreRace(jsonObj.getJSONObject("preRace"));
        }
        if (jsonObj.has("latLng"))
            latLng = jsonObj.getString("latLng");
        if (jsonObj.has("structure"))
            structure = jsonObj.getString("structure");
        if (jsonObj.has("hisaSentTS"))
            hisaSentTS = jsonObj.getInt("hisaSentTS");
    }

    /**
     * Builds a record from a Procedure for the given person, whose id loses its dashes, e.g.
     * "12-34-56" becomes "123456". The procedure name must be non-null because it is compared
     * directly.
     */
    public HisaHorseMedical(Procedure procedure, String hisaPersonId) {
        Calendar giveTime = Calendar.getInstance();
        giveTime.setTimeInMillis((long) procedure.getLastGiven() * 1000L); // converting the lastGiven which is in seconds into milliseconds
        // Calendar.getInstance uses the default time zone, so date and time are local to the
        // running JVM; Calendar.MONTH counts from 0, hence the +1, so a January time gives month
        // 1.
        int day = giveTime.get(Calendar.DAY_OF_MONTH);
        int month = giveTime.get(Calendar.MONTH) + 1;
        int year = giveTime.get(Calendar.YEAR);
        int hour = giveTime.get(Calendar.HOUR_OF_DAY);
        int minute = giveTime.get(Calendar.MINUTE);
        int second = giveTime.get(Calendar.SECOND);
        this.microchip = procedure.getMicrochip();
        this.ts = procedure.getTs();
        this.hisaHorseID = procedure.getHorseHisaId();
        this.treatingHisaPersonID = hisaPersonId.replace("-", "");

        // Name matching ignores case. Coggins becomes a Test record carrying only test name and
        // result; condition, structure and limbs stay null and are dropped from the request.
        if (procedure.getName().equalsIgnoreCase("Coggins")) {
            this.recType = "Test";
            this.testName = procedure.getName();
        } else if (procedure.getName().equalsIgnoreCase("Dental") ||
                procedure.getName().equalsIgnoreCase("Surgery") ||
                procedure.getName().equalsIgnoreCase("Endoscopy") ||
                procedure.getName().equalsIgnoreCase("Shockwave")
        ) {
            // recType is the name exactly as the procedure spells it, so "dental" is sent as
            // "dental", not "Dental".
            this.recType = procedure.getName();
            this.testName = procedure.getName();
            this.conditionTreated = procedure.getCondition();
            this.structure = procedure.getStructure();
            this.limbTreated = procedure.getJointsString();
        } else if (procedure.getName().equalsIgnoreCase("Vet Exam")) {
            this.recType = "Exam";
            this.testName = procedure.getName();
            this.conditionTreated = procedure.getCondition();
            this.structure = procedure.getStructure();
            this.limbTreated = procedure.getJointsString();
        } else {
            // Only this branch sets the procedure field, so only generic Procedure records send a
            // "procedure" key.
            this.recType = "Procedure";
            this.testName = procedure.getName();
            this.conditionTreated = procedure.getCondition();
            this.procedure = procedure.getName();
            this.structure = procedure.getStructure();
            this.limbTreated = procedure.getJointsString();
        }
        // Set after every branch, Coggins included.
        this.testResults = procedure.getResult();
        this.date = HisaUtils.dateAsString(year, month, day);
        this.time = HisaUtils.timeAsString(hour, minute, second);
        // -1 makes getJsonString send task sendProcedure without a pk.
        this.pk = -1;
    }

    /**
     * Builds a record from an administered drug; the branches below choose between a vaccine, an
     * intra-articular injection and any other drug. The route must be non-null when the drug is
     * not a vaccine, since it is compared directly.
     */
    public HisaHorseMedical(HorsePendingAdminDrug horsePendingAdminDrug, String hisaPersonId) {
        Calendar giveTime = Calendar.getInstance();
        giveTime.setTimeInMillis(horsePendingAdminDrug.getAdministeredTS() * 1000L); // converting the administered timestamp which is in seconds into milliseconds
        int day = giveTime.get(Calendar.DAY_OF_MONTH);
        int month = giveTime.get(Calendar.MONTH) + 1;
        int year = giveTime.get(Calendar.YEAR);
        int hour = giveTime.get(Calendar.HOUR_OF_DAY);
        int minute = giveTime.get(Calendar.MINUTE);
        int second = giveTime.get(Calendar.SECOND);
        this.hisaHorseID = horsePendingAdminDrug.getHorseHisaId();
        this.treatingHisaPersonID = hisaPersonId.replace("-", "");
        // If either coordinate is exactly 0, both are sent as zero, so a half-known position is
        // never sent. Output has five decimals, always with a dot as the decimal mark.
        if (horsePendingAdminDrug.getLatitude() == 0.0f || horsePendingAdminDrug.getLongitude() == 0.0f) {
            this.latLng = String.format(Locale.US, "%.5f,%.5f", 0.0f, 0.0f);
        } else
            this.latLng = String.format(Locale.US, "%.5f,%.5f", horsePendingAdminDrug.getLatitude(), horsePendingAdminDrug.getLongitude());

        Drug drug = horsePendingAdminDrug.getDrugObject();
        // A missing Drug object counts as not a vaccine. Vaccines keep the route as given and
        // store the name in vaccine, leaving drugName null.
        if (drug != null && drug.isVaccine()) {
            this.recType = "Vaccine";
            this.drugRoute = horsePendingAdminDrug.getRoute();
            this.vaccine = horsePendingAdminDrug.getName();
        } else {
            // Matches route IA or intra-articular in any case. This branch leaves drugRoute null,
            // so no route is sent, and the joints string must be non-null for the split.
            if (horsePendingAdminDrug.getRoute().equalsIgnoreCase("IA") || horsePendingAdminDrug.getRoute().equalsIgnoreCase("intra-articular")) { // intraarticular injection
                this.drugName = horsePendingAdminDrug.getName();
                this.recType = "IntraarticularInjection";
                // Joints are "limb:structure" entries joined by "|". For example,
                // "LF:Fetlock|RF:Hock" gives limbTreated "LF,RF" and structure "Fetlock,Hock". An
                // entry without ":", including an empty joints string, gets an empty
                // structure.
                String[] limbs = horsePendingAdminDrug.getJointsString().split("\\|");
                StringBuilder limbsFormatted = new StringBuilder();
                StringBuilder structureFormatted = new StringBuilder();
                for (String l : limbs) {
                    if (limbsFormatted.length() > 0)
                        limbsFormatted.append(",");
                    if (structureFormatted.length() > 0)
                        structureFormatted.append(",");
                    // Only the first two colon-separated parts count: "LF:Fetlock:x" gives limb
                    // "LF" and structure "Fetlock". A comma goes in only once a builder already
                    // holds text, and each builder is checked on its own.
                    String[] lParts = l.split(":");
                    limbsFormatted.append(lParts[0]);
                    structureFormatted.append(lParts.length > 1 ? lParts[1] : "");
                }
                this.limbTreated = limbsFormatted.toString();
                this.structure = structureFormatted.toString();
            } else {
                this.drugName = horsePendingAdminDrug.getName();
                this.recType = "DrugAdministered";
                // Only IV, IM and PO pass through, in the case given; any other route, such as SQ,
                // is sent as "Other".
                if (horsePendingAdminDrug.getRoute().equalsIgnoreCase("IV") || horsePendingAdminDrug.getRoute().equalsIgnoreCase("IM") || horsePendingAdminDrug.getRoute().equalsIgnoreCase("PO") ) {
                    this.drugRoute = horsePendingAdminDrug.getRoute();
                } else {
                    this.drugRoute = "Other";
                }
            }
        }
        // Vet, reason and dosage are set whatever recType was chosen above.
        this.drugPerscribingVetHisaID = horsePendingAdminDrug.getVet();
        this.conditionTreated = horsePendingAdminDrug.getReasonForAdministration();
        this.drugPerscribingVetHisaID = horsePendingAdminDrug.getVet();
        // Dose text and unit are joined by one space, e.g. "2.5" and "ml" give "2.5 ml".
        this.drugDosage = String.format(Locale.getDefault(), "%s %s", horsePendingAdminDrug.formatDose(), horsePendingAdminDrug.getUnit());

        this.date = HisaUtils.dateAsString(year, month, day);
        this.time = HisaUtils.timeAsString(hour, minute, second);
        this.microchip = horsePendingAdminDrug.getMicrochip();
        this.ts = horsePendingAdminDrug.getTs();
        // When 0 or more, this pk makes getJsonString send task sendTreatment and include the pk.
        this.pk = horsePendingAdminDrug.getPk();
    }

    /**
     * Serializes the record plus the caller's name, password hash and farm code into one JSON
     * string. Optional fields are checked for null, and the ones put unconditionally are also
     * dropped when null, since put with a null value removes the key. If any put throws, the
     * object built so far is returned.
     */
    public String getJsonString(UserDetails details) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("microchip", microchip);
            jsonObj.put("ts", ts);
            if (pk >= 0) {
                jsonObj.put("pk", pk);
                jsonObj.put("task", "sendTreatment");
            } else {
                jsonObj.put("task", "sendProcedure");
            }
            jsonObj.put("hisaHorseId", hisaHorseID);
            jsonObj.put("treatingHisaPersonId", treatingHisaPersonID);
            jsonObj.put("recType", recType);
            jsonObj.put("name", details.getName());
            jsonObj.put("password", details.getPasswordHash());
            jsonObj.put("farm", details.getFarmCode());
            // A fresh Random gives a nonce from 10000000 to 109999999 on each call, so two calls
            // for the same record usually differ.
            jsonObj.put("nonce", (10000000 + new Random().nextInt(100000000)));
            if (procedure != null)
                jsonObj.put("procedure", procedure);
            if (drugRoute != null)
                jsonObj.put("drugRoute", drugRoute);
            if (vaccine != null)
                jsonObj.put("vaccine", vaccine);
            if (drugName != null)
                jsonObj.put("drugName", drugName);
            if (conditionTreated != null)
                jsonObj.put("conditionTreated", conditionTreated);
            if (structure != null)
                jsonObj.put("structure", structure);
            // An empty limbTreated, as an empty joints string produces, is left out just like a
            // null one.
            if (limbTreated != null && limbTreated.length() > 0)
                jsonObj.put("limbTreated", limbTreated);
            // The key is "LatLng" with a capital L, unlike the "latLng" key the JSON constructor
            // reads.
            if (latLng != null)
                jsonObj.put("LatLng", latLng);
            if (drugPerscribingVetHisaID != null)
                jsonObj.put("drugPerscribingVetHisaId", drugPerscribingVetHisaID);
            jsonObj.put("drugDosage", drugDosage);
            jsonObj.put("testName", testName);
            jsonObj.put("testResults", testResults);
            jsonObj.put("date", date);
            jsonObj.put("time", time);
        } catch (JSONException jEx) {
        }
        return jsonObj.toString();
    }

    public String getLocationID() {
        return locationID;
    }

    public void setLocationID(String locationID) {
        this.locationID = locationID;
    }

    public String getHisaHorseID() {
        return hisaHorseID;
    }

    public void setHisaHorseID(String hisaHorseID) {
        this.hisaHorseID = hisaHorseID;
    }

    public String getTreatingHisaPersonID() {
        return treatingHisaPersonID;
    }

    public void setTreatingHisaPersonID(String treatingHisaPersonID) {
        this.treatingHisaPersonID = treatingHisaPersonID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRecType() {
        return recType;
    }

    public void setRecType(String recType) {
        this.recType = recType;
    }

    public String getVaccine() {
        return vaccine;
    }

    public void setVaccine(String vaccine) {
        this.vaccine = vaccine;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }

    public String getDrugRoute() {
        return drugRoute;
    }

    public void setDrugRoute(String drugRoute) {
        this.drugRoute = drugRoute;
    }

    public String getDrugDosage() {
        return drugDosage;
    }

    public void setDrugDosage(String drugDosage) {
        this.drugDosage = drugDosage;
    }

    /**
     * No setter: the value comes only from the JSON constructor.
     */
    public int getHisaSentTS() {
        return hisaSentTS;
    }

    public String getDrugPerscribingVetHisaID() {
        return drugPerscribingVetHisaID;
    }

    public void setDrugPerscribingVetHisaID(String drugPerscribingVetHisaID) {
        this.drugPerscribingVetHisaID = drugPerscribingVetHisaID;
    }

    public String getProcedure() {
        return procedure;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public String getSurgery() {
        return surgery;
    }

    public void setSurgery(String surgery) {
        this.surgery = surgery;
    }

    public String getDental() {
        return dental;
    }

    public void setDental(String dental) {
        this.dental = dental;
    }

    public String getPhysiotherapy() {
        return physiotherapy;
    }

    public void setPhysiotherapy(String physiotherapy) {
        this.physiotherapy = physiotherapy;
    }

    public String getChiropractic() {
        return chiropractic;
    }

    public void setChiropractic(String chiropractic) {
        this.chiropractic = chiropractic;
    }

    public String getConditionTreated() {
        return conditionTreated;
    }

    public void setConditionTreated(String conditionTreated) {
        this.conditionTreated = conditionTreated;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestResults() {
        return testResults;
    }

    public void setTestResults(String testResults) {
        this.testResults = testResults;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getLimbTreated() {
        return limbTreated;
    }

    public void setLimbTreated(String limbTreated) {
        this.limbTreated = limbTreated;
    }

    public String getNecropsyCategory() {
        return necropsyCategory;
    }

    public void setNecropsyCategory(String necropsyCategory) {
        this.necropsyCategory = necropsyCategory;
    }

    public HisaPreRace getPreRace() {
        return preRace;
    }

    public void setPreRace(HisaPreRace preRace) {
        this.preRace = preRace;
    }

    public String getHisaHorseMedicalId() {
        return hisaHorseMedicalId;
    }

    public void setHisaHorseMedicalId(String hisaHorseMedicalId) {
        this.hisaHorseMedicalId = hisaHorseMedicalId;
    }
}
