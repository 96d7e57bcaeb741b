package com.melromex.equitrace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Renders the HTML passed in the "html" extra. Every link the page opens is intercepted and shown
 * as horse details for the microchip taken from the link.
 */
public class WebViewActivity extends AppCompatActivity {
    public static final String EQUITRACE_MICROCHIP_COM = "equitrace://microchip.com/";	// custom URL scheme to open horse details
    private WebView	mWebView;	// webview to render the html forms

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // set the webview
        mWebView = findViewById(R.id.webViewId);
        // various settings for the webview
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(false);

        // attempt to read html from the intent payload
        Intent intent = getIntent();
        String html = intent.getStringExtra("html");

        // background for the form
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        final Activity activity = this;
        // we might capture a click for a horse details
        mWebView.setWebViewClient(new WebViewClient() {
            public void viewHorseDetails(String microchip) {
                Intent showDetails = new Intent(activity, HorseDetailsActivity.class);
                showDetails.putExtra("microchip", microchip);	// add the microchip to the intent
                startActivity(showDetails);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                viewHorseDetails(url.substring(WebViewActivity.EQUITRACE_MICROCHIP_COM.length()));
                // Returning true stops the WebView from navigating itself.
                return true;
            }

            // for API >= 24
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request){
                // For the same link the path is "/985112", and substring(1) drops the leading
                // slash.
                viewHorseDetails(request.getUrl().getPath().substring(1));
                return true;
            }
        });

        // load the html
        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
    }
}
