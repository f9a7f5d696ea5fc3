// Stand-in for the zenviVex messaging library (not served by any registry): CSV splitting with quotes, and key/value maps.
package org.zenviVex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * CSV tokenizer. A quote character groups text holding separators ("a,b"), a doubled quote inside
 * quotes stands for one quote. Defaults: ',' between entries, '=' between key and value, '"' quotes.
 */
public class StringPairTokenizer {
   public static final char DEFAULT_SEPARATOR = ',';
   public static final char DEFAULT_QUOTE_CHARACTER = '"';
   public static final char DEFAULT_INNER_SEPARATOR = '=';

   public static String[] parseLine(String line) {
      return parseLine(line, DEFAULT_SEPARATOR);
   }

   public static String[] parseLine(String line, char separator) {
      return parseLine(line, separator, DEFAULT_QUOTE_CHARACTER, true);
   }

   public static String[] parseLine(String line, char separator, char quotechar, boolean trimEmpty) {
      return parseLine(new String[] { line }, separator, quotechar, trimEmpty, false);
   }

   public static String[] parseLine(String line, char separator, char quotechar, boolean trimEmpty, boolean preserveInsideQuoteChars) {
      return parseLine(new String[] { line }, separator, quotechar, trimEmpty, preserveInsideQuoteChars);
   }

   /**
    * Splits the lines at separator outside quotes; a quoted token may span the given lines.
    * @param trimEmpty trims each token (blanks outside quotes) and drops tokens that are then empty
    * @param preserveInsideQuoteChars keeps the enclosing quote characters in the tokens; a doubled quote gives one
    * @return never null, empty for null or empty input
    */
   public static String[] parseLine(String[] lines, char separator, char quotechar, boolean trimEmpty, boolean preserveInsideQuoteChars) {
      return split(lines, separator, quotechar, trimEmpty, preserveInsideQuoteChars, false);
   }

