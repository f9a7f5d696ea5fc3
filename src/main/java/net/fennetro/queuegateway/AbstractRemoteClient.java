/*
 * Forwards messages to a remote server through a per-client persistent cache queue and a delivery
 * loop that runs on the worker pool. queueMsgForSending enqueues and wakes the loop; run peeks the
 * head, lets the subclass's callRemoteServerAndNotifyZenviVex deliver it, and removes it only on
 * success or as the returned PostSendAction dictates (retry pause, inactivate, drop). Waiting uses
 * a one-shot CountDownLatch that the loop recreates under the instance lock each time it must
 * wait, and that enqueueing, re-enabling or shutdown counts down. initialize must run first, as it
 * creates the queue and starts the loop. The pause and enable flags are exposed over JMX through
 * AbstractRemoteClientMBean.
 */
package net.fennetro.queuegateway;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.queuemsg.MsgQueuePublishEntry;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.context.ContextNode;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.I_Queue;
import org.zenviVex.util.queue.I_QueueEntry;
import org.zenviVex.util.queue.StorageId;
import org.zenviVex.util.queue.cache.CacheQueueInterceptorPlugin;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

/**
 * Implement the delivery of messages to the remote server over the request thread pool.
 */
public abstract class AbstractRemoteClient implements I_RemoteClient, Runnable, AbstractRemoteClientMBean {

    private static Logger log = LoggerFactory.getLogger(AbstractRemoteClient.class.getName());
    protected Global glob;
    protected String baseUrl;
    protected String nameSpace;
    protected int timeout = 100000;
    protected WorkerPool threadPool;
    protected I_Queue queue;
    protected StorageId storageId;
    private QueueGateway queueGateway;
    protected boolean pauseSendingOnError;
    /**
     * Cleared only by shutdown; the loop tests it before each pass and again under the lock after
     * peeking.
     */
    protected boolean running = true;
    private Object mbeanHandle;
    private ContextNode contextNode; // JMX
    private CountDownLatch latch; // controls sending and pausing/waiting
    /**
     * Default of 60000 ms; replaced by the interval of each retry action the loop receives.
     */
    private long pauseMillisOnError = 1 * 60 * 1000L; // millis to pause on error
    protected boolean sendingEnabled = true;
    protected I_SendingDone sendingDoneCb;

    public AbstractRemoteClient() {
    }

