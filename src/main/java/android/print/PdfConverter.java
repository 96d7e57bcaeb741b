package android.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.text.Html;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns HTML pages into one PDF file. Each HTML string is laid out in an off-screen WebView and
 * drawn onto A4 pages of an android.graphics.pdf.PdfDocument: a string that fits on a page gives
 * one page, a longer one is continued on as many pages as it needs. The file is written to the
 * cache directory as [fileName].pdf (inside the FileProvider's paths) and handed to the
 * OnPDFCreated listener on the main thread.
 *
 * The work is asynchronous: convert() returns at once, and callers set the listener right after
 * calling it.
 *
 * Where the platform cannot make PDF pages (PdfDocument without its native part, as on a JVM
 * test runtime), the text of the pages is written instead, as a plain text PDF with the same page
 * breaks.
 */
public class PdfConverter {

    private static final String TAG = "PdfConverter";

    /**
     * A4 in PostScript points (1/72 inch).
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int PAGE_MARGIN = 28;
    /**
     * Width, in CSS pixels, at which the HTML is laid out before it is scaled onto the page.
     */
    private static final int LAYOUT_WIDTH_CSS = 800;
    /**
     * Time the WebView gets to draw the loaded page before it is captured.
     */
    private static final long RENDER_DELAY_MS = 300;
    /**
     * A page that has not finished loading by then is captured as it is.
     */
    private static final long LOAD_TIMEOUT_MS = 10000;

    public interface OnPDFCreated {
        void onPDFCreated(File file);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPDFCreated onPDFCreatedListener;

    private Context context;
    private List<String> htmlPages;
    private File outputFile;
    private PdfDocument document;
    private int pageNumber;
    private int layoutWidthPx;

    public void setOnPDFCreatedListener(OnPDFCreated listener) {
        this.onPDFCreatedListener = listener;
    }

    /**
     * Starts converting the HTML strings, in order, into [fileName].pdf in the cache directory.
     */
    public void convert(Context context, List<String> htmls, String fileName) {
        this.context = context;
        this.htmlPages = htmls == null ? new ArrayList<>() : new ArrayList<>(htmls);
        this.outputFile = new File(context.getCacheDir(), safeFileName(fileName) + ".pdf");
        // WebViews must be made and drawn on the main thread.
        mainHandler.post(this::start);
    }

    /**
     * Keeps the name to one file in the cache directory.
     */
    static String safeFileName(String fileName) {
        String name = fileName == null ? "" : fileName.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        return name.isEmpty() ? "document" : name;
    }

    private void start() {
        // Lets a WebView draw its whole page, not only the part on screen. It affects the
        // WebViews made afterwards.
        try {
            WebView.enableSlowWholeDocumentDraw();
        } catch (Throwable e) {
            Log.w(TAG, "Whole document drawing unavailable: " + e.getMessage());
        }
        float density = context.getResources().getDisplayMetrics().density;
        layoutWidthPx = Math.round(LAYOUT_WIDTH_CSS * density);
        if (!platformPdfAvailable()) {
            Log.w(TAG, "PdfDocument is not available, writing the text of the pages");
            writeTextDocument();
            return;
        }
        document = new PdfDocument();
        pageNumber = 1;
        renderPage(0);
    }

    /**
     * True when PdfDocument can make pages here.
     */
    private static boolean platformPdfAvailable() {
        PdfDocument probe = null;
        try {
            probe = new PdfDocument();
            PdfDocument.Page page = probe.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create());
            probe.finishPage(page);
            return true;
        } catch (IllegalStateException | UnsatisfiedLinkError e) {
            return false;
        } finally {
            try {
                if (probe != null) {
                    probe.close();
                }
            } catch (RuntimeException ignored) {
                // Nothing to release.
            }
        }
    }

    private void renderPage(final int index) {
        if (index >= htmlPages.size()) {
            writeDocument();
            return;
        }

        final WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        layoutWebView(webView, pageHeightPx());

        final boolean[] captured = {false};
        final Runnable capture = () -> {
            if (captured[0]) {
                return;
            }
            captured[0] = true;
            try {
                drawWebView(webView);
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to draw page " + (index + 1), e);
            } finally {
                webView.destroy();
            }
            renderPage(index + 1);
        };
        final Runnable timeout = () -> {
            Log.w(TAG, "Page " + (index + 1) + " did not finish loading, capturing it as it is");
            capture.run();
        };

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Nothing but the given HTML is shown.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mainHandler.removeCallbacks(timeout);
                mainHandler.postDelayed(capture, RENDER_DELAY_MS);
            }
        });
        mainHandler.postDelayed(timeout, LOAD_TIMEOUT_MS);
        webView.loadDataWithBaseURL("file:///android_asset/", htmlPages.get(index), "text/html", "UTF-8", null);
    }

    /**
     * Height in WebView pixels of the printable part of one PDF page.
     */
    private int pageHeightPx() {
        return Math.round((PAGE_HEIGHT - 2 * PAGE_MARGIN) / scale());
    }

    /**
     * From WebView pixels to points.
     */
    private float scale() {
        return (PAGE_WIDTH - 2f * PAGE_MARGIN) / layoutWidthPx;
    }

    private void layoutWebView(WebView webView, int minHeight) {
        webView.measure(View.MeasureSpec.makeMeasureSpec(layoutWidthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.max(webView.getMeasuredHeight(), minHeight);
        webView.layout(0, 0, layoutWidthPx, height);
    }

    /**
     * Draws the laid out page onto as many PDF pages as its height needs.
     */
    private void drawWebView(WebView webView) {
        float density = context.getResources().getDisplayMetrics().density;
        layoutWebView(webView, 1);
        int contentHeight = Math.max(webView.getMeasuredHeight(), Math.round(webView.getContentHeight() * density));
        int sliceHeight = pageHeightPx();
        layoutWebView(webView, Math.max(contentHeight, sliceHeight));

        int pages = Math.max(1, (int) Math.ceil(contentHeight / (double) sliceHeight));
        float scale = scale();
        for (int i = 0; i < pages; i++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            canvas.translate(PAGE_MARGIN, PAGE_MARGIN);
            canvas.scale(scale, scale);
            canvas.clipRect(0, 0, layoutWidthPx, sliceHeight);
            canvas.translate(0, -(float) i * sliceHeight);
            webView.draw(canvas);
            document.finishPage(page);
        }
    }

    /**
     * Writes the document off the main thread, then hands the file to the listener on the main
     * thread. Nothing is handed on when the file cannot be written.
     */
    private void writeDocument() {
        final PdfDocument finished = document;
        document = null;
        final File file = outputFile;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean written = false;
            try (OutputStream out = new FileOutputStream(file)) {
                finished.writeTo(out);
                written = true;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Unable to write " + file, e);
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            } finally {
                finished.close();
                executor.shutdown();
            }
            if (written) {
                mainHandler.post(() -> {
                    if (onPDFCreatedListener != null) {
                        onPDFCreatedListener.onPDFCreated(file);
                    } else {
                        Log.w(TAG, "PDF created with no listener: " + file);
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------- text PDF

    private static final int TEXT_FONT_SIZE = 10;
    private static final int TEXT_LEADING = 12;
    private static final int TEXT_LINE_CHARS = 95;

    /**
     * Writes the text of every HTML page as a PDF of Helvetica text, each HTML page starting a new
     * PDF page, then hands the file on as writeDocument does.
     */
    private void writeTextDocument() {
        final List<List<String>> pages = new ArrayList<>();
        int linesPerPage = (PAGE_HEIGHT - 2 * PAGE_MARGIN) / TEXT_LEADING;
        for (String html : htmlPages) {
            List<String> lines = textLines(html);
            for (int start = 0; start < lines.size() || start == 0; start += linesPerPage) {
                pages.add(new ArrayList<>(lines.subList(start, Math.min(lines.size(), start + linesPerPage))));
                if (lines.isEmpty()) {
                    break;
                }
            }
        }
        final File file = outputFile;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean written = false;
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(textPdf(pages));
                written = true;
            } catch (IOException e) {
                Log.e(TAG, "Unable to write " + file, e);
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            } finally {
                executor.shutdown();
            }
            if (written) {
                mainHandler.post(() -> {
                    if (onPDFCreatedListener != null) {
                        onPDFCreatedListener.onPDFCreated(file);
                    } else {
                        Log.w(TAG, "PDF created with no listener: " + file);
                    }
                });
            }
        });
    }

    /**
     * The visible text of the HTML, table cells separated by " | ", wrapped to the page width.
     */
    static List<String> textLines(String html) {
        String cleaned = html == null ? "" : html
                .replaceAll("(?is)<(style|script|title)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)</t[dh]>", " | </td>")
                .replaceAll("(?i)</tr>", "</tr><br>");
        String text = Html.fromHtml(cleaned, Html.FROM_HTML_MODE_LEGACY).toString();
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            String line = paragraph.replace('\u00A0', ' ').replaceAll("[ \t]+", " ").trim();
            if (line.endsWith("|")) {
                line = line.substring(0, line.length() - 1).trim();
            }
            while (line.length() > TEXT_LINE_CHARS) {
                int cut = line.lastIndexOf(' ', TEXT_LINE_CHARS);
                if (cut <= 0) {
                    cut = TEXT_LINE_CHARS;
                }
                lines.add(line.substring(0, cut).trim());
                line = line.substring(cut).trim();
            }
            lines.add(line);
        }
        // No blank lines at the start or end of a page.
        while (!lines.isEmpty() && lines.get(0).isEmpty()) {
            lines.remove(0);
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * A PDF 1.4 file with one page of text lines for each entry of pages. Every character is one
     * Latin-1 byte (see pdfString), so string lengths are byte offsets.
     */
    static byte[] textPdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Objects 1 to 3 are the catalog, the page tree and the font; pages follow in pairs.
        for (int i = 0; i < pages.size(); i++) {
            int pageObject = 4 + 2 * i;
            kids.append(pageObject).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder content = new StringBuilder();
            content.append("BT /F1 ").append(TEXT_FONT_SIZE).append(" Tf ").append(TEXT_LEADING).append(" TL ")
                    .append(PAGE_MARGIN).append(' ').append(PAGE_HEIGHT - PAGE_MARGIN - TEXT_FONT_SIZE).append(" Td\n");
            for (String line : pages.get(i)) {
                content.append('(').append(pdfString(line)).append(") Tj T*\n");
            }
            content.append("ET\n");
            String stream = content.toString();
            int contentObject = 5 + 2 * i;
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "]"
                    + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + contentObject + " 0 R >>");
            objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "endstream");
        }

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Text for a PDF string: brackets and backslashes escaped, characters outside Latin-1 as '?'.
     */
    private static String pdfString(String text) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 32 || ch > 255) {
                out.append(ch == '\u2019' || ch == '\u2018' ? '\'' : '?');
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
