/*
 * Shows a localized intro page in a transparent WebView, which opens any clicked link in an
 * external app through ACTION_VIEW. Spanish-language devices get the Mexican Spanish page; others
 * get the US page for country US and the UK page otherwise.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class IntroFragment1 extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.intro_fragment_layout_1, container, false);
        WebView wv = (WebView) rootView.findViewById(R.id.description);
        wv.setBackgroundColor(0x00000000);

        wv.setWebViewClient(new WebViewClient()
        {
            // Both overloads return true so the WebView never loads the link itself; one handles a
            // URL string and the other a request object.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Log.i("EquiBioSafe", "Override new style");
                String u = request.getUrl().toString();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                startActivity(i);
                return true;
            }
        });

        // An empty locale list yields "", which matches no language and falls through to the
        // country check.
        String lang = getResources().getConfiguration().getLocales().isEmpty() ? "" : getResources().getConfiguration().getLocales().get(0).getLanguage();

        String locale = getResources().getConfiguration().locale.getCountry();
        if ( lang.compareToIgnoreCase("es") == 0 )
        {
            wv.loadUrl("file:///android_asset/intro1_ESmx.html");
        }
        else
        {
            if ( locale.compareToIgnoreCase("US") == 0 )
                wv.loadUrl("file:///android_asset/intro1_US.html");
            else
                wv.loadUrl("file:///android_asset/intro1_UK.html");

        }

        return rootView;
    }
}
