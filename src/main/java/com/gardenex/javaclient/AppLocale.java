/*
 * Keeps the application's locale in a lazily created singleton. The locale is read from and
 * written to user Preferences under this class's node, and a fixed list of selectable locales is
 * offered whose first entry is the default.
 */
package com.gardenex.javaclient;

import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * Class for tracking current application locale .
 */
public class AppLocale {
    private static final String LOCALE = "LOCALE";
    private static final Locale[] locales = {
            Locale.forLanguageTag("en"), //Default
            Locale.forLanguageTag("be"), //Belarusian
            Locale.forLanguageTag("de")  //German
    };
    private static AppLocale instance = null;

    private Locale locale = locales[0];

    public static AppLocale getInstance() {
        if (instance == null) {
            instance = new AppLocale();
        }
        return instance;
    }

    /**
     * With no stored preference, forLanguageTag throws NullPointerException on the null tag; it is
     * caught, so the English default stays.
     */
    private AppLocale() {
        Preferences prefs = Preferences.userRoot().node(getClass().getName());
        String locTag = prefs.get(LOCALE, null);
        try {
            this.locale = Locale.forLanguageTag(locTag);
        } catch (NullPointerException exc) {

        }
    }

    public static Locale getLocale() {
        return getInstance().locale;
    }

    /**
     * Changes the in-memory locale and stores its language tag, which the constructor reads back
     * on the next start.
     */
    public static void setLocale(Locale locale) {
        getInstance().locale = locale;
        Preferences prefs = Preferences.userRoot().node(AppLocale.class.getName());
        prefs.put(LOCALE, locale.toLanguageTag());
    }

    /**
     * Returns the internal array itself, so callers share it.
     */
    public static Locale[] getAvailableLocales() {
        return locales;
    }
}
