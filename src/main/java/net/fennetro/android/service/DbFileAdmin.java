/*
 * Maintenance operations on the app's database folder, which sits beside the files directory. It
 * can copy every file out to external storage, restore .db files from there and then end the
 * process, or upload each file to the portal on a background thread. Every method catches any
 * Throwable and only logs it, so callers get no error back.
 */
package net.fennetro.android.service;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.db.DBManager2;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB-File Admin functions
 * 
 */
public class DbFileAdmin {

	private static Logger log = LoggerFactory.getLogger("DbFileAdmin");

	private ServiceMain serviceMain;

	public DbFileAdmin(ServiceMain serviceMain) {
		this.serviceMain = serviceMain;
	}


	/**
	 * copy the database files to the SdCard
	 */
	public void copyDbfilesToSdCard(String toFolder) {
		try {
			// A null or empty target means /sdcard. The files go into a fennetro subfolder created
			// there, which matches the default source of copyDbfilesFromSdCardToProduction.
			if (toFolder == null || toFolder.length() == 0) 
				toFolder = "/sdcard";

			File dbFolder = new File(getContext().getFilesDir().getParent() + "/databases/");
			List<String> copyFiles = new ArrayList<>();
			File externalStorage = new File(toFolder);
			log.info("External storage " + externalStorage.getName() + " canWrite=" + externalStorage.canWrite());
			File externalFennetroFolder = new File(externalStorage, "fennetro");
			externalFennetroFolder.mkdirs();
			
			// Copies every plain file, not only .db files, and skips subdirectories; if one copy
			// throws, the remaining files are not copied.
			for (File file : dbFolder.listFiles()) {
				if ( file.isDirectory()) 
					continue;
				File outFile = new File(externalFennetroFolder, file.getName());
				log.info(file.getAbsolutePath() + " canRead=" + file.canRead() + " copy to " + outFile.getAbsolutePath());
				copyFiles.add(file.getName());
				FennetroConstants.copyFile(file, outFile);
			}
			log.info("Found " + copyFiles.size() + " DB entries");
		} catch (Throwable e) {
			log.error("Can't copy DB files: " + e.toString());
		}
	}

	/**
	 * copy *.db files from the SdCard (default /sdcard/fennetro) and exit the process
	 */
	public void copyDbfilesFromSdCardToProduction(String fromFolder) {
		boolean dbClosed = false;
		try {
			if (fromFolder == null || fromFolder.length() == 0)
				fromFolder = "/sdcard/fennetro";

			File dbFolder = new File(getContext().getFilesDir().getParent() + "/databases/");
			File externalStorage = new File(fromFolder);
			if (!externalStorage.canRead()) {
				log.error("External storage " + externalStorage.getAbsolutePath() + " canRead=" + externalStorage.canRead());
				return;
			}
			log.info("External storage " + externalStorage.getAbsolutePath() + " canRead=" + externalStorage.canRead());

			// The database client is closed before its files are overwritten. From here on the
			// process is ended whatever happens, because the catch also exits once dbClosed is
			// set.
			DBManager2.getInstance(null).getDBClient().close();
			dbClosed = true;

			for (File inFile : externalStorage.listFiles()) {
				String fileName = inFile.getName();
				// Only non-directory files ending in .db are restored, and each one replaces the
				// database file of the same name.
				if ( inFile.isDirectory() || !fileName.endsWith(".db") ) 
					continue;
				File outFile = new File(dbFolder, fileName);
				log.info(inFile.getAbsolutePath() + " canRead=" + inFile.canRead() + " copy to " + outFile.getAbsolutePath());
				FennetroConstants.copyFile(inFile, outFile);
			}
			// The process is ended after a successful restore as well, not only on error.
			int currentPID = android.os.Process.myPid();
			serviceMain.exit(currentPID);

		} catch (Throwable e) {

			log.error("Can't copy DB files: " + e.toString());
			if (dbClosed)
				serviceMain.exit(android.os.Process.myPid());
		}
	}

	/**
	 * upload files (in background) to the portal
	 */
	public void uploadDbFiles(String toUrl) {
		try {
			// Supplies a default relative path and strips a leading slash so the path can be
			// appended to the portal URL: "/io/x/" becomes "io/x/", then portal URL plus "io/x/".
			// A value starting with "http", in any case, is used as it is.
			if (toUrl == null || toUrl.length() == 0) 
				toUrl = "io/rest/upload/";
			else if (toUrl.startsWith("/")) // remove first slash
				toUrl = toUrl.substring(1);

			String portalUrl = FennetroConstants.serverNameToUrl(serviceMain.getApp().oemProvider.getDynamicOEMString("app_portal_url"));

			final File dbFolder = new File(getContext().getFilesDir().getParent() + "/databases/");
			String uploadUrl = toUrl;
			if (toUrl.toLowerCase().startsWith("http")) {
				// absolute URL used
			} else {
				uploadUrl = portalUrl + toUrl; 
			}
			
			log.info("uploadDbFiles to " + uploadUrl);

			final String uriStr = uploadUrl;
			
			// The uploads run off the calling thread, one file after another. Failures inside the
			// thread are logged by uploadDbFile, not by the catch here.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					for (File uploadFile : dbFolder.listFiles()) {
						if ( uploadFile.isDirectory() ) 
							continue;
						uploadDbFile(uploadFile, uriStr);
					}
				}
			}).start();
			
		} catch (Throwable e) {

			log.error("Can't upload DB files to " + toUrl + ": " + e.toString());
		}
	}
	
	private boolean uploadDbFile(File fromFile, String toUrl) {
		try {
			log.info("uploadDbFile " + fromFile.toString() + " to " + toUrl);
			if (fromFile == null || fromFile.isDirectory()) {
				return false;
			}
			
			log.info(fromFile.getAbsolutePath() + " canRead=" + fromFile.canRead() + " copy to " + toUrl);

			FileInputStream uploadStream = new FileInputStream(fromFile); 
					

			RestStandardCient restClient = (RestStandardCient) RestClientFactory.getRestClient();

			RestHttpRequestData request = new RestHttpRequestData(toUrl, 100000L);

			request.setPOST();
			request.setLoginName(serviceMain.getMyLoginName());
			request.setPassword( serviceMain.getMyPassword() );
			// The opened file stream is handed to the request as the upload body, together with
			// the file name and the account's login name and password.
			request.setUploadDataStream(uploadStream);
			request.setUploadFileName(fromFile.getName());
			RestHttpResponseData response = restClient.invokeServer(request);
			// Any 2xx status counts as success. Other statuses are only logged, and the method
			// still returns true because the server answered.
			if (response.getStatusCode() >= 200 && response.getStatusCode() <= 299) {
				log.info("Called REST " + fromFile.getName());
			} else {
				log.error("Called REST: " + response.getResponseStr());
			}
			return true;
		} catch (Throwable e) {
			log.error("Can't upload DB file " + fromFile.getAbsolutePath() + " to " + toUrl + ": " + e.toString());
		}
		return false;
	}

	public Context getContext() {
		return serviceMain.getContext();
	}

	
}
