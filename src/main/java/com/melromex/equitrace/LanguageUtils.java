/*
 * Looks up string resources in English regardless of the device language. It copies the current
 * configuration, replaces its locale and reads the resources of a context created from that copy.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtils {
    public static String getEnglishLocalisedString(Context context, int id) {

        Resources engResourse = getLocalizedResources(context, Locale.ENGLISH);
        return engResourse.getString(id);
    }

    /**
     * Resolves through the same English resources as getEnglishLocalisedString.
     */
    public static String getFarmLocalisedString(Context context, int id) {

        Resources engResourse = getLocalizedResources(context, Locale.ENGLISH);
        return engResourse.getString(id);
    }

    private static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copying leaves the app's own configuration unchanged.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }
}
