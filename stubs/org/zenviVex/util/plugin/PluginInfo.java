// Stand-in for the zenviVex messaging library (not served by any registry): type, version, class and options of a configured plugin.
package org.zenviVex.util.plugin;

import java.util.Map;

import org.zenviVex.util.Global;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Read from a setting "Prefix[Type][Version]" whose value is "class.Name,key=value,...".
 */
public class PluginInfo {
   private final String type;
   private final String version;
   private final String className;
   private final Map<String, String> parameters;

   public PluginInfo(Global glob, String prefix, String type, String version) {
      this.type = type;
      this.version = version;
      String value = glob.getProperty().get(prefix + "[" + type + "][" + version + "]", (String)null);
      String[] parts = value == null ? new String[0] : StringPairTokenizer.parseLine(value, ',');
      this.className = parts.length > 0 ? parts[0] : null;
      this.parameters = StringPairTokenizer.CSVToMap(parts.length > 1 ? value.substring(value.indexOf(',') + 1) : "");
   }

   public String getType() { return this.type; }
   public String getVersion() { return this.version; }
   /** null if not configured. */
   public String getClassName() { return this.className; }
   public Map<String, String> getParameters() { return this.parameters; }

   @Override
   public String toString() { return this.type + "," + this.version + "=" + this.className; }
}
