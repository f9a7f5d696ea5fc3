/*
 * Builds the map of report templates the user can choose from, taken from the account's own
 * reportMetaInfo/ properties and from those of buddies with inbound read permission on "cfg". It
 * also stores a received report in a cache file and announces the file by broadcast. Account
 * attributes decide which buddies and which report names are included. getIncludedReportNames also
 * sets the startsWith/contains match mode that the set-based isVisibleFor reads, so it must run
 * before fill. Each template must pass the name filter, the per-template visibleFor check and the
 * POI type check, and a later entry with the same display name replaces an earlier one.
 */
package net.fennetro.android.report;

import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fennetro.android.R;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.report.QueryReport;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for doing reports ON your own device.
 * 
 */
public class ReportMessaging {
	
	private static Logger log = LoggerFactory.getLogger("ReportMessaging");
	
	private ServiceMain serviceMain;
	/**
	 * Match mode for report-name filtering, written by getIncludedReportNames and read by
	 * isVisibleFor(Set, String). When both flags are false, a name must match exactly or the set
	 * must hold "*".
	 */
	private boolean contains;
	private boolean startsWith;

	public ReportMessaging(ServiceMain serviceMain) {
		this.serviceMain = serviceMain;
	}

	public Set<String> getIncludedLoginNames() {
		
		Set<String> includedLoginNames = new TreeSet<>();

		String includeFriendsAttr = serviceMain.getAccountAttributeValue("reportOnDeviceIncludeFriendOf", "*").trim();
	
		// Splits on "," if the value contains one, otherwise on ";", and does not trim the parts:
		// "a;b" gives {a, b}, while "a, b" gives {a, " b"}. The default "*" gives {"*"}, which
		// admits every buddy.
		String[] uids = includeFriendsAttr.split(!includeFriendsAttr.contains(",") ? ";" : ",");
		for (String uid : uids) {
			includedLoginNames.add( uid );
		}
		
		return includedLoginNames;
	}
	
	public Set<String> getIncludedReportNames() {

		Set<String> includedReportNames = new TreeSet<>();
		
		PropertyPair pair = serviceMain.getAccountAttribute("reportOnDeviceIncludeReportNames");
		if (pair == null) {
			startsWith = contains = false; // of an earlier account's filter
			includedReportNames.add("*");
			return includedReportNames;
		}
		
		startsWith =  "startsWith".contains(pair.getFlag());
		contains = "contains".contains(pair.getFlag());

		String includeFriendsAttr = serviceMain.getAccountAttributeValue("reportOnDeviceIncludeReportNames", "*").trim();
		String[] reportNames = includeFriendsAttr.split(";");
		for (String reportName : reportNames) {
			includedReportNames.add( reportName );
		}
		return includedReportNames;
	}
	
	/**
	 * In the prefix and substring modes "*" is compared as literal text; only the exact mode
	 * treats it as a wildcard. Example in startsWith mode: {"Insp"} admits "Inspection" but not
	 * "Site Inspection".
	 */
	private boolean isVisibleFor(Set<String> visibleFor, String reportName) {
		if (startsWith) {
			for (String prefix : visibleFor) {
				if (reportName.startsWith(prefix))
					return true;
			}
			return false;
		}
		if (contains) {
			for (String prefix : visibleFor) {
				if (reportName.contains(prefix))
					return true;
			}
			return false;
		}
		return (visibleFor.contains("*") || visibleFor.contains(reportName));
	}
	
	public Map<String, PropertyCollection> getAvailableReports() {
		
		TreeMap<String,PropertyCollection> map = new TreeMap<>();
		
		if ( !serviceMain.getFennetroClientLifeCycle().isConnected() )
			return map; 
		
		List<PropertyPair> propertyPairList = serviceMain.getAccountPropertiesStartsWith("reportMetaInfo/");

		Set<String> includedReportNames = getIncludedReportNames();

		/* Fill in my Report Print Definitions */
		fill(map, propertyPairList, includedReportNames, serviceMain.getMyLoginName(), serviceMain.getAliasName());
		
		/* Fill in all the buddies Report Print Definitions */
		Set<String> includedLoginName = getIncludedLoginNames();
		if (includedLoginName.size() == 0) {
			return map;
		}
		/* Also get printed reports of contacts of type buddy */
		
		Buddy[] buddyList = serviceMain.buddyManager.getBuddiesWithInboundPermission("cfg", "read");
		for (Buddy buddy : buddyList) {
			String buddyLoginName = buddy.getLoginName();
			if ( includedLoginName.contains("*") || includedLoginName.contains(buddyLoginName) ) {
				List<PropertyPair> propertyPairListBuddy = buddy.getBuddyTO().getAccountPropertiesStartsWith("reportMetaInfo/");
				fill(map, propertyPairListBuddy, includedReportNames, buddy.getLoginName(), buddy.getAlias());
			}
		}
		return map;
	}

