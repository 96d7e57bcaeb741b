/*
 * Copies a shared or picked document into the app's cache, shows it, lets the user choose a horse
 * and uploads the copy with a description. onCreate calls importData, which sets outputFile,
 * filename, mimeType and, for PDFs, pdfRenderer; showPdfPage or showImage then display the copy.
 * The horse is chosen either by name or by a "dam : year" entry, with suggestions built from
 * horseDB for the current farm, and the farm can be switched through openDialog when no microchip
 * came with the intent. okClicked turns the chosen text into a microchip, uploads through
 * HorseDocument and, on success, keeps a local copy, syncs DocumentDB and closes. isUploading and
 * the single progress dialog in mDialog stop a second upload from starting while one is running.
 */
package com.melromex.equitrace;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ortiz.touchview.TouchImageView;
import com.melromex.equitrace.recency.RecencyDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AssignDocumentActivity extends AppCompatActivity  {

    /**
     * Comes from the intent extra or is filled in by okClicked's name matching; while it is null
     * no horse has been chosen.
     */
    private String microchip;
    /**
     * Display or path name reduced to its last component; it is the upload name and the name of
     * the local copy.
     */
    private String filename;
    private String mimeType;
    /**
     * The only page kept open; PdfRenderer allows one open page at a time, so it is closed before
     * another is opened and in onDestroy.
     */
    private PdfRenderer.Page currentPage;

    /**
     * Temporary copy of the document in the cache directory; it stays null when the import fails,
     * which makes onCreate finish the activity.
     */
    private File outputFile;

    private TouchImageView imageViewPdf;

    PdfRenderer pdfRenderer;
    private UserDetails userDetails;
    ProgressDialog mDialog = null;
    private Button farmButton;
    private ArrayList<String> farms;
    private HorseDB horseDB;
    /**
     * Whole array from horseDB, not filtered by farm; okClicked searches it for the first match.
     */
    private Horse [] horses;
    /**
     * Sets drop duplicate names and dam entries before they become adapter lists.
     */
    private Set<String> nameSet;
    private Set<String> damSet;
    private ArrayAdapter<String> horseAdapter;
    private ArrayAdapter<String> damAdapter;
    private AutoCompleteTextView horseAutoCompleteTextView;
    private AutoCompleteTextView damAutoCompleteTextView;
    /**
     * Picks which text field okClicked matches against: the horse-name field when true, the
     * dam/year field when false.
     */
    boolean useHorseName;
    String descriptionPrefix = "";
    /**
     * Set just before an upload starts and cleared by the callbacks; while true, okClicked returns
     * at once.
     */
    boolean isUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isUploading=false;
        setContentView(R.layout.activity_assign_document);

        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented);
        // Starts in horse-name mode, in line with useHorseName being set true below.
        segmentedGroup.check(R.id.buttonHorseName);

        farms=new ArrayList<>();
        userDetails= UserDetails.getInstance();

        // The shared UserDetails instance is loaded from storage only when it does not yet hold
        // valid data.
        if (!userDetails.isValid()) {
            Log.i("AssignDocumentActivity ", "Loading data");
            userDetails.loadData(this);
        }
        Log.i("AssignDocumentActivity ", "Farm is " +userDetails.getFarmCode());
        farms.addAll(userDetails.farmMembership());

        imageViewPdf = findViewById(R.id.DocumentView);
        microchip=getIntent().getStringExtra("microchip");
        farmButton=findViewById(R.id.farmEntry);
        farmButton.setText(userDetails.getFarmCode());
        // The farm picker is active only when no horse was passed in; with a microchip the horse
        // and its farm are fixed.
        if (microchip == null) {
            farmButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    openDialog();
                }
            });
        }
        horseDB=HorseDB.getInstance();
        // When no HorseDB instance exists yet, one is created from the default preferences and
        // loaded for the user's farm before its horses are read below.
        if (horseDB == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            horseDB = HorseDB.getInstance(this, prefs);
            horseDB.initializeForFarm(userDetails.getFarmCode(), userDetails,null,false);

        }
        Uri uri = getIntent().getData();
        // With no data URI on the intent, the "filepath" extra gives the document location
        // instead.
        if (uri == null)
            uri = Uri.parse(getIntent().getStringExtra("filepath"));
        String type= getIntent().getType();
        if (uri != null) {
            getIntent().setData(null);
            try {
                importData(uri,type);
                // importData catches its own exceptions, so a null outputFile is the only sign
                // that the copy failed; throwing here reaches the catch that finishes the
                // activity.
                if (outputFile == null)
                    throw new IOException("Document not imported");
                // The intent's type, compared ignoring case, decides between PDF rendering and
                // bitmap decoding; any type other than application/pdf is shown as an image.
                if ("application/pdf".compareToIgnoreCase(type) == 0)
                    showPdfPage(0);
                else
                    showImage();
            }
            catch (Exception e) {
                finish();
                return;
            }
        }
        descriptionPrefix = getIntent().getStringExtra("descriptionPrefix");
        if (descriptionPrefix == null)
            descriptionPrefix="";
        horses=horseDB.getHorseArray();
        nameSet= new HashSet<>(horses.length);
        damSet= new HashSet<>(horses.length);
        // Only horses whose farm equals the user's farm code, ignoring case, feed the suggestions.
        for (Horse horse : horses)
        {
            if (horse.getFarm().compareToIgnoreCase(userDetails.getFarmCode()) == 0)
            {
                nameSet.add(horse.getName());
                // Dam entries read like "Bella : 2019" for dam Bella and year 2019; okClicked
                // rebuilds the same "dam : year" text to find the horse again.
                String damName=String.format(Locale.ENGLISH,"%s : %d",horse.getDam(),horse.getYear());
                damSet.add(damName);
            }
        }
        ArrayList<String> nameList=new ArrayList<>(nameSet);
        ArrayList<String> damList=new ArrayList<>(damSet);
        horseAdapter= new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,nameList);
        horseAutoCompleteTextView = findViewById(R.id.HorseSelect);
        horseAutoCompleteTextView.setAdapter(horseAdapter);

        damAdapter= new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,damList);
        damAutoCompleteTextView = findViewById(R.id.DamSelect);
        damAutoCompleteTextView.setAdapter(damAdapter);

        useHorseName=true;
        Button hn = findViewById(R.id.buttonHorseName);
        hn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                useHorseName=true;
                horseAutoCompleteTextView.setVisibility(View.VISIBLE);
                damAutoCompleteTextView.setVisibility(View.INVISIBLE);

            }
        });
        Button dy = findViewById(R.id.buttonDamYear);
        dy.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                useHorseName=false;
                horseAutoCompleteTextView.setVisibility(View.INVISIBLE);
                damAutoCompleteTextView.setVisibility(View.VISIBLE);
            }
        });

        // With a microchip passed in, the mode bar is hidden and the horse field shows the fixed
        // horse and is disabled; a horse with an empty name is shown in the horse field as "dam :
        // year" instead.
        if (microchip != null) {
            View buttonBar = findViewById(R.id.segmented);
            buttonBar.setVisibility(View.INVISIBLE);
            Horse horse = horseDB.getHorse(microchip);
            if (horse.getName().length() > 0) {
                useHorseName=true;
                horseAutoCompleteTextView.setText(horse.getName());
            }
            else {
                useHorseName = false;
                horseAutoCompleteTextView.setText(String.format("%s : %s", horse.getDam(), horse.getYear()));
            }
            horseAutoCompleteTextView.dismissDropDown();
            horseAutoCompleteTextView.setEnabled(false);
        }
    }

    /**
     * Reloads horseDB for the chosen farm and refills both adapters in place, so the text views
     * keep the adapters they were given; horses is replaced too, so okClicked then searches the
     * new farm's array.
     */
    public void setNamesForFarm(String farmCode){
        horseDB.initializeForFarm(farmCode, userDetails,null,false);
        horses=horseDB.getHorseArray();
        nameSet= new HashSet<>(horses.length);
        damSet= new HashSet<>(horses.length);
        for (Horse horse : horses)
        {
            if (horse.getFarm().compareToIgnoreCase(farmCode) == 0)
            {
                nameSet.add(horse.getName());
                String damName=String.format(Locale.ENGLISH,"%s : %d",horse.getDam(),horse.getYear());
                damSet.add(damName);
            }
        }
        ArrayList<String> nameList=new ArrayList<>(nameSet);
        ArrayList<String> damList=new ArrayList<>(damSet);
        horseAdapter.clear();
        horseAdapter.addAll(nameList);
        horseAdapter.notifyDataSetChanged();

        damAdapter.clear();
        damAdapter.addAll(damList);
        damAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the content provider for the item's display name; returns null when the result has no
     * DISPLAY_NAME column, and the cursor is closed by try-with-resources.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        }
    }

    /**
     * Copies the document behind a content or file URI into a temporary file in the cache
     * directory in 100 KB chunks. When copying fails, the partial file is deleted, outputFile is
     * set back to null and the exception goes to the outer catch, which only logs it; callers
     * therefore check outputFile. Other schemes copy nothing and leave outputFile null.
     */
    private String importData(Uri uri, String type ) {
        final String scheme = uri.getScheme();
        String mime = null;
        mimeType = type;
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                filename = lastNameSegment(getContentName(getContentResolver(), uri));
                InputStream inputStream = getContentResolver().openInputStream(uri);
                if (inputStream == null)
                    return null;
                File inputDirectory = getCacheDir();
                // The extension worked out from the file name is given to createTempFile as its
                // suffix without a leading dot, so "scan.pdf" yields a name ending in "pdf".
                final String extension = MimeTypeMap
                        .getFileExtensionFromUrl(filename);
                outputFile = File.createTempFile("document", extension, inputDirectory);
                try (InputStream in = inputStream; OutputStream out = new FileOutputStream(outputFile)) {
                    int read;
                    byte[] buffers = new byte[100 * 1024];
                    while ((read = inputStream.read(buffers)) != -1) {
                        out.write(buffers, 0, read);
                    }
                    out.close();
                    inputStream.close();
                } catch (IOException ex) {
                    outputFile.delete();
                    outputFile = null;
                    throw ex;
                }
                // Only a PDF type opens a renderer on the copy; images are decoded later straight
                // from the file.
                if ("application/pdf".compareToIgnoreCase(mimeType) == 0) {
                    ParcelFileDescriptor fileDescriptor =
                            ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    if (fileDescriptor != null) {
                        pdfRenderer = new PdfRenderer(fileDescriptor);
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                /* should only get here for pdf's */
                filename = lastNameSegment(uri.getLastPathSegment());
                // File URIs are always handled as PDFs: the suffix is "pdf" and a renderer is
                // opened whatever the intent type.
                InputStream inputStream = getContentResolver().openInputStream(uri);
                if (inputStream == null)
                    return null;
                outputFile = File.createTempFile("document", "pdf", getCacheDir());
                try (InputStream in = inputStream; OutputStream out = new FileOutputStream(outputFile)) {
                    int read;
                    byte[] buffers = new byte[100 * 1024];
                    while ((read = inputStream.read(buffers)) != -1) {
                        out.write(buffers, 0, read);
                    }
                    out.close();
                    inputStream.close();
                } catch (IOException ex) {
                    outputFile.delete();
                    outputFile = null;
                    throw ex;
                }
                ParcelFileDescriptor fileDescriptor =
                        ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_ONLY);
                if (fileDescriptor != null) {
                    pdfRenderer = new PdfRenderer(fileDescriptor);
                }
            }
        }  catch (Exception e) {
            Log.i("", "Exception");
        }
        return mime;
    }

    /**
     * Drops any directory parts, so "docs/2/report.pdf" becomes "report.pdf"; null passes through
     * unchanged.
     */
    private static String lastNameSegment(String name) {
        if (name == null)
            return null;
        return new File(name).getName();
    }

    /**
     * Resolves the name inside the app's files directory and returns it only when its canonical
     * parent is exactly that directory. "report.pdf" is accepted, while "../report.pdf" or
     * "sub/report.pdf" resolve elsewhere and give null, as do a null name and a path that cannot
     * be resolved.
     */
    private File localDocumentFile(String name) {
        if (name == null)
            return null;
        File dir = getFilesDir();
        File target = new File(dir, name);
        try {
            File parent = target.getCanonicalFile().getParentFile();
            if (parent != null && parent.equals(dir.getCanonicalFile()))
                return target;
        } catch (IOException e) {
            Log.i("AssignDocumentActivity ", "Unable to resolve document path");
        }
        return null;
    }

    private void showImage()
    {
        String path=outputFile.getAbsolutePath();
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The decoded bitmap is rotated by the orientation ImageUtils reads for the file, so the
        // photo is shown upright.
        Bitmap rotated=ImageUtils.rotateImage(bitmap,ImageUtils.getCameraPhotoOrientation(path));
        imageViewPdf.setImageBitmap(rotated);
    }
    /**
     * An index at or past the page count is ignored; otherwise the previous page is closed first
     * and the new one is rendered into a bitmap of the page's own width and height.
     */
    private void showPdfPage(int index) {
        if (pdfRenderer.getPageCount() <= index)
            return;
        if (currentPage != null)
            currentPage.close();
        currentPage = pdfRenderer.openPage(index);
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imageViewPdf.setImageBitmap(bitmap);
    }

    /**
     * Fills a NumberPicker with the farm list, so each picker value is an index into farms.
     */
    private void openDialog(){

        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.farm_picker_layout, null);
        final NumberPicker numberpicker= layout.findViewById(R.id.farmPicker);
        String[] nums = new String[farms.size()];

        for(int i=0; i<nums.length; i++)
            nums[i] = farms.get(i);
        numberpicker.setDisplayedValues(nums);
        numberpicker.setMinValue(0);
        numberpicker.setMaxValue(farms.size()-1);

        AlertDialog builder= new AlertDialog.Builder(this)
                .setPositiveButton(R.string.select,null)
                .setNegativeButton(R.string.cancel,null)
                .setView(layout)
                .setCancelable(false)
                .create();
        builder.show();

        // The positive button's listener is attached after show() because getButton returns the
        // button only once the dialog is shown; this listener closes the dialog itself with
        // cancel().
        builder.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int index=numberpicker.getValue();
                farmButton.setText(farms.get(index));
                setNamesForFarm(farms.get(index));
                builder.cancel();
            }

        });
    }

    /**
     * Resolves the chosen horse, then uploads; with no match, the progress dialog is simply closed
     * and nothing is sent.
     */
    public void okClicked(View v) {
        if (isUploading)
            return;
        showPleaseWait();
        if (microchip == null) {
            // Name mode needs an exact, case-sensitive match of the typed name; dam mode needs the
            // text to equal "dam : year". The first matching horse in the array wins.
            for (Horse horse : horses) {
                if (useHorseName) {
                    String name = horseAutoCompleteTextView.getText().toString();
                    if (horse.getName().compareTo(name) == 0) {
                        microchip = horse.getMicrochip();
                        break;
                    }
                } else {
                    String name = damAutoCompleteTextView.getText().toString();
                    if (name.compareTo(String.format("%s : %s", horse.getDam(), horse.getYear())) == 0) {
                        microchip = horse.getMicrochip();
                        break;

                    }
                }
            }
        }
        if (microchip !=null) {
            EditText txt=findViewById(R.id.Description);
            String description=txt.getText().toString();
            // A prefix from the intent is joined with ": ", so prefix "Vet" and text "X-ray" give
            // "Vet: X-ray".
            if (descriptionPrefix.length() > 0)
                description = descriptionPrefix + ": " +description;
            // Seconds since the epoch, not milliseconds.
            long timestamp=System.currentTimeMillis()/1000;
            RecencyDB.getInstance().updateLastTouch(microchip);
            HorseDocument hd = new HorseDocument(microchip, userDetails.getName(),farmButton.getText().toString(),
                    timestamp, filename, mimeType, description);
            // Kept because inside the Runnable below, this refers to the Runnable, while the
            // dialog builder needs the activity.
            AssignDocumentActivity self = this;
            isUploading=true;
            hd.uploadDocument(userDetails.getPasswordHash(),filename, outputFile, new HorseDocument.Callback() {
                @Override
                public void onUploaded() {
                    // A local copy is kept only when the file name resolves to a file directly
                    // inside the files directory.
                    File localFile = localDocumentFile(filename);
                    if (localFile != null)
                        hd.saveDataToFile(outputFile,localFile);
                    hd.setTouched(true);
                    DocumentDB db= DocumentDB.getInstance();
                    db.updateLocalDB(true);
                    db.syncDocuments();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The do/while(false) lets a BadTokenException, thrown when the
                            // activity's window is gone, break out with the flag cleared;
                            // otherwise isUploading stays set until OK is tapped and the activity
                            // finishes.
                            do {
                                try {
                                    cancelProgressDialog();
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(self);
                                    builder.setMessage(R.string.document_uploaded);
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    isUploading=false;
                                                    finish();
                                                }
                                            });
                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                catch (WindowManager.BadTokenException e)
                                {
                                    isUploading=false;
                                    break;
                                }
                            } while (false);
                        }
                    });

                }

                @Override
                public void onError(Exception e) {
                    // Puts microchip back to the intent's value, so a retry without a passed-in
                    // horse runs the name matching again.
                    microchip=getIntent().getStringExtra("microchip");
                    isUploading=false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.unable_to_upload_document_please_try_again_));
                            cancelProgressDialog();
                        }
                    });
                }

            });
        } else {
            // no horse matched, so nothing is uploaded
            cancelProgressDialog();
        }
    }
    public void cancelClicked(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The open page is closed before the renderer that owns it.
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        super.onDestroy();
    }

    public void showErrorDialog(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing when no dialog is showing; resetting mDialog to null keeps repeated calls
     * harmless.
     */
    private void cancelProgressDialog()
    {
        if (mDialog != null)
        {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * Any earlier progress dialog is closed first so mDialog refers to the only one; it cannot be
     * dismissed by the user.
     */
    private void showPleaseWait()
    {
        if (mDialog != null)
        {
            cancelProgressDialog();
        }
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.uploading_document));
        mDialog.setCancelable(false);
        mDialog.show();
    }

}
