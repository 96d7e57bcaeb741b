/*
 * Shows a web form in a WebView, with a progress spinner visible while each page loads. The form
 * address carries the current farm code as a query parameter. Once the form loads a resource whose
 * URL marks a successful submission, the activity records the request in HfmDB and finishes with
 * result code SUBMITTED for the calling screen.
 */
package com.melromex.equitrace;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class HFMConnectionRequestWebFormActivity extends AppCompatActivity {
    /**
     * Passed to setResult, so the caller receives it as the result code rather than as a request
     * code.
     */
    public static final int SUBMITTED = 121;
    public static final String FARM_NAME = "FARM_NAME";
    /**
     * Holds this activity so the anonymous WebViewClient can reach finishWithResult; it is
     * assigned in onCreate before any page starts loading.
     */
    private HFMConnectionRequestWebFormActivity instance;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_hfm_web_view);

        progressBar = (ProgressBar) findViewById(R.id.web_view_loading);

        WebView webView = (WebView) findViewById(R.id.webViewId);
        // JavaScript is switched on so the page's scripts can run inside the WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // the form signals a completed submission through the loaded resource URL
                if (url.contains("SUBMISSION_SUCCESS")) {
                    instance.finishWithResult();
                }
            }
        });

        webView.loadUrl("https://share-eu1.hsforms.com/1pG-nJK_OSvOc4uC8fI5wjwfsajz?equitraceaccount=" + UserDetails.getInstance().getFarmCode());
    }

    /**
     * The HfmDB singleton must already exist through its two-argument getInstance, because the
     * no-argument form returns null until then.
     */
    public void finishWithResult() {
        HfmDB.getInstance().setHFMRequested(true);

        setResult(HFMConnectionRequestWebFormActivity.SUBMITTED);
        finish();
    }
}
