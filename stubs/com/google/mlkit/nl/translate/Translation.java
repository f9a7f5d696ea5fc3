/*
 * Stand-in for com.google.mlkit.nl.translate.Translation (ML Kit on-device translation, not served
 * by any registry here): hands out translators.
 */
package com.google.mlkit.nl.translate;

public final class Translation {

    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
