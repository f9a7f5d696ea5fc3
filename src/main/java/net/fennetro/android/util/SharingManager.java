/*
 * Builds a share intent from a POI shard. The text holds a coordinate line with a map link, then
 * one "label: value" line for each visible attribute that is exportable as plain text. Visible
 * image and signature attributes that have a stored file are copied into the app cache directory
 * and attached as URIs. Any attachment switches the intent from a plain-text send to a
 * multiple-item image send. The system chooser is then started from the application's activity.
 * Any shard that is not a PoiShard is ignored.
 */
package net.fennetro.android.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.filecache.FileStorageManagerAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;

import org.zenviVex.util.ReplaceVariable;

/**
 * Helper to export some of the values of a POI
 */
public class SharingManager {
	public static void share(Shard shard) {
		// Any other shard type makes share do nothing, with no feedback.
		if (shard instanceof PoiShard) {
			sharePoiShard((PoiShard)shard);
		}
	}

	private static void sharePoiShard(PoiShard shard) {
		ValueHolderContainer valueHolderContainer = shard.getValueHolderContainerFromUi();
		valueHolderContainer.getPoiConfig();
		StringBuilder builder = new StringBuilder();
		GpsData gpsData = shard.getGpsData(true);

		// The map query is the decimal latitude and longitude joined by a comma.
		String googleMapsUrl = "http://maps.google.com/maps?q=" + gpsData.getLatitudeDecimal() + ","+gpsData.getLongitudeDecimal();

		String coordinateStr = FennetroApplication.instance().getResources().getString(R.string.lang_position_coordinate);
		builder.append(coordinateStr + ": ");
		builder.append(googleMapsUrl + "\n");

		// Images are attached as files
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Values are taken in row order, so the text lines follow the layout order of the form.
		for(ValueHolder valueHolder : valueHolderContainer.getValueHolderArrSortByRow()) {
			PoiAttribConfig attribConfig = valueHolder.getPoiAttribConfig();

			// Attributes that are invisible or have no config are neither attached nor written as
			// text.
			if( attribConfig == null || attribConfig.isVisible() == false ) {
				continue;
			}

			// An image or signature attribute can add an attachment and, if it is also exportable
			// as plain text, a text line as well.
			if( attribConfig.isImage() || attribConfig.isSignature() ) {
				BlobInfo blobInfo = valueHolder.getBlobInfo(false);
				if( blobInfo != null ) {
					FileStorageManagerAndroid fileStorageManager = (FileStorageManagerAndroid)BlobCacheManagerAndroid.instance().getFileStorageManager(blobInfo.getType());
					FileDetails fileDetails = fileStorageManager.getFileHandle(blobInfo.getGuid(), 0);
					if( fileDetails != null && fileDetails.getFile().exists() ) {
						// The cache copy is named after the stripped input id and always gets
						// ".jpg", signatures included. A later share with the same id overwrites
						// the file.
						File cacheFile = new File(FennetroApplication.instance().getCacheDir(), attribConfig.getPoiKey().getInputIdStripped() + ".jpg");
						FileUtils.copyFile(fileDetails.getFile(), cacheFile);

						Uri uri = FileUtils.getUriForIntent(FennetroApplication.instance(), cacheFile);
						uris.add(uri);
					}
				}
			}
			if( attribConfig.isExportableAsPlainText() == false ) {
				continue;
			}

			// A fresh resolver is made for each attribute from the container's GPS data.
			TaskMenuReplaceVariable replaceVariableShard = new TaskMenuReplaceVariable(valueHolderContainer.getGpsData(false), false);

			// The attribute's complete id is wrapped as "${id=}"; for id "x" this is "${x=}". It
			// is resolved recursively, and resolution errors do not throw.
			String placeholder = "${" + attribConfig.getIdComplete() + "=}";
			ReplaceVariable replaceVariable2 = new ReplaceVariable();
			replaceVariable2.setAllowRecursive(true);
			replaceVariable2.setThrowException(false);
			String resolvedValue = replaceVariable2.replace(placeholder, replaceVariableShard);

			builder.append(attribConfig.getLabel());
			builder.append(": ");
			builder.append(resolvedValue);
			builder.append("\n");
		}

		try {
			Intent intent = new Intent();
			if( uris.size() == 0 ) {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
				intent.setType("text/plain");
			}
			else {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("image/*");
			}

			// NEW_TASK is added because the intent can be started from a context outside an
			// activity task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent chooser = Intent.createChooser(intent, null);
			FennetroApplication.instance().getFennetroActivity().startActivity(chooser);
		}
		catch(Throwable e) {
			e.printStackTrace();
		}

	}
}
