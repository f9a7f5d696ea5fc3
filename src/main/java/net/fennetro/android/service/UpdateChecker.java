/*
 * Asks a remote update endpoint whether a newer build exists and, if the device allows app
 * installs, starts AutoUpdater with the server's reply. Both entry points lead into the
 * synchronized updateCheck: asyncUpdateRun runs it on a low-priority background thread, and
 * syncUpdateRun runs it on the caller's thread and returns its result. updateCheck builds a query
 * URL from OEM strings, build data and account values from FennetroApplication, then sends an HTTP
 * GET with short timeouts. It calls canInstallApps only after a non-empty reply arrives. A manual
 * check reports failures or "no update" through toasts, while automatic checks stay silent.
 */
package net.fennetro.android.service;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.AutoUpdater;
import net.fennetro.android.oem.OEMProvider;
import net.fennetro.util.FennetroConstants;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

public class UpdateChecker {
	private static Logger log = LoggerFactory.getLogger(UpdateChecker.class.getSimpleName());

	private ServiceMain serviceMain;

	public UpdateChecker(ServiceMain serviceMain) {
		this.serviceMain = serviceMain;
	}

	/**
	 * The thread is never joined, so the boolean result of updateCheck is dropped;
	 * installationAllowed is always passed as true from here.
	 */
	public void asyncUpdateRun(final boolean manuallyForced) {
		Thread asyncUpdateThread = new Thread() {

			@Override
			public void run() {
				updateCheck(serviceMain.getContext(), true, manuallyForced, serviceMain.getApp());
			}
		};
		asyncUpdateThread.setName("UpdateChecker");
		asyncUpdateThread.setPriority(Thread.MIN_PRIORITY);
		asyncUpdateThread.start();
	}

