package net.fennetro.queuegateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;
import org.zenviVex.util.qos.storage.QueuePropertyBase;

/**
 * Properties to configure the queue.
 */
public class QueueProperty extends QueuePropertyBase {
	
	private static Logger log = LoggerFactory.getLogger(QueueProperty.class.getName());

	/**
	 * @param type the queue type used to initialize the properties
	 * @param uniqueName passed to the base class
	 */
	public QueueProperty(Global glob, String type, String uniqueName) {
		// The base class must be constructed with glob and uniqueName before initialize(type) can
		// apply the type.
		super(glob, uniqueName);
		super.initialize(type);
		if (log.isDebugEnabled())
			log.debug("Created QueueProperty " + type + " " + nodeId);
	}

	
	/**
	 * Use this public method to find out about the configuration.
	 * @return relating, type, onOverflow, onFailure and maxEntries as "name=value" pairs
	 */
	public final String getSettings() {
		// 256 is only the starting capacity; the buffer grows if the settings are longer.
		StringBuffer buf = new StringBuffer(256);
		buf.append("relating=").append(getRelating());
		buf.append(" type=").append(getType());
		buf.append(" onOverflow=").append(getOnOverflow());
		buf.append(" onFailure=").append(getOnFailure());
		buf.append(" maxEntries=").append(getMaxEntries());
		return buf.toString();
	}

	/*
	 * Test ...
	 */
	public static void main(String[] args) {
		// Passes null for both type and uniqueName, so the printed XML shows whatever the base
		// class defaults to.
		QueueProperty prop = new QueueProperty(new Global(args), null, null);
		System.out.println(prop.toXml());
	}
}
