// Stand-in for the zenviVex messaging library (not served by any registry): the settings and services of one client or server.
package org.zenviVex.util;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.ObjectName;

import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.util.context.ContextNode;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.dispatch.DispatchPluginManager;
import org.zenviVex.util.property.Property;

/**
 * Holds the settings (Property) of one client or server, and what hangs on them: the connection,
 * the dispatch plugins. The first Global made from arguments is the process-wide instance().
 */
public class Global {
   private static final String VERSION = "2.0-standin";
   private static Global firstInstance;
   private Property property;
   private I_ZenviVexAccess access;
   private DispatchPluginManager dispatchPluginManager;
   private ContextNode scopeContextNode;

   /** With these settings; it does not become the process-wide instance. */
   public Global(Properties props) {
      this.property = new Property();
      if (props != null) this.property.putAll(props);
   }

   /** From "-key value" arguments; "-propertyFile name" loads a file. */
   public Global(String[] args) {
      this(args, false, true, true);
   }

   /**
    * @param loadPropFile also load "zenviVex.properties" (working or home directory, or class path) if it exists
    * @param checkInstance become the process-wide instance if there is none
    * @param doReplace resolve ${key} in values
    */
   public Global(String[] args, boolean loadPropFile, boolean checkInstance, boolean doReplace) {
      try {
         this.property = new Property(null, false, null, doReplace);
         if (loadPropFile) {
            try { this.property.addArgs(new String[] { "-propertyFile", "zenviVex.properties" }); }
            catch (ZenviVexException e) { /* the default file is optional */ }
         }
         this.property.addArgs(args);
      }
      catch (ZenviVexException e) {
         throw new IllegalArgumentException(e.getMessage(), e);
      }
      if (checkInstance) register(this);
   }

   private static synchronized void register(Global glob) {
      if (firstInstance == null) firstInstance = glob;
   }

   /** The process-wide instance; made empty on first use if none was made before. */
   public static synchronized Global instance() {
      if (firstInstance == null) firstInstance = new Global((String[])null);
      return firstInstance;
   }

   public static synchronized boolean hasInstance() {
      return firstInstance != null;
   }

   /** Adds "-key value" arguments to the settings. */
   public int init(String[] args) {
      try {
         this.property.addArgs(args);
         return 0;
      }
      catch (ZenviVexException e) {
         e.printStackTrace();
         return -1;
      }
   }

   /** A new Global with a copy of these settings plus the given arguments. */
   public Global getClone(String[] args) throws ZenviVexException {
      Global clone = new Global(new Properties());
      clone.property.putAll(this.property.getProperties());
      clone.property.addArgs(args);
      return clone;
   }

   public Property getProperty() {
      return this.property;
   }

   /** The setting, or def. The last two arguments are not used (always null in this project). */
   public String get(String key, String def, Object unusedArgs, Object unusedNode) throws ZenviVexException {
      return this.property.get(key, def);
   }

   public boolean get(String key, boolean def, Object unusedArgs, Object unusedNode) throws ZenviVexException {
      return this.property.get(key, def);
   }

   /** The connection of this Global, made on first call. */
   public synchronized I_ZenviVexAccess getZenviVexAccess() throws ZenviVexException {
      if (this.access == null) this.access = new ZenviVexAccess(this);
      return this.access;
   }

   public String getVersion() {
      return VERSION;
   }

   /** An id for logs: the session name from the settings, else "zenviVex". */
   public String getId() {
      return this.property.get("session.name", "zenviVex");
   }

   public synchronized DispatchPluginManager getDispatchPluginManager() {
      if (this.dispatchPluginManager == null) this.dispatchPluginManager = new DispatchPluginManager(this);
      return this.dispatchPluginManager;
   }

   public synchronized ContextNode getScopeContextNode() {
      if (this.scopeContextNode == null) this.scopeContextNode = new ContextNode("node", getId().replace('/', '_'), null);
      return this.scopeContextNode;
   }

   /**
    * Registers an MBean on the platform MBean server under the name of the context node, unless
    * "zenviVex/jmx/support" is false.
    * @return the handle for unregisterMBean, null if not registered
    */
   public Object registerMBean(ContextNode node, Object mbean) throws ZenviVexException {
      if (!this.property.get("zenviVex/jmx/support", true)) return null;
      try {
         ObjectName name = new ObjectName("org.zenviVex:name=" + ObjectName.quote(node.getAbsoluteName()));
         return ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, name).getObjectName();
      }
      catch (Exception | LinkageError e) {
         throw new ZenviVexException(this, ErrorCode.INTERNAL, "Global.registerMBean", "Registering " + node + " failed", e);
      }
   }

   public void unregisterMBean(Object handle) {
      if (!(handle instanceof ObjectName)) return;
      try {
         ManagementFactory.getPlatformMBeanServer().unregisterMBean((ObjectName)handle);
      }
      catch (Exception e) {
         // already gone
      }
   }

   /** Prints the prompt and waits for a key on the console; returns it, or -1 at end of input. */
   public static int waitOnKeyboardHit(String prompt) {
      if (prompt != null) System.out.println(prompt);
      try {
         int c = System.in.read();
         while (c == '\n' || c == '\r') c = System.in.read();
         return c;
      }
      catch (java.io.IOException e) {
         return -1;
      }
   }
}
