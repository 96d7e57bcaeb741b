/*
 * Keeps a logcat capture for each launch in a logs folder under the app's files directory and
 * uploads older captures to the server. initialiseLogger runs in a fixed order. Until the
 * loggerDeleteOnce preference is set, it first deletes everything in the folder. It then starts
 * one background upload per remaining file. Finally it names a new file logcat_<epoch
 * seconds>.log, clears the logcat buffer and starts a logcat process that writes filtered output
 * into that file. Each upload posts the file as multipart form data to log.php with a signed
 * query, and the file is deleted only on HTTP 200, so a failed upload is tried again on the next
 * launch.
 */
package com.melromex.equitrace.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

public class EquitraceLogger
{
    /**
     * Set only by getInstance(Context). The no-argument getInstance returns null until then, and
     * both initialiseLogger and PostTask go through it, so getInstance(Context) must be called
     * first.
     */
    private static EquitraceLogger instance = null;
    /**
     * Assigned in initialiseLogger; getLog and appendLog build the file path from it, so they rely
     * on initialiseLogger having run.
     */
    private String logcatFileName;

    // External API
    public static synchronized EquitraceLogger getInstance()
    {
        return instance;
    }

    public static synchronized EquitraceLogger getInstance(Context context)
    {
        if (instance == null)
            instance = new EquitraceLogger(context);
        return instance;
    }

    // Internal
    private static final String path = "logs";
    private final String directory;

    public EquitraceLogger(Context context)
    {
        // Gives "<filesDir>/logs".
        directory = String.format("%s%s%s", context.getFilesDir(), File.separator, path);
    }

    public void initialiseLogger() {

        // The preference defaults to false, so the first call wipes the folder and then sets the
        // flag; later calls skip this block.
        if (!getLoggerDeleteOnceCheck(EquiTrace.getContext())) {

            File[] oldFiles = getFiles();
            for (int i = 0; i < oldFiles.length; i++) {
                EquitraceLogger.getInstance().deleteFile(oldFiles[i].getAbsolutePath());
            }
            EquitraceLogger.setLoggerDeleteOnceCheck(EquiTrace.getContext());
        }

        // Listed before the new file name is chosen, so this launch's capture is never part of
        // this batch.
        File[] files = getFiles();
        if (files.length > 0) {
            sendFiles(files);
        }

        // For example, 1700000000123 ms gives "logcat_1700000000.log"; two starts within the same
        // second share a name.
        logcatFileName = String.format(Locale.getDefault(),"logcat_%d.log",(System.currentTimeMillis()/1000));
        // The buffer is cleared and the clear is awaited before the capture starts, so the new
        // file holds only entries written after this point.
        clearLogcat();
        runLogcatCommand(getLog().getAbsolutePath());
    }

    private File[] getFiles() {

        File directoryFile = new File(directory);
        File[] files = new File[0];
        if (directoryFile.exists()) {
            files = directoryFile.listFiles();
        }
        return files;
    }

    private void clearLogcat() {

        try {
            new ProcessBuilder()
                    .command("logcat", "-c")
                    .redirectErrorStream(true)
                    .start()
                    .waitFor();
        }
        catch (IOException | InterruptedException e) {
            Log.e("EquiTraceLogger",e.toString());
        }
    }

    private void runLogcatCommand(String filename) {

        try {
            // Uses standard logcat options: -f writes to the file, -r 2000 rotates at 2000 KB, and
            // -n 100 keeps up to 100 rotated files. The listed app tags log at Info, chromium and
            // MPAndroiChart only at Fatal, the S tags are silenced, and "*:E" lets every other tag
            // through at Error.
            String commandString = "logcat " + "-f " + filename + " -r 2000 -n 100 " +
                    "EquiTrace:I " +
                    "HfmDB:I " +
                    "WeightDB:I " +
                    "ReproDB:I " +
                    "HorseDB:I " +
                    "BillingManager:I " +
                    "ScanDB:I " +
                    "DrugsDB:I " +
                    "DocumentDB:I " +
                    "HorseDrugDB:I " +
                    "TermsDB:I " +
                    "EquiTraceLogger:I " +
                    "ProcedureDB:I " +
                    "HorseDocument:I " +
                    "chromium:F " +
                    "MPAndroiChart:F " +
                    "StudioTransport:S " +
                    "StudioProfiler:S " +
                    "ScannerSDK:S " +
                    "*:E";

            // The process is not waited on; it keeps writing to the file in the background.
            Runtime.getRuntime().exec(commandString);
        }
        catch (IOException e) {
            Log.e("EquiTraceLogger",e.toString());
        }
    }

    // API

    public File getLog()
    {
        final File directoryFile = new File(directory);

        try {
            // Creates the folder on first use so createNewFile below has somewhere to write.
            if (!directoryFile.exists()) {
                directoryFile.mkdirs();
            }
        }
        catch (Exception e) {
            Log.e("EquiTraceLogger",e.toString());
        }

        final File file = new File(String.format("%s%s%s", directory, File.separator, logcatFileName));

        try {
            if (!file.exists()) {
                // createNewFile returns true only for the call that creates the file, so the
                // version line is written once per file. The getLog inside appendLog then finds
                // the file already there and does not loop.
                if (file.createNewFile()) {

                    appendLog("App Version: 5.5.44");
                }
            }
        }
        catch(Exception e) {
            Log.e("EquiTraceLogger",e.toString());
        }

        return file;
    }

