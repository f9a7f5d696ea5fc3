/*
 * Acts as a java.util.logging handler that mirrors each published record to Android's Log and
 * keeps a bounded in-memory history of it. It also stores the newest severe and warning lines in
 * the default SharedPreferences and tells registered listeners about each stored record. publish
 * feeds addToHistory, which filters out some noisy sources, hands persistence to a single
 * background thread, appends under the logHistory lock and posts listener callbacks to the main
 * looper. getHistory, matches and getLineDump read that history back as plain text lines,
 * optionally reversed and filtered.
 */
package net.fennetro.android.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

public class FennetroLogHandler extends Handler {

   public static final int MAX_ERRORTEXT_LEN = 4096;
   public static final int MAX_WARNING_LEN = 1024;

   /**
    * Oldest record first; addToHistory and getHistory both synchronize on the list itself.
    */
   private LinkedList<LogRecord> logHistory = new LinkedList<>();
   private int maxLogEntries = 1000;

   /**
    * One worker thread, so SharedPreferences writes run in submission order and the value left
    * stored comes from the newest record.
    */
   private ExecutorService executor;

   private List<OnLogRecordAddedListener> listeners = new ArrayList<>();
   private final SharedPreferences sharedPreferences;

   public FennetroLogHandler(Context ctx) {
      executor = Executors.newFixedThreadPool(1);
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
   }

   public void addListener(OnLogRecordAddedListener listener) {
      synchronized (listeners) {
         // Adding the same listener twice is ignored, so it is notified once per record.
         if (listeners.contains(listener) == false)
            listeners.add(listener);
      }
   }

   public void removeListener(OnLogRecordAddedListener listener) {
      synchronized (listeners) {
         listeners.remove(listener);
      }
   }

   @Override
   public void close() {

   }

   @Override
   public void flush() {

   }

   @Override
   public void publish(LogRecord record) {
      // History bookkeeping comes first; records that addToHistory filters out are still written
      // to the Android log below.
      addToHistory(record);

      String tag = record.getSourceClassName() + "." + record.getSourceMethodName();
      String message = record.getMessage();
      Throwable t = record.getThrown();
      Level level = record.getLevel();
      if (level == Level.SEVERE) {
         Log.e(tag, message, t);
      }
      else if (level == Level.WARNING) {
         Log.w(tag, message, t);
      }
      else if (level == Level.INFO) {
         Log.i(tag, message, t);
      }
      else if (level == Level.CONFIG) {
         Log.d(tag, message, t);
      }
      else {
         // CONFIG and every level below INFO, such as FINE, go to Android debug output.
         Log.d(tag, message, t);
      }
   }

   public String getLineDump(boolean reverse) {
      StringBuilder buf = new StringBuilder(10000); // avoid building string with '+'
      LogRecord[] history = getHistory(reverse, null);
      for (LogRecord historyEntry : history) {
         getLineDump(buf, historyEntry);
      }
      return buf.toString();
   }

   public String getLineDump(LogRecord record) {
      StringBuilder buf = new StringBuilder(512); // avoid building string with '+'
      getLineDump(buf, record);
      return buf.toString();
   }

   /**
    * Appends one line made of level name, UTC timestamp, class.method and message, separated by
    * spaces and ending in a newline; the other two overloads wrap this one.
    */
   public void getLineDump(StringBuilder builder, LogRecord record) {
      String timeStamp = IsoDateParser.getUTCTimestamp(record.getMillis());
      builder.append(record.getLevel().getLocalizedName()).append(" ");
      builder.append(timeStamp).append(" ");
      builder.append(record.getSourceClassName()).append(".");
      builder.append(record.getSourceMethodName()).append(" ");
      builder.append(record.getMessage());
      builder.append("\n");
   }

   private void addToHistory(final LogRecord record) {
      // Dropped records are not stored, persisted or passed to listeners.
      if ((record.getLevel() == Level.INFO && record.getSourceClassName().startsWith("org.zenviVex")) ||
          (record.getSourceClassName().startsWith("net.fennetro.client.http.RestRawClient")) ||
          (record.getMessage().contains("Default buffer size used in Buffered"))) {
         // Such log messages are ignored
         return;
      }
      // Severe and warning entries are persisted right away
      executor.execute(new Runnable() {
         @Override
         public void run() {
            if (record.getLevel() == Level.SEVERE) {
               try {
                  // The line is cut to MAX_ERRORTEXT_LEN (4096) characters, and the blocking
                  // commit holds up only this worker, not the logging caller.
                  String lastMessage = FennetroConstants.trimTailWithElipsis(getLineDump(record), MAX_ERRORTEXT_LEN);
                  sharedPreferences.edit().putString("lastLogSevereEntry", lastMessage).commit();
               }
               catch (Throwable eE) {
                  eE.printStackTrace();
               }
            }else if (record.getLevel() == Level.WARNING) {
               try {
                  // Warnings use the smaller MAX_WARNING_LEN limit and their own key, so one
                  // severe line and one warning line are kept side by side.
                  String lastMessage = FennetroConstants.trimTailWithElipsis(getLineDump(record), MAX_WARNING_LEN);
                  sharedPreferences.edit().putString("lastLogWarningEntry", lastMessage).commit();
               }
               catch (Throwable eE) {
                  eE.printStackTrace();
               }
            }
         }
      });

      synchronized (logHistory) {
         // At most one entry is removed per add, and only once size already exceeds the limit:
         // with the default 1000, the list grows to 1001 and stays there.
         if (logHistory.size() > maxLogEntries)
            logHistory.remove();
         logHistory.add(record);
      }

      // Listeners run on the Android main thread whatever thread logged, each called while holding
      // the listeners lock.
      new android.os.Handler(Looper.getMainLooper()).post(() -> {
         synchronized (listeners) {
            for (OnLogRecordAddedListener listener : listeners)
               listener.onLogRecordAdded(record);
         }
      });
   }

   public boolean matches(LogRecord record, String filterText) {
      // Null or empty filter text matches every record; otherwise a case-insensitive substring is
      // looked for in the method name, message and localized level name, but not the class name,
      // so "warn" selects WARNING records.
      if (filterText != null && filterText.length() != 0) {
         filterText = filterText.toLowerCase();
         String level = record.getLevel().getLocalizedName().toLowerCase();
         String method = record.getSourceMethodName().toLowerCase();
         String message = record.getMessage().toLowerCase();
         if (method.contains(filterText) || message.contains(filterText) || level.contains(filterText)) {
            return true;
         }
      } else {
         return true;
      }
      return false;
   }

   public LogRecord[] getHistory(boolean reverse, String filterText) {
      synchronized (logHistory) {
         // When no ordering or filtering is asked for, the list is copied unchanged.
         if (reverse == false && (filterText == null || filterText.length() == 0)) {
            return logHistory.toArray(new LogRecord[logHistory.size()]);
         }

         List<LogRecord> history = new ArrayList<>();

         for (int i = 0; i < logHistory.size(); i++) {
            int index = i;
            if (reverse) {
               // Reverse walks from the tail, so the newest record comes first; with three
               // entries, i = 0,1,2 reads indexes 2,1,0.
               index = logHistory.size() - i - 1;
            }
            if (matches(logHistory.get(index), filterText)) {
               history.add(logHistory.get(index));
            }
         }
         return history.toArray(new LogRecord[history.size()]);
      }
   }

   public interface OnLogRecordAddedListener {
      void onLogRecordAdded(LogRecord record);
   }

   public int getMaxLogEntries() {
      return maxLogEntries;
   }

   public void setMaxLogEntries(int maxLogEntries) {
      this.maxLogEntries = maxLogEntries;
   }
}
