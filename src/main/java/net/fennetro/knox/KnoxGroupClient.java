package net.fennetro.knox;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Class to manage a Knox groups using their REST API.
* This class contains all methods allowing to manage remotely Knox groups containing fennetro device.
 */

public class KnoxGroupClient extends KnoxRestClient {

    private static final Logger log = LoggerFactory.getLogger(KnoxGroupClient.class);


    /**
     * Get all registered groups (organizations). Provides a list of group name and group identifiers.
     * {@link #getGroupsByName(String)}
     * @return KnoxGroupInfos
     */
    public KnoxGroupInfos getGroups() {
        return getGroupsByName(null);
    }

    /**
     *
     * @param groupName searched group name, null or empty for all groups
     * @return KnoxGroupInfos
     */
    public KnoxGroupInfos getGroupsByName(String groupName) {
        // Null and empty are treated alike, and both select all groups.
        if (groupName == null || groupName.isEmpty()) {
            log.info("getGroupsByName was called without specifying a group name thus returning all Knox groups");
            groupName = null;
        }
        String apiUrl;
        if (groupName != null) {
            // The name is URL-encoded, e.g. "A&B" becomes "A%26B", so it stays a single searchName
            // value.
            apiUrl = "/group/selectGroups?&needDeviceUserCount=yes&searchName="
                    + URLEncoder.encode(groupName, StandardCharsets.UTF_8);
        } else {
            apiUrl = "/group/selectGroups?&needDeviceUserCount=yes";
        }
        try {
            log.info("Fetching groups with endpoint: {}", apiUrl);
            // Convert the response into KnoxGroupInfos:
            return sendRequest(apiUrl, "GET", null).toGroupInfos();
        } catch (FennetroRtException e) {
            // Only FennetroRtException is rewrapped as COMMUNICATION_IO; other runtime exceptions
            // pass through unchanged.
            log.error("Couldn't fetch Knox groups for group name={}", groupName, e);
            throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, String.format(
                    "Couldn't fetch Knox groups for group name={%s}", groupName), e);
        }
    }

    /**
     * Provides all the device registered on the group specified by the group identifier.
     * @param groupId
     * @return
     */
    public KnoxDeviceInfos getGroupDevicesById(String groupId) {
        String apiUrl = "/group/selectGroupDevices";
        // Blank ids are rejected too, because of trim(), before any request is sent.
        if (groupId == null || groupId.trim().isEmpty()) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT,
                    "Please provide a valid Knox group id."); // Note that the group id is different from the group name.
        }
        String payload = "groupId=" + groupId;
        try {
            // Convert the response into KnoxDeviceInfos:
            return sendRequest(apiUrl, "POST", payload).toDeviceInfos();
        } catch (FennetroRtException e) {
            log.error("Couldn't fetch Knox group devices for groupId={}", groupId, e);
            throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, String.format(
                    "Couldn't fetch Knox group device for groupId={%s}", groupId), e);
        }
    }
}
