/*
 * Builds a POI and its POI hierarchy into a service list, publishes it through a leased client,
 * and updates sync flags as the client's send callbacks report back. sendPoiCompleteSync, or
 * sendPoiAsync on a new thread, picks containers from the hierarchy, adds their unsent blobs,
 * builds a diff against each server-synced copy, and publishes with the client properties
 * guid_GpsData, wfguid, gpsDataDiff and deletedChildren. postSend later reads those properties
 * back, re-parses the sent addPoiHierarchy entries, stores them with the diff and reports a sync
 * flag for the POI. A read-write lock keeps postSend apart from the publish-and-mark step, while
 * the remaining callbacks mostly refresh the queue counter.
 */
package net.fennetro.android.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import android.widget.Toast;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.I_SendListener;
import net.fennetro.android.client.FennetroClient;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.GpsDatasDiff;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.PublishReturnQos;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.MethodName;
import org.zenviVex.util.def.PriorityEnum;
import org.zenviVex.util.qos.QosData;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

public class PoiSender implements I_SendListener {

	private static Logger log = LoggerFactory.getLogger(PoiSender.class.getName());

	/**
	 * When true, postSend and postQueued show a toast naming the POI from the niceName_GpsData
	 * client property, which this class does not set itself.
	 */
	private boolean showSentToast = false;
	private final boolean debugThrowArtificialException = false;

	/**
	 * Senders hold the read lock and may overlap with each other, but postSend takes the write
	 * lock and so waits until no send is between removing queued entries, publishing and marking
	 * the row QUEUED.
	 */
	private final ReentrantReadWriteLock readWriteLockSyncFlag = new ReentrantReadWriteLock();

	private I_ServiceInterface service;

	public PoiSender(I_ServiceInterface _service) {
	    super();
		this.service = _service;
	}

