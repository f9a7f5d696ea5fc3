/*
 * Shows one of two icons for an on/off state, with both icons named by a sensor config, as an
 * action bar item. Each icon is first looked up as a bundled drawable. If that fails, it is
 * fetched asynchronously through the blob cache, and the callback re-applies the last state so the
 * new bitmap appears. setState swaps the drawable and records the state for those callbacks. Its
 * negative priority keeps it in the bar, so it has no menu view.
 */
package net.fennetro.android.activity.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.ft300.Ft300BboxSensorConfig;
import net.fennetro.util.BlobInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionBarBooleanIconView implements I_ActionBarItem {

	private static Logger log = LoggerFactory.getLogger(ActionBarBooleanIconView.class.getSimpleName());
	private RelativeLayout layout;
	private ImageView iconView;
	private TextView labelView;
	private Drawable iconOn;
	private Drawable iconOff;

	private Object identifierKey;

	private boolean isOn;
	private String deviceName;
	private Ft300BboxSensorConfig config;

	public ActionBarBooleanIconView(ActionBar actionBar, String pDeviceName, Ft300BboxSensorConfig pConfig) {
		this.deviceName = pDeviceName;
		this.config = pConfig;

		// Inflated with the application context and no parent; the action bar adds the root view
		// later.
		layout = (RelativeLayout) ((LayoutInflater) FennetroApplication.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_wbox_view, null);
		iconView = layout.findViewById(R.id.actionbar_wbox_icon);
		labelView = layout.findViewById(R.id.actionbar_wbox_label);

		prepareIcons();
		// Starts in the off state; if the off icon is still loading, the image stays empty until
		// the download callback calls setState.
		iconView.setImageDrawable(iconOff);
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Loads the named icon from cache or server without a progress bar and stores it as the on or
	 * off drawable. A failed download or undecodable content leaves that drawable unchanged, but
	 * setState still runs.
	 */
	private void fetchIconFromServer(String iconName, boolean isOnIcon) {
		final BlobInfo blobInfo = new BlobInfo();
		blobInfo.setUrl("https://images.example/runtime/images/deviceconfig/64/" + iconName);
		BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(blobInfo, (ProgressBar) null,
			new I_BlobReceiver() {
				@Override
				public void onBlobFromCacheOrServer(FileDetails blobFileDetails) {
					try {
						if (blobFileDetails.hasError()) {
							log.error("Failed to download WBox icon from " + blobInfo.getUrl());
							return;
						}
						Bitmap bitmap = BitmapFactory.decodeByteArray(blobFileDetails.getContent(), 0, blobFileDetails.getContent().length);
						if (isOnIcon) {
							iconOn = new BitmapDrawable(bitmap);
						} else {
							iconOff = new BitmapDrawable(bitmap);
						}
					} catch (Throwable e) {
						log.error("Failed to parse WBox Icon from server. URL: " + blobInfo.getUrl());
						e.printStackTrace();
					}
					setState(isOn);
				}
			}, true, true);
	}

	private void prepareIcons() {

		if (config.getIconOff() != null) {
			String iconName = config.getIconOff();
			// The extension is stripped to form a resource URI, e.g. "lamp.png" becomes
			// ".../drawable/lamp"; every occurrence of each suffix is removed, not just a trailing
			// one.
			String iconRessourceName = "android.resource://net.fennetro.android/drawable/" + iconName
					                           .replace(".png", "")
					                           .replace(".jpg", "")
					                           .replace(".jpeg", "");
			Bitmap bm;
			try {
				bm = MediaStore.Images.Media.getBitmap(FennetroApplication.instance().getContentResolver(), Uri.parse(iconRessourceName));
				iconOff = new BitmapDrawable(bm);
			} catch (Throwable t) {
				// Any failure of the local lookup, such as no drawable of that name, falls back to
				// the server fetch.
				fetchIconFromServer(config.getIconOff(), false);
			}
		}

		if (config.getIconOn() != null) {
			String iconName = config.getIconOn();
			String iconRessourceName = "android.resource://net.fennetro.android/drawable/" + iconName
					                           .replace(".png", "")
					                           .replace(".jpg", "")
					                           .replace(".jpeg", "");
			Bitmap bm;
			try {
				bm = MediaStore.Images.Media.getBitmap(FennetroApplication.instance().getContentResolver(), Uri.parse(iconRessourceName));
				iconOn = new BitmapDrawable(bm);
			} catch (Throwable t) {
				fetchIconFromServer(config.getIconOn(), true);
			}
		}
	}

	/**
	 * A null drawable, left by a missing config name or a failed load, clears the image.
	 */
	public void setState(boolean isOn) {
		if (isOn) {
			iconView.setImageDrawable(iconOn);
		} else {
			iconView.setImageDrawable(iconOff);
		}
		this.isOn = isOn;
	}

	public void setLabelText(String pLabel) {
	}

	@Override
	public View getActionBarView() {
		return layout;
	}

	@Override
	public View getMenuView() {
		return null;
	}

	@Override
	public int getPriority() {
		return -1;
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
