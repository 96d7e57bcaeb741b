/*
 * Builds medication records for one horse or for a whole farm, and shares them by email as PDF
 * pages or as a CSV file. The launching intent can supply a microchip and a start and end
 * timestamp. With no microchip the screen works farm-wide and the date range filters the records.
 * Each export gets its records from getHorsePendingAdminDrugsToExport and turns them into HTML
 * pages of at most 20 rows or into CSV lines. Blue Book pages are grouped per horse, while NTF
 * pages can mix horses. The result goes to an ACTION_SEND intent through a FileProvider URI. Only
 * the Blue Book export opens a progress dialog, and exportHorseDrugs closes it through
 * cancelProgressDialog on both its success and its no-records paths.
 */
package com.melromex.equitrace;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PdfConverter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.melromex.equitrace.treatments.ViewEditTreatmentRecordsActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MedicationRecordActivity extends AppCompatActivity {
    //LogCat tag
    private static final String TAG = "EquiTrace";
    /**
     * End of the selected range in milliseconds, read from the END_DATE extra and 0 when that
     * extra is absent; the farm-wide query divides it by 1000 to get seconds.
     */
    private long endTimestampSelected;
    /**
     * Start of the selected range in milliseconds, read from the START_DATE extra and 0 when that
     * extra is absent.
     */
    private long startTimestampSelected;
    private DateTimeUtils dateTimeUtils;
    /**
     * Microchip of the horse being viewed; while it is null every export runs in farm-wide mode
     * and uses the farm code and the date range.
     */
    private String horseSelected=null;
    private HorseDB horseDB;
    private HorseDrugDB horseDrugDB;
    private UserDetails userDetails;
    /**
     * The open progress dialog, or null. Only showPleaseWait and cancelProgressDialog assign it,
     * so any dialog they open can be closed through cancelProgressDialog.
     */
    ProgressDialog mDialog=null;
    /**
     * Holds the pending timeout that closes mDialog, kept so that cancelProgressDialog can remove
     * the timeout when it closes the dialog.
     */
    private Handler pleaseWaithandler;
    /**
     * Localised unit words, read once in onCreate and reused by getWithdrawalTimeString for every
     * table row and CSV line.
     */
    private String daysString;
    private String hoursString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medication_record);
        LinearLayout horseDetailsLayout = (LinearLayout) findViewById(R.id.horse_details_layout);
        LinearLayout viewEditTreatmentLayout = (LinearLayout) findViewById(R.id.view_edit_treatment_layout);
        TextView treatmentLabel = (TextView) findViewById(R.id.medication_treatment_label);
        Intent intent = getIntent();
        horseDrugDB = HorseDrugDB.getInstance();
        horseDB = HorseDB.getInstance();
        userDetails = UserDetails.getInstance();
        daysString = LanguageUtils.getFarmLocalisedString(this,R.string.days);
        hoursString = LanguageUtils.getFarmLocalisedString(this,R.string.hours);

        // These three extras set the mode: a missing microchip leaves horseSelected null, and
        // missing dates become 0.
        horseSelected = intent.getStringExtra("microchip");
        startTimestampSelected = intent.getLongExtra("START_DATE",0);
        endTimestampSelected = intent.getLongExtra("END_DATE",0);

        dateTimeUtils = new DateTimeUtils(this);
        // Farm-wide mode hides the horse panel and the link to treatment records, because no
        // single horse is selected.
        if (horseSelected==null) {
            horseDetailsLayout.setVisibility(View.GONE);
            viewEditTreatmentLayout.setVisibility(View.GONE);
            treatmentLabel.setText(getString(R.string.emailForThisDateRange));
        } else {
            horseDetailsLayout.setVisibility(View.VISIBLE);
            viewEditTreatmentLayout.setVisibility(View.VISIBLE);
            treatmentLabel.setText(getString(R.string.emailForThisHorse));
            // The horse header at the top is filled in only in horse mode.
            HorseInformationHelper.updateHorseTopInformation(this);
        }
        Log.i(TAG, "MedicationRecordActivity for " + horseSelected + " opened");
    }

    public void viewEditTreatmentRecord(View view) {
        // Forwards the launching extras unchanged, so the treatment screen receives the same
        // microchip and dates; with no extras it starts with none.
        Intent treatmentIntent = new Intent(this, ViewEditTreatmentRecordsActivity.class);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            treatmentIntent.putExtras(bundle);
        }
        startActivity(treatmentIntent);
    }

    public void exportIhrbBlueBookPage(View view) {
        // The prompt shows the range in the short date format, while the email texts later use
        // formatDate.
        String startDateString =  new DateTimeUtils(this).formatShortDate(startTimestampSelected);
        String endDateString = new DateTimeUtils(this).formatShortDate(endTimestampSelected);
        String exportInfo = String.format(LanguageUtils.getFarmLocalisedString(this,R.string.export_blue_book_records_info),startDateString,endDateString);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setMessage(exportInfo)
                .setPositiveButton(R.string.export_whole_book, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPleaseWait(getString(R.string.this_may_take_time));
                        // This Handler uses the looper of the UI thread, so the export still runs
                        // on the UI thread; the 200 ms delay lets the progress dialog appear
                        // before that work starts.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                List<HorsePendingAdminDrug> drugList = getHorsePendingAdminDrugsToExport(0,System.currentTimeMillis());
                                exportHorseDrugs(drugList,true);
                            }
                        }, 200);

                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPleaseWait(getString(R.string.please_wait));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                List<HorsePendingAdminDrug> drugList = getHorsePendingAdminDrugsToExport(startTimestampSelected,endTimestampSelected);
                                exportHorseDrugs(drugList,false);
                            }
                        }, 200);
                    }
                })
                .setNeutralButton(R.string.cancel, null);
        alertDialog.create().show();
    }

    public void exportNTFPage(View view) {
        // No progress dialog is opened on this path, so exportUKMedicationRecord has none to
        // close.
        List<HorsePendingAdminDrug> drugList = getHorsePendingAdminDrugsToExport(startTimestampSelected,endTimestampSelected);
        exportUKMedicationRecord(drugList);
    }

    /**
     * In farm mode this queries by farm code, with the range converted from milliseconds to
     * seconds. Example: startTs 1000000 and endTs 2000000 give a query from 1000 to 88399 seconds.
     * In horse mode it fetches that horse's records, and startTs and endTs are not passed to the
     * query.
     */
    public List<HorsePendingAdminDrug> getHorsePendingAdminDrugsToExport(long startTs, long endTs) {
        List<HorsePendingAdminDrug> drugList;
        if (horseSelected == null) {
            String farmCode = UserDetails.getInstance().getFarmCode();
            drugList = horseDrugDB.getAdministeredDrugs(farmCode, startTs/1000, (endTs/1000)+86399); //add 86399 seconds so that the date range has 11:59:59pm for the end date.
        } else {
            Horse horse = HorseDB.getInstance().getSearchableHorse(horseSelected);
            drugList = horseDrugDB.getAdministeredDrugs(horse,false, true);
        }
        return drugList;
    }

    private void exportHorseDrugs(List<HorsePendingAdminDrug> drugList, boolean wholeBook) {
        // An empty list closes the progress dialog and shows a toast, so no empty PDF is created.
        if (!drugList.isEmpty()) {
            String startDate = dateTimeUtils.formatDate(startTimestampSelected);
            String endDate = dateTimeUtils.formatDate(endTimestampSelected);
            String horseName = "";
            String emailText;
            if (horseSelected != null) {
                Horse horse = horseDB.getHorse(horseSelected);
                horseName = horse.nonBlankName();
                // A horse with an empty name is described by year, sex and dam through the
                // localised template, so the email still names it.
                if (horseName.length()<=0) {
                    horseName = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.the_year_sex_out_of_dam),
                            horse.getYear(), horse.getSex(), horse.getDam());
                }
                emailText = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.attached_ihrb_blue_book), horseName);
            } else {
                // For a farm-wide whole-book export the text still quotes the selected dates, and
                // horseName stays empty; the whole-book subject line set later does not include a
                // name.
                if (wholeBook) emailText = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.attached_ihrb_blue_book_page), startDate, endDate);
                else {
                    // For a farm-wide dated export the farm's name goes into the subject line in
                    // place of a horse name.
                    horseName = userDetails.getFarm(userDetails.getFarmCode()).getFarm();
                    // This text is formatted with Locale.ENGLISH, while the other email texts use
                    // the default locale.
                    emailText = String.format(Locale.ENGLISH, LanguageUtils.getFarmLocalisedString(this,R.string.attached_ihrb_blue_book_page_from_date_to_date), startDate, endDate);
                }
            }

            // horseName is reassigned above, so the anonymous listener cannot capture it; this
            // copy is effectively final and can be captured.
            String emailSubject = horseName;
            List<String> htmlRowsDrugs = getHtmlStringsFromDrugs(drugList);
            PdfConverter pdfConverter = new PdfConverter();
            // Each list entry is one HTML page from getHtmlStringsFromDrugs; the converter also
            // receives the tag "IHRB" and later passes the finished file to the listener.
            pdfConverter.convert(this,htmlRowsDrugs,"IHRB");
            pdfConverter.setOnPDFCreatedListener(new PdfConverter.OnPDFCreated() {
                @Override
                public void onPDFCreated(File file) {
                    // The file is exposed through the app's FileProvider authority, and the grant
                    // flags below let the receiving mail app read it.
                    Uri emailUri = FileProvider.getUriForFile(MedicationRecordActivity.this,
                            "com.equineadvances.equitrace.provider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Whole-book exports use a fixed subject; the others put the horse or farm
                    // name into the subject template.
                    if (wholeBook) intent.putExtra(Intent.EXTRA_SUBJECT, LanguageUtils.getFarmLocalisedString(getBaseContext(), R.string.drug_record));
                    else intent.putExtra(Intent.EXTRA_SUBJECT, String.format(LanguageUtils.getFarmLocalisedString(getBaseContext(), R.string.name_drug_record), emailSubject));
                    intent.putExtra(Intent.EXTRA_TEXT, emailText);
                    intent.putExtra(Intent.EXTRA_STREAM, emailUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setType("text/html");
                    startActivity(intent);
                    // The dialog closes only after the share intent is started, so it stays up for
                    // the whole PDF conversion.
                    cancelProgressDialog();
                }
            });
        } else {
            cancelProgressDialog();
            Toast.makeText(this, getString(R.string.noRecordsFound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the same steps as exportHorseDrugs for the NTF medication record: the same name
     * fallback and share intent, but no whole-book choice and no progress dialog to close.
     */
    private void exportUKMedicationRecord(List<HorsePendingAdminDrug> drugList) {
        if (!drugList.isEmpty()) {
            String startDate = dateTimeUtils.formatDate(startTimestampSelected);
            String endDate = dateTimeUtils.formatDate(endTimestampSelected);
            String horseName = "";
            String emailText;
            if (horseSelected != null) {
                Horse horse = horseDB.getHorse(horseSelected);
                horseName = horse.nonBlankName();
                if (horseName.length() <= 0) {
                    horseName = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.the_year_sex_out_of_dam),
                            horse.getYear(), horse.getSex(), horse.getDam());
                }
                emailText = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.attached_is_uk_medication_record_for_horse), horseName);
            } else {
                // In farm mode the subject always uses the farm name and the text always quotes
                // the selected dates.
                horseName = userDetails.getFarm(userDetails.getFarmCode()).getFarm();
                emailText = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.attached_is_uk_medication_record_from_to), startDate, endDate);
            }

            String emailSubject = horseName;
            List<String> htmlRowsDrugs = getMedRecordHtmlStringsFromDrugs(drugList);
            PdfConverter pdfConverter = new PdfConverter();
            // NTF pages come from getMedRecordHtmlStringsFromDrugs, so one page can list several
            // horses.
            pdfConverter.convert(this,htmlRowsDrugs,"NTF");

            pdfConverter.setOnPDFCreatedListener(new PdfConverter.OnPDFCreated() {
                @Override
                public void onPDFCreated(File file) {
                    Uri emailUri = FileProvider.getUriForFile(MedicationRecordActivity.this,
                            "com.equineadvances.equitrace.provider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Unlike the Blue Book export, the subject here always carries the horse or
                    // farm name.
                    intent.putExtra(Intent.EXTRA_SUBJECT, String.format(LanguageUtils.getFarmLocalisedString(getBaseContext(), R.string.name_drug_record), emailSubject));
                    intent.putExtra(Intent.EXTRA_TEXT, emailText);
                    intent.putExtra(Intent.EXTRA_STREAM, emailUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setType("text/html");
                    startActivity(intent);
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.noRecordsFound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cuts the list into NTF pages of up to 20 rows in input order. A drug whose horse is not
     * found is skipped before it is counted. Example: 45 drugs with 2 unknown horses give 43 rows,
     * as pages of 20, 20 and 3.
     */
    private List<String> getMedRecordHtmlStringsFromDrugs(List<HorsePendingAdminDrug> drugList) {
        
        HorseDB horseDB = HorseDB.getInstance();
        List<String> htmlRows = new ArrayList<>();
        
        DrugsDB.getInstance(this);
        ArrayList<HorsePendingAdminDrug> drugChunk = new ArrayList<>();
        
        for (HorsePendingAdminDrug drug : drugList) {
            Horse horse = horseDB.getHorse(drug.getMicrochip());     //find horse using microchip number which should always be there
            if (horse == null) continue;      //cater for case if horse has been deleted but still has some entries in the drug list
            
            drugChunk.add(drug);
            if (drugChunk.size()==20) {    //max of 20 entries per html page
                // The chunk is cleared only after getNTFDrugRecordAsHtml has rendered it into a
                // string, so the next page starts empty without changing the page just added.
                htmlRows.add(getNTFDrugRecordAsHtml(horseDB, drugChunk));           
                drugChunk.clear();
            }
        }
        
        // Adds the last partial page; when no drug has a known horse the result is an empty list.
        if (drugChunk.size()>0) {
            htmlRows.add(getNTFDrugRecordAsHtml(horseDB,drugChunk));
        }
        
        return htmlRows;
    }

    /**
     * Groups the drugs per horse and builds Blue Book pages of at most 20 rows, so one page never
     * mixes horses. Horses come in HashMap order, not input order, and a group whose horse is not
     * found is dropped. Example: 45 records for one horse give pages of 20, 20 and 5; exactly 20
     * records take the else branch and give one page.
     */
    private List<String> getHtmlStringsFromDrugs(List<HorsePendingAdminDrug> drugList) {

        HorseDB horseDB = HorseDB.getInstance();
        Map<String,List<HorsePendingAdminDrug>> horseDrugMap = getDrugsByHorse(drugList);
        List<String> htmlRows = new ArrayList<>();
        DrugsDB drugsDB = DrugsDB.getInstance(this);
        for (String microchip : horseDrugMap.keySet()) {
            Horse horse = horseDB.getHorse(microchip);
            List<HorsePendingAdminDrug> drugsForHorse = horseDrugMap.get(microchip);
            if (horse != null && drugsForHorse != null) {
                if (horseDrugMap.get(microchip).size()>20) {
                    List<HorsePendingAdminDrug> listOfDrugs = new ArrayList<>();
                    for (HorsePendingAdminDrug drug : drugsForHorse) {
                        listOfDrugs.add(drug);
                        // A full chunk of 20 becomes a page, and the list is cleared for the next
                        // one.
                        if (listOfDrugs.size()>=20) {
                            htmlRows.add(getDrugsAsHtml(drugsDB.getAllDrugsByPk(),horseDB.getHorse(microchip),listOfDrugs));
                            listOfDrugs.clear();
                        }
                    }
                    // Rows left after the last full chunk form the final page for this horse.
                    if (listOfDrugs.size()>0) htmlRows.add(getDrugsAsHtml(drugsDB.getAllDrugsByPk(),horseDB.getHorse(microchip),listOfDrugs));
                } else {
                    htmlRows.add(getDrugsAsHtml(drugsDB.getAllDrugsByPk(),horseDB.getHorse(microchip),horseDrugMap.get(microchip)));
                }
            }
        }
        return htmlRows;
    }

    /**
     * Buckets the drugs by microchip and keeps each horse's records in input order; a null
     * microchip is a valid HashMap key and forms its own group.
     */
    private Map<String, List<HorsePendingAdminDrug>> getDrugsByHorse(List<HorsePendingAdminDrug> drugList) {
        Map<String, List<HorsePendingAdminDrug>> horseDrugMap = new HashMap<>();

        for (HorsePendingAdminDrug drug : drugList) {
            String microChip = drug.getMicrochip();
            List<HorsePendingAdminDrug> drugs = horseDrugMap.get(microChip);
            if (drugs == null) {
                drugs = new ArrayList<>();
                horseDrugMap.put(microChip,drugs);
            }
            drugs.add(drug);
        }
        return horseDrugMap;
    }

    /**
     * Renders one Blue Book page. It writes a header line with the horse's name and microchip,
     * then a table of nine columns with one row per drug in the order given.
     */
    public String getDrugsAsHtml(Map<Integer, Drug> drugsMap, Horse horse, List<HorsePendingAdminDrug> drugList) {
        StringBuilder html =  new StringBuilder();
        DateTimeUtils dateTimeUtils = new DateTimeUtils(this);

        //write horse record details
        html.append("<HTML><font face=\"Times New Roman\"; size=\"1\"><b>" + LanguageUtils.getFarmLocalisedString(this, R.string.horses_name) + ":</b> ")
                .append(horse.nonBlankName())
                .append("<b>&emsp;" + LanguageUtils.getFarmLocalisedString(this, R.string.microchip_number) + ": </b> ")
                .append(horse.getMicrochip())
                .append("</font><br/><br/>");

        //write drug record headings
        html.append("<STYLE>th {padding-left: 5px; padding-right: 5px; font-family: \"Times New Roman\"; font-size: 7pt; background: rgb(170, 170, 170); border:1px solid #333333;} td { font-family: \"Times New Roman\"; font-size: 7pt; padding-left: 5px; padding-right: 5px; border:1px solid #333333; }</STYLE>");
        html.append("<TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%\">");
        html.append("<TR>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.date_of_administration))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.name_of_animal_remedy))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.route_of_administration))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.quantity_of_animal_remedy_administered))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.reason_for_administration))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.name_of_person_who_administered_remedy))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.name_of_prescribing_vet_surgeon))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.racing_withdrawal_time))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.trainers_signature))
                .append("</TH>");
        html.append("</TR>");

        //write all drugs for this horse
        for (HorsePendingAdminDrug drug : drugList) {
            html.append("<TR bgcolor=\"#FFFFFF\">");
            // getAdministeredTS holds seconds; the long cast is applied before the multiply, so
            // the change to milliseconds is done in long arithmetic.
            html.append("<TD>")
                    .append(dateTimeUtils.formatShortDate((long)drug.getAdministeredTS()*1000))
                    .append("</TD>");
            html.append("<TD>")
                    .append(drug.getName())
                    .append("</TD>");
            html.append("<TD>")
                    .append(drug.getRoute())
                    .append("</TD>");
            html.append("<TD>")
                    .append(drug.getAmount())
                    .append("</TD>");
            // Notes, user and vet may be null; a null leaves the cell empty, where
            // StringBuilder.append would otherwise write "null".
            html.append("<TD>");
                String notes = drug.getNotes();
                if (notes != null) html.append(notes);
            html.append("</TD>");

                html.append("<TD>");
                String user = drug.getUser();
                if (user != null) html.append(user);
                html.append("</TD>");

                html.append("<TD>");
                String vet = drug.getVet();
                if (vet != null) html.append(vet);
                html.append("</TD>");

                html.append("<TD>");
                // drugsMap is keyed by the record's pk; when nothing matches, the withdrawal cell
                // stays empty.
                Drug drugDetails = drugsMap.get(drug.getPk());
                if (drugDetails != null) {
                    // Drug id 1 takes the record's override withdrawal. Any other drug gets its
                    // regulatory withdrawal under Rule.EHSLC with no state, and this page's
                    // drugList is what doseCountForDrug receives.
                    int withdrawalHours = drugDetails.getId()== 1 ? drug.getOverrideWithdrawal() : drugDetails.regulatoryWithdrawal(drug.doseCountForDrug(drugDetails,drugList,drug.getAmount(),horse,Rule.EHSLC,null,drug.getJoints()),drug,horse,Rule.EHSLC,null,false,false).getWithdrawal();
                    html.append(getWithdrawalTimeString(withdrawalHours));
                }
                html.append("</TD>");

                // The trainer's signature cell is left empty.
                html.append("<TD>");
                html.append("</TD>");
            html.append("</TR>");
        }
        html.append("</TABLE>");

        return html.toString();
    }

    /**
     * Renders one NTF page: a title row spanning all 8 columns, a header row, then one row per
     * drug. Each row carries the horse's name, which lets several horses share a page.
     */
    public String getNTFDrugRecordAsHtml(HorseDB horseDB, List<HorsePendingAdminDrug> drugList) {
        StringBuilder html =  new StringBuilder();

        //write NTF drug record headings
        html.append("<STYLE>th {padding-left: 5px; padding-right: 5px; font-family: \"Times New Roman\"; font-size: 7pt; background: rgb(170, 170, 170); border:1px solid #333333;} td { font-family: \"Times New Roman\"; font-size: 7pt; padding-left: 5px; padding-right: 5px; border:1px solid #333333; }</STYLE>");
        DateTimeUtils dateTimeUtils = new DateTimeUtils(this);
        html.append("<TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%\">");
        html.append("<TR>");
        html.append("<TH colspan=\"8\">")
                .append(LanguageUtils.getFarmLocalisedString(this,R.string.medication_record))
                .append("</TH>");
        html.append("</TR>");
        html.append("<TR>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.date))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.registered))
                .append("<BR>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.name_of_horse_only))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.treatment_used))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.route_of_administration))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.dosage))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.prescribing_vet))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.name_of_person_adminis_treatment))
                .append("</TH>");
        html.append("<TH>")
                .append(LanguageUtils.getFarmLocalisedString(this, R.string.comments))
                .append("</TH>");
        html.append("</TR>");

        for (HorsePendingAdminDrug drug : drugList) {
            // The horse is looked up again here; getMedRecordHtmlStringsFromDrugs passes only
            // drugs whose horse it found.
            Horse horse = horseDB.getHorse(drug.getMicrochip());
            html.append("<TR bgcolor=\"#FFFFFF\">");
            html.append("<TD>")
                    .append(dateTimeUtils.formatShortDate((long)drug.getAdministeredTS()*1000))
                    .append("</TD>");
            html.append("<TD>")
                    .append(horse.nonBlankName())
                    .append("</TD>");
            html.append("<TD>")
                    .append(String.format("%s (%s)", drug.getName(), drug.getDrug()))
                    .append("</TD>");
            html.append("<TD>")
                    .append(drug.getRoute())
                    .append("</TD>");
            html.append("<TD>")
                    .append(String.format("%s %s", drug.getAmount(), drug.getUnit()))
                    .append("</TD>");
            html.append("<TD>");
                String vet = drug.getVet();
                if (vet != null) html.append(vet);
            html.append("</TD>");

            html.append("<TD>");
                String user = drug.getUser();
                if (user != null) html.append(user);
            html.append("</TD>");

            html.append("<TD>");
                String notes = drug.getNotes();
                if (notes != null) html.append(notes);
            html.append("</TD>");
            html.append("</TR>");
        }
        html.append("</TABLE>");

        return html.toString();
    }

    /**
     * Whole days are shown only above 24 hours. Example: 48 gives "2 days"; 24 gives "24 hours"
     * because the test is strictly greater than 24; 36 gives "36 hours"; 0 gives "0 hours".
     */
    private String getWithdrawalTimeString(int withdrawalHours) {
        if (withdrawalHours > 24 && withdrawalHours%24==0) return String.format(Locale.ENGLISH,"%d %s",withdrawalHours/24,daysString);
        return String.format(Locale.ENGLISH,"%d %s",withdrawalHours,hoursString);
    }

    /**
     * Shares the CSV built by exportDrugRecords(); a null result shows the no-records toast
     * instead.
     */
    public void exportDrugRecords(View view) {
        File file = exportDrugRecords();
        if (file!=null) {
            Uri excelDataUri = FileProvider.getUriForFile(this,
                    "com.equineadvances.equitrace.provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            String startDate = dateTimeUtils.formatDate(startTimestampSelected);
            String endDate = dateTimeUtils.formatDate(endTimestampSelected);
            String name = "";
            String emailText;
            if (horseSelected != null) {
                Horse horse = horseDB.getHorse(horseSelected);
                // Unlike the PDF exports this uses getName, falling back to the year, sex and dam
                // description only when that name is empty.
                name = horse.getName();
                if (name.length()<=0) {
                    name = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.the_year_sex_out_of_dam),
                            horse.getYear(), horse.getSex(), horse.getDam());
                }
                // In horse mode the email text quotes no dates.
                emailText = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.drug_record_entered_in_app));
            } else {
                name = userDetails.getFarm(userDetails.getFarmCode()).getFarm();
                emailText = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.drug_record_from_date_until_date_entered_in_app), startDate, endDate);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(LanguageUtils.getFarmLocalisedString(this,R.string.name_drug_record), name));
            intent.putExtra(Intent.EXTRA_TEXT, emailText);
            intent.putExtra(Intent.EXTRA_STREAM, excelDataUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setType("text/html");
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noRecordsFound), Toast.LENGTH_LONG).show();
        }
    }
    
    private File exportDrugRecords() {     //export the selected drug records to a CSV file in the cache directory
        // The CSV is built in memory, starting with the localised header text.
        StringBuilder csv = new StringBuilder();
        Map<Integer, Drug> drugMap = DrugsDB.getInstance(this).getAllDrugsByPk();
        String columnHeader = LanguageUtils.getFarmLocalisedString(this, R.string.medication_record_csv_headers);
        csv.append(columnHeader);
        // With no records the method returns null here, before any file is written.
        List<HorsePendingAdminDrug> drugList = getHorsePendingAdminDrugsToExport(startTimestampSelected,endTimestampSelected);
        if (drugList.isEmpty()) return null;

        for (HorsePendingAdminDrug drug : drugList) {
            Horse horse = horseDB.getHorse(drug.getMicrochip());
            if (horse == null) continue;      //horse may have been deleted but still have entries in the drug list
            Drug drugDetails = drugMap.get(drug.getPk()==0 ? 1 : drug.getPk());      //fall back to pk 1 if pk not specified
            // A horse's own rule and state take precedence; without one, the user's default rule
            // and state apply.
            HorseRule horseRule = horseDrugDB.getHorseRule(horse.getMicrochip());
            Rule rule;
            UsState usState;
            if (horseRule != null) {
                rule = horseRule.getRule();
                usState = horseRule.getState();
            } else {
                rule = userDetails.getDefaultRule();
                usState = userDetails.getDefaultState();
            }
            // Each line has 14 fields: amount, unit and route share one field separated by spaces.
            // The withdrawal stays 0 hours, printed as "0 hours", when no drug details are found.
            int withdrawalHours = 0;
            if (drugDetails != null) {
                // Drug id 1 takes the override withdrawal. A CUSTOM rule takes the custom
                // withdrawal stored for that drug id. Otherwise the regulatory withdrawal is
                // computed from the dose count under the chosen rule and state.
                withdrawalHours = (drugDetails.getId() == 1) ? drug.getOverrideWithdrawal() : rule==Rule.CUSTOM ? horseDrugDB.getCustomWithdrawalDrug(drugDetails.getId()).getWithdrawal() : drugDetails.regulatoryWithdrawal(drug.doseCountForDrug(drugDetails,drugList,drug.getAmount(),horse,rule,usState,drug.getJoints()),drug,horse,rule,usState,false,false).getWithdrawal();
            }
            // The amount prints with two decimals, so 2.5 becomes "2.50". Only the date field is
            // always quoted; the free-text fields are quoted when they hold a comma, quote or line
            // break.
            csv.append(String.format(Locale.ENGLISH,"\"%s\",%s,%s,%s,%s,%s,%s,%s,%s,%.2f %s %s,%s,%s,%s,%s\n",
                    dateTimeUtils.formatDate((long)drug.getAdministeredTS()*1000),
                    dateTimeUtils.formatTime((long)drug.getAdministeredTS()*1000),
                    horse.getMicrochip(),
                    csvField(horse.getName()),
                    csvField(horse.getSire()),
                    csvField(horse.getDam()),
                    horse.getSex(),
                    horse.dateOfBirthAsString(),
                    drug.getName(),
                    drug.getAmount(),
                    drug.getUnit(),
                    drug.getRoute(),
                    getWithdrawalTimeString(withdrawalHours),
                    csvField(drug.getUser()==null ? "" : drug.getUser()),
                    csvField(drug.getNotes()==null ? "" : drug.getNotes()),
                    csvField(drug.getVet()==null ? "" : drug.getVet())
            ));
        }

        try {
            File file = null;
            try {
                // A fixed file name in the cache directory is used, so each export replaces the
                // previous file.
                file = new File(getCacheDir() + File.separator + "horse_drug_record.csv");
                FileWriter fld = new FileWriter(file);
                fld.write(csv.toString());
                fld.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes any open dialog and its timer, then shows a dialog that cannot be cancelled. A
     * dismissal is scheduled 300000 ms (five minutes) later, so the dialog also closes if
     * cancelProgressDialog is never reached.
     */
    private void showPleaseWait(String message){
        if (mDialog != null) cancelProgressDialog();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(message);
        mDialog.setCancelable(false);
        mDialog.show();
        pleaseWaithandler=new Handler();
        pleaseWaithandler.postDelayed(new Runnable() {
            @Override public void run() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        cancelProgressDialog();
                    }
                });
            }
        }, 300000);
    }

    /**
     * Quotes a value only when it holds a comma, a quote or a line break, doubling inner quotes.
     * Example: Smith, J becomes "Smith, J", and a value holding a quoted "hi" becomes "a ""hi""".
     * Null becomes an empty field.
     */
    private static String csvField(String value) {
        String text = value == null ? "" : value;
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private void cancelProgressDialog(){
        // The pending timeout is removed first, so an old timer cannot close a dialog that a later
        // showPleaseWait opens.
        if (pleaseWaithandler != null){
            pleaseWaithandler.removeCallbacksAndMessages(null);
            pleaseWaithandler=null;
        }
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }


}