	/**
	 * Throws only for a null parent; every later failure, including a missing client, is caught,
	 * logged and not rethrown, and the finally block always hides the dialog it showed and calls
	 * onPoiDataChanged. The update parameter is not read here.
	 */
	public void sendPoiCompleteSync(ValueHolderContainer valueHolderContainerParent, boolean update, boolean forceCompleteResend, boolean showBlockingProgress) throws FennetroRtException {

		if (valueHolderContainerParent == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing intent data, valueHolderContainerParent is null, data not sent and not saved!");
		}
		// The resource flag forces cascade mode, so every container in the hierarchy is sent, not
		// only the parent and modified ones.
		boolean deleteCascade = valueHolderContainerParent.getPoiConfig().isDeleteCascade();
		boolean optionFlagProcessPartially = FennetroApplication.instance().getResources().getBoolean(R.bool.oem_legacy_force_poiconfig_deleteCascade);
		if (optionFlagProcessPartially) {
			// override deleteCascade if oem_legacy_force_poiconfig_deleteCascade is set
			deleteCascade = true;
		}
		
		if (showBlockingProgress) {
			service.showBlockingProgressDialog("sendPoiCompleteSync", FennetroApplication.instance().getString(R.string.poi_close_save));
		}

		try {
		    ValueHolderContainer[] valueHolderContainersComplete = valueHolderContainerParent.getValueHolderContainerArrCompleteHierarchy();
		    
		    ServiceListTO serviceList = new ServiceListTO();
		    GpsDatasDiff gpsDatasDiff = new GpsDatasDiff();
		    
		    for(ValueHolderContainer valueHolderContainer : valueHolderContainersComplete) {
		        EnmeaState enmeaState = valueHolderContainer.getEnmeaState(true);
		        // A container is sent if it is the parent, cascade is on, or it is modified.
		        // Example: parent plus two unmodified children without cascade gives one
		        // addPoiHierarchy entry.
		        if (valueHolderContainer == valueHolderContainerParent || deleteCascade || enmeaState.isModifiedEditor() || enmeaState.isModifiedLocallyLocal() ) {
		            GpsData gpsData1 = enmeaState.getGpsDataForReading();
		            // Stamped before serialization, so the config build is part of the JSON the
		            // server receives.
		            addPoiConfigBuild(valueHolderContainer.getPoiConfig(), gpsData1);
		            
		            ServiceTO service1 = new ServiceTO();
		            service1.setServiceName("poi");
		            service1.setTask("addPoiHierarchy");
		            service1.setMime("application/fennetro.service.gpsdata-obj+json");
		            service1.setData(gpsData1.toJsonStr(GpsDataSerializationOptions.JSON2023));
		            serviceList.addService(service1);
		            
		            List<BlobInfo> blobInfosWithBinaryData = valueHolderContainer.getBlobInfosWithBinaryData();
                    for( BlobInfo blobInfo : blobInfosWithBinaryData ) {
                        
                        // Only blobs with neither a status nor base64 content become extra service
                        // entries, each built against gpsData1.
                        if (blobInfo.hasStatus() || blobInfo.hasBase64())
                            continue;

                        ServiceTO blobData = blobInfo.toServiceTO(gpsData1);
                        serviceList.addService(blobData);
                    }

		            // A POI never synced with the server has no synced copy and adds nothing to
		            // the diff.
		            GpsData gpsDataServerSynced = enmeaState.getGpsDataServerSynced();
		            if (gpsDataServerSynced != null) {
		                gpsDatasDiff.addDiff(gpsDataServerSynced, gpsData1, true);
		            }
		            
		            if (valueHolderContainer.getPoiConfig().isDeleteCascade()) {
		                // recursively add the locally deleted POI children to the diff
		                ArrayList<ValueHolderContainer> children = null;
		                        
		                children = valueHolderContainer.getPoiInPoiChildrenDeletedLocally();
		                // size() is re-read each pass because the list grows while it is walked,
		                // giving a breadth-first walk. Example: [A] with A holding child B
		                // processes A, appends B, then processes B; live children of deleted POIs
		                // are recorded as deleted too.
		                for (int i=0; i<children.size(); i++) {
		                    ValueHolderContainer child = children.get(i);
		                    // A null new value with false records the child as removed in the
		                    // diff.
		                    gpsDatasDiff.addDiff(child.getEnmeaState(false).getGpsDataForReading(), null, false);
		                    children.addAll(child.getPoiInPoiChildrenDeletedLocally());
		                    children.addAll(child.getPoiInPoiChildArr());
		                }
		            }
		        }
		    }

		    boolean wrapWithOperational = false;

		    FennetroClient fennetroClient = null;
		    try
		    {
		        fennetroClient = service.leaseFennetroClient();
		        // This exception is caught by the outer catch, so nothing is marked QUEUED and the
		        // delete-on-sent cleanup below is skipped.
		        if (fennetroClient == null || fennetroClient.isShutdown()) {
		            log.error( "FennetroClient not present!");
		            throw new FennetroRtException(ErrorCode.COMMUNICATION_NOCONNECTION, "Not connected");
		        }
		        
		        final PublishQos publishQos = new PublishQos(fennetroClient.getGlobal());
		        publishQos.setPersistent(true);
		        // postSend and postQueued look up the POI by this property; messages without it
		        // are ignored there.
		        publishQos.addClientProperty("guid_GpsData", valueHolderContainerParent.getGuid());
		        
		        // A fresh random UUID is attached on every send, including resends of the same
		        // POI.
		        publishQos.addClientProperty("wfguid", UUID.randomUUID());

		        // With forceCompleteResend the diff is omitted, and postSend then reads the
		        // default empty string for it.
		        if (forceCompleteResend == false) {
		            publishQos.addClientProperty("gpsDataDiff", gpsDatasDiff.toJson());
		        }
		        
		        // Set deleted children arr in clientProperty {deletedChildren}
		        Set<String> poiInPoiChildGuidsDeletedLocallyRecursive = valueHolderContainerParent.getPoiInPoiChildGuidsDeletedLocallyRecursive();
		        if (poiInPoiChildGuidsDeletedLocallyRecursive != null && poiInPoiChildGuidsDeletedLocallyRecursive.size() > 0) {
		            JSONArray a = new JSONArray(poiInPoiChildGuidsDeletedLocallyRecursive);
		            String str = a.toString(0);
		            
		            publishQos.addClientProperty("deletedChildren", str);
		        }
		        
		        publishQos.setPriority(PriorityEnum.LOW4_PRIORITY);
		        try
		        {

	                // Read lock here, postSend() takes the write lock
                    readWriteLockSyncFlag.readLock().lock();

	                // Called after the read lock is taken, so postSend cannot run between this
	                // removal, the publish and the QUEUED mark below.
	                fennetroClient.removePoiFromOutboundQueue(valueHolderContainerParent.getGuid());
	                
		            fennetroClient.sendServiceMessageThrow(null, serviceList, wrapWithOperational, publishQos);
		            
		            // Mark as queued in DB
		            DBManager2.getInstance().getDbGpsData().onValueHolderContainerQueued(valueHolderContainerParent, SyncFlagEnum.QUEUED);
		        }
		        finally
		        {
                    readWriteLockSyncFlag.readLock().unlock();
		        }
		    }
		    finally
		    {
		        // This runs even when the lease gave null, so each leaseFennetroClient() call is
		        // paired with a return.
		        service.returnFennetroClient();
		    }
		    
		    // remove POIs and child POIs which are to be deleted once sent
		    List<String> guidsToDeleteImmediately = Arrays.stream(valueHolderContainersComplete)
                .filter(x -> x.getPoiConfig() != null)
		        .filter(x -> x.getPoiConfig().isDeleteOnSent())
		        .map(ValueHolderContainer::getGuid)
		        .collect(Collectors.toList());
		    DBManager2.getInstance().getDbGpsData().removePoiTasksByGuid(guidsToDeleteImmediately);
		} catch (Throwable e) {
			log.error("Send POI: " + e.toString());
			e.printStackTrace();
		} finally {
			if (showBlockingProgress) {
				service.hideBlockingProgressDialog("sendPoiCompleteSync");
			}
			service.onPoiDataChanged();
		}
	}

