package net.fennetro.serial;

/**
 * A listener for external usage of SerialInfo
 */
public interface I_SerialDataListener
{
   /******************************************************************* on connect/disconnect *****/
   public void onConnectFailed();

   /**
    * notifies when the connection has been lost
    */
   public void onDisconnect();

   /** notifies when connection has been established and incoming data is verified to be NMEA sentences */
   public void onConnect();
   /** notifies when (bluetooth) socket is connected, could still be any protocol */
   public void onConnectLowLevel();

   /*************************************************************************************** data *****/
   /**
    * Called with a received block of raw bytes.
    *
    * @return the protocol type detected in the data
    */
   public ProtocolType onData( byte[] nmeaDataBlock, int blocklength, I_SerialAddress i_SerialAddress );

}
