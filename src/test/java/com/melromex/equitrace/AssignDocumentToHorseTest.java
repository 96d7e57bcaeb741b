/*
 * Drives the document flow end to end under Robolectric. A signed-in owner has two horses. A file
 * written to the cache is exposed through FileProvider and returned to the import screen's
 * ACTION_OPEN_DOCUMENT request, and the assign, list and view screens are then reached with
 * follow. Results are checked in two places: on the device through DocumentDB rows and local
 * files, and on the server by posting listDocuments to document.php. Background work is awaited
 * with until, and work posted to the main thread is flushed with ShadowLooper.idleMainLooper.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static com.melromex.equitrace.HorseOwnerOnDevice.follow;
import static com.melromex.equitrace.HorseOwnerOnDevice.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PDF or image picked on the horse's documents screen (or shared into the app) is assigned
 * to a horse, uploaded to the backend stand-in, kept on the device, listed and viewed.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignDocumentToHorseTest {

    /** A 2x2 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    /**
     * Created fresh in setUp; its farm, name and passwordHash authenticate the direct document.php
     * posts in this class.
     */
    private HorseOwnerOnDevice owner;

    @Before
    public void setUp() throws Exception {
        // The owner signs in before any horse is added, so both horses below are added under this
        // owner.
        owner = HorseOwnerOnDevice.signedIn("DOC");
        // The two horses differ in microchip, name, dam and year (Bella 2015, Maple 2018), so a
        // match by name, or by dam and year, can select only one of them.
        owner.addHorse("985121045296938", "Bluebell", "Bella", 2015);
        owner.addHorse("985121045296939", "Juniper", "Maple", 2018);
        // The file types a phone knows, which FileProvider reports for a shared file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // The txt mapping lets the shared text file report text/plain, which is the type the
        // importer refuses in the second test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    @Test
    public void pickedImageIsAssignedToTheHorseUploadedListedAndViewed() throws Exception {
        // Opens the first horse's details screen; the documents screen launched from it carries
        // that horse, so the assign screen later shows its name without asking.
        HorseDetailsActivity details = HorseOwnerOnDevice.horseScreen("985121045296938").get();
        details.findViewById(R.id.Documents).performClick();
        // The controller is kept rather than just the activity, so the list can later be paused
        // and resumed to make it reload.
        ActivityController<ListDocumentsActivity> list = follow(details, ListDocumentsActivity.class);
        assertEquals("Bluebell", ((TextView) list.get().findViewById(R.id.HorseName)).getText().toString());

        list.get().findViewById(R.id.add_document_button).performClick();
        // The add button starts the importer, which opens the system picker that pick answers.
        ImportDocumentActivity importer = follow(list.get(), ImportDocumentActivity.class).get();
        pick(importer, shared("coggins.png", PNG));

        AssignDocumentActivity assign = follow(importer, AssignDocumentActivity.class).get();
        // The importer finishes once it has handed over to the assign screen, so backing out of
        // assign returns to the list.
        assertTrue(importer.isFinishing());
        // The horse is fixed by the documents screen.
        assertEquals("Bluebell", ((TextView) assign.findViewById(R.id.HorseSelect)).getText().toString());
        ((EditText) assign.findViewById(R.id.Description)).setText("Coggins test");
        assign.findViewById(R.id.assign_document_ok).performClick();
        // Waits for the upload's success dialog, presses OK and checks that the assign screen
        // closes.
        acknowledgeUploaded(assign);

        // The server keeps the file, the device keeps a copy and the row.
        JSONObject kept = serverDocuments().getJSONObject(0);
        // The server entry records the horse's microchip, the typed description, the original file
        // name and the type that FileProvider reported through the png mapping.
        assertEquals("985121045296938", kept.getString("microchip"));
        assertEquals("Coggins test", kept.getString("description"));
        assertEquals("coggins.png", kept.getString("filename"));
        assertEquals("image/png", kept.getString("type"));
        HorseDocument stored = DocumentDB.getInstance().getDocumentsForHorse("985121045296938").get(0);
        // The local row is marked synced after the upload, and its local file is a device copy
        // whose bytes equal the picked PNG.
        assertTrue(stored.isSynced());
        assertArrayEquals(PNG, Files.readAllBytes(new File(stored.getLocalFile()).toPath()));

        // Back on the list, which reloads on resume, then viewing the document.
        list.pause().resume();
        // Runs the work the resumed list posted to the main thread, so the reloaded rows are
        // present before they are counted.
        ShadowLooper.idleMainLooper();
        ListView rows = list.get().findViewById(R.id.documentList);
        // ListView children exist only after layout; populateItems makes Robolectric build them so
        // getChildAt(0) returns a row.
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Coggins test", ((TextView) rows.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // Each row has its own view button, which starts the viewer for that row's document.
        rows.getChildAt(0).findViewById(R.id.view).performClick();
        ShadowLooper.idleMainLooper();
        ViewDocumentActivity viewer = follow(list.get(), ViewDocumentActivity.class).get();
        // A drawable on the image view shows that the PNG was loaded for display.
        assertNotNull(((ImageView) viewer.findViewById(R.id.document_image_view)).getDrawable());
    }

    @Test
    public void sharedFileIsAssignedOnlyToAHorseThatMatchesByNameOrDamAndYear() throws Exception {
        // The main screen's import button passes no horse.
        ActivityController<ImportDocumentActivity> text = importer();
        // A .txt file maps to text/plain, so the importer refuses it with the
        // only_pdf_or_image_documents alert.
        pick(text.get(), shared("notes.txt", "not a document".getBytes()));
        assertEquals(text.get().getString(R.string.only_pdf_or_image_documents),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Drains every activity the importer still has queued; each must have a null component,
        // meaning only implicit intents, so no app screen such as assign was opened for the
        // refused file.
        for (Intent started; (started = shadowOf(text.get()).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null);
        }

        // A second importer, again with no horse in its intent, gets a supported PNG, so the
        // assign screen must ask which horse.
        ImportDocumentActivity importer = importer().get();
        pick(importer, shared("passport.png", PNG));
        AssignDocumentActivity assign = follow(importer, AssignDocumentActivity.class).get();
        // With no horse given, the farm field is filled from the signed-in owner's farm.
        assertEquals(owner.farm, ((TextView) assign.findViewById(R.id.farmEntry)).getText().toString());
        ((EditText) assign.findViewById(R.id.Description)).setText("Passport");

        // A name no horse has: nothing is sent and the screen stays.
        ((EditText) assign.findViewById(R.id.HorseSelect)).setText("Bluebel");
        // The typed name is one letter short of the first horse's name, so no horse matches; the
        // click must neither upload nor close the screen.
        assign.findViewById(R.id.assign_document_ok).performClick();
        ShadowLooper.idleMainLooper();
        // An empty server list proves that no upload started for the unmatched name.
        assertEquals(0, serverDocuments().length());
        assertTrue(!assign.isFinishing());

        // Dam and year, as the suggestions show them.
        assign.findViewById(R.id.buttonDamYear).performClick();
        ((EditText) assign.findViewById(R.id.DamSelect)).setText("Maple : 2018");
        // The dam field takes the suggestion form "dam : year"; "Maple : 2018" fits only the
        // second horse, so its microchip goes with the upload.
        assign.findViewById(R.id.assign_document_ok).performClick();
        acknowledgeUploaded(assign);
        JSONArray kept = serverDocuments();
        // Exactly one document is on the server, because the earlier attempt sent nothing.
        assertEquals(1, kept.length());
        assertEquals("985121045296939", kept.getJSONObject(0).getString("microchip"));
        assertEquals("Passport", DocumentDB.getInstance().getDocumentsForHorse("985121045296939").get(0).getDescription());
    }

    @Test
    public void documentAddedOnAnotherDeviceIsSyncedAndDownloadedWhenViewed() throws Exception {
        // The form body another device would post: the owner's credentials, task=uploadDocument,
        // the second horse's microchip, a ts and the PNG. The PNG is base64-encoded and then
        // URL-encoded, because base64's +, / and = would otherwise be changed by form decoding.
        String body = "nonce=12345678&name=" + owner.name + "&password=" + owner.passwordHash + "&farm=" + owner.farm
                + "&task=uploadDocument&microchip=985121045296939&user=Sam&ts=1700000000&filename=xray.png"
                + "&type=image%2Fpng&description=X-ray&data=" + java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(PNG), "UTF-8");
        // A successful upload answers with a body that contains "OK".
        assertTrue(HorseOwnerOnDevice.post("document.php", body).contains("\"OK\""));

        // The refresh the main screen runs.
        DocumentDB.getInstance().syncDocuments();
        // syncDocuments works in the background, so until polls until the row appears.
        until(() -> !DocumentDB.getInstance().getDocumentsForHorse("985121045296939").isEmpty());
        HorseDocument synced = DocumentDB.getInstance().getDocumentsForHorse("985121045296939").get(0);
        assertEquals("X-ray", synced.getDescription());
        // The sync brings the record but not the file, so no local path is set yet.
        assertNull(synced.getLocalFile());

        HorseDetailsActivity details = HorseOwnerOnDevice.horseScreen("985121045296939").get();
        details.findViewById(R.id.Documents).performClick();
        ListDocumentsActivity list = follow(details, ListDocumentsActivity.class).get();
        ListView rows = list.findViewById(R.id.documentList);
        shadowOf(rows).populateItems();
        // The row shows the uploading user from the server record.
        assertEquals("Sam", ((TextView) rows.getChildAt(0).findViewById(R.id.user)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.view).performClick();
        ShadowLooper.idleMainLooper();
        ViewDocumentActivity viewer = follow(list, ViewDocumentActivity.class).get();
        ImageView image = viewer.findViewById(R.id.document_image_view);
        // Viewing starts the download, and the drawable appears only after it completes; by then
        // the same synced record carries the local path read next.
        until(() -> image.getDrawable() != null);
        File xray = new File(synced.getLocalFile());
        // The downloaded file is stored under the app's private files directory.
        assertTrue(xray.getPath(), xray.getPath().startsWith(viewer.getFilesDir().getPath()));
        assertArrayEquals(PNG, Files.readAllBytes(xray.toPath()));

        // A second document with the same file name is kept in its own file.
        byte[] other = java.util.Arrays.copyOf(PNG, PNG.length + 1);
        // Reuses the body with a later ts, a different description and, as data, the PNG plus one
        // zero byte, while filename stays xray.png. Because data is the last field, replaceAll
        // with data=.* swaps the whole tail.
        assertTrue(HorseOwnerOnDevice.post("document.php", body.replace("ts=1700000000", "ts=1700000050")
                .replace("description=X-ray", "description=Second")
                .replaceAll("data=.*", "data=" + java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(other), "UTF-8")))
                .contains("\"OK\""));
        DocumentDB.getInstance().syncDocuments();
        // Waits until both records are present; they differ only in ts, description and content.
        until(() -> DocumentDB.getInstance().getDocumentsForHorse("985121045296939").size() == 2);
        details.findViewById(R.id.Documents).performClick();
        ListDocumentsActivity again = follow(details, ListDocumentsActivity.class).get();
        ListView both = again.findViewById(R.id.documentList);
        shadowOf(both).populateItems();
        // No row order is assumed; the loop clicks the view button of whichever row shows
        // "Second".
        for (int i = 0; i < both.getChildCount(); i++) {
            if (((TextView) both.getChildAt(i).findViewById(R.id.description)).getText().toString().equals("Second")) {
                both.getChildAt(i).findViewById(R.id.view).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // Building the viewer for the clicked row starts the second download.
        follow(again, ViewDocumentActivity.class);
        HorseDocument second = DocumentDB.getInstance().getDocumentsForHorse("985121045296939").stream()
                .filter(d -> d.getDescription().equals("Second")).findFirst().get();
        until(() -> second.getLocalFile() != null);
        // The second file holds the longer bytes while the first still holds the original PNG, so
        // the shared file name did not overwrite it.
        assertArrayEquals(other, Files.readAllBytes(new File(second.getLocalFile()).toPath()));
        assertArrayEquals(PNG, Files.readAllBytes(xray.toPath()));

        // Closed while a document the server no longer holds is downloading: its failure shows no alert.
        HorseDocument gone = new HorseDocument("985121045296939", "Sam", owner.farm, 1700000100L,
                "gone.png", "image/png", "Gone");
        // The viewer is built only to create, for a record at ts 1700000100 that the server never
        // received, so its download fails.
        ActivityController<ViewDocumentActivity> closed = org.robolectric.Robolectric.buildActivity(ViewDocumentActivity.class,
                new Intent(list, ViewDocumentActivity.class).putExtra(ViewDocumentActivity.HORSE_DOCUMENT, gone)).create();
        // Closing and then destroying happen while the download may still be running; the progress
        // bar turning GONE marks the download's end.
        closed.get().findViewById(R.id.close_document_button).performClick();
        closed.destroy();
        until(() -> closed.get().findViewById(R.id.document_progress_bar).getVisibility() == android.view.View.GONE);
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // No alert may be showing, because a failure that arrives after the screen is gone must
        // not open a dialog.
        assertTrue(alert == null || !alert.isShowing());
    }

    /**
     * A document kept on the device from before uploads were complete is uploaded again after a
     * sign-in, as the main screen asks, and the device records it so the next sign-in leaves it.
     */
    @Test
    public void aDocumentKeptFromTheEarlierUploadsIsUploadedAgainOnce() throws Exception {
        // The file is written straight into the files directory, and its row is added to the local
        // database with its local file path set.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bill.png");
        Files.write(file.toPath(), PNG);
        HorseDocument kept = new HorseDocument("985121045296938", owner.name, owner.farm, 1700000000L,
                "bill.png", "image/png", "Vet bill");
        kept.setLocalFile(file.getAbsolutePath());
        DocumentDB db = DocumentDB.getInstance();
        db.addToLocalDB(kept);

        // Sets the database up for the owner's farm and current user details, before the silent
        // upload is called.
        db.initializeForFarm(owner.farm, UserDetails.getInstance(), true);
        db.silentlyUploadLocalDocuments();
        // The kept document's ts 1700000000 lies within 1688688000 to 1716336000; the query
        // returns empty once the device records the upload, which is what leaves it alone on a
        // later sign-in.
        until(() -> db.getLocalDocumentsBetweenDates(1688688000, 1716336000).isEmpty());
        // The server holds the document under the description that was given locally.
        assertEquals("Vet bill", serverDocuments().getJSONObject(0).getString("description"));
    }

    /**
     * Builds the importer from an intent with no horse extra, then idles so that its picker
     * request is queued before pick reads it.
     */
    private static ActivityController<ImportDocumentActivity> importer() {
        ActivityController<ImportDocumentActivity> c = org.robolectric.Robolectric.buildActivity(ImportDocumentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImportDocumentActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Writes the bytes into the cache directory under the given name and returns a content URI
     * from the app's FileProvider; the extension selects the MIME type through the mappings from
     * setUp.
     */
    private static Uri shared(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.equineadvances.equitrace.provider", file);
    }

    /** Answers the document picker the import screen opened. */
    private static void pick(Activity importer, Uri uri) {
        // Takes the picker request the importer queued, checks that it is ACTION_OPEN_DOCUMENT,
        // then answers it with RESULT_OK and the URI as data.
        Intent picker = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(importer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Lets the importer act on the result, either starting the assign screen or showing the
        // refusal alert.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Upload ends off the main thread, so this polls until the latest dialog's message equals
     * document_uploaded; pressing its positive button must then finish the assign screen.
     */
    private static void acknowledgeUploaded(AssignDocumentActivity assign) throws Exception {
        String uploaded = assign.getString(R.string.document_uploaded);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && uploaded.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(assign.isFinishing());
    }

    /**
     * Lists the owner's farm documents on the server with minTS=0, so every document posted to it
     * is returned.
     */
    private JSONArray serverDocuments() throws Exception {
        String body = "nonce=12345678&name=" + owner.name + "&password=" + owner.passwordHash + "&farm=" + owner.farm
                + "&task=listDocuments&minTS=0";
        return new JSONObject(HorseOwnerOnDevice.post("document.php", body)).getJSONArray("documents");
    }
}