	/**
	 * A null config leaves the data unchanged; otherwise the build string is written under
	 * KEY_CONFIG_BUILD in the std section.
	 */
	public void addPoiConfigBuild(PoiConfig poiConfig, GpsData gpsDataForReading) {
        if ( poiConfig != null ) {
            gpsDataForReading.getStd(true).putDirect(GpsData.KEY_CONFIG_BUILD, new GpsDataTrivialValue(poiConfig.getConfigBuildStr()));
        }
    }

    /**
     * Each call starts its own thread, so concurrent calls are not ordered against each other;
     * failures are only logged.
     */
    public void sendPoiAsync(final ValueHolderContainer valueHolderContainerParent, final boolean update, final boolean forceCompleteResend, final boolean showBlockingProgress) {
		Thread poiSenderThread = new Thread() {
			@Override
			public void run() {
				try {
					sendPoiCompleteSync(valueHolderContainerParent, update, forceCompleteResend, showBlockingProgress);
				} catch (Throwable e) {
					log.error("Sending POI failed: " + e.toString());
					e.printStackTrace();
				}
			}
		};
		poiSenderThread.setName("sendPoiAsync");
		poiSenderThread.start();
	}


	/**
	 * Only refreshes the queue count with the exception text and returns false; no sync flag is
	 * changed.
	 */
	public boolean sendingFailed(MsgQueueEntry[] msgQueueEntryArr, ZenviVexException zenviVexException) {
		service.checkQueueNumOfEntries("Msg sent async " + zenviVexException.toString());
		return false;
	}

