// Stand-in for the zenviVex messaging library (not served by any registry): loads and caches dispatch interceptor plugins.
package org.zenviVex.util.dispatch;

import java.util.HashMap;
import java.util.Map;

import org.zenviVex.util.Global;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.dispatch.plugins.I_MsgDispatchInterceptor;
import org.zenviVex.util.plugin.I_Plugin;
import org.zenviVex.util.plugin.PluginInfo;

/**
 * getPlugin("Type,Version") makes the class named by the setting "DispatchPlugin[Type][Version]"
 * once per Global, initializes it and hands the same instance out afterwards.
 */
public class DispatchPluginManager {
   private final Global glob;
   private final Map<String, I_MsgDispatchInterceptor> plugins = new HashMap<String, I_MsgDispatchInterceptor>();

   public DispatchPluginManager(Global glob) {
      this.glob = glob;
   }

   /** @return null for a null or empty name */
   public synchronized I_MsgDispatchInterceptor getPlugin(String typeVersion) throws ZenviVexException {
      if (typeVersion == null || typeVersion.trim().length() == 0) return null;
      I_MsgDispatchInterceptor plugin = this.plugins.get(typeVersion);
      if (plugin != null) return plugin;
      String[] tv = typeVersion.split(",");
      PluginInfo info = new PluginInfo(this.glob, "DispatchPlugin", tv[0].trim(), tv.length > 1 ? tv[1].trim() : "1.0");
      if (info.getClassName() == null)
         throw new ZenviVexException(this.glob, ErrorCode.USER_CLIENTCODE, "DispatchPluginManager", "No setting DispatchPlugin[" + info.getType() + "][" + info.getVersion() + "]");
      try {
         plugin = (I_MsgDispatchInterceptor)Class.forName(info.getClassName()).getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException | ClassCastException e) {
         throw new ZenviVexException(this.glob, ErrorCode.USER_CLIENTCODE, "DispatchPluginManager", "Can't make dispatch plugin " + info, e);
      }
      if (plugin instanceof I_Plugin) ((I_Plugin)plugin).init(this.glob, info);
      this.plugins.put(typeVersion, plugin);
      return plugin;
   }
}
