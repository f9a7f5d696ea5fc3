/*
 * Stand-in for com.google.mlkit.nl.translate.TranslateLanguage (ML Kit on-device translation, not
 * served by any registry here): language codes as the translator takes them.
 */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.Locale;

public final class TranslateLanguage {

    private TranslateLanguage() {
    }

    /** The two-letter ISO 639 code for a language tag, or null for an unknown language. */
    public static String fromLanguageTag(String tag) {
        String language = Locale.forLanguageTag(tag).getLanguage();
        return Arrays.asList(Locale.getISOLanguages()).contains(language) ? language : null;
    }
}
