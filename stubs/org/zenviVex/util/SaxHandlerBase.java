// Stand-in for the zenviVex messaging library (not served by any registry): base class for SAX parsing handlers.
package org.zenviVex.util;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import org.zenviVex.util.def.ErrorCode;

/**
 * Runs a SAX parse with this handler: subclasses implement startElement/endElement; the text
 * between tags is collected in the protected buffer character.
 */
public class SaxHandlerBase extends DefaultHandler {
   /** Text content gathered by characters(); subclasses reset it. */
   protected StringBuilder character = new StringBuilder();

   public SaxHandlerBase() {
   }

   /** Parses the input, calling the element callbacks of this handler. */
   public void init(InputSource inputSource) throws ZenviVexException {
      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.newSAXParser().parse(inputSource, this);
      }
      catch (Exception e) {
         throw new ZenviVexException(null, ErrorCode.USER_CLIENTCODE, getClass().getSimpleName(), "Parsing the XML failed", e);
      }
   }

   @Override
   public void characters(char[] ch, int start, int length) {
      this.character.append(ch, start, length);
   }

   /** The parsed content as XML; subclasses that can write themselves override this. */
   public String toXml() {
      return "";
   }
}
