// Stand-in for the zenviVex messaging library (not served by any registry): settings from a file, arguments and system properties.
package org.zenviVex.util.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;

/**
 * Settings of a process. Later sources win: the properties file, then the system properties (if
 * scanned), then "-key value" arguments. Values may refer to other keys as ${key}.
 */
public class Property {
   private final Properties properties = new Properties();
   private final boolean replaceVariables;

   public Property() {
      this.replaceVariables = true;
   }

   /**
    * @param propertyFile a file to load first, may be null; "-propertyFile name" in args is loaded as well
    * @param scanSystemProperties also take the JVM system properties
    * @param args "-key value" pairs
    * @param replaceVariables resolve ${key} in values when they are read
    */
   public Property(String propertyFile, boolean scanSystemProperties, String[] args, boolean replaceVariables) throws ZenviVexException {
      this.replaceVariables = replaceVariables;
      if (propertyFile != null) load(propertyFile);
      if (scanSystemProperties) this.properties.putAll(System.getProperties());
      addArgs(args);
   }

   /** Adds "-key value" pairs; "-propertyFile name" loads that file. */
   public void addArgs(String[] args) throws ZenviVexException {
      Properties argProps = argsToProperties(args);
      String file = argProps.getProperty("propertyFile");
      if (file != null) load(file);
      this.properties.putAll(argProps);
   }

   /** "-key value" pairs as Properties; a key without a value gets "true". */
   public static Properties argsToProperties(String[] args) {
      Properties props = new Properties();
      if (args == null) return props;
      for (int i = 0; i < args.length; i++) {
         String a = args[i];
         if (a == null || !a.startsWith("-") || a.length() < 2) continue;
         String key = a.substring(a.startsWith("--") ? 2 : 1);
         if (i + 1 < args.length && args[i + 1] != null) props.put(key, args[++i]);
         else props.put(key, "true");
      }
      return props;
   }

   private void load(String fileName) throws ZenviVexException {
      File file = new File(fileName);
      if (!file.isAbsolute() && !file.exists()) file = new File(System.getProperty("user.home", "."), fileName);
      try (InputStream in = file.exists() ? new FileInputStream(file) : Property.class.getClassLoader().getResourceAsStream(fileName)) {
         if (in == null) throw new IOException("not found");
         Properties p = new Properties();
         p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
         this.properties.putAll(p);
      }
      catch (IOException e) {
         throw new ZenviVexException(null, ErrorCode.RESOURCE_FILEIO, "Property", "Loading property file " + fileName + " failed", e);
      }
   }

   /** The live settings: changes show in later reads. */
   public Properties getProperties() {
      return this.properties;
   }

   public void putAll(Map<?, ?> map) {
      if (map != null) this.properties.putAll(map);
   }

   public String get(String key, String def) {
      Object val = key == null ? null : this.properties.get(key);
      if (val == null) return def;
      String str = val.toString();
      if (!this.replaceVariables || str.indexOf("${") == -1) return str;
      ReplaceVariable rv = new ReplaceVariable();
      rv.setThrowException(false);
      rv.setAllowRecursive(true);
      rv.setMaxNest(10);
      return rv.replace(str, k -> {
         Object v = this.properties.get(k);
         return v == null ? null : v.toString();
      });
   }

   public boolean get(String key, boolean def) {
      String val = get(key, (String)null);
      return val == null || val.trim().length() == 0 ? def : Boolean.parseBoolean(val.trim());
   }

   public int get(String key, int def) {
      return (int)get(key, (long)def);
   }

   public long get(String key, long def) {
      String val = get(key, (String)null);
      try {
         return val == null ? def : Long.parseLong(val.trim());
      }
      catch (NumberFormatException e) {
         return def;
      }
   }

   /** Sets or, with a null value, removes a setting. */
   public void set(String key, String value) throws ZenviVexException {
      if (key == null) throw new ZenviVexException(null, ErrorCode.USER_CLIENTCODE, "Property", "set() with a null key");
      if (value == null) this.properties.remove(key);
      else this.properties.put(key, value);
   }
}
