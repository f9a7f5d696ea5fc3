package net.fennetro.android.service;

/**
 * Connection state reported by ServiceMain; the notification treats only ALIVE as connected.
 */
public enum StatusEnum {
    ALIVE,	//connection alive
	POLLING,	//no connection, but polling
    DEAD;	//truly dead	
}
