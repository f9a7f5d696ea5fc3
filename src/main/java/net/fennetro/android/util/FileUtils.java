/*
 * Static helpers for images and files: decoding base64 POI icons into ImageViews, copying files
 * and assets, finding photos and storage directories, and loading, scaling, rotating and saving
 * bitmaps. Most methods catch their own failures, log them and return null, false, 0 or their
 * input. The File and InputStream openScaledBitmap overloads and readBytes throw instead.
 * lookupIcon reports through IconCb, either at once for local URIs or later when the blob cache
 * answers.
 */
package net.fennetro.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.Base64;
import net.fennetro.util.BlobInfo;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
	private static Logger log = LoggerFactory.getLogger("FileUtils");

	/**
	 * Gets the bitmap found by lookupIcon. It is not called when lookup or loading fails.
	 */
	public interface IconCb{
		public void onIcon(Bitmap icon);
	}

	public static boolean loadPoiIcon(Context ctx, PoiConfig poiConfig, ImageView imageView) {
		return loadPoiIcon(ctx, poiConfig, imageView, null);
	}

	/**
	 * Returns false for a null argument, a config without an icon, or any decode error. A null
	 * scaleType leaves the view's current scale type unchanged.
	 */
	public static boolean loadPoiIcon(Context ctx, PoiConfig poiConfig, ImageView imageView, ImageView.ScaleType scaleType) {
		if (ctx == null || imageView == null || poiConfig == null) {
			return false;
		}
		try {
			final Bitmap bi = loadPoiIconBitmap(ctx, poiConfig);
			if (bi == null) {
				return false;
			}
			imageView.setImageBitmap(bi);
			if (scaleType != null) {
				imageView.setScaleType(scaleType);
			}

			return true;
		}
		catch (Throwable t) {
			log.warn("No Icon for PoiConfig "+poiConfig.getPoiUniqueId()+" found: "+t.toString());
			return false;
		}
	}

	public static Bitmap loadPoiIconBitmap(Context ctx, PoiConfig poiConfig) {
		return loadPoiIconBitmap(ctx, poiConfig, true);
	}

	public static Bitmap loadPoiIconBitmap(Context ctx, PoiConfig poiConfig, boolean ignoreDensity) {
		try {
			if (!poiConfig.hasContainerChooseIconBase64()) {
				return null;
			}

			final String imgBase64 = poiConfig.getContainerChooseIconBase64();
			if (imgBase64 == null) {
				return null;
			}
			final byte[] imgBytes = Base64.decode(imgBase64);
			final BitmapFactory.Options decodeOptions;
			if (ignoreDensity) {
				decodeOptions = new BitmapFactory.Options();
				decodeOptions.inDensity = DisplayMetrics.DENSITY_MEDIUM; //Ignore Custom Density
			} else {
				// Null options make decodeByteArray use its default density handling.
				decodeOptions = null;
			}
			return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, decodeOptions);
		}
		catch (Throwable t) {
			log.error("Error loading icon for PoiConfig {}: {}", poiConfig.getPoiUniqueId(), t.toString());
			return null;
		}
	}

	public static boolean copyFile(File srcFile, File destFile) {
		return copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
	}

	/**
	 * Overwrites destFileName and returns false on any error. Each stream opened is closed in
	 * finally, even if the other one failed to open.
	 */
	public static boolean copyFile(String srcFileName, String destFileName) {

		InputStream in = null;
		OutputStream out = null;

		try {
			File src = new File(srcFileName);
			File dst = new File(destFileName);

			in = new FileInputStream(src);        
			out = new FileOutputStream(dst);

			// transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			log.info("Copied file '" + srcFileName + "' to '" + destFileName + "'");

			return true;
		}
		catch (Throwable th) {
			log.error("Copy File '" + srcFileName + "' to '" + destFileName + "' failed with exception: " + th.getMessage());
			th.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Throwable th) {
					th.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Queries the external store and then the internal one, and returns the DATA path of the row
	 * with the greatest DATE_TAKEN across both. It returns null when neither has rows. With equal
	 * dates, the row seen first wins because the comparison is strict.
	 */
	public static String getLastPhotoInMediaStore(Context ctx) {
		final ContentResolver cr = ctx.getContentResolver();
		final String[] projection = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATE_TAKEN,
			MediaStore.Images.Media.DATA
		};
		Cursor c = null;

		long lastDate = -1;
		String lastFoto = null;

		//Get the last Entry in external and internal Gallery
		final Uri[] sources = {
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Images.Media.INTERNAL_CONTENT_URI,
		};
		for(Uri source:sources){
			try {
				// Columns 0, 1 and 2 below are _ID, DATE_TAKEN and DATA, in the order of
				// projection.
				c = cr.query(source, projection, null, null, MediaStore.Images.Media._ID + " DESC");

				while (c.moveToNext()) { //Log every entry, keep the one taken last
					if (log.isDebugEnabled()) {
						log.debug("Getting next picture in media store (" + c.getInt(0) + ") taken on: " + new Date(c.getLong(1)) + " - Filename: " + c.getString(2));
					}

					if (c.getLong(1) > lastDate) {
						lastDate = c.getLong(1);
						lastFoto = c.getString(2);
					}
				}
			}
			finally {
				// The cursor is closed after each source and before c is reused for the next
				// query.
				try {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return lastFoto;
	}

	/**
	 * Returns the DATA column of the first row. managedQuery leaves the cursor to be managed by
	 * the activity, so it is not closed here.
	 */
	public static String getRealPathFromURI(Activity activity, Uri photoUri) {
		String result;
		final String[] proj = {MediaStore.Images.Media.DATA};

		Cursor cursor = activity.managedQuery(photoUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		result = cursor.getString(column_index);

		return result;
	}

	/**
	 * Returns null on success and the exception text on failure, so callers test for null. JPEG
	 * quality is 90.
	 */
	public static String saveBitmapToJpegFile(Bitmap b, String filePath) {
		try {
			final File f = new File(filePath);
			FileOutputStream fos = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error("Saving image to " + filePath + " failed: " + e.toString());
			return e.toString();
		}
	}

	/**
	 * Scales through density: the first pass reads only the bounds, then inDensity 100 and
	 * inTargetDensity scale*100 shrink the decode. Example: 2000x1000 with size 500 gives scale
	 * 0.25 and target 25, so the result is about 500x250.
	 */
	public static Bitmap openScaledBitmap(final byte[] content, int size) {
		final BitmapFactory.Options biopt = new BitmapFactory.Options();
		biopt.inJustDecodeBounds = true; //only get the size of the bitmap wihout loading the bitmap
		BitmapFactory.decodeByteArray(content, 0, content.length, biopt);
		final int width = biopt.outWidth;
		final int height = biopt.outHeight;
		biopt.inJustDecodeBounds = false;
		final double scaleTo = size;
		final double scale = scaleTo / ((double) Math.max(width, height));
		biopt.inScaled = true;
		biopt.inDensity = 100;
		biopt.inTargetDensity = (int) (scale * 100.0);

		return BitmapFactory.decodeByteArray(content, 0, content.length, biopt);
	}

	public static Bitmap openScaledBitmap(File imageFile, int maxSize) throws Exception {
		InputStream iss = new FileInputStream(imageFile);

		try {
			return openScaledBitmap(iss, maxSize);
		}
		finally {
			iss.close();
		}
	}

	/**
	 * With maxSize up to 16, the image is decoded at full size in RGB_565 and maxSize is not
	 * applied.
	 */
	public static Bitmap openScaledBitmap(InputStream iss, int maxSize) throws Exception {
		if (maxSize <= 16) {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inPurgeable = true;
			return BitmapFactory.decodeStream(iss, null, o);
		}

		// The bounds pass consumes the stream, so mark/reset rewinds it for the real decode.
		// BufferedInputStream supplies mark support, and the MAX_VALUE limit keeps every byte
		// read.
		if (!iss.markSupported()) {
			iss = new BufferedInputStream(iss);
		}
		iss.mark(Integer.MAX_VALUE);

		final BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true; //only get the size of the bitmap wihout loading the bitmap
		BitmapFactory.decodeStream(iss, null, o);
		iss.reset();

		//Load bitmap with sample size 
		System.gc(); //Try GC before loading
		int sampleSize = 1;
		// Example: 4000x3000 with maxSize 1000 gives 4000/1000 = 4, lowered to 3. The decode can
		// then still exceed maxSize, and the branch below scales it down to fit.
		if (o.outHeight > maxSize || o.outWidth > maxSize) {
			int divisor = Math.max(o.outHeight, o.outWidth);
			sampleSize = Math.round(divisor / maxSize);
			if (sampleSize > 1) {
				sampleSize--; //To make it greater then maxSize
			}
		}
		final BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sampleSize;
		o2.inPreferredConfig = Bitmap.Config.RGB_565;
		o2.inPurgeable = true;
		Bitmap toScale = BitmapFactory.decodeStream(iss, null, o2);
		System.gc();
		if (toScale == null) {
			return null;
		}

		// The longer side becomes maxSize and the other keeps the ratio. Example: 1333x1000 with
		// maxSize 1000 gives width 1000 and height (1000/1333)*1000, truncated to 750.
		if (toScale.getWidth() <= maxSize && toScale.getHeight() <= maxSize) {
			return toScale;
		} else {
			//Resize to desired size
			final int width = toScale.getWidth();
			final int height = toScale.getHeight();

			final int newWidth;
			final int newHeight;

			if (width > height) {
				newWidth = maxSize;
				newHeight = (int) (((double) maxSize / (double) width) * height);
			} else {
				newHeight = maxSize;
				newWidth = (int) (((double) maxSize / (double) height) * width);
			}

			final Bitmap bi = Bitmap.createScaledBitmap(toScale, newWidth, newHeight, true);
			toScale.recycle();
			System.gc();

			return bi;
		}
	}

	/**
	 * Replaces the file at photoFile with a rotated JPEG. Returns rotation on success, or 0 for an
	 * empty path or any failure, so 0 does not tell failure apart from no rotation.
	 */
	public static int rotateAsDesiredAndSave(String photoFile, int rotation) {
		if (photoFile == null || photoFile.length() == 0) {
			//wrong input
			return 0;
		}

		try {
			//Get the path to the new Orientation
			FileInputStream fis = new FileInputStream(photoFile);
			Bitmap bmp = BitmapFactory.decodeStream(fis);
			fis.close();
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			Bitmap bmpOut = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
			bmp.recycle();
			saveBitmapToJpegFile(bmpOut, photoFile);

			return rotation;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			System.gc();
		}
		return 0;
	}

	/**
	 * Returns a rotated copy, or bSrc itself if rotation throws. The caller still owns bSrc, which
	 * is not recycled.
	 */
	public static Bitmap rotateAsDesired(final Bitmap bSrc, int rotation) {
		Bitmap bmpOut = bSrc;
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bmpOut = Bitmap.createBitmap(bSrc, 0, 0, bSrc.getWidth(), bSrc.getHeight(), matrix, false);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			System.gc();
		}
		return bmpOut;
	}


	/**
	 * Returns 0 when the EXIF data or orientation tag is missing or cannot be read.
	 */
	public static int getFotoOrientationFromExif(InputStream iss ){
		int angle = 0;
		try {
			final ExifInterface ei = new ExifInterface(iss);
			angle = FileUtils.exifToDegrees(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (Throwable t) {
			log.info("Couldn't determine rotation from EXIF");
		}

		return angle;
	}

	/**
	 * Only the three pure rotations are mapped, and every other orientation value, such as
	 * mirrored ones, yields 0.
	 */
	public static int exifToDegrees(int exifOrientation) {        
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }             

		return 0;    
	}    

	public static byte[] readBytes(File toRead) throws IOException {
		final FileInputStream fis = new FileInputStream(toRead);
		// The array is sized from the file length at the time of the call.
		final byte[] itemBytes = new byte[(int) toRead.length()];
		fis.read(itemBytes);
		fis.close();
		return itemBytes;
	}

	/**
	 * Each /proc/mounts line is split on spaces and its second field is used as the path, kept
	 * only if listFiles() returns non-null. If reading fails, a fixed list is added without that
	 * check. Paths from the three environment variables are always appended after splitting on
	 * ':', so the list can hold duplicates.
	 */
	public static ArrayList<File> getMountPoints(){
		final ArrayList<File> mountPoints = new ArrayList<File>();

		BufferedReader bReader = null;
		try{
			bReader = new BufferedReader(new FileReader("/proc/mounts"));
			String buffer;
			String[] mount;
			while((buffer = bReader.readLine()) != null){
				mount = buffer.split(" ");
				if(mount.length > 2){
					final File mountPoint = new File(mount[1]);
					try{
						if(mountPoint.listFiles() != null){
							mountPoints.add(mountPoint);
						}
					} catch (Throwable th){
						continue; //Skip unreadable mount points
					}
				}
			}
		} catch (Throwable t){
			t.printStackTrace();
			//Definitely not the best method to get around linux security restrictions but at least a try
			mountPoints.addAll(Arrays.asList(
				new File("/mnt/sdcard"),
				new File("/mnt/ext"),
				new File("/mnt/externalsd"),
				new File("/mnt/external_sd"),
				new File("/mnt/ext_sd"),
				new File("/storage/extSdCard"),
				new File("/mnt/external"),
				new File("/mnt/extSdCard"),
				new File("/mnt/extsd"),
				new File("/mnt/sdcard-ext"),
				new File("/mnt/sdcard1"),
				new File("/mnt/sdcard2"))
			);
			log.warn("Faild to read /proc/mounts. Falling back to fixed mount point list");
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (Throwable th){
					th.printStackTrace();
				}
			}
		}

		String externalStorage = System.getenv("EXTERNAL_STORAGE");
		if(externalStorage != null){
			for(String path : externalStorage.split(":")){
				mountPoints.add(new File(path));
			}
		}
		externalStorage = System.getenv("SECONDARY_STORAGE");
		if(externalStorage != null){
			for(String path : externalStorage.split(":")){
				mountPoints.add(new File(path));
			}
		}
		externalStorage = System.getenv("EMULATED_STORAGE_TARGET");
		if(externalStorage != null){
			for(String path : externalStorage.split(":")){
				mountPoints.add(new File(path));
			}
		}

		return mountPoints;
	}

	/**
	 * Candidates are the internal files directory first, then each app-specific external one. Null
	 * entries for unavailable storage are skipped, missing directories are created, and only
	 * readable and writable ones are returned.
	 */
	public static ArrayList<File> getWritableStorageDirectories(final Context ctx) {
		final ArrayList<File> internalPaths = new ArrayList<>();
		internalPaths.add(ctx.getFilesDir());

		//Get available External Storages for Device
		internalPaths.addAll(Arrays.asList(ctx.getExternalFilesDirs(null)));

		"E2303".equals(Build.MODEL);

		final ArrayList<File> result = new ArrayList<>();
		for (final File path : internalPaths) {
			if (path != null && (path.exists() || path.mkdirs())) {
				if (path.canRead() && path.canWrite()) {
					log.info("Is usable store " + path.getAbsolutePath());
					result.add(path);
				} else {
					log.warn("Ignore unaccessible " + path.getAbsolutePath());
				}
			}
		}

		return result;
	}

	/**
	 * Copies the asset into the cache directory under the same name and returns the absolute path.
	 * With reuse_existing, an existing copy is returned unread. Returns null for a null name or an
	 * IOException.
	 */
	public static String copyFromAssetsToTmp(final Context ctx, final String assetFileName, boolean reuse_existing) {
		if (assetFileName == null) {
			return null;
		}

		try {
			//Get target file
			final File dir = ctx.getCacheDir();
			final File file = new File(dir, assetFileName);

			if (reuse_existing && file.exists()) {
				return file.getAbsolutePath();
			}

			//read/write from input to output
			InputStream is = ctx.getAssets().open(assetFileName);
			// The whole asset is taken in one buffer sized by available().
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);

			OutputStream os = new FileOutputStream(file);
			os.write(buffer);

			is.close();
			os.close();
			final String fname = file.getAbsolutePath();
			log.info("Copied from file:/android_asset/" + assetFileName + " to " + fname + " exists=" + file.exists() + " len=" + file.length());
			return fname;
		}
		catch (IOException e) {
			e.printStackTrace();
			log.warn("Failed to copy " + assetFileName + " to tmp");
		}

		return null;
	}

	public static Uri getUriForIntent(Context ctx, File file) {
		// FileProvider resolves the file through the provider registered under this authority.
		return FileProvider.getUriForFile(ctx, "net.fennetro.android.provider", file);
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete() fails on a
	 * non-empty directory.
	 */
	public static void deleteRecursive(File filesInput) {
		if (!filesInput.exists()) {
			return;
		}

		if (filesInput.isDirectory()) {
			for (File f : filesInput.listFiles()) {
				deleteRecursive(f);
			}
		}

		filesInput.delete();
	}

	/**
	 * Example: "help.html" with language "de" tries "help_de.html" first, then "help.html".
	 * Returns the first that opens, or null if neither does.
	 */
	public static String getLocalizedHelpAssetFile(final String inFilename) {
		final String[] filenameCandidates = new String[2];
		final String loc = FennetroApplication.instance().getResources().getConfiguration().locale.getLanguage();
		final String fileExt = FilenameUtils.getExtension(inFilename);
		final String fileNoExt = FilenameUtils.removeExtension(inFilename);
		filenameCandidates[0] = fileNoExt + "_" + loc + "." + fileExt;
		filenameCandidates[1] = inFilename;

		for (String fileName : filenameCandidates) {
			try {
				final InputStream iss = FennetroApplication.instance().getAssets().open(fileName);
				iss.close();
				return fileName;
			}
			catch (Throwable t) {
				//Try next candidate
			}
		}

		log.error("Unable to locate asset " + inFilename);

		return null;
	}

	/**
	 * android.resource and file URIs are decoded synchronously. Any other URL is requested from
	 * the blob cache, and the callback runs only when the result has no error and is ok.
	 */
	public static void lookupIcon(String url, final IconCb iconCb){
		try{
			Uri uri = Uri.parse(url);

			String scheme = uri.getScheme();
			//Fix AppScheme
			if("android.resource".equals(scheme)){
				// A "res" host is swapped for the app's package name before parsing again. scheme
				// is read before the swap, which leaves the scheme unchanged.
				url = url.replace("//res/", "//net.fennetro.android/");
				uri = Uri.parse(url);
			}

			if("android.resource".equals(scheme) || "file".equals(scheme)){
				iconCb.onIcon(MediaStore.Images.Media.getBitmap(FennetroApplication.instance().getContentResolver(), uri));
				return;
			}

			BlobInfo req = new BlobInfo();
			req.setUrl(url);
			req.setType("icon");
			BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(req, (BlobCacheManagerBase.IAsyncIONeededListener) null, new I_BlobReceiver() {
				@Override
				public void onBlobFromCacheOrServer(FileDetails fileDetails) {
					if(!fileDetails.hasError() && fileDetails.isOk()){
						final Bitmap icon = BitmapFactory.decodeByteArray(fileDetails.getContent(), 0, fileDetails.getContent().length);
						iconCb.onIcon(icon);
					}
				}
			}, true, false);

			return;
		} catch (Throwable t){
			// Failures are only logged, and iconCb is not called.
			log.error("Failed to set overlay icon from url: "+url.toString());
		}
	}
}
