package org.zenviVex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class StringPairTokenizerTest {
   @Test
   public void quotesGroupSeparators() {
      assertArrayEquals(new String[] { "a", "b,c", "d\"e" }, StringPairTokenizer.parseLine("a,\"b,c\",\"d\"\"e\""));
      // preserveInsideQuoteChars keeps the quotes for the caller to strip
      assertArrayEquals(new String[] { "a=\"x,y\"" }, StringPairTokenizer.parseLine(new String[] { "a=\"x,y\"" }, ',', '"', false, true));
      // trim drops blanks and empty tokens; without it they stay
      assertArrayEquals(new String[] { "a", "b" }, StringPairTokenizer.parseLine(" a ;; b ", ';', '"', true));
      assertArrayEquals(new String[] { " a ", "", " b " }, StringPairTokenizer.parseLine(" a ;; b ", ';', '"', false));
      // line splitting keeps a quoted newline
      assertArrayEquals(new String[] { "k=1", "\"x\ny\"" }, StringPairTokenizer.parseLine("k=1\n\"x\ny\"", '\n', '"', true, true));
      assertArrayEquals(new String[0], StringPairTokenizer.parseLine(""));
   }

   @Test
   public void csvMapRoundTrip() {
      Map<String, String> map = StringPairTokenizer.CSVToMap("deviceEnum=J2ME, name=\"x,y\",flag");
      assertEquals("J2ME", map.get("deviceEnum"));
      assertEquals("x,y", map.get("name"));
      assertEquals("", map.get("flag"));
      assertEquals("value1", StringPairTokenizer.CSVToMap("key1:value1,key2:value2", ',', '"', ':').get("key1"));

      Map<String, Object> in = new LinkedHashMap<String, Object>();
      in.put("a", "1;2");
      in.put("b", "say \"hi\"");
      in.put("c", 3);
      String csv = StringPairTokenizer.mapToCSV(in, ';', '"', ':');
      Map<String, String> back = StringPairTokenizer.CSVToMap(csv, ';', '"', ':');
      assertEquals("1;2", back.get("a"));
      assertEquals("say \"hi\"", back.get("b"));
      assertEquals("3", back.get("c"));
   }

   @Test
   public void otherSplitters() {
      assertEquals("80", StringPairTokenizer.parseLineToProperties("ip=10.0.0.1,port=80").getProperty("port"));
      assertEquals("d", StringPairTokenizer.parseToStringStringPairs("a:b;c:d", ";", ":").get("c"));
      assertArrayEquals(new String[] { "x", "y" }, StringPairTokenizer.toArray("x||y", "|"));
      assertEquals("1.2.3", StringPairTokenizer.arrayToCSV(new String[] { "1", "2", "3" }, "."));
   }
}