    public void appendLog(final String text)
    {
        // The write happens off the calling thread, on AsyncTask's default executor.
        AsyncTask.execute(() -> {
            File logFile = getLog();
            try
            {
                // Opens in append mode, so each call adds exactly one line after the existing
                // content.
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(text);
                buf.newLine();
                buf.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        });
    }

    public void sendFiles(File[] files) {

        for (int i = 0; i < files.length; i++) {

            // Each file gets its own task, taking the absolute path and the loop index, which
            // becomes the index query parameter.
            new PostTask().execute(files[i].getAbsolutePath(),String.valueOf(i));
        }
    }

    private void deleteFile(String filePath) {

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Takes its arguments as {file path, index} and returns null.
     */
    private static class PostTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... arrayFileStrings)
        {
            Log.i("EquiTraceLogger","AsyncTASK START");

            HttpURLConnection urlConnection = null;
            FileInputStream fileInputStream = null;
            String boundary = "---------------------------14737809831466499882746641449";
            String LINE_FEED = "\r\n";

            try
            {
                File file = new File(arrayFileStrings[0]);
                fileInputStream = new FileInputStream(file);


                UserDetails userDetails = UserDetails.getInstance();

                // Gives a number from 10000000 to 109999999.
                String nonce = "nonce=" + (new Random().nextInt(100000000) + 10000000);
                String name = "&name=" + userDetails.getName();
                String farm = "&farm=" + userDetails.getFarmCode();
                String index = "&index=" + arrayFileStrings[1];
                // The URL carries the name and farm code URL-encoded, with "+" replaced by "%20",
                // while the signed payload below uses the raw values. For example, "Rider One" is
                // sent as "Rider%20One", but the signature is computed over "Rider One".
                String query = nonce
                        + "&name=" + URLEncoder.encode(String.valueOf(userDetails.getName()), "UTF-8").replace("+", "%20")
                        + "&farm=" + URLEncoder.encode(String.valueOf(userDetails.getFarmCode()), "UTF-8").replace("+", "%20")
                        + index;

                StringBuilder payload = new StringBuilder(nonce);
                payload.append(name);
                payload.append(farm);
                payload.append(index);
                Log.i("EquiTraceLogger","payload: " + payload);
                // The final URL is SERVER_URL + "log.php?" + query + "&signature=" + a signature
                // computed by SyncDB over the raw payload.
                URL url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "log.php?" + query + "&signature=" + SyncDB.getSignature(payload.toString()));
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                // Connecting and reading each give up after 5 seconds; the IOException is then
                // logged and the file is kept.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");

                DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

                // Opens the single "logfile" part with the boundary line, its disposition and its
                // content type, followed by the blank line that separates the part headers from
                // the body.
                request.writeBytes(String.format("%s--%s%s", LINE_FEED, boundary, LINE_FEED));
                request.writeBytes("Content-Disposition: form-data; name=\"logfile\"; filename=\".txt\"" + LINE_FEED);
                request.writeBytes("Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);

                // 1048576 is 1024 * 1024, so each chunk is at most 1 MiB.
                int maxBufferSize = 1048576;
                int bytesRead, bytesAvailable, bufferSize;
                byte[] buffer;
                // The chunk size comes from available(). Once that reaches 0, the read asks for 0
                // bytes and returns 0, which ends the loop.
                bytesAvailable = fileInputStream.available();

                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // Read file
                while (bytesRead > 0) {
                    request.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                // The closing delimiter adds "--" after the boundary to mark the end of the
                // multipart body.
                request.writeBytes(String.format("%s--%s--%s", LINE_FEED, boundary, LINE_FEED));

                fileInputStream.close();
                request.flush();
                request.close();

                // Reading the status code completes the request and receives the response status.
                int statusCode = urlConnection.getResponseCode();
                Log.i("EquiTraceLogger", String.format("Response code = %d", statusCode));

                // Read the response
                InputStream responseStream = urlConnection.getInputStream();
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

                StringBuilder stringBuilder = new StringBuilder();

                char[] buff = new char[2048];
                int read;
                while ((read = responseStreamReader.read(buff, 0, buff.length)) > 0)
                {
                    stringBuilder.append(buff, 0, read);
                }

                // Anything other than 200 leaves the file in place, and initialiseLogger sends it
                // again on the next launch.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    EquitraceLogger.getInstance().deleteFile(arrayFileStrings[0]);
                }
            }
            catch (IOException e)
            {
                Log.e("EquiTraceLogger",e.toString());
            }
            finally
            {
                // Disconnects and closes the stream whether the upload succeeded or threw.
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException e) {
                        Log.e("EquiTraceLogger",e.toString());
                    }
                }
            }

            Log.i("EquiTraceLogger","AsyncTASK END");
            return null;
        }
    }

    public static boolean getLoggerDeleteOnceCheck(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false until setLoggerDeleteOnceCheck has run.
        return sp.getBoolean("loggerDeleteOnce", false);
    }

    public static void setLoggerDeleteOnceCheck(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("loggerDeleteOnce",true);
        // apply saves the flag in the background without blocking the caller.
        spe.apply();
    }
}
