/*
 * Form row that captures a handwritten signature and stores it as a blob. The draw button opens a
 * dialog that holds one reused DrawView. Cancelling that dialog turns the drawing into a scaled
 * preview and a new BlobInfo, and marks the cache as out of sync. getValueFromUi writes the
 * pending drawing as a PNG into the file cache before it returns the BlobInfo. setValueToUi takes
 * a stored value and either loads its image into the preview or clears the row, and clearSignature
 * undoes both, including the cached file.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.filecache.FileStorageManagerAndroid;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.DrawView;
import net.fennetro.android.util.FileUtils;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroRtException;

public class SignatureInputView extends InputViewBase {

	/**
	 * Longest side, in pixels, of the preview bitmap; both a freshly drawn signature and an image
	 * loaded from a file are scaled to it.
	 */
	private static final int IMG_SIZE = 600;

	private final TextView label;
	private final LinearLayout innerLayout;

	private final DrawView drawView;
	private final Activity activity;
	private final LinearLayout linearLayout;
	private final ImageButton openDrawDialogButton;
	private final ImageButton clearButton;

	private final ImageView signaturePreview;
	/**
	 * Null means there is no signature. This is what getValueFromUi returns, what
	 * hasMandatoryValue checks and what decides whether the clear button shows.
	 */
	private BlobInfo blobInfo;

	/**
	 * False while the drawn bitmap has not yet been written to the file cache under blobInfo's
	 * guid; getValueFromUi reads it so that each drawing is written only once.
	 */
	private boolean cacheIsSync = true;

	protected SignatureInputView(PoiShard poiShard, final Activity activity,
			ValueHolder valueHolder, InputViewBase parent, boolean bCanVoteRate,
			JsWrapperAndroid jsWrapper) {
		super(poiShard, valueHolder, parent, bCanVoteRate, jsWrapper);

		this.activity = activity;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linearLayout = (LinearLayout) inflater.inflate(
				R.layout.poi_row_signature, null);

		label = (TextView) linearLayout.findViewById(R.id.poirow_title);
		renderTitle(linearLayout, label);

		openDrawDialogButton = (ImageButton) linearLayout
				.findViewById(R.id.poirow_draw);
		clearButton = (ImageButton) linearLayout.findViewById(R.id.poirow_clear);
		signaturePreview = (ImageView) linearLayout
				.findViewById(R.id.poirow_signature_image);
		innerLayout = (LinearLayout) linearLayout
				.findViewById(R.id.poirow_signature_inner_layout);
		// Created once and moved into each new dialog, so strokes persist between openings until
		// clearSignature clears them.
		drawView = new DrawView(activity);

		openDrawDialogButton.setOnClickListener(v -> {
			try {
				Dialog dialog = new Dialog(activity);
				dialog.setTitle(getPoiAttribConfig().getLabel());

				Display display = activity.getWindowManager().getDefaultDisplay();
				int x = display.getWidth();
				int y = display.getHeight();
				// The dialog is 90% of the shorter display side wide and three quarters of that
				// high: on a 1080x1920 display it is 972x729.
				int dialogWidth = (int) (((x > y ? (double) y : (double) x) * 0.9));

				final LinearLayout layout = new LinearLayout(activity);
				// A view may have only one parent, and drawView may still sit in an earlier
				// dialog's layout, so it is detached before it is added here.
				if(drawView.getParent() != null){
					if(drawView.getParent() instanceof LinearLayout){
						((LinearLayout) drawView.getParent()).removeView(drawView);
					}
				}
				layout.addView(drawView);

				// The dialog has no buttons; the drawing is accepted when the dialog is cancelled,
				// for example with the back key.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						signaturePreview.setVisibility(View.VISIBLE);
						Bitmap scaledSignature = drawView.getBitmap();

						// Scales the longer side to IMG_SIZE and keeps the aspect ratio: a 972x729
						// drawing gives a scale of 600/972 and a 600x450 preview. Drawings smaller
						// than that are scaled up.
						double scale = (float) IMG_SIZE
								/ (float) Math.max(scaledSignature.getWidth(),
										scaledSignature.getHeight());

						scaledSignature = Bitmap.createScaledBitmap(scaledSignature,
								(int) (scaledSignature.getWidth() * scale),
								(int) (scaledSignature.getHeight() * scale), true);

						signaturePreview.setImageBitmap(scaledSignature);

						// Detaches drawView so that the next dialog can take it.
						layout.removeAllViews();
						clearButton.setVisibility(View.VISIBLE);
						cacheIsSync = false;
						// Each accepted drawing gets a new BlobInfo with a fresh guid; any file
						// cached under the previous guid is not removed here.
						blobInfo = new BlobInfo();
						blobInfo.generateGuidIfNull();
						blobInfo.setType("signature");
						blobInfo.setTypeAndCounter(getPoiAttribConfig().getIdStripped());
						blobInfo.setMimeType("image/png");
						blobInfo.setWidth(scaledSignature.getWidth());
						blobInfo.setHeight(scaledSignature.getHeight());
					}
				});

				dialog.addContentView(layout, new LinearLayout.LayoutParams(dialogWidth,
						(int) ((dialogWidth * 0.75))));

				dialog.show();
			} catch (Throwable t) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(this,
						getErrorInfo(""), t);
			}
		});

		clearButton.setOnClickListener(v -> clearSignature());
		addView(linearLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setDefaultConfig();
		setValueToUi(valueHolder.getValue());
	}

	public void clearSignature() {
		try {
			signaturePreview.setVisibility(View.GONE);
			signaturePreview.setImageDrawable(null);
			drawView.clear();

			clearButton.setVisibility(View.GONE);
			// Nothing is left to write, so the cache counts as in sync. The cached file is removed
			// only when the signature had a guid.
			cacheIsSync = true;
			if (blobInfo != null && blobInfo.hasGuid()) {
				removeBlobFromCache(blobInfo.getGuid(), "signature");
				blobInfo = null;
			}
		} catch (Throwable th) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,
					getErrorInfo(""), th);
		}
	}

	@Override
	protected void onBlobFromCacheOrServer(FileDetails fileDetails) {
		onBlobFromCacheOrServer(fileDetails.getFile(), false);
	}

	/**
	 * Shows the file scaled to IMG_SIZE. A null bitmap keeps the current preview because the
	 * return is reached either way; only a null file or an exception falls through to hide the
	 * preview. The method is synchronized on this view.
	 */
	synchronized private void onBlobFromCacheOrServer(File file,
			boolean wasGetFromServer) {
		if (file != null) {
			try {

				Bitmap bitmap = FileUtils.openScaledBitmap(file, IMG_SIZE);
				if (bitmap != null) {
					signaturePreview.clearAnimation();
					signaturePreview.setImageBitmap(bitmap);
					signaturePreview.setVisibility(View.VISIBLE);
				}
				return;
			} catch (Throwable e) {
				log.error("Setting photo failed with exception: " + e.getMessage());
				e.printStackTrace();
			}
		}

		signaturePreview.clearAnimation();
		signaturePreview.setImageBitmap(null);
		signaturePreview.setVisibility(View.GONE);
		System.gc();
	}

	@Override
	protected void fromBundle(Bundle bundle) {

	}

	@Override
	public void setAutoFocusable(boolean isAutoFocus) {

	}

	@Override
	public void setHorizontalFilling(boolean horizontalFiller) {

	}

	@Override
	public void setMultiLine(boolean isMultiLine) {
		if (isMultiLine) {
			innerLayout.setOrientation(LinearLayout.VERTICAL);
		} else {
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	@Override
	public void setRecordable(boolean isRecordable) {

	}

	@Override
	public void setScannable(boolean isScannable) {

	}

	@Override
	public void setEditable(boolean editable) {
		if (editable) {
			openDrawDialogButton.setVisibility(View.VISIBLE);

			// The clear button appears only while a signature exists.
			if (blobInfo != null) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.GONE);
			}
		} else {
			openDrawDialogButton.setVisibility(View.GONE);
			clearButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void setUi(UiCssParserAndroid uiCssParser) {
		super.setUi(uiCssParser);

		if (uiCssParser.isLabel()) {
			uiCssParser.applyTo(label);
		}
		if (uiCssParser.isValue()) {
			uiCssParser.applyTo(clearButton);
			uiCssParser.applyTo(openDrawDialogButton);
		}
	}

	@Override
	public boolean hasMandatoryValue(MandatoryDetails details) {
		if (getPoiAttribConfig().isMandatory()) {
			// A mandatory signature counts as filled as soon as blobInfo is set, even before its
			// PNG has been written.
			return blobInfo != null;
		}

		return true;
	}

	@Override
	public String getLabel() {
		return label.getText().toString();
	}

	@Override
	public void setLabel(String label) {
		this.label.setText(label);
	}

	@Override
	public GpsDataAttribValue getValueFromUi() {
		if (blobInfo == null) {
			return null;
		}

		// Writes a pending drawing first, so the returned guid refers to a cached file. A failed
		// write throws from here and leaves cacheIsSync false, so the next call tries again.
		if (!cacheIsSync) {
			dumpToCache();
		}

		return blobInfo;
	}

	private FileDetails dumpToCache() {
		if (blobInfo == null) {
			return null;
		}

		FileOutputStream fos = null;
		FileDetails fileHandle = null;

		try {
			// The storage manager is chosen by the attribute type; without a manager the value
			// cannot be stored.
			final FileStorageManagerAndroid fileStorageManager = (FileStorageManagerAndroid) BlobCacheManagerAndroid
					.instance().getFileStorageManager(poiAttribConfig.getType());
			if (fileStorageManager == null) {
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
						"Unknown cache type for " + poiAttribConfig.getType());
			}

			// The uncompressed size of the bitmap (width × height × bytes per pixel) is passed as
			// the size for the file handle.
			long size = drawView.getBitmap().getByteCount();
			fileHandle = fileStorageManager.getFileHandle(blobInfo.getGuid(), size);
			if (fileHandle.hasError()) {
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
						poiAttribConfig.getType() + " can't write blob data to cache "
								+ fileHandle.getErrorMessage());
			}
			fos = fileHandle.getFileOutputStream();

			// The PNG is written from drawView's full-size bitmap, not from the scaled preview.
			// PNG is lossless, so the quality value of 100 has no effect.
			drawView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);

			cacheIsSync = true;
		} catch (Throwable th) {
			cacheIsSync = false;
			th.printStackTrace();
			throw new FennetroRtException(ErrorCode.RESOURCE_IO,
					poiAttribConfig.getType() + " " + th.toString());
		} finally {
			// A failure to close is only printed and does not reset cacheIsSync.
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}

		return fileHandle;
	}

	@Override
	public void setValueToUi(GpsDataAttribValue value) {
		// A plain trivial value, such as one read back as CSV text, is rebuilt by the factory for
		// this attribute's key, which can yield a BlobInfo.
		if (value instanceof GpsDataTrivialValue) {
			value = GpsDataAttribFactory.getInstance().toValue(
					poiAttribConfig.getGpsDataPoiKeyStr(), value.toCsvValue());
		}

		if (value instanceof BlobInfo) {
			blobInfo = (BlobInfo) value;
			// A value passed in is taken as already stored, so nothing is written until the user
			// draws again.
			cacheIsSync = true;
		} else {
			blobInfo = null;
		}

		// check blobInfo myself
		if (blobInfo != null && blobInfo.hasGuid()) {
			loadBlobFromCacheOrServer(blobInfo, null);
		} else {
			// Without a guid there is nothing to load, so the row is reset. clearSignature removes
			// no cached file in this case, because only a blobInfo that has a guid triggers
			// removal.
			clearSignature();
		}
		// The holder receives the converted value, not the one passed in.
		valueHolder.setValue(value);
	}
}
