package net.fennetro.android.misc;

/*
Callback invoked once the service connection has been established.
 */
public interface I_ServiceConnectionDone {
    /**
     * Takes no arguments and returns nothing. The connection itself is not handed to the callback.
     */
    void serviceConnected();
}
