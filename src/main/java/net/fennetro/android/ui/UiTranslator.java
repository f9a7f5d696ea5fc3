/*
 * Translates UI text on the device with ML Kit into the language stored under
 * config_autotranslate_language, where an empty value means auto-translation is off. Translators
 * are created lazily per source and target language pair, kept in a map guarded by this object
 * while their model downloads, and each keeps a cache of results. The public translate methods
 * resolve the text, require a service with an account, wait for the model if needed and deliver
 * results asynchronously through a callback; destroy closes every translator.
 */
package net.fennetro.android.ui;

import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.util.LruCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiTranslator {

  protected static final Logger log = LoggerFactory.getLogger ("UiTranslator");

  /**
   * Per-pair state: isReady becomes true only after the model download succeeds, and downloadTask
   * is cleared at that same point.
   */
  private class TranslatorHolder {
    public Translator translator;
    public Task<Void> downloadTask;
    public boolean isReady;
    public LruCache<String, String> translationCache = new LruCache<> (100);
  }

  public interface TranslateCallback {
    void onTranslateResult (String result);
  }

  private Map<String, TranslatorHolder> translators = new HashMap<> ();

  public UiTranslator () {
  }

  /**
   * Closes each translator and forgets it; a later translate call creates fresh ones.
   */
  public synchronized void destroy () {
    for (TranslatorHolder t : translators.values ())
      t.translator.close ();
    translators.clear ();
  }

  public boolean isAutoTranslateEnabled () {
    // Auto-translation counts as on only when a non-empty target language has been stored.
    return !"".equals (getTargetLanguage ());
  }

  public String getTargetLanguage () {
    return KeyValueSettingsStore.instance ().getString ("config_autotranslate_language", "");
  }

  private synchronized TranslatorHolder getOrCreateTranslator (String sourceLocale, String targetLocale) {
    if (sourceLocale == null || targetLocale == null)
      return null;

    // Only the part before the first underscore is used, so regional variants share one translator
    // and a pair such as en_GB to en_US needs none.
    String source = sourceLocale.split ("_") [0];
    String target = targetLocale.split ("_") [0];
    if (source.equals (target))
      return null;

    // Codes ML Kit does not support give null, which is logged and makes the caller skip
    // translation without any callback.
    String sourceTL = TranslateLanguage.fromLanguageTag (source);
    String targetTL = TranslateLanguage.fromLanguageTag (target);
    if (sourceTL == null) {
      log.error ("Unknown language for auto translation: " + source);
      return null;
    }
    if (targetTL == null) {
      log.error ("Unknown language for auto translation: " + target);
      return null;
    }

    TranslatorHolder th = new TranslatorHolder ();
    // Pairs are keyed by the base codes joined with a dash, e.g. "de-en" for source "de_DE" and
    // target "en_US".
    String key = source + "-" + target;
    if (translators.containsKey (key))
      return translators.get (key);

    log.info ("Initializing translator " + key);
    // The holder is registered before its download finishes, so later calls reuse it and wait
    // instead of starting a second download.
    translators.put (key, th);
    th.translator = Translation.getClient (
            new TranslatorOptions.Builder ()
            .setSourceLanguage (sourceTL)
            .setTargetLanguage (targetTL)
            .build ());
    th.downloadTask = th.translator.downloadModelIfNeeded ();
    th.downloadTask.addOnSuccessListener (v -> {
      synchronized (this) {
        log.info ("Translator ready: " + key);
        th.isReady = true;
        th.downloadTask = null;
        translators.put (key, th);
      }
    });
    // On failure the user is told if an activity is showing, and the pair is removed so the next
    // request tries again from scratch.
    th.downloadTask.addOnFailureListener (e -> {
      synchronized (this) {
        log.error ("Translator init failed: " + key + ": " + e.getMessage ());
        FennetroActivity fennetroActivity = FennetroApplication.instance ().getFennetroActivity ();
        if (fennetroActivity != null) {
          Toast.makeText (fennetroActivity, "Failed to download language model", Toast.LENGTH_LONG).show ();
        }
        th.translator.close ();
        translators.remove (key);
      }
    });
    return th;
  }

  /**
   * Runs only when the caller forces translation or auto-translation is on, and only with a source
   * locale and a running service that has an account; otherwise it returns without calling back.
   */
  public synchronized void translate (String sourceLocale, String input, boolean translate, TranslateCallback callback) {
    try {
      if (!translate && !isAutoTranslateEnabled ())
        return;
      if (sourceLocale == null)
        return;

      I_ServiceInterface isi = FennetroApplication.instance ().service (false);
      if (isi == null) {
        return;
      }
      if (isi.getAccountTO () == null) {
        return;
      }

      TranslatorHolder translator = getOrCreateTranslator(sourceLocale, getTargetLanguage());
      if (translator == null)
        return;

      // model still downloading: retry once it is available
      if (!translator.isReady) {
        if (translator.downloadTask != null)
          translator.downloadTask.addOnSuccessListener(v -> translate(sourceLocale, input, translate, callback));
        return;
      }

      // A cache hit calls back at once, inside this call, while a miss calls back later from the
      // ML Kit task; a failed task gives no callback.
      String cached = translator.translationCache.get(input);
      if (cached != null) {
        callback.onTranslateResult(cached);
        return;
      }

      translator.translator.translate (input)
              .addOnSuccessListener(s -> {
                translator.translationCache.put(input, s);
                callback.onTranslateResult(s);
              });
    } catch (Throwable t) {
      log.error ("Translation of " + input + " failed");
      t.printStackTrace ();
    }
  }

  /**
   * Resolves the string resource from the application's resources and translates it like plain
   * text.
   */
  public void translate (String sourceLocale, int textId, boolean translate, TranslateCallback tcb) {
    if (sourceLocale == null || tcb == null)
      return;
    translate (sourceLocale,
               FennetroApplication.instance ().getResources ().getString (textId),
               translate, tcb);
  }

  /**
   * Shows the untranslated text at once and swaps in the translation when it arrives; with isHtml
   * both pass through TextSize.fromHtml, and the text sent for translation is the view's rendered
   * text, not the markup.
   */
  public void translate (String locale, TextView textView,
                         String text, boolean translate,
                         boolean isHtml) {
    if (textView != null)
      textView.setText(isHtml ? TextSize.fromHtml(text) : text);

    if (locale == null || textView == null)
      return;
    translate (locale,
               textView.getText ().toString (),
               translate,
               translation -> {
                 textView.setText (isHtml ? TextSize.fromHtml (translation) : translation);
               });
  }

}
