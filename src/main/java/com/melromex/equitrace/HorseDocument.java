package com.melromex.equitrace;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file (photo, PDF, certificate...) attached to a horse, as stored in DocumentDB and on the
 * server. Within a horse the timestamp ts identifies the document: documentKey() is built from
 * microchip and ts, and DocumentDB matches rows on the same pair.
 *
 * Server requests are signed form posts to Globals.SERVER_URL + "document.php", like the other
 * sync requests, with the tasks listDocuments, uploadDocument, downloadDocument and
 * deleteDocument. Callbacks are made on a background thread.
 */
public class HorseDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "HorseDocument";

    private static final int TIMEOUT_MS = 30000;

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    /**
     * Told when an upload has been accepted by the server or has failed.
     */
    public interface Callback {
        void onUploaded();
        void onError(Exception e);
    }

    /**
     * Told where a downloaded (or already local) document file is.
     */
    public interface DownloadCallback {
        void onDownload(File file, String filePath);
        void onError(Exception e);
    }

    /**
     * Given a list of documents from the server.
     */
    public interface ListCallback {
        void onList(ArrayList<HorseDocument> list);
        void onError(Exception e);
    }

    private String microchip;
    /** The user who added the document. */
    private String name;
    private String farm;
    /** Seconds; also the document's identity within its horse. */
    private long ts;
    private String filename;
    /** MIME type or extension, for example "application/pdf" or ".jpg". */
    private String type;
    private String description;
    /** Seconds; when the server last changed the document. */
    private long syncTS;
    private boolean synced;
    private boolean deleted;
    /** Absolute path of the copy on this device, or null. */
    private String localFile;
    /** Changed in memory and not yet written by DocumentDB.updateLocalDB. */
    private boolean touched;

    public HorseDocument(String microchip, String name, String farm, long ts, String filename, String type, String description) {
        this.microchip = microchip;
        this.name = name;
        this.farm = farm;
        this.ts = ts;
        this.filename = filename;
        this.type = type;
        this.description = description;
    }

    // ---------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------

    public String getMicrochip() {
        return microchip;
    }

    public String getName() {
        return name;
    }

    public String getFarm() {
        return farm;
    }

    public long getTs() {
        return ts;
    }

    public String getFilename() {
        return filename;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public long getSyncTS() {
        return syncTS;
    }

    public void setSyncTS(long syncTS) {
        this.syncTS = syncTS;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    /**
     * The key DocumentDB caches the document under: microchip and ts, for example
     * "985121045296938_1700000000".
     */
    public String documentKey() {
        return String.format(Locale.ENGLISH, "%s_%d", microchip, ts);
    }

    /**
     * Takes the server's copy of the same document (same key). The local file is kept unless the
     * other copy names one.
     */
    public void update(HorseDocument other) {
        this.name = other.name;
        this.farm = other.farm;
        this.filename = other.filename;
        this.type = other.type;
        this.description = other.description;
        this.syncTS = other.syncTS;
        this.deleted = other.deleted;
        if (other.localFile != null) {
            this.localFile = other.localFile;
        }
    }

    /**
     * The date the document was added, in the device's short date format.
     */
    public String getDate() {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(ts * 1000L));
    }

    /**
     * The time the document was added, in the device's short time format.
     */
    public String getTime() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ts * 1000L));
    }

    // ---------------------------------------------------------------------------------------
    // Local file
    // ---------------------------------------------------------------------------------------

    /**
     * Copies source to destination (unless they are the same file) and records destination as
     * this document's local copy. A failed copy is logged and leaves the local copy unset.
     */
    public void saveDataToFile(File source, File destination) {
        try {
            if (!source.getCanonicalPath().equals(destination.getCanonicalPath())) {
                copyFile(source, destination);
            }
            localFile = destination.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Unable to save document file: " + e.getMessage());
        }
    }

    /**
     * Removes the local copy, if any, and forgets it.
     */
    public void deleteLocalFile() {
        File file = localCopy();
        if (file != null && !file.delete()) {
            Log.i(TAG, "Unable to delete " + file.getPath());
        }
        localFile = null;
    }

    /**
     * The local copy when it exists; a bare name is looked up in the app's files directory.
     */
    private File localCopy() {
        if (localFile == null || localFile.isEmpty()) {
            return null;
        }
        File file = new File(localFile);
        if (!file.isAbsolute() && EquiTrace.getContext() != null) {
            file = new File(EquiTrace.getContext().getFilesDir(), file.getName());
        }
        return file.exists() ? file : null;
    }

    // ---------------------------------------------------------------------------------------
    // Server
    // ---------------------------------------------------------------------------------------

    /**
     * Lists the farm's documents changed since minTS (seconds): task listDocuments, answered with
     * {"documents":[...]}. Documents from the server are marked synced.
     */
    public static void farmDocuments(final String name, final String farm, final String passwordHash, final long minTS,
                                     final ListCallback callback) {
        BACKGROUND.execute(() -> {
            try {
                StringBuilder data = requestData(name, passwordHash, farm, "listDocuments");
                appendField(data, "minTS", String.valueOf(minTS));
                String response = new String(post(data.toString()), StandardCharsets.UTF_8);
                callback.onList(parseDocumentList(response));
            } catch (Exception e) {
                Log.e(TAG, "ERROR listing documents: " + e.getMessage());
                callback.onError(e);
            }
        });
    }

    /**
     * Sends the file to the server (task uploadDocument, the file Base64-encoded in "data") as
     * the current user, using the given password hash. On success the document is marked synced
     * with the server's syncTS, stored in DocumentDB (or its cached copy refreshed) and the
     * callback told; otherwise onError.
     */
    public void uploadDocument(final String passwordHash, final String uploadFilename, final File file, final Callback callback) {
        BACKGROUND.execute(() -> {
            try {
                if (uploadFilename != null && !uploadFilename.isEmpty()) {
                    filename = uploadFilename;
                }
                long serverSyncTS = upload(UserDetails.getInstance().getName(), passwordHash, file);
                syncTS = serverSyncTS;
                synced = true;
                storeInDocumentDB();
                callback.onUploaded();
            } catch (Exception e) {
                Log.e(TAG, "ERROR uploading document: " + e.getMessage());
                callback.onError(e);
            }
        });
    }

    /**
     * Uploads the document's local copy again, as the current user, and waits for the answer.
     * Returns false when there is no local copy or the server refused it; other failures throw.
     */
    public static boolean ReuploadDocument(HorseDocument document) throws IOException, JSONException {
        File file = document.localCopy();
        if (file == null) {
            return false;
        }
        UserDetails user = UserDetails.getInstance();
        try {
            document.syncTS = document.upload(user.getName(), user.getPasswordHash(), file);
            document.synced = true;
            return true;
        } catch (DocumentRefusedException e) {
            Log.i(TAG, "Document not accepted: " + e.getMessage());
            return false;
        }
    }

    /**
     * Gives the local copy when there is one; otherwise fetches the file (task downloadDocument,
     * answered with the file's bytes) into dir under the document's file name, records it as the
     * local copy and tells DocumentDB.
     */
    public void downloadDocument(final UserDetails userDetails, final File dir, final DownloadCallback callback) {
        BACKGROUND.execute(() -> {
            try {
                File existing = localCopy();
                if (existing != null) {
                    callback.onDownload(existing, existing.getPath());
                    return;
                }

                StringBuilder data = requestData(userDetails.getName(), userDetails.getPasswordHash(), userDetails.getFarmCode(), "downloadDocument");
                appendDocumentKey(data);
                byte[] bytes = post(data.toString());
                if (bytes.length == 0) {
                    throw new IOException("Empty document");
                }

                File target = new File(dir, safeFileName());
                OutputStream out = new FileOutputStream(target);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                localFile = target.getAbsolutePath();

                recordLocalFileInDocumentDB();
                callback.onDownload(target, target.getPath());
            } catch (Exception e) {
                Log.e(TAG, "ERROR downloading document: " + e.getMessage());
                callback.onError(e);
            }
        });
    }

    /**
     * Deletes the document on the server for every user (task deleteDocument), answered with the
     * horse's remaining documents as {"documents":[...]}. The local row and file are left to the
     * caller.
     */
    public void deleteDocument(final UserDetails userDetails, final ListCallback callback) {
        BACKGROUND.execute(() -> {
            try {
                StringBuilder data = requestData(userDetails.getName(), userDetails.getPasswordHash(), userDetails.getFarmCode(), "deleteDocument");
                appendDocumentKey(data);
                String response = new String(post(data.toString()), StandardCharsets.UTF_8);
                ArrayList<HorseDocument> remaining = parseDocumentList(response);
                deleted = true;
                callback.onList(remaining);
            } catch (Exception e) {
                Log.e(TAG, "ERROR deleting document: " + e.getMessage());
                callback.onError(e);
            }
        });
    }

    /**
     * Posts the file and returns the server's syncTS, or now when the answer has none. A reply
     * whose status is not "OK" throws DocumentRefusedException.
     */
    private long upload(String userName, String passwordHash, File file) throws IOException, JSONException {
        byte[] content = readFile(file);

        StringBuilder data = requestData(userName, passwordHash, farm, "uploadDocument");
        appendField(data, "microchip", microchip);
        appendField(data, "user", name);
        appendField(data, "ts", String.valueOf(ts));
        appendField(data, "filename", filename);
        appendField(data, "type", type);
        appendField(data, "description", description);
        appendField(data, "data", Base64.encodeToString(content, Base64.NO_WRAP));

        JSONObject reply = new JSONObject(new String(post(data.toString()), StandardCharsets.UTF_8));
        String status = reply.optString("status", "");
        if (!status.equalsIgnoreCase("OK")) {
            throw new DocumentRefusedException(reply.optString("error", status));
        }
        return reply.has("syncTS") ? reply.getLong("syncTS") : System.currentTimeMillis() / 1000L;
    }

    private void storeInDocumentDB() {
        DocumentDB db = DocumentDB.getInstance();
        if (db == null) {
            return;
        }
        HorseDocument cached = db.getDocument(documentKey());
        if (cached == null) {
            db.addToLocalDB(this);
        } else {
            if (cached != this) {
                cached.update(this);
            }
            cached.setSynced(true);
            cached.setTouched(true);
            db.updateLocalDB(true);
        }
    }

    private void recordLocalFileInDocumentDB() {
        DocumentDB db = DocumentDB.getInstance();
        if (db == null) {
            return;
        }
        HorseDocument cached = db.getDocument(documentKey());
        if (cached != null) {
            cached.setLocalFile(localFile);
            cached.setTouched(true);
            db.updateLocalDB(true);
        }
    }

    /**
     * The file name without any directory part, so a name from the server cannot point outside
     * the target directory.
     */
    private String safeFileName() {
        String base = filename == null ? "" : new File(filename).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            base = documentKey() + (type != null && type.startsWith(".") ? type : "");
        }
        return base;
    }

    private void appendDocumentKey(StringBuilder data) throws UnsupportedEncodingException {
        appendField(data, "microchip", microchip);
        appendField(data, "ts", String.valueOf(ts));
        appendField(data, "filename", filename);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private static StringBuilder requestData(String name, String passwordHash, String farm, String task) throws UnsupportedEncodingException {
        // 10,000,000 to 109,999,999, as in the other sync requests
        int nonce = new SecureRandom().nextInt(100000000) + 10000000;
        StringBuilder data = new StringBuilder("nonce=" + nonce);
        appendField(data, "name", name);
        appendField(data, "password", passwordHash);
        appendField(data, "farm", farm);
        appendField(data, "task", task);
        return data;
    }

    private static void appendField(StringBuilder data, String key, String value) throws UnsupportedEncodingException {
        data.append('&').append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    /**
     * Signs and posts the form data and returns the raw answer. Status 400 and above throws.
     */
    private static byte[] post(String data) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Globals.SERVER_URL + "document.php?signature=" + SyncDB.getSignature(data));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(data);
            writer.flush();
            writer.close();

            int status = connection.getResponseCode();
            Log.i(TAG, String.format(Locale.ENGLISH, "Response code = %d", status));
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            return readAll(connection.getInputStream());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads {"documents":[...]}; a bare array is accepted too. Each entry has microchip, user,
     * farm, ts, filename, type, description, syncTS and deleted (0 or 1).
     */
    private static ArrayList<HorseDocument> parseDocumentList(String response) throws JSONException {
        String trimmed = response.trim();
        JSONArray array;
        if (trimmed.startsWith("[")) {
            array = new JSONArray(trimmed);
        } else {
            JSONObject object = new JSONObject(trimmed);
            array = object.has("documents") ? object.getJSONArray("documents") : new JSONArray();
        }
        ArrayList<HorseDocument> documents = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            HorseDocument document = new HorseDocument(
                    item.getString("microchip"),
                    item.optString("user", ""),
                    item.optString("farm", ""),
                    item.getLong("ts"),
                    item.optString("filename", ""),
                    item.optString("type", ""),
                    item.optString("description", ""));
            document.setSyncTS(item.optLong("syncTS", 0));
            document.setDeleted(item.optInt("deleted", 0) != 0);
            document.setSynced(true);
            documents.add(document);
        }
        return documents;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out;
        try {
            out = new FileOutputStream(destination);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The server answered but did not accept the document.
     */
    private static class DocumentRefusedException extends IOException {
        DocumentRefusedException(String message) {
            super(message);
        }
    }
}
