/*
 * Shows the second intro page in a transparent WebView, loading the Spanish asset for an "es"
 * language setting and the default asset otherwise.
 */
package com.melromex.equitrace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class IntroFragment2 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.intro_fragment_layout_2, container, false);
        WebView wv = rootView.findViewById(R.id.description);
        wv.setBackgroundColor(0x00000000);

        String lang = getResources().getConfiguration().getLocales().isEmpty() ? "" : getResources().getConfiguration().getLocales().get(0).getLanguage();

        if ( lang.compareToIgnoreCase("es") == 0 )
            wv.loadUrl("file:///android_asset/intro2_ESmx.html");
        else
            wv.loadUrl("file:///android_asset/intro2.html");
        return rootView;
    }

}
