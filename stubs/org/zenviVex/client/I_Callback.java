// Stand-in for the zenviVex messaging library (not served by any registry): receives the messages the server delivers.
package org.zenviVex.client;

import org.zenviVex.client.key.UpdateKey;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.ZenviVexException;

public interface I_Callback {
   /**
    * Called for each delivered message, one at a time in the order of arrival.
    * @return an answer text (ignored by the stand-in server); a thrown exception is reported to the server
    */
   String update(String cbSessionId, UpdateKey updateKey, byte[] content, UpdateQos updateQos) throws ZenviVexException;
}
