package net.fennetro.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the translation resource bundles of the given oem.
 * <p>
 * A translation key is a simple text, optionally with arguments, e.g.
 * </p>
 * <pre>
 * KEY=This is a simple text, blabla
 * KEY=This is a text with arg {0} and arg {1}
 * </pre>
 */
public class Translations {
    private static Logger log = LoggerFactory.getLogger(Translations.class.getName());

    private String oem;
    private transient String defaultLang;

    public Translations() {
        this.oem = "fennetro";
    }
    
    public Translations(String oem) {
        // A null oem falls back to "fennetro". The oem is used as the bundle base name.
        this.oem = (oem == null) ? "fennetro" : oem;
    }

    public String[] getSupportedTranslationLanguages() {
        return new String[] { "en", "de" };
    }

    public boolean isSupportedTranslationLanguage(String lang) {
        // A null language counts as supported. Matching is by prefix, so "de_CH" and "en_US" pass.
        if (lang == null)
            return true;
        return (lang.startsWith("de") || lang.startsWith("en")); 
    }
    
    /**
     * Get the translation bundle.
     * @param lang e.g. de_DE
     */
    public ResourceBundle getBundle(String lang) {
        return getBundle(FennetroConstants.toLocale(lang));
    }

    public ResourceBundle getBundle(Locale loc) {
        // WARNING: translation literal contains UTF-8 encoded String!
        // We did it with UTF-8Control (see http://stackoverflow.com/questions/4659929/how-to-use-utf-8-in-resource-properties-with-resourcebundle)
        return ResourceBundle.getBundle(oem, loc, new UTF8Control());
    }

    /**
     * Get a value from the translation properties.
     * @param lang e.g. "de", info @see { #getBundle(String) }
     * @param key e.g. "formRegister.badPassword"
     * @param defaultValue e.g. null
     * @return Factory default, "Bad password"
     */
    public String getTranslation(String lang, String key, String defaultValue) {
        return getTranslation(true, lang, key, defaultValue);
    }

