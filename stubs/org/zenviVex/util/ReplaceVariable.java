// Stand-in for the zenviVex messaging library (not served by any registry): ${...} template replacement and plain string helpers.
package org.zenviVex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Replaces ${...} tokens in a template with the values an I_ReplaceVariable returns.
 * The whole text between "${" and the matching "}" is handed to the callback (nested "${" are
 * balanced). A null value leaves the token as it is. With allowRecursive a replaced value is
 * scanned again, at most maxNest levels deep.
 */
public class ReplaceVariable {
   private static final String START = "${";
   private static final char END = '}';
   private boolean allowRecursive;
   private boolean throwException = true;
   private int maxNest = 20;
   private String escapeToken;

   public void setAllowRecursive(boolean allowRecursive) { this.allowRecursive = allowRecursive; }
   public void setThrowException(boolean throwException) { this.throwException = throwException; }
   public void setMaxNest(int maxNest) { this.maxNest = maxNest; }
   /** A token preceded by this marker is kept literally (the marker is dropped); null switches it off. */
   public void setEscapeToken(String escapeToken) { this.escapeToken = (escapeToken == null || escapeToken.length() == 0) ? null : escapeToken; }

   public boolean hasReplacementToken(String text) {
      if (text == null) return false;
      int start = text.indexOf(START);
      return start != -1 && findEnd(text, start + START.length()) != -1;
   }

   /**
    * @throws IllegalArgumentException for an unclosed token or too deep nesting, unless setThrowException(false)
    */
   public String replace(String template, I_ReplaceVariable cb) {
      return replace(template, cb, 0);
   }

   private String replace(String template, I_ReplaceVariable cb, int depth) {
      if (template == null || cb == null || template.indexOf(START) == -1) return template;
      if (depth > this.maxNest) {
         if (this.throwException) throw new IllegalArgumentException("ReplaceVariable: nesting deeper than " + this.maxNest + " in '" + template + "'");
         return template;
      }
      StringBuilder out = new StringBuilder(template.length() + 32);
      int pos = 0;
      while (true) {
         int start = template.indexOf(START, pos);
         if (start == -1) break;
         if (this.escapeToken != null && template.startsWith(this.escapeToken, start - this.escapeToken.length())
               && start - this.escapeToken.length() >= pos) {
            out.append(template, pos, start - this.escapeToken.length()).append(START);
            pos = start + START.length();
            continue;
         }
         int end = findEnd(template, start + START.length());
         if (end == -1) {
            if (this.throwException) throw new IllegalArgumentException("ReplaceVariable: missing '}' in '" + template + "'");
            break;
         }
         out.append(template, pos, start);
         String key = template.substring(start + START.length(), end);
         String value = cb.get(key);
         if (value == null) {
            out.append(template, start, end + 1);
         }
         else {
            if (this.allowRecursive && !value.equals(template.substring(start, end + 1)))
               value = replace(value, cb, depth + 1);
            out.append(value);
         }
         pos = end + 1;
      }
      out.append(template, pos, template.length());
      return out.toString();
   }

   /** Index of the '}' closing a token whose text starts at from, honouring nested "${"; -1 if none. */
   private static int findEnd(String text, int from) {
      int level = 0;
      for (int i = from; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '$' && i + 1 < text.length() && text.charAt(i + 1) == '{') { level++; i++; }
         else if (c == END) {
            if (level == 0) return i;
            level--;
         }
      }
      return -1;
   }

   /** Plain (not regex) replacement of every occurrence of from. */
   public static String replaceAll(String str, String from, String to) {
      if (str == null || from == null || from.length() == 0 || to == null) return str;
      int idx = str.indexOf(from);
      if (idx == -1) return str;
      StringBuilder buf = new StringBuilder(str.length() + 16);
      int pos = 0;
      while (idx != -1) {
         buf.append(str, pos, idx).append(to);
         pos = idx + from.length();
         idx = str.indexOf(from, pos);
      }
      return buf.append(str, pos, str.length()).toString();
   }

   /** Plain (not regex) replacement of the first occurrence of from. */
   public static String replaceFirst(String str, String from, String to) {
      if (str == null || from == null || from.length() == 0 || to == null) return str;
      int idx = str.indexOf(from);
      if (idx == -1) return str;
      return str.substring(0, idx) + to + str.substring(idx + from.length());
   }

   /** Splits at any of the separator characters, empty tokens dropped; null gives an empty array. */
   public static String[] toArray(String str, String separators) {
      if (str == null) return new String[0];
      List<String> list = new ArrayList<String>();
      StringTokenizer st = new StringTokenizer(str, separators);
      while (st.hasMoreTokens()) list.add(st.nextToken());
      return list.toArray(new String[list.size()]);
   }

   /** The unescaped text of the first &lt;tag&gt;...&lt;/tag&gt;, "" for &lt;tag/&gt;, null if absent. */
   public static String extract(String xml, String tag) {
      if (xml == null || tag == null) return null;
      int start = findTag(xml, tag, 0);
      if (start == -1) return null;
      int gt = xml.indexOf('>', start);
      if (gt == -1) return null;
      if (xml.charAt(gt - 1) == '/') return "";
      int end = xml.indexOf("</" + tag + ">", gt);
      if (end == -1) return null;
      String text = xml.substring(gt + 1, end);
      if (text.startsWith("<![CDATA[") && text.endsWith("]]>"))
         return text.substring(9, text.length() - 3);
      return XmlBuffer.unEscape(text);
   }

   /** The unescaped value of an attribute of the first &lt;tag ...&gt;, null if absent. */
   public static String extract(String xml, String tag, String attribute) {
      if (xml == null || tag == null || attribute == null) return null;
      int start = findTag(xml, tag, 0);
      if (start == -1) return null;
      int gt = xml.indexOf('>', start);
      String head = gt == -1 ? xml.substring(start) : xml.substring(start, gt);
      int pos = 0;
      while (true) {
         int a = head.indexOf(attribute, pos);
         if (a == -1) return null;
         pos = a + attribute.length();
         if (!Character.isWhitespace(head.charAt(a - 1))) continue;
         int i = pos;
         while (i < head.length() && Character.isWhitespace(head.charAt(i))) i++;
         if (i >= head.length() || head.charAt(i) != '=') continue;
         i++;
         while (i < head.length() && Character.isWhitespace(head.charAt(i))) i++;
         if (i >= head.length()) return null;
         char q = head.charAt(i);
         if (q != '\'' && q != '"') continue;
         int e = head.indexOf(q, i + 1);
         if (e == -1) return null;
         return XmlBuffer.unEscape(head.substring(i + 1, e));
      }
   }

   /** Index of "&lt;tag" followed by blank, '&gt;' or '/'. */
   private static int findTag(String xml, String tag, int from) {
      String open = "<" + tag;
      int idx = xml.indexOf(open, from);
      while (idx != -1) {
         int after = idx + open.length();
         if (after < xml.length()) {
            char c = xml.charAt(after);
            if (c == '>' || c == '/' || Character.isWhitespace(c)) return idx;
         }
         idx = xml.indexOf(open, after);
      }
      return -1;
   }
}
