/*
 * Operations exposed over JMX: pausing on error, enabling delivery, setting the pause length and
 * removing the client.
 */
package net.fennetro.queuegateway;

public interface AbstractRemoteClientMBean {
    public boolean isPauseSendingOnError() ;
    public void setPauseSendingOnError(boolean pauseSendingOnError) ;
    public boolean isSendingEnabled() ;
    public void setSendingEnabled(boolean sendingEnabled);
    public long getPauseMillisOnError();
    public void setPauseMillisOnError(long pauseMillislOnError);
    public String killRemoteClient();
}