	/**
	 * The template owner always sees it. Anyone else must be named in the template's visibleFor
	 * value (default "*"), or that list must contain "*". The value is split the same way as the
	 * login list, and each entry is trimmed and compared case-insensitively.
	 */
	private boolean isVisibleFor(PropertyCollection templateProperties, String loginNameAdmin) {
		if ( loginNameAdmin.equals(serviceMain.getMyLoginName()))
			return true;
		
		String visibleForList = templateProperties.getValue("visibleFor", "*");
		String[] visibleFor = visibleForList.split(!visibleForList.contains(",") ? ";" : ",");
		for (String u : visibleFor) {
			if ( (u.trim().equals("*")) ) 
				return true;
			if ( serviceMain.getMyLoginName().equalsIgnoreCase(u.trim()) ) 
				return true;
		}
		return false;
	}
	
	private boolean fill(
			Map<String, PropertyCollection> map, 
			List<PropertyPair> propertyPairList, 
			Set<String> includedReportNames,
			String loginNameAdmin, 
			String alias) {
		
		if (propertyPairList == null || propertyPairList.size() == 0) {
			log.info(loginNameAdmin + " has no Report-Print-Definition under " + "reportMetaInfo/");
			return false;
		}
		for (PropertyPair pair : propertyPairList) {
			// A key such as reportMetaInfo/inspection/saved yields the report name "inspection";
			// keys without a second segment, or with an empty one, are skipped.
			String[] parts = pair.getKey().split("/"); // (reportMetaInfo/inspection/saved, ...)
			if (parts.length < 2)
				continue;
			String name = parts[1];
			if (name == null || name.length() == 0) // 0=reportMetaInfo, 1=inspection, 2=saved
				continue;
			name = parts[1];

			if ( !isVisibleFor(includedReportNames, name) )
				continue;
			
			PropertyCollection reportProperties = QueryReport.parse(name, pair.getValue());
			
			if ( !isVisibleFor(reportProperties, loginNameAdmin)) 
				continue;
			
			reportProperties.put("loginNameAdmin", loginNameAdmin);
			
			if (!QueryReport.isPoiType(reportProperties)) {
				log.info(name + " - " + reportProperties.getValue("reportTemplateId", "") + " is not of type POI, ignored");
				continue;
			}
			
			// With an alias the display name gets a suffix, so "inspection" from alias X and login
			// x1 becomes "inspection (X x1)". This keeps same-named templates of different owners
			// apart in the map.
			if (alias != null && alias.length() > 0)
				name = name + " (" + alias + " " + loginNameAdmin + ")";
			
			map.put(name, reportProperties);
		}
		// Returns false only for a null or empty list; true does not mean that any template was
		// added.
		return true;
	}
	
	/** A report response arrived: write the received byte-Array to a local cache file */
	public void onFennetroReportResponse(ReportRequestParcel reportRequest, byte[] byteArray) {
		
		// Falls back to the internal cache directory when the external one is not available.
		File cacheDir = serviceMain.getContext().getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = serviceMain.getContext().getCacheDir();
			log.warn("InputView getExternalCacheDir() is null, using " + cacheDir);
		}
		
		MimeTypeEnum mimeTypeEnum = reportRequest.getMimeTypeEnum(MimeTypeEnum.PDF);
		
		// The file name is fixed per extension, so each received report overwrites the previous
		// one of the same type; the MIME type defaults to PDF.
		File downloadFile = new File(cacheDir, "Android_Report." + mimeTypeEnum.getExtension());
		
		// The write reports failure through a returned string instead of an exception; a value
		// starting with "ERROR" ends here with a toast and no broadcast.
		String error = FennetroConstants.writeFileNoThrow(downloadFile, byteArray);
		if (error != null && error.startsWith("ERROR")) {
			serviceMain.showToast(R.string.poi_pdf_error, error);
			return;
		}
		if ( !downloadFile.exists() && !downloadFile.canRead()) {
			serviceMain.showToast(R.string.poi_pdf_error, "No file access");
			return;
		}
		
		/* broadcast the file name of the downloaded report */
		Intent intent = new Intent("net.fennetro.android.BROADCAST_POI_REPORT_RECEIVED");
		intent.putExtra("net.fennetro.android.EXTRA_REPORTREQUEST", reportRequest);
		intent.putExtra("net.fennetro.android.EXTRA_REPORT_RESULT_FILENAME", downloadFile.getAbsolutePath());
		
		serviceMain.getApp().sendBroadcast(intent);
	}

}
