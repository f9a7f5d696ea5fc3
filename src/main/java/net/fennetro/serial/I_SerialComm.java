package net.fennetro.serial;

/**
 * A serial communication channel; received data is delivered to the registered
 * {@link I_SerialDataListener} instances.
 */
public interface I_SerialComm
{
   /**
    * @see java.io.OutputStream#write(byte[])
    */
   public int write( ProtocolType protocolType, byte[] buffer );
   public int writeAndFlush( ProtocolType protocolType, byte[] buffer ); // One flush per sent message

   /**
    * Pushes out data from write calls, which unlike writeAndFlush do not flush per message.
    */
   void flush();

   /**
    * Registered listeners receive the data and connection events of this channel.
    */
   public void addListener(I_SerialDataListener listener);
   public void removeListener(I_SerialDataListener listener);

   /**
    * @return true if we are connected
    */
   public boolean isConnected();
}
