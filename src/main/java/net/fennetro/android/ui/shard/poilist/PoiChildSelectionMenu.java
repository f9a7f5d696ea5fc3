/*
 * Wires an image button to open the child PoiConfigs of a parent PoiConfig, using the children
 * returned by the PoiConfigManager. With one child, the button shows that child's icon, and a
 * click hands parent, child and GpsData straight to the I_ChildOpenCallback. With several
 * children, a click builds a scrollable dialog listing every child, and choosing an entry calls
 * the same callback. The callback is kept in a field and read only when a click happens, so each
 * call to displayOpenChildrenPoiIcons replaces it for every button already wired by this instance.
 */
package net.fennetro.android.ui.shard.poilist;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.util.FileUtils;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiChildSelectionMenu {
	private static final Logger log = LoggerFactory.getLogger("PoiChildSelectionMenu");
	private Context context;
	private PoiConfigManager pm;
	/**
	 * Set on each displayOpenChildrenPoiIcons call; click listeners read it at click time rather
	 * than capturing it.
	 */
	private I_ChildOpenCallback openCb;

	public PoiChildSelectionMenu(Context context, PoiConfigManager pm) {
		this.context = context;
		this.pm = pm;
	}

	/**
	 * Finds child poiConfigs and open the task of the selected child poiConfig.
	 * If more than one child poiConfig exists a menu is shown for selection otherwise the child will be opened directly.
	 * @param poiConfigParent
	 */
	public void displayOpenChildrenPoiIcons(final PoiConfig poiConfigParent, final GpsData gpsDataParent, ImageButton imgBtn, I_ChildOpenCallback openCb) {
		/*
		BITTE ACHTUNG IMAGEBUTTON ÜBERARBEITEN
		 */
		this.openCb = openCb;

		// With no callback nothing is done, so the button keeps whatever visibility and listener
		// it had.
		if(openCb != null) {
			try {
				/*
				Find array with childs <PoiConfig>
				 */
				ArrayList<PoiConfig> poiConfigChildren = pm.getChildrenWhichAreNotPoiInPoiArr(poiConfigParent);

				// An empty or null child list also leaves the button untouched.
				if(poiConfigChildren != null && poiConfigChildren.size() > 0) {

					// 1...n child PoiConfigs

					if(poiConfigChildren.size() == 1) {
						// 1 child PoiConfig
						imgBtn.setVisibility(View.VISIBLE);
						final PoiConfig poiConfigChild = poiConfigChildren.get(0);

						// Only this branch loads an icon into the button; with several children
						// its image is left as it was.
						FileUtils.loadPoiIcon(context, poiConfigChild, imgBtn, ImageView.ScaleType.FIT_CENTER);

						imgBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								try {
									PoiChildSelectionMenu.this.openCb.openChildrenTask(poiConfigParent, poiConfigChild, gpsDataParent);
								} catch (Throwable t) {
									CrashReportSenderFennetro.instance().onExceptionMainThread(PoiChildSelectionMenu.this, "parent "+poiConfigParent.getPoiUniqueId(), t);
								}
							}
						});

					} else {
						// more than 1 child PoiConfigs

						imgBtn.setVisibility(View.VISIBLE);
						imgBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								try {
									// The dialog is rebuilt on every click from the child list
									// captured when the button was wired, not from a fresh query.
									showChildrenSelectionDialog(poiConfigParent, poiConfigChildren, gpsDataParent);
								} catch (Throwable t) {
									CrashReportSenderFennetro.instance().onExceptionMainThread(PoiChildSelectionMenu.this, "parent "+poiConfigParent.getPoiUniqueId(), t);
								}
							}
						});
					}
				}
			} catch (Throwable t) {
				// Any failure while finding children or wiring the button is logged and swallowed,
				// so the caller continues normally.
				log.warn("Parsing children for PoiConfig " + poiConfigParent.getPoiUniqueId() +" failed with exception " + t.getMessage());
				t.printStackTrace();
			}
		}
	}

	private void showChildrenSelectionDialog(final PoiConfig poiConfigParent, ArrayList<PoiConfig> poiConfigChildren, final GpsData gdtParent) {
		final Dialog dialog = new Dialog(context, R.style.Theme_DialogWhite);
		// Closing by the back key or by touching outside dismisses without a choice and never
		// calls the callback.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(R.string.lang_poiconfig_conversion);
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		for(final PoiConfig poiConfigChild : poiConfigChildren) {

			// divider
			View divider = new View(context);
			// A 1 px dark gray line is added before every entry, including the first.
			LinearLayout.LayoutParams lpDivider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
			divider.setLayoutParams(lpDivider);
			divider.setBackgroundColor(Color.DKGRAY);
			mainLayout.addView(divider);

			LinearLayout menuEntryLayout = new LinearLayout(context);
			menuEntryLayout.setOrientation(LinearLayout.HORIZONTAL);
			menuEntryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						PoiChildSelectionMenu.this.openCb.openChildrenTask(poiConfigParent, poiConfigChild, gdtParent);
					} catch (Throwable t) {
						log.error("Converting GpsData " + gdtParent.getGuid() + " from " + poiConfigParent.getPoiUniqueId() + " to " + poiConfigChild.getPoiUniqueId() + " failed with exception " + t.getMessage());
						CrashReportSenderFennetro.instance().onExceptionMainThread(PoiChildSelectionMenu.this, "parent "+poiConfigParent.getPoiUniqueId(), t);
					}
					// Dismiss runs after the callback even when it throws, because the exception
					// is caught above.
					dialog.dismiss();
				}
			});

			// Icon loading is caught per entry, so a missing icon still leaves a clickable row
			// with its label.
			try {
				ImageView imgView = new ImageView(context);
				FileUtils.loadPoiIcon(context, poiConfigChild, imgView);
				imgView.setAdjustViewBounds(true);
				imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				menuEntryLayout.addView(imgView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
			} catch (Throwable t) {
				t.printStackTrace();
				log.warn("No Icon for PoiConfig " + poiConfigChild.getPoiUniqueId() + " found! Exception: " + t.getMessage());
			}

			TextView menueEntryLabelTxtVw = new TextView(context);
			menueEntryLabelTxtVw.setTextColor(Color.BLACK);
			menueEntryLabelTxtVw.setText(poiConfigChild.getLabelMenue());
			menueEntryLabelTxtVw.setPadding(4, 8, 4, 8);
			menueEntryLabelTxtVw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			menuEntryLayout.addView(menueEntryLabelTxtVw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mainLayout.addView(menuEntryLayout);
		}
		ScrollView scrollView = new ScrollView(context);
		// The ScrollView lets a long child list scroll inside the dialog.
		scrollView.addView(mainLayout);

		dialog.addContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.show();
	}
}