    /**
     * Invoked after creation of this instance,
     * creates a queue and starts the worker thread
     */
    @Override
    public void initialize(QueueGateway queueGateway, WorkerPool threadPool, Global glob, String clientName, String nameSpace, String baseUrl, I_SendingDone sendingDoneCb) throws ZenviVexException {
        this.queueGateway = queueGateway;
        this.threadPool = threadPool;
        this.glob = glob;
        this.nameSpace = nameSpace;
        this.baseUrl = baseUrl;
        this.sendingDoneCb = sendingDoneCb;
        // JMX registration comes first because the storage id below takes this.contextNode as its
        // parent; when JMX is inactive that parent stays null.
        registerJmx(queueGateway.getContextNode());
        {
            this.queue = new CacheQueueInterceptorPlugin();
            // The storage name is derived from schema handler, namespace and baseUrl, so it
            // determines which stored entries this client picks up.
            String name = QueueGateway.generateKey(getSchemaHandler(), nameSpace, baseUrl);
            this.storageId = new StorageId(glob, "QueueGatewayClient", getQueueRelatedName(), name);
            this.storageId.setParentContextNode(this.contextNode);
            QueueProperty queueProperty = new QueueProperty(glob, getQueueRelatedName(), "QueueGatewayClient");
            // Caps the queue at 10000 entries and 200,000,000 bytes.
            queueProperty.setMaxEntries(10000L);
            queueProperty.setMaxBytes(200000000L);
            this.queue.initialize(this.storageId, queueProperty);
        }
        log.info(getLogId() + " Remote client handler has currently " + this.queue.getNumOfEntries() + " entries to be delivered");
        if (this.queue.getNumOfEntries() > 0) {
            // With -clearAllMessages true, entries already stored are discarded before the loop
            // starts.
            boolean clearQueue = glob.get("clearAllMessages", false, null, null);
            if (clearQueue) {
                long removed = this.queue.clear();
                log.warn(getLogId() + " Cleared " + removed + " messages because of setting -clearAllMessages true");
            }
        }
        try {
            // The loop is started last so it runs only against a fully initialized queue.
            threadPool.execute(this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void registerJmx(ContextNode parentContextNode) {
        // Registration failures are only printed; mbeanHandle then stays null and shutdown skips
        // unregistering.
        if (this.queueGateway.isJmxActivate()) {
            this.contextNode = new ContextNode("RemoteClient", this.baseUrl, parentContextNode);
            try {
                this.mbeanHandle = this.glob.registerMBean(this.contextNode, this);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Enqueue a message for later (async) delivery to remote server.
     *
     * @param msgUnit The message to send to the remote HTTP server
     * @throws ZenviVexException
     */
    @Override
    public void queueMsgForSending(MsgUnit msgUnit) throws ZenviVexException {
        MsgQueueEntry entry = new MsgQueuePublishEntry(this.glob, msgUnit, this.storageId);
        this.queue.put(entry, true);
        log.info(getLogId(msgUnit) + " Enqueued message from zenviVex to baseUrl=" + this.baseUrl + " queue=" + entry.getStorageId().getStrippedLogId());
        log.info("Access example with QueueGatewayServlet: curl --insecure --user " + getNameSpace() + ":XXXXX http://localhost:8080/io/poll/" + getBaseUrl() + "?metaInfo=true");
        // Wakes a waiting loop so the new entry is sent without delay.
        processNextFromQueue();
    }

    public String getLogId() {
        return getLogId(null);
    }

    @Override
    public String getLogId(MsgUnit msgUnit) {
        StringBuilder sb = new StringBuilder();
        sb.append(getSchemaHandler());
        if (this.nameSpace != null)
            sb.append(" " + this.nameSpace);
        if (this.baseUrl != null)
            sb.append(" " + this.baseUrl);
        if (msgUnit != null)
            sb.append(QueueGateway.getMsgLogId(msgUnit));
        if (this.queue != null)
            sb.append(" queueSize=" + this.queue.getNumOfEntries());
        return sb.toString();
    }

    // Called from queueMsgForSending()
    public synchronized void processNextFromQueue() {
        if (!isSendingEnabled())
            return;
        if (this.latch != null)
            this.latch.countDown();
    }

    /**
     * Reset latch and return
     */
    public synchronized CountDownLatch getNewLatch() {
        // A count of 1 lets a single countDown release the one waiting loop; a fresh latch is
        // needed because a counted-down latch never blocks again.
        this.latch = new CountDownLatch(1);
        return latch;
    }

    /**
     * Looping over queue entries and sending them to remote server
     */
    @Override
    public void run() {
        log.info(getLogId() + " Starting thread ...");
        while (this.running) {
            try {
                I_Entry entry = null;
                CountDownLatch latch = null;
                // Peek and latch creation share the lock used by processNextFromQueue, so a
                // message enqueued right after an empty peek counts down the new latch and is not
                // missed.
                synchronized(this) {
                    entry = this.queue.peek();
                    if (!this.running)
                        break;
                    if (entry == null || isPauseSendingOnError() || !isSendingEnabled()) {
                        latch = getNewLatch();
                    }
                }
                if (entry != null && !isPauseSendingOnError() && isSendingEnabled()) {
                    MsgUnit msgUnit = entryToMsgUnit(entry);
                    // Blocking remote call done by the subclass; the entry is still in the queue
                    // while it runs.
                    PostSendAction postSendAction = callRemoteServerAndNotifyZenviVex(msgUnit);
                    if (postSendAction.success()) { // everything fine, remove from queue
                        // Removal happens only after success, and the receive timestamps are
                        // compared to detect that a different entry than the one sent was taken.
                        MsgUnit takeMsgUnit = take();
                        log.info(getLogId(msgUnit) + " message send to remote server");
                        if (takeMsgUnit == null) {
                            log.error(getLogId(msgUnit) + " Expected to remove a message from queue but none or another was found: " + msgUnit.toXml());
                        } else if (takeMsgUnit.getQosData().getRcvTimestampNotNull().getMillis() != msgUnit.getQosData().getRcvTimestampNotNull().getMillis()) {
                            log.error(getLogId(msgUnit) + " Expected to remove a message from queue but none or another was found: " + msgUnit.toXml() + "\n" + takeMsgUnit.toXml());
                        }
                    } else {
                        if (postSendAction.retry()) {// set pause
                            // E.g. a RETRY action gives 60000 ms, so the loop waits up to a minute
                            // before resending the head.
                            this.pauseMillisOnError = postSendAction.getRetryIntervalMillis();
                            setPauseSendingOnError(true);
                            log.warn(getLogId(msgUnit) + " message not delivered to remote server, we retry in " + (this.pauseMillisOnError / 1000) + " secs, onError='RETRY'");
                        }
                        else if (postSendAction.inactivate()) { // disable queue
                            // With sending disabled the loop waits on the latch without timeout
                            // until setSendingEnabled(true) or shutdown.
                            setSendingEnabled(false);
                            log.warn(getLogId(msgUnit) + " Disabled remote delivery as specified onError='INACTIVATE', use jconsole to activate again or POLL for message");
                        }
                        else if (postSendAction.drop()) { // drop message
                            MsgUnit toDrop = take();
                            log.warn(getLogId(msgUnit) + " Dropped message as 'DROP_MESSAGE' was set");
                            log.warn(toDrop.toXml());
                        }
                    }
                }
                else {
                    if (!isSendingEnabled()) {
                        latch.await();
                    }
                    else if (isPauseSendingOnError()) { // pause for a while
                        // Ends after the pause or earlier when a new message is enqueued; either
                        // way the pause flag is cleared and the head is retried.
                        latch.await(getPauseMillisOnError(), TimeUnit.MILLISECONDS);
                        setPauseSendingOnError(false);
                    }
                    else {
                        latch.await();
                    }
                }
            } catch(Throwable ex) {
                ex.printStackTrace();
                log.error(getLogId() + " Call failed:" + ex.toString());
                setSendingEnabled(false);
            }
        }
        log.info(getLogId() + " Stopping thread");
    }

    private MsgUnit entryToMsgUnit(I_Entry entry) throws ZenviVexException {
        if (entry == null) return null;
        Object[] obj = (Object[])entry.getEmbeddedObject();
        // The embedded object is an array whose elements 1, 2 and 0 are passed to the MsgUnit
        // constructor in that order.
        return new MsgUnit(this.glob, (String)obj[1], (byte[])obj[2], (String)obj[0]);
    }

    /**
     * @return The next message or null if queue is empty
     */
    @Override
    public MsgUnit peek() throws ZenviVexException {
        // Leaves the entry in the queue.
        I_QueueEntry entry = this.queue.peek();
        if (entry == null) return null;
        return entryToMsgUnit(entry);
    }

    @Override
    public I_Queue getQueue() {
        return this.queue;
    }

    /**
     * @return The next message or null if queue is empty
     */
    @Override
    public MsgUnit take() throws ZenviVexException {
        I_QueueEntry entry = null;
        // Peek and remove run under the queue's lock so two concurrent take calls cannot remove
        // the same head; conversion happens after the lock is released.
        synchronized(this.queue) {
            entry = this.queue.peek();
            if (entry == null) return null;
            this.queue.remove();
        }
        return entryToMsgUnit(entry);
    }

    /**
     * Used both as the storage id's related name and for the queue property.
     */
    public final String getQueueRelatedName() {
        return "RELATED_GATEWAY";
    }

    @Override
    public String getBaseUrl() {
        return this.baseUrl;
    }

    @Override
    public boolean isPauseSendingOnError() {
        return this.pauseSendingOnError;
    }

    @Override
    public void setPauseSendingOnError(boolean pauseSendingOnError) {
        this.pauseSendingOnError = pauseSendingOnError;
    }

    @Override
    public boolean isSendingEnabled() {
        return this.sendingEnabled;
    }

    @Override
    public void setSendingEnabled(boolean sendingEnabled) {
        this.sendingEnabled = sendingEnabled;
        // Enabling counts down the current latch to wake the loop; disabling only logs, and the
        // loop notices it on its next pass.
        if (this.sendingEnabled) {
            log.info(getLogId() + " Delivery is resumed, sending now remaining messages");
            if (this.latch != null)
                this.latch.countDown();
        }
        else {
            log.info(getLogId() + " Delivery is stopped (sendingEnabled=false), please reactivate it via JMX");
        }
    }

    @Override
    public long getPauseMillisOnError() {
        return pauseMillisOnError;
    }

    @Override
    public void setPauseMillisOnError(long pauseMillislOnError) {
        // Overwritten again by the interval of the next retry action.
        this.pauseMillisOnError = pauseMillislOnError;
    }

    @Override
    public String killRemoteClient() {
        // The log id is built before shutdown, while the queue size can still be read.
        String ret = getLogId() + " Removed";
        this.queueGateway.unregister(this);
        shutdown();
        return ret;
    }

    @Override
    public void shutdown() {
        // running is cleared before the count-down so the woken loop exits at its next check.
        this.running = false;
        if (this.latch != null)
            this.latch.countDown();
        if (this.glob != null && this.mbeanHandle != null)
            this.glob.unregisterMBean(this.mbeanHandle);
        this.queue.shutdown();
    }

    @Override
    public String getNameSpace() {
        return this.nameSpace;
    }

    /**
     * Used in the queue storage name and in every log id.
     */
    @Override
    public abstract String getSchemaHandler();

    @Override
    public String toString() {
        return "_remoteClientClassName=" + getSchemaHandler() + ",_namespace=" + getNameSpace() + ",_baseUrl=" + getBaseUrl();
    }
}