   /** @param keepDoubledQuotes keeps a doubled quote as written (for the key/value split below) */
   private static String[] split(String[] lines, char separator, char quotechar, boolean trimEmpty, boolean preserveInsideQuoteChars, boolean keepDoubledQuotes) {
      List<String> tokens = new ArrayList<String>();
      if (lines == null) return new String[0];
      StringBuilder sb = new StringBuilder();
      boolean inQuotes = false, any = false;
      for (int l = 0; l < lines.length; l++) {
         String line = lines[l];
         if (line == null) continue;
         if (any && inQuotes) sb.append('\n');
         any = true;
         for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == quotechar) {
               if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == quotechar) {
                  sb.append(c);
                  if (keepDoubledQuotes) sb.append(c);
                  i++;
               }
               else {
                  inQuotes = !inQuotes;
                  if (preserveInsideQuoteChars) sb.append(c);
               }
            }
            else if (c == separator && !inQuotes) {
               addToken(tokens, sb, trimEmpty);
            }
            else {
               sb.append(c);
            }
         }
         if (!inQuotes && l < lines.length - 1) addToken(tokens, sb, trimEmpty);
      }
      if (!any) return new String[0];
      addToken(tokens, sb, trimEmpty);
      if (trimEmpty) tokens.removeIf(t -> t.length() == 0);
      else if (tokens.size() == 1 && tokens.get(0).length() == 0) tokens.clear();
      return tokens.toArray(new String[tokens.size()]);
   }

   private static void addToken(List<String> tokens, StringBuilder sb, boolean trim) {
      tokens.add(trim ? sb.toString().trim() : sb.toString());
      sb.setLength(0);
   }

   /**
    * Splits the lines into entries and each entry at the first keyValueSeparator outside quotes.
    * @param keepEntriesWithoutValue an entry without keyValueSeparator is kept with value "" (else dropped)
    */
   public static Map<String, String> parseLine(String[] lines, char separator, char quotechar, char keyValueSeparator,
         boolean trimEmpty, boolean preserveInsideQuoteChars, boolean keepEntriesWithoutValue) {
      Map<String, String> map = new LinkedHashMap<String, String>();
      for (String entry : split(lines, separator, quotechar, trimEmpty, true, true)) {
         int pos = indexOutsideQuotes(entry, keyValueSeparator, quotechar);
         if (pos == -1 && !keepEntriesWithoutValue) continue;
         String key = pos == -1 ? entry : entry.substring(0, pos);
         String value = pos == -1 ? "" : entry.substring(pos + 1);
         if (trimEmpty) { key = key.trim(); value = value.trim(); }
         if (!preserveInsideQuoteChars) { key = unquote(key, quotechar); value = unquote(value, quotechar); }
         if (key.length() == 0) continue;
         map.put(key, value);
      }
      return map;
   }

   private static int indexOutsideQuotes(String s, char c, char quotechar) {
      boolean in = false;
      for (int i = 0; i < s.length(); i++) {
         char ch = s.charAt(i);
         if (ch == quotechar) in = !in;
         else if (ch == c && !in) return i;
      }
      return -1;
   }

   /** Removes the quote characters, a doubled quote gives one. */
   private static String unquote(String s, char quotechar) {
      if (s.indexOf(quotechar) == -1) return s;
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == quotechar) {
            if (i + 1 < s.length() && s.charAt(i + 1) == quotechar) { sb.append(c); i++; }
         }
         else sb.append(c);
      }
      return sb.toString();
   }

   public static Map<String, String> CSVToMap(String csv) {
      return CSVToMap(csv, DEFAULT_SEPARATOR);
   }

   public static Map<String, String> CSVToMap(String csv, char separator) {
      return CSVToMap(csv, separator, DEFAULT_QUOTE_CHARACTER, DEFAULT_INNER_SEPARATOR);
   }

   public static Map<String, String> CSVToMap(String csv, char separator, char quotechar, char keyValueSeparator) {
      return CSVToMap(csv, separator, quotechar, keyValueSeparator, true, false);
   }

   /**
    * "a=1,b="x,y",c" gives a=1, b=x,y and c="".
    * @return never null
    */
   public static Map<String, String> CSVToMap(String csv, char separator, char quotechar, char keyValueSeparator,
         boolean trimEmpty, boolean preserveInsideQuoteChars) {
      if (csv == null || csv.length() == 0) return new LinkedHashMap<String, String>();
      return parseLine(new String[] { csv }, separator, quotechar, keyValueSeparator, trimEmpty, preserveInsideQuoteChars, true);
   }

   public static String mapToCSV(Map<String, ?> map) {
      return mapToCSV(map, DEFAULT_SEPARATOR, DEFAULT_QUOTE_CHARACTER);
   }

   public static String mapToCSV(Map<String, ?> map, char separator, char quotechar) {
      return mapToCSV(map, separator, quotechar, DEFAULT_INNER_SEPARATOR);
   }

   /** Writes key=value pairs which CSVToMap with the same characters reads back; values are quoted where needed. */
   public static String mapToCSV(Map<String, ?> map, char separator, char quotechar, char keyValueSeparator) {
      if (map == null) return "";
      StringBuilder sb = new StringBuilder(map.size() * 16);
      for (Map.Entry<String, ?> e : map.entrySet()) {
         if (e.getKey() == null) continue;
         if (sb.length() > 0) sb.append(separator);
         sb.append(quote(e.getKey(), separator, quotechar, keyValueSeparator)).append(keyValueSeparator);
         Object v = e.getValue();
         if (v != null) sb.append(quote(v.toString(), separator, quotechar, keyValueSeparator));
      }
      return sb.toString();
   }

   private static String quote(String s, char separator, char quotechar, char keyValueSeparator) {
      boolean need = s.indexOf(separator) != -1 || s.indexOf(quotechar) != -1 || s.indexOf(keyValueSeparator) != -1
            || (s.length() > 0 && (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1))));
      if (!need) return s;
      String q = String.valueOf(quotechar);
      return q + ReplaceVariable.replaceAll(s, q, q + q) + q;
   }

   /** Splits at the separator string (each of its characters separates), empty tokens dropped. */
   public static String[] toArray(String str, String separator) {
      return ReplaceVariable.toArray(str, separator);
   }

   public static String arrayToCSV(String[] arr, String separator) {
      if (arr == null) return "";
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < arr.length; i++) {
         if (i > 0) sb.append(separator);
         if (arr[i] != null) sb.append(arr[i]);
      }
      return sb.toString();
   }

   /** "ip=1.2.3.4,port=80" as Properties. */
   public static Properties parseLineToProperties(String csv) {
      Properties props = new Properties();
      props.putAll(CSVToMap(csv));
      return props;
   }

   /** "a:b;c:d" with pairSeparator ";" and keyValueSeparator ":" gives a=b, c=d. */
   public static Map<String, String> parseToStringStringPairs(String str, String pairSeparator, String keyValueSeparator) {
      Map<String, String> map = new LinkedHashMap<String, String>();
      if (str == null) return map;
      for (String pair : toArray(str, pairSeparator)) {
         int pos = pair.indexOf(keyValueSeparator);
         if (pos == -1) map.put(pair.trim(), "");
         else map.put(pair.substring(0, pos).trim(), pair.substring(pos + keyValueSeparator.length()).trim());
      }
      return map;
   }
}
