package net.fennetro.queuegateway;

/**
 * Operations exposed to JMX management clients.
 */
public interface QueueGatewayMBean
{
   
   /**
    * @return the base URLs of all remote clients
    */
   String[] getServerBaseUrls();

   /**
    * Same shutdown as the signal hook; repeated calls do nothing.
    */
   void shutdown();
}
