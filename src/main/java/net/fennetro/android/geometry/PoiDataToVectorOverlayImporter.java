/*
 * Imports stored POI instances as new point geometries on an editable vector overlay.
 * importPoisInteractive lets the user pick one POI configuration that can be shown on the map,
 * then any of its stored instances. importPoisAskOptions then asks whether the imported points
 * should open their source POI on click and copy its label. Finally importPois creates one point
 * per instance and hands the list to the listener, which must be set before importPois runs.
 */
package net.fennetro.android.geometry;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.dialog.PoiConfigSelectDialog;
import net.fennetro.android.ui.dialog.PoiSelectDialog;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.util.GpsData;

public class PoiDataToVectorOverlayImporter {

	/**
	 * Receives the geometries created by one importPois call, in the order of the given instances.
	 */
	public static interface I_OnImportFinishedListener {
		public void onImportFinished(List<GeometryEntry> importedGeometries);
	}
	
	private EditableSpatialiteVectorOverlay overlay;
	private I_OnImportFinishedListener listener;
	
	public PoiDataToVectorOverlayImporter(EditableSpatialiteVectorOverlay overlay) {
		this.overlay = overlay;
	}
	
	/**
	 * The lock only covers building and showing the first dialog; the selection callbacks run
	 * later, after this method has returned.
	 */
	public synchronized void importPoisInteractive() {
		final Context context = overlay.mapView.getContext();
		PoiConfigSelectDialog poiConfigSelectDialog = new PoiConfigSelectDialog(context);
		List<PoiConfig> allPois = PoiConfigManagerDB.getInstance().getPoiConfigs();
		List<PoiConfig> availablePois = new ArrayList<PoiConfig>();
		for (PoiConfig config : allPois) {
			if (config.isCanShowPoiOnMap()) {
				availablePois.add(config);
			}
		}
		poiConfigSelectDialog.setAvailablePoiConfigs(availablePois);
		poiConfigSelectDialog.setIsMultiSelect(false);
		poiConfigSelectDialog.show();
		poiConfigSelectDialog.setOnPoiConfigsSelectedListener((selectedConfigs) -> {
			// An empty selection ends the import without opening further dialogs.
			if (selectedConfigs.size() == 0) return;
			List<GpsData> instancesForReading = new ArrayList<GpsData>();
			for (PoiConfig config : selectedConfigs) {
				// Instances from all selected configurations are collected into one list; with
				// single select this is at most one configuration.
				for (EnmeaState e : DBManager2.getInstance().getDbGpsData().getPoiInstances(config.getPoiUniqueId(), true)) {
					instancesForReading.add(e.getGpsDataForReading());
				}
			}			
			PoiSelectDialog dlg = new PoiSelectDialog(context);
			dlg.setIsMultiSelect(true);
			dlg.setAvailablePois(instancesForReading);
			dlg.setOnPoiSelectedListener((selectedPois) -> importPoisAskOptions(selectedPois));
			dlg.show();
		});
	}
	
	public void setOnImportFinishedListener(I_OnImportFinishedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Cancel imports nothing; OK passes the two checkbox states to importPois.
	 */
	public synchronized void importPoisAskOptions(final Collection<GpsData> instances) {
		final Context context = overlay.mapView.getContext();
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(R.string.poi_vectoroverlay_import);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final CheckBoxQIView chkOpenPoisOnClick = new CheckBoxQIView(context);
		chkOpenPoisOnClick.setTitle(R.string.poi_vectoroverlay_import_openpois);
		layout.addView(chkOpenPoisOnClick);
		final CheckBoxQIView chkCopyLabel = new CheckBoxQIView(context);
		chkCopyLabel.setTitle(R.string.poi_vectoroverlay_import_copylabels);
		layout.addView(chkCopyLabel);
		dlg.setPositiveButton(R.string.lang_ok, (dialog, which) -> importPois(instances, chkOpenPoisOnClick.isChecked(), chkCopyLabel.isChecked()));
		dlg.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
		AlertDialog alertDialog = dlg.create();
		// 16 dp is converted to pixels and used as padding on the left, top and right of the
		// checkbox layout, with none below.
		int pad = ScreenDpi.dpToPixel(16);
		alertDialog.setView(layout, pad, pad, pad, 0);
		alertDialog.show();
	}
	
	private String getBitmap(PoiConfig poi) {
		return poi.getContainerChooseIconBase64();
	}
	
	/**
	 * Each instance becomes a point at its latitude, longitude and geoid height. It is added
	 * through the overlay together with the value container and attribute config of the edited POI
	 * from getPoiEditedInfo.
	 */
	public synchronized void importPois(final Collection<GpsData> instances, boolean openPoisOnClick, boolean copyLabel) {
		PoiEditedInfo info = overlay.getPoiEditedInfo();
		ValueHolderContainer valueHolderContainer = info.getValueHolderContainer();
		List<GeometryEntry> generatedGeometries = new ArrayList<GeometryEntry>();
		for (GpsData instance : instances) {
			PoiConfig poi = PoiConfigManagerDB.instance().getPoiConfig(instance.getPoiUniqueId());
			String label;
			if (copyLabel) {
				label = TaskMenuReplaceVariable.getFormattedLabel(poi, instance, false);
			}
			else {
				label = null;
			}
			KmlGeoPoint pos = new KmlGeoPoint(instance.getLatitudeDecimal(), instance.getLongitudeDecimal(), instance.getHeightGeoidPrecise());
			Map<String, String> geometryAttribs = new HashMap<String, String>();
			// The instance guid links the new point back to the POI it came from.
			geometryAttribs.put("_sourcePoiGuid", instance.getGuid());
			if (openPoisOnClick) {
				geometryAttribs.put("_openSourceOnClick", "true");
			}
			if (label != null) {
				geometryAttribs.put("name", label);
			}
			// A map icon stored on the instance takes precedence over the icon of the POI configuration
			String mapIcon = instance.getInfo("mapIcon");
			if (mapIcon != null) {
				geometryAttribs.put("_iconHref", mapIcon);				
			}
			else {
				String base64 = getBitmap(poi);
				if (base64 != null && base64.length() > 0) {
					// The configuration icon is stored as a data URI, so "abc" becomes
					// "data:;base64,abc".
					base64 = "data:;base64," + base64;
					geometryAttribs.put("_iconHref", base64);
				}
			}
			GeometryEntry entry = overlay.addNewPoint(valueHolderContainer, info.getPoiAttribConfig(), pos, geometryAttribs);					
			generatedGeometries.add(entry);
		}			
		// The listener is called once, with all the points created.
		listener.onImportFinished(generatedGeometries);
	}	

}