    /**
     * Returns all keys of given language
     * @param lang
     */
    public String[] getKeys(String lang) {
        // Any failure, including a missing bundle, yields an empty array, never null. The keys of
        // parent bundles are included.
        try {
            ResourceBundle bundle = getBundle(lang);
            ArrayList<String> list = new ArrayList<String>();
            Enumeration<String> enu = bundle.getKeys();
            while (enu.hasMoreElements()) {
                String key = enu.nextElement();
                list.add(key);
            }
            return list.toArray(new String[list.size()]);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    private void logMissingResource(boolean warn, String key, String lang, MissingResourceException e, Object[] args) {
        if (!warn)
            return;

        // Keys with these prefixes or the ".odt" suffix are allowed to be missing, so they are
        // never logged.
        if (key.startsWith("overlay_") || key.startsWith("reverseGeocoding/overlay_") ||
            key.startsWith("PoiReplaceVariable.translation.map")
            || key.endsWith(".odt")) {
            // Missing keys of overlays and documents are expected, no warning
            return;
        }

        // Only the argument count is logged, not the argument values.
        if (args != null) {
            log.warn("Missing key=" + key + " in resourceBundle " + oem + ".properties lang=" + lang + " args=" + args.length);
        }
        else {
            log.warn("Missing key=" + key + " in resourceBundle " + oem + ".properties lang=" + lang);
        }
    }

    /**
     * Get value for key.
     * @warn true If you want a warning on a missing key
     * @param key e.g. "formRegister.badPassword"
     * @param defaultValue e.g. null
     * @return Factory default, "Bad password"
     */
    public String getTranslation(boolean warn, String lang, String key, String defaultValue) {
        try {
            ResourceBundle bundle = getBundle(lang);
            // A missing key and a missing bundle both end up in the MissingResourceException
            // branch and return defaultValue.
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            logMissingResource(warn, key, lang, e, null);
            return defaultValue;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Get the translation for the given key and locale.
     * @param loc Locale, e.g. Locale.ENGLISH
     * @param key
     * @param defaultValue Returned if the key is not found
     */
    public String getTranslation(Locale loc, String key, String defaultValue) {
        try {
            ResourceBundle bundle = getBundle(loc);
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            // This overload always warns on a missing key.
            logMissingResource(true, key, loc.toString(), e, null);
            return defaultValue;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Get the translation for the given key, where the arguments are taken from args.
     * <p>
     *  E.g. translation is "Hello {0}".
     * </p>
     * @param lang e.g. "de_DE", "en_US"
     * @param key "WatCom.nameFirst"
     * @param defaultValue e.g. "Hello {0} my friend"
     * @param args e.g. "Alice"
     * @return e.g. "Hello Alice my friend"
     */
    public String getTranslation(String lang, String key, String defaultValue, Object[] args) {
        // With null args the text is returned without MessageFormat, so "{0}" and single quotes
        // stay literal. With args, a single quote in the bundle text is a MessageFormat quote and
        // has to be doubled.
        if (args == null) {
            return getTranslation(lang, key, defaultValue);
        }
        try {
            ResourceBundle bundle = getBundle(lang);
            MessageFormat mf = new MessageFormat("");
            // The locale is the one of the bundle actually found, so numbers follow it. For
            // example 15.4 prints as "15,4" from a German bundle and "15.4" from an English one.
            mf.setLocale(bundle.getLocale());
            mf.applyPattern(bundle.getString(key));
            return mf.format(args);
        }
        catch (MissingResourceException e) {
            logMissingResource(true, key, lang, e, args);
            return defaultValue;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Get the translation for the given key, where the arguments are taken from arg.
     * <p>
     *  E.g. translation is "Hello {0}".
     * </p>
     * @param lang e.g. "de_DE", "en_US"
     * @param key "Hello {0}"
     * @param defaultValue e.g. "Hello {0} my friend"
     * @param arg e.g. "Alice"
     * @return e.g. "Hello Alice my friend"
     */
    public String getTranslation(String lang, String key, String defaultValue, String arg) {
        // The array is never null even for a null arg, so formatting always runs and a null arg
        // prints as "null".
        return getTranslation(lang, key, defaultValue, new Object[] { arg });
    }

    /**
     * Get the translation for the given key, where the arguments are taken from arg1 and arg2.
     * <p>
     *  E.g. translation is "Hello {0} and {1}".
     * </p>
     * @param lang e.g. "de_DE", "en_US"
     * @param key "Hello {0} and {1}"
     * @param defaultValue e.g. "Hello {0} and {1} together we go!"
     * @param arg1 e.g. "Alice"
     * @param arg2 e.g. "Bob"
     * @return e.g. "Hello Alice and Bob together we go!"
     */
    public String getTranslation(String lang, String key, String defaultValue, String arg1, String arg2) {
        return getTranslation(lang, key, defaultValue, new Object[] { arg1, arg2 });
    }

    /**
     * Get the translation for the given key, where the arguments are taken from arg.
     * <p>
     *  E.g. translation is "It costs {0} euros".
     * </p>
     * @param lang e.g. "de_DE", "en_US"
     * @param key "Price"
     * @param defaultValue e.g. "It costs {0} dollars"
     * @param arg e.g. 15.45
     * @return e.g. "It costs 15.45 dollars"
     */
    public String getTranslation(String lang, String key, String defaultValue, Double arg) {
        return getTranslation(lang, key, defaultValue, new Object[] { arg });
    }

    /**
     * java net.fennetro.util.Translations
     */
    public static void main(String args[]) {
        Translations util = new Translations();
        System.out.println(util.getTranslation("en_GB", "testSimple", "Nice to meet you"));
        System.out.println(util.getTranslation("de", "testSimple", "Nice to meet you"));
        System.out.println(util.getTranslation(Locale.ENGLISH, "testSimple", "Nice to meet you"));
        System.out.println(util.getTranslation("de_DE", "testText", "Mister {0}, nice to meet you", "Meier"));

        System.out.println(util.getTranslation("de_CH", "testDouble", "We payed {0} Euros", new Double(15.4)));

        System.out.println(util.getTranslation("de", "testMissing", "Some {0} Euros missing", new Double(15.4)));

        System.out.println(util.getTranslation("de", "emailFooter", "Blabla {0}", "XXXX"));

        System.out.println(util.getTranslation("en_US", "emailFooter", "Blabla {0}", "XXXX"));


        // "xx" exercises the fallback when no bundle matches the language.
        for (String lang : new String[]{"de_CH", "en", "xx"}) {
            System.out.println("============ " + lang + " ===================");
            String res = util.getTranslation(lang, "BlackboxListener.userConfigurationPort",
                                                  "NO BODY",
                                                  new Object[] {
                                                      "credent.getEmail()",               // 0
                                                      "credent.getDeviceEnum().getMarketingName()", // 1
                                                      "imei",                             // 2
                                                      "credent.getHwPhoneNumber(+49)",    // 3
                                                      "dbDeviceEnum.getListenPort()",     // 4
                                                      "getHostname()",                    // 5
                                                      "ourDeviceEnum.getListenPort()",    // 6
                                                      "ourDeviceEnum.getMarketingName()", // 7
                                                      "dbDeviceEnum.getListenPort()"      // 8
                                                  });
            System.out.println(res);
            System.out.println("===================================");

        }

        String keys[] = util.getKeys("de");
        for (String key : keys)
            System.out.println(key);
    }

    public String getDefaultLang() {
        return this.defaultLang;
    }

    public void setDefaultLang(String defaultLang) {
        this.defaultLang = defaultLang;
    }

}
