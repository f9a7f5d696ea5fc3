package net.fennetro.ntrip;

/**
 *   This is a callback-interface to get some
 *   information from the runtime-state of the
 *   NtripRtcmRoyalBaseCaster from the client
 *
 */
public interface NtripRtcmRoyalBaseCasterInfoProvider {
	
	 /**
	  *   Count for the number of sessions on this loginname
	  * @param loginname the loginname to count sessions for
	  * @return the number of sessions with this loginname
	  */
	 public int getNumberOfSessions(String loginname);
}