	/**
	 * Runs under the write lock, so it waits for any send still between publish and its QUEUED
	 * mark before writing SENT or ERROR.
	 */
	public void postSend(MsgQueueEntry[] msgQueueEntryArr) {
		try {
		    readWriteLockSyncFlag.writeLock().lock();
		    
			service.checkQueueNumOfEntries("Msg sent async");
			
			// The flag is not reset per entry, so once an entry sets ERROR or QUEUED, later
			// entries keep it unless they set another. Example: [null return on a normal publish,
			// OK entry] reports ERROR for both.
			SyncFlagEnum newSyncFlag = SyncFlagEnum.SENT;
			
			for(MsgQueueEntry msgQueueEntry : msgQueueEntryArr) {

				if ( msgQueueEntry.getMethodName().isPublishType()) {

					// Check PublishReturnQos
					Object obj = msgQueueEntry.getReturnObj();
					// Oneway publishes carry no return object by design; any other publish without
					// one counts as an error.
					if (obj == null) {
						if (MethodName.PUBLISH_ONEWAY.equals(msgQueueEntry.getMethodName())) {
							log.debug("PublishReturnQos is null for oneway publishes");
						} else {
			                log.error("Unexpected PublishReturnQos is null for " + msgQueueEntry.toXml());
			                newSyncFlag = SyncFlagEnum.ERROR;
						}
		            } else if (obj instanceof PublishReturnQos) {
						PublishReturnQos prq = (PublishReturnQos)obj;
		                // A queued return gives QUEUED, and any state other than "OK" gives ERROR.
		                if (prq.isQueued()) {
		                    log.error("Unexpected state QUEUED for PublishReturnQos " + msgQueueEntry.toXml());
		                    newSyncFlag = SyncFlagEnum.QUEUED;
		                } else if (!"OK".equals(prq.getState())) {
		                    log.error("Unexpected state for PublishReturnQos " + msgQueueEntry.toXml());
		                    newSyncFlag = SyncFlagEnum.ERROR;
		                }
		            }
		            
		            // change the sync flag according to the return code
		            QosData qosData = msgQueueEntry.getMsgUnit().getQosData();
		            if (qosData != null) {
		                
		                String guid_GpsData = qosData.getClientProperty("guid_GpsData", (String)null);
		                if (guid_GpsData != null) {

		                    String gpsDataDiffStr = qosData.getClientProperty("gpsDataDiff", "");
		                    GpsDatasDiff gpsDatasDiff = GpsDatasDiff.fromJson(gpsDataDiffStr);
		                    // The difference is the sent change to the server.
		                    
		                    // Store in DB
		                    GpsDatas gpsDatas = new GpsDatas();

                            // The sent content is parsed again and only addPoiHierarchy entries
                            // are stored; blob entries are skipped.
                            ServiceListTO serviceListTO = ServiceListTO.parse(msgQueueEntry.getMeat().getContent());
                            List<ServiceTO> list = serviceListTO.getServices();
                            for (ServiceTO serviceTO : list) {
                                String task = serviceTO.getTask();
                                if (task.equals("addPoiHierarchy")) {
                                    gpsDatas.add(new GpsData(serviceTO.getData()));
                                }
                            }
		                
		                    // Stores the sent data together with the diff parsed from the same
		                    // message's properties.
		                    DBManager2.getInstance().getDbGpsData().onGpsDatasPostSend(gpsDatas, gpsDatasDiff);
		                
		                    service.onSendFlagChanged(guid_GpsData, newSyncFlag);

		                    if (showSentToast) {
		                        String niceName_GpsData = qosData.getClientProperty("niceName_GpsData", "");
		                        service.showToast( R.string.toast_poi_sent, niceName_GpsData, Toast.LENGTH_LONG);
		                    }
		                }
		            }
				}
			}

			
		} catch (Throwable throwable) {
			log.error("postSend error: {}", throwable.toString());
		} finally {
		    // lock() sits inside the try, so if it failed this unlock would throw; that is caught
		    // here so it cannot escape the callback.
		    try {
	            readWriteLockSyncFlag.writeLock().unlock();
            } catch (Throwable throwable) {
	            throwable.printStackTrace();
            }
		}
	}

	public void preSendSync(MsgUnit msgUnit) {
		service.checkQueueNumOfEntries("Msg presend sync");
	}

	public void postSendSync(MsgUnit msgUnit) {
		service.checkQueueNumOfEntries("Msg postsend sync");

	}

	/**
	 * Unlike postSend this takes no lock and sets QUEUED directly from the guid_GpsData property.
	 */
	public void postQueued(MsgUnit msgUnit) {
		service.checkQueueNumOfEntries("Msg postQueued");

		// change the sync flag to queued
		QosData qosData = msgUnit.getQosData();

		if (qosData != null) {
			String guid_GpsData = qosData.getClientProperty("guid_GpsData", (String)null);
			if (guid_GpsData != null) {
				service.onSendFlagChanged(guid_GpsData, SyncFlagEnum.QUEUED);

				if (showSentToast) {
					String niceName_GpsData = qosData.getClientProperty("niceName_GpsData", "");
					service.showToast( R.string.toast_poi_queued, niceName_GpsData, Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	* Callback from zenviVex mqtt implementation
	*/
	public void queueInfo(String info, int queueSize) {
	    log.debug(info + " queueSize={}", queueSize);
	    int count = queueSize;
	    // A negative size is clamped, so -1 shows a counter of 0.
	    if (count < 0) { // the reported queue size may be negative
	        count = 0;
        }
	    service.updateQueueCounter(count);
	}

}
