package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranslationsTest {

    @Test
    public void germanTextsAreReadAsUtf8AndMissingKeysGiveTheDefault() {
        Translations translations = new Translations();
        assertEquals("Höhe", translations.getTranslation("de_DE", "Height", "Height"));
        assertEquals("Height", translations.getTranslation("en", "Height", "x"));
        assertEquals("fallback", translations.getTranslation("de", "noSuchKey", "fallback"));
    }
}
