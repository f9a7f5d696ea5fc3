/*
 * Stand-in for com.google.mlkit.nl.translate.Translator (ML Kit on-device translation, not served
 * by any registry here). A plain stand-in: translation models can't be had here, so downloading
 * one and translating fail, through the Task of the served play-services-tasks.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Translator {

    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded() {
        return Tasks.forException(noModel());
    }

    public Task<String> translate(String input) {
        return Tasks.forException(noModel());
    }

    public void close() {
    }

    private Exception noModel() {
        return new IllegalStateException("No translation model for " + options.sourceLanguage + "-"
                + options.targetLanguage + ": ML Kit translation is not part of this build");
    }
}
