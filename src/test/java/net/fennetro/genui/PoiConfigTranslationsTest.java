package net.fennetro.genui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PoiConfigTranslationsTest {

    @Test
    public void singleTranslationWithoutDefaultSurvivesCsvRoundTrip() {
        PoiConfigTranslations written = new PoiConfigTranslations("label");
        written.addTranslation("de", "Hallo");
        PoiConfigTranslations read = new PoiConfigTranslations("label");
        read.setTextCsv(written.getTextCsv());
        assertEquals(written.getTranslations(), read.getTranslations());
    }
}
