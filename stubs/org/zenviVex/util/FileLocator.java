// Stand-in for the zenviVex messaging library (not served by any registry): whole-file read and write.
package org.zenviVex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.zenviVex.util.def.ErrorCode;

public class FileLocator {
   public static byte[] readFile(String fileName) throws ZenviVexException {
      return readFile(new File(fileName));
   }

   public static byte[] readFile(File file) throws ZenviVexException {
      try {
         return Files.readAllBytes(file.toPath());
      }
      catch (IOException | RuntimeException e) {
         throw new ZenviVexException(null, ErrorCode.RESOURCE_FILEIO, "FileLocator", "Reading " + file + " failed", e);
      }
   }

   /** Writes the text as UTF-8, replacing the file. */
   public static void writeFile(String fileName, String text) throws ZenviVexException {
      writeFile(fileName, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
   }

   public static void writeFile(String fileName, byte[] content) throws ZenviVexException {
      try {
         Files.write(new File(fileName).toPath(), content);
      }
      catch (IOException | RuntimeException e) {
         throw new ZenviVexException(null, ErrorCode.RESOURCE_FILEIO, "FileLocator", "Writing " + fileName + " failed", e);
      }
   }
}
