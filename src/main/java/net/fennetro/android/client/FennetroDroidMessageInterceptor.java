package net.fennetro.android.client;

import java.util.ArrayList;
import java.util.List;

import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.dispatch.ConnectionStateEnum;
import org.zenviVex.util.dispatch.I_DispatchManager;
import org.zenviVex.util.dispatch.plugins.I_MsgDispatchInterceptor;
import org.zenviVex.util.plugin.I_Plugin;
import org.zenviVex.util.plugin.PluginInfo;
import org.zenviVex.util.queue.I_Entry;

/**
 * Intercepts the message dispatching
 */
public class FennetroDroidMessageInterceptor implements I_MsgDispatchInterceptor, I_Plugin {

	private boolean blockFennetroServiceMessages;

	public FennetroDroidMessageInterceptor() {
	}
	
	public boolean isBlockFennetroServiceMessages() {
		return blockFennetroServiceMessages;
	}

	public void setBlockFennetroServiceMessages(boolean blockFennetroServiceMessages) {
		this.blockFennetroServiceMessages = blockFennetroServiceMessages;
	}

	public String getType() {
		return "FennetroDroidMessageInterceptor";
	}
	public String getVersion() {
		return "1.0";
	}
	public void initialize(Global glob, String s) throws ZenviVexException {
	}
	public String toXml(String s) {
		return "";
	}
	public void shutdown() throws ZenviVexException{
	}
	public String usage() {
		return "";
	}
	public boolean isShutdown() {
		return false;
	}

	public void init(Global global, PluginInfo pluginInfo) throws ZenviVexException {
	}

	public void addDispatchManager(I_DispatchManager me) {
	}

	public boolean doActivate(I_DispatchManager dispatchManager) {
		return true;
	}

	public void onDispatchWorkerException(I_DispatchManager manager, Throwable throwable) {
	}

	public void toDead(I_DispatchManager manager, ConnectionStateEnum oldState, ZenviVexException reason) {
	}

	public void toPolling(I_DispatchManager manager, ConnectionStateEnum oldState) {
	}

	public void toAliveSync(I_DispatchManager manager, ConnectionStateEnum oldState) {
	}

	public void toAlive(I_DispatchManager manager, ConnectionStateEnum oldState) {
	}

	public List<I_Entry> handleNextMessages(I_DispatchManager manager, List<I_Entry> nextMsgList) throws ZenviVexException {
		if (nextMsgList != null && manager.isPolling()) {
			// Don't send event, wait until zenviVex is up
			return new ArrayList<I_Entry>();
		}
		
		if (this.blockFennetroServiceMessages == false) {
			return manager.prepareMsgsFromQueue(manager.getQueue().peekSamePriority(manager.getBurstModeMaxEntries(), manager.getBurstModeMaxBytes()));
		}
	
		// Only peek messages with priority 5 to 9
		List<I_Entry> nextValidList = manager.getQueue().peekWithPriority(manager.getBurstModeMaxEntries(), manager.getBurstModeMaxBytes(), 5, 9);
		if (nextValidList.size() == 0) {
			try { Thread.sleep(500); } catch (Throwable t) { } // short pause when nothing is ready
		}

		return manager.prepareMsgsFromQueue(nextValidList);
	}

	public void postHandleNextMessages(I_DispatchManager manager, MsgUnit[] msgUnitArr) throws ZenviVexException {
	}

	public void shutdown(I_DispatchManager manager) throws ZenviVexException {
	}
}