	/**
	 * Returns false at the first blocking condition, checked in this order: install-apps
	 * restriction, the two unknown-sources restrictions, a managed profile (queried only on
	 * Android R and later), then whether this package may enter lock-task mode. If UserManager is
	 * unavailable, its checks are skipped and only the DevicePolicyManager check decides.
	 */
	private boolean canInstallApps() {
		final UserManager userManager = (UserManager) serviceMain.getContext().getSystemService(Context.USER_SERVICE);
		//Restrcition by UserManager
		if (userManager != null) {
			if (userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS)){
				log.warn("User not allowed to install apps - cancel auto update");
				return false;
			}
			if (userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)){
				log.warn("User not allowed to install from unknown sources - cancel auto update");
				return false;
			}
			if (userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)){
				log.warn("User not allowed to install from unknown sources globally - cancel auto update");
				return false;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				boolean isManaged = userManager.isManagedProfile();
				if (isManaged) {
					log.warn("Managed profile detected - cancel auto update");
					return false;
				}
			}
		}
		//Restriction by DevicePolicyManager
		final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) serviceMain.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean isLockTaskPermitted = devicePolicyManager.isLockTaskPermitted(serviceMain.getContext().getPackageName());
		if(isLockTaskPermitted){
			log.warn("Lock task permitted, e.g. like FT300 - cancel auto update");
			return false;
		}
		log.warn("No MDM detected. Proceeding update");
		return true;
	}

	/**
	 * Synchronized on this instance, so a background check and a synchronous one never run their
	 * requests at the same time. Returns false on an empty reply or any thrown error, and true
	 * otherwise, including when no update is offered or installing is not permitted; true
	 * therefore means only that the server answered.
	 */
	synchronized private boolean updateCheck(Context context, boolean installationAllowed, boolean manuallyForced, FennetroApplication appInstance) {
		OEMProvider dynamicOEMProvider = new OEMProvider(context);
		String appVersion = dynamicOEMProvider
				.getDynamicOEMString("app_version");
		String appCodename = dynamicOEMProvider
				.getDynamicOEMString("app_codename");
		String oemId = dynamicOEMProvider
				.getDynamicOEMString("oemid");
		String oemUpdateUrl = dynamicOEMProvider
				.getDynamicOEMString("app_rest_update_url");

		String serverIp = serviceMain.getServerIp();
		// If the configured server address contains "updatetest" in any letter case, the OEM
		// update URL is replaced by a fixed test endpoint.
		if (serverIp != null && serverIp.toLowerCase().contains("updatetest")) {
			oemUpdateUrl = "http://updatetest.example/updates/autoupdater.php";
			log.warn("Hack: Forced update from " + oemUpdateUrl);
		}

		String versionCode = ServiceMain.getVersionCode(context);

		int sdkInt = Build.VERSION.SDK_INT;
		String androidRelease = Build.VERSION.RELEASE;
		// Only aliasName goes through urlTokenEscape; the other values are concatenated exactly as
		// they come back.
		String consoleUrl = oemUpdateUrl +
				"?" + "version" + "=" + appVersion +
				"&" + "codename" + "=" + appCodename +
				"&" + "imei" + "=" + appInstance.service(true).getIMEI() +
				"&" + "oemid" + "=" + oemId +
				"&versionCode=" + versionCode +
				"&sdkInt=" + sdkInt +
				"&androidRelease=" + androidRelease +
				"&" + "aliasName" + "=" + FennetroConstants.urlTokenEscape(appInstance.getAliasName()) +
				"&applicationId=" + "net.fennetro.android";
		// Automatic checks also send loginName; manual checks leave it out.
		if (!manuallyForced) {
			consoleUrl += "&loginName=" + appInstance.getLoginName();
		}
		BufferedReader br = null;
		try {
			HttpGet getRequest = new HttpGet();
			// A string that is not a valid URI throws URISyntaxException here, which ends in the
			// Throwable handler and returns false.
			URI u = new URI(consoleUrl);
			getRequest.setURI(u);
			BasicHttpParams httpParams = new BasicHttpParams();
			// Both connect and read wait 1500 ms. A connect timeout reaches the
			// ConnectTimeoutException branch, while a read timeout falls through to the generic
			// Throwable branch.
			HttpConnectionParams.setConnectionTimeout(httpParams, 1500);
			HttpConnectionParams.setSoTimeout(httpParams, 1500);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpResponse response = client.execute(getRequest);
			br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent())));
			StringBuffer res = new StringBuffer("");
			String output = "";
			// Every line read is terminated with the platform separator, so a reply made of one
			// blank line still yields non-empty text. The whole text, not only the parsed map, is
			// later passed to AutoUpdater.
			String line = System.getProperty("line.separator");
			while ((output = br.readLine()) != null) {
				res.append(output + line);
			}
			// The reader is closed again in finally; closing an already closed Reader has no
			// effect.
			try {
				br.close();

				client.getConnectionManager().shutdown();
			} catch (Throwable e) {
				e.printStackTrace();
				log.warn("AutoUpdate close failed. Cause: " + e.getMessage());
			}

			output = res.toString();

			// Only a reply with no lines at all counts as a failure here.
			if (output != null && output.length() > 0) {
				log.info("Update Data GET from URL: " + consoleUrl + "\nResult: " + output);
				boolean permitAutoInstallation = canInstallApps();
				if (permitAutoInstallation && installationAllowed) {
					// Only an "updateable" value equal to the string "1" starts AutoUpdater; a
					// missing key or any other value is treated as no update.
					Map<String, String> pairMap = StringPairTokenizer.CSVToMap(output);
					// Server response flags whether an update is available
					if (pairMap.get("updateable") != null
							&& "1".equals(pairMap.get("updateable"))) {
						Intent intent = new Intent(context, AutoUpdater.class);
						intent.putExtra("net.fennetro.android.UPDATEMETA", output);
						// Android requires this flag when an activity is started from a context
						// that is not an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} else if (manuallyForced) {
						serviceMain.showToast(R.string.config_update_now_no_update);
					}
				}


			} else {
				log.warn("AutoUpdate '" + consoleUrl + "' failed. No useful response from server");
				if (manuallyForced) {
					serviceMain.showToast(R.string.autoupdate_download_error, FennetroApplication.instance().getString(R.string.lang_error));
				}
				return false;
			}
		} catch (ConnectTimeoutException e) {
			// Connect timeouts and refused connections have their own branches but act like the
			// generic one, except that no stack trace is printed.
			log.warn("AutoUpdate '" + consoleUrl + "' failed. Cause: " + e.getMessage());
			if (manuallyForced) {
				serviceMain.showToast(R.string.autoupdate_download_error, e.getMessage());
			}
			return false;
		} catch (HttpHostConnectException e) {
			log.warn("AutoUpdate '" + consoleUrl + "' failed. Cause: " + e.getMessage());
			if (manuallyForced) {
				serviceMain.showToast(R.string.autoupdate_download_error, e.getMessage());
			}
			return false;
		} catch (Throwable e) {
			log.warn("AutoUpdate '" + consoleUrl + "'  failed. Cause: " + e.getMessage());
			e.printStackTrace();
			if (manuallyForced) {
				serviceMain.showToast(R.string.autoupdate_download_error, e.getMessage());
			}
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Blocks the caller, first waiting for any running check to release the lock. The check is
	 * always treated as automatic, so loginName is sent and no toasts are shown.
	 */
	public boolean syncUpdateRun() {
		return updateCheck(serviceMain.getContext(), true, false, serviceMain.getApp());
	}

}
