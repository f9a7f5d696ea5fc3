/*
 * Overrides XStream's PrettyPrintWriter so that element text is written with minimal escaping,
 * while indentation and element writing stay with the superclass. writeText walks the text one
 * character at a time. It writes most characters unchanged. It replaces &, <, CR and NUL, a '>'
 * that closes a "]]>" run, and control or undefined characters other than tab and newline with
 * entity or hex references.
 */
package net.fennetro.xbservice;

import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Writer;

class FennetroXstreamMinimizedWriter extends PrettyPrintWriter {
	
	private static final char[] NULL = "&#x0;".toCharArray();
	private static final char[] AMP = "&amp;".toCharArray();
	private static final char[] LT = "&lt;".toCharArray();
	private static final char[] GT = "&gt;".toCharArray();
	private static final char[] CR = "&#xd;".toCharArray();
	
	public FennetroXstreamMinimizedWriter(Writer writer) {
		super(writer);
	}
	
	/**
	 * @see com.thoughtworks.xstream.io.xml.PrettyPrintWriter#writeText(com.thoughtworks.xstream.core.util.QuickWriter, java.lang.String)
	 */
	protected void writeText(QuickWriter writer, String text) 
	{
	   // The mode is fixed locally to XML_QUIRKS instead of being read from the superclass, so the
	   // branches below take their quirks-mode path.
	   int mode = XML_QUIRKS;
      int i, length = text.length();
      char ch;
      for (i = 0; i < length; ++i) {
         ch = text.charAt(i);
         switch (ch) {
         // CR is written as a reference because an XML parser turns a literal CR into LF when it
         // reads the text back.
         case '\r':
            writer.write(CR);
            break;
         case '&':
            writer.write(AMP);
            break;
         case '<':
            writer.write(LT);
            break;
         case '>':
            // '>' is only escaped where it would end "]]>", which text may not contain. For
            // "a]]>", i=3 and positions 2 and 1 hold ']', so "a]]&gt;" is written, while "a>b"
            // keeps its '>'. The i > 1 test keeps charAt(i - 2) in range.
            if (i > 1 && text.charAt(i - 1) == ']' && text.charAt(i - 2) == ']') {
               writer.write(GT);
            } else {
               writer.write(ch);
            }
            break;
         case 0:
            if (mode == XML_QUIRKS) {
               // In quirks mode NUL is written as "&#x0;" and not rejected.
               writer.write(NULL);
               break;
            } else {
               throw new StreamException("Invalid character 0x" + Integer.toHexString(ch) + " in XML stream");
            }
         default:
            // Defined, non-control characters, non-ASCII included, go out unchanged.
            if (Character.isDefined(ch) && !Character.isISOControl(ch)) {
               if (mode != XML_QUIRKS && ch > '\uD7FF' && ch < '\uE000') {
                  throw new StreamException("Invalid character 0x" + Integer.toHexString(ch) + " in XML stream");
               }
               writer.write(ch);
            } else {
                  // Reached for ISO control characters and for code units that Character.isDefined
                  // rejects. Tab and newline stay literal as XML whitespace.
                  switch (ch) {
                  case '\t':
                  case '\n':
                     writer.write(ch);
                     break;
                  default:
                     if (mode == XML_1_0 && ( ch < 0x9 || ch == 0xb || ch == 0xc || ch == 0xe 
                     		|| (ch >= 0xf && ch <= 0x1f)) ) {
                        throw new StreamException("Invalid character 0x" + Integer.toHexString(ch) + " in XML 1.0 stream");
                     }
                     if (mode != XML_QUIRKS && (ch == '\uFFFE' || ch == '\uFFFF')) {
                        throw new StreamException("Invalid character 0x" + Integer.toHexString(ch) + " in XML stream");
                     }
                     
                     // Other control and undefined characters become hex references, e.g. 0x1b is
                     // written as "&#x1b;".
                     writer.write("&#x");
                     // Integer.toHexString gives lowercase digits with no leading zeros.
                     writer.write(Integer.toHexString(ch));
                     writer.write(';');
                     break;
                  }
            }
         }
      }

	}
         
}
