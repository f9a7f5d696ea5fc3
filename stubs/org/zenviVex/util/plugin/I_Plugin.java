// Stand-in for the zenviVex messaging library (not served by any registry): a plugin loaded by class name from the settings.
package org.zenviVex.util.plugin;

import org.zenviVex.util.Global;
import org.zenviVex.util.ZenviVexException;

public interface I_Plugin {
   void init(Global glob, PluginInfo pluginInfo) throws ZenviVexException;
}
