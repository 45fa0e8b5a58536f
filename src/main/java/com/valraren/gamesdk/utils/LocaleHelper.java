package com.valraren.gamesdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The SDK's screen language, stored under "language_key" in the default SharedPreferences.
 */
public final class LocaleHelper {
    private static final String LANGUAGE_KEY = "language_key";

    private LocaleHelper() {
    }

    // "" when no language was chosen
    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY, "");
    }

    /**
     * Switches the default locale to the language; the returned context's resources use it.
     */
    public static Context setLocale(Context context, String language) {
        return updateResources(context, language);
    }

    /**
     * A context whose resources use the stored language; the context itself when none is stored.
     */
    public static Context wrap(Context context) {
        String language = getLanguage(context);
        if (TextUtils.isEmpty(language)) {
            return context;
        }
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
