package net.fennetro.android.client;

import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.dispatch.I_PostSendListener;

/**
 * Listener informed about the sending progress of messages.
 */
public interface I_SendListener extends I_PostSendListener {

	/**
	 * The message was put in the queue to be sent to the server
	 */
	public void postQueued(MsgUnit msgUnit);

	/**
	 * The actual message sending will follow now
	 */
	public void preSendSync(MsgUnit msgUnit);

	/**
	 * Called after the message was sent.
	 * 
	 * @param msgUnit The complete message unit
	 */
	public void postSendSync(MsgUnit msgUnit);


	/**
	 * Information about the queue state.
	 * 
	 * @param providerLogin The login name
	 * @param numMsgs The number of messages
	 */
	public void queueInfo(String providerLogin, int numMsgs);
}
