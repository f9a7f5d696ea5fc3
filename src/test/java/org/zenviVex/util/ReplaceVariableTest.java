package org.zenviVex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReplaceVariableTest {
   private final Map<String, String> values = new HashMap<String, String>();

   @Test
   public void replacesTokensAndKeepsUnknownOnes() {
      values.put("given", "Anna");
      values.put("poiMarkerTxt=xxx", "marker");
      ReplaceVariable rv = new ReplaceVariable();
      // The whole text between ${ and } is the key, default part included; null keeps the token
      assertEquals("Anna ${family} marker", rv.replace("${given} ${family} ${poiMarkerTxt=xxx}", values::get));
      assertTrue(rv.hasReplacementToken("a ${b} c"));
      assertFalse(rv.hasReplacementToken("a ${b c"));
   }

   @Test
   public void recursionIsOptionalAndBounded() {
      values.put("a", "${b}");
      values.put("b", "B");
      values.put("loop", "x${loop}");
      ReplaceVariable rv = new ReplaceVariable();
      assertEquals("${b}", rv.replace("${a}", values::get));
      rv.setAllowRecursive(true);
      assertEquals("B", rv.replace("${a}", values::get));
      rv.setMaxNest(3);
      try {
         rv.replace("${loop}", values::get);
         fail("endless recursion must stop");
      }
      catch (IllegalArgumentException expected) {
      }
      rv.setThrowException(false);
      assertTrue(rv.replace("${loop}", values::get).startsWith("xxx"));
      assertEquals("open ${end", rv.replace("open ${end", values::get));
   }

   @Test
   public void escapeTokenKeepsTheTokenLiterally() {
      values.put("x", "1");
      ReplaceVariable rv = new ReplaceVariable();
      rv.setEscapeToken("\\");
      assertEquals("${x}=1", rv.replace("\\${x}=${x}", values::get));
   }

   @Test
   public void staticHelpers() {
      assertEquals("a-b-c", ReplaceVariable.replaceAll("a$b$c", "$", "-"));
      assertEquals("a-b$c", ReplaceVariable.replaceFirst("a$b$c", "$", "-"));
      assertArrayEquals(new String[] { "47.1", "9.2" }, ReplaceVariable.toArray("47.1, /9.2", ", /"));
      String xml = "<result lat='47.5' lon=\"9.1\"><city>K&amp;ln</city><empty/></result>";
      assertEquals("K&ln", ReplaceVariable.extract(xml, "city"));
      assertEquals("", ReplaceVariable.extract(xml, "empty"));
      assertNull(ReplaceVariable.extract(xml, "cit"));
      assertEquals("47.5", ReplaceVariable.extract(xml, "result", "lat"));
      assertEquals("9.1", ReplaceVariable.extract(xml, "result", "lon"));
   }
}
