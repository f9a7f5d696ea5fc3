/*
 * Queries the Knox REST service through the inherited sendRequest, which returns a response object
 * that is converted into app lists or device infos. Single lookups reject a null or empty argument
 * with USER_ILLEGALARGUMENT, POST a "key=value" payload, and rethrow any FennetroRtException from
 * the request as COMMUNICATION_IO. The bulk lookups fan out over parallel streams. Each item's
 * failure is logged and skipped, so results can be partial.
 */
package net.fennetro.knox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage a Knox device using its REST API
 * This class contains all methods allowing to manage remotely and
 * monitor a fennetro forwarder device.
 *
 */
public class KnoxDeviceClient extends KnoxRestClient {


    private static final Logger log = LoggerFactory.getLogger(KnoxDeviceClient.class.getSimpleName());



    /**
     * Provides the app list installed on the device specified by the deviceId
     * @param deviceId The deviceId is the id that the Knox platform assigns to a device enrolled
     *                 in their network (Note: This is different from the IMEI of the device.)
     * @return the installed applications of the device
     */
    public List<String> getDeviceAppList(String deviceId) {
        // Passes false, so toAppList is asked for the unfiltered list.
        return getDeviceAppList(deviceId, false);
    }

    /**
     * validAppsOnly is only forwarded to toAppList; the filtering itself happens in the response
     * conversion.
     */
    public List<String> getDeviceAppList(String deviceId, boolean validAppsOnly) {
        String apiUrl = "/device/selectDeviceAppList";
        if (deviceId == null || deviceId.isEmpty()) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT,
                    "Please provide a valid Knox device id. This is different from the device IMEI.");
        }
        // The id is concatenated as-is into the form payload, with no encoding.
        String payload = "deviceId=" + deviceId;
        try {
            log.info("Lookup installed application list for deviceId={}", deviceId);
            // Convert the response to a List<String>
            return sendRequest(apiUrl, "POST", payload).toAppList(validAppsOnly);
        } catch (FennetroRtException e) {
            // Only FennetroRtException is rewrapped as COMMUNICATION_IO. The USER_ILLEGALARGUMENT
            // thrown above lies outside the try and keeps its code.
            log.error("Couldn't fetch installed application list for deviceId={}", deviceId, e);
            throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, String.format(
                    "Couldn't fetch installed application list for deviceId={%s}", deviceId), e);
        }
    }

    /**
     * Provides the device information linked to the company (aka group) name.
     * @param companyToken
     * @return
     */
    public List<KnoxDeviceInfos> getDeviceInfosByCompany(String companyToken) {
        // With false, devices are returned without fetching their app lists.
        return getDeviceInfosByCompany(companyToken, false);
    }

    /**
     * A null or empty token makes getGroupsByName drop the search name, so devices from every Knox
     * group are collected. validApps adds one extra request per device.
     */
    public List<KnoxDeviceInfos> getDeviceInfosByCompany(String companyToken, boolean validApps) {
        if (companyToken == null || companyToken.isEmpty()) {
            log.warn("No company token was given. Fetching device infos from all existing Knox groups.");
        } else {
            log.info("Lookup deviceInfo for companyToken={}", companyToken);
        }
        KnoxGroupClient knoxClient = new KnoxGroupClient();
        KnoxDeviceClient deviceClient = new KnoxDeviceClient();

        // The list is synchronized because the parallel forEach below adds to it from several
        // threads at once. Group order in the result follows completion order.
        List<KnoxDeviceInfos> allDeviceInfos = Collections.synchronizedList(new ArrayList<>());

        try {
            KnoxGroupInfos allKnoxGrps = knoxClient.getGroupsByName(companyToken);
            // Finding no group yields an empty list, not an exception.
            if (allKnoxGrps.getGroupInfos().isEmpty()) {
                log.error("No groups found for companyToken={}", companyToken);
                return allDeviceInfos;
            }
            // Exceptions are caught inside the lambda, so one failing group does not stop the
            // others. The outer catch therefore only sees failures of the group lookup itself.
            allKnoxGrps.getGroupInfos().parallelStream().forEach(grp -> {
                try {
                    KnoxDeviceInfos deviceInfos = knoxClient.getGroupDevicesById(grp.getGroupId());
                    // Groups with zero devices are left out of the result entirely.
                    if (deviceInfos.size() == 0) {
                        log.warn(String.format("No devices found for Knox group: {%s}(id={%s})", grp.getGroupName(), grp.getGroupId()));
                        return;
                    }
                    if (validApps) {
                        // getDeviceInfos copies the map values into a new list but keeps the same
                        // KnoxDeviceInfo objects, so setAppList here updates the instances that
                        // are added below.
                        deviceInfos.getDeviceInfos().parallelStream().forEach(devInfo -> {
                            try {
                                List<String> deviceAppList = deviceClient.getDeviceAppList(devInfo.getDeviceId(), true);
                                devInfo.setAppList(deviceAppList);
                            } catch (Exception e) {
                                // On failure the device keeps no app list, and its getAppList
                                // later returns null.
                                log.error("Failed to fetch apps for device {}", devInfo.getDeviceId(), e);
                            }
                        });
                    }
                    // The group is added even when some of its app lookups failed.
                    allDeviceInfos.add(deviceInfos);

                } catch (Exception e) {
                    log.error("Failed to fetch devices for Knox group: {}", grp.getGroupId(), e);
                }
            });

        } catch (Exception e) {
            log.error("Failed to fetch device infos for companyToken={}", companyToken, e);
            // Reached only for errors outside the per-group lambda, chiefly the initial group
            // lookup.
            throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, String.format(
                    "Failed to fetch device infos for companyToken={%s}", companyToken), e);
        }
        return allDeviceInfos;
    }

    /**
     * Provides the device information linked to the fennetro IMEI.
     * @param imeiNumber
     * @return
     */
    public KnoxDeviceInfo getDeviceInfoByIMEI(String imeiNumber) {
        String apiUrl = "/device/selectDeviceInfoByImei";
        if (imeiNumber == null || imeiNumber.isEmpty()) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT,
                    "Please provide a valid device imei. This is different from the Knox device id.");
        }
        // The IMEI is appended unencoded, as in getDeviceAppList.
        String payload = "imei=" + imeiNumber;
        try {
            log.info("Lookup device information for IMEI={}", imeiNumber);
            return sendRequest(apiUrl, "POST", payload).toDeviceInfo();
        } catch (FennetroRtException e) {
            log.error("Couldn't fetch Knox device information for IMEI={}", imeiNumber, e);
            throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, String.format(
                    "Couldn't fetch Knox device information for IMEI={%s}", imeiNumber), e);
        }
    }

    public KnoxDeviceInfos getDeviceInfoByIMEIs(String[] imeis){
        // Only null is rejected here. An empty array passes and produces an empty KnoxDeviceInfos.
        if (imeis == null || imeis.length < 0) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT,
                    "Please provide valid device imeis. Which is different from the Knox device id.");
        }

        KnoxDeviceInfos allDeviceInfos = new KnoxDeviceInfos();
        // Each IMEI gets its own request. A failed lookup is logged and omitted, so callers must
        // compare the result size with the input to detect gaps.
        Arrays.asList(imeis).parallelStream().forEach(imei -> {
            try {
                String apiUrl = "/device/selectDeviceInfoByImei";
                String payload = "imei=" + imei;
                log.info("Lookup device information for IMEI={}", imei);
                KnoxDeviceInfo deviceInfo = sendRequest(apiUrl, "POST", payload).toDeviceInfo();
                // Entries are keyed by the IMEI from the response. Duplicate input IMEIs therefore
                // collapse into one entry.
                allDeviceInfos.addDeviceInfo(deviceInfo);
            } catch (Exception e) {
                log.error("Couldn't fetch Knox device information for IMEI={}", imei, e);
            }
        });

        return allDeviceInfos;
    }
}
