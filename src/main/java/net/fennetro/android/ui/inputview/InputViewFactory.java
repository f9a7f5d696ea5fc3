/*
 * Chooses and builds the input view for one attribute of a POI form. Both createInputView
 * overloads go through createInputViewLow, timing the build and, when a view comes back, setting
 * its original value from the last saved GPS data of the container's state. createInputViewLow
 * first copies in the value of a reference that points into parent containers. It then walks an
 * ordered chain of type tests where the first match wins and a null result means the attribute
 * gets no view. The parent lookup helpers share a 20-entry LRU cache of parent containers keyed by
 * GUID, which lives as long as the factory instance.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.autocomplete.AutoCompleteInputView;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.LruCache;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputViewFactory {

	private static final Logger log = LoggerFactory.getLogger(InputViewFactory.class.getName());
	/**
	 * Holds up to 20 parent containers keyed by parent GUID. A lookup that found nothing is stored
	 * too, with a null value.
	 */
	private LruCache<String, ValueHolderContainer> parentPoiCache = new LruCache<String, ValueHolderContainer>(20);
	
	/**
	 * Convenience overload that passes the application singleton and its current FennetroActivity
	 * as the activity the view is built for.
	 */
	public InputViewBase createInputView(PoiShard poiShard,
			JsWrapperAndroid jsWrapper, ValueHolderContainer valueHolderContainer,
			final ValueHolder valueHolder, GpsData gpsData,
			InputViewBase inputViewParent, boolean hideAttribs) {
		FennetroApplication fennetroApplication = FennetroApplication.instance();
		return createInputView(poiShard, jsWrapper, fennetroApplication, fennetroApplication.getFennetroActivity(),
				valueHolderContainer, valueHolder, gpsData,
				inputViewParent, hideAttribs);
	}

	public InputViewBase createInputView(PoiShard poiShard,
			JsWrapperAndroid jsWrapper, FennetroApplication fennetroApplication,
			Activity lastClickedActivity,
			ValueHolderContainer valueHolderContainer, ValueHolder valueHolder,
			GpsData gpsDataForReading, InputViewBase inputViewParent,
			boolean hideAttribs) {
		long timeBefore = System.currentTimeMillis();
		InputViewBase retVal = createInputViewLow(poiShard, jsWrapper,
				fennetroApplication, lastClickedActivity, valueHolderContainer,
				valueHolder, gpsDataForReading, inputViewParent, hideAttribs);
		long timeAfter = System.currentTimeMillis();
		long timePassed = timeAfter - timeBefore;
		// A build slower than 200 ms is logged with the attribute's full id, for example one
		// taking 250 ms; the view is still returned.
		if(timePassed > 200) {
			log.warn("Creating input view " + valueHolder.getPoiAttribConfig().getIdComplete() + " took " + timePassed + "ms");
		}
		// When no view was built, there is nothing to seed with an original value.
		if(retVal != null) {
			// The original value comes from the last saved GPS data at this attribute's path, with
			// a trivial value wrapping null passed as the fallback.
			@SuppressWarnings("deprecation")
			GpsData gpsData = valueHolderContainer.getEnmeaState(false).getGpsDataLastSaved();
			// State with no saved GPS data leaves the view's original value unset.
			if(gpsData != null) {
				retVal.setOriginalValue(gpsData.get(valueHolder.getPathId(), new GpsDataTrivialValue(null)));
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the cached container for the GUID if there is one. Otherwise it loads the POI state
	 * by GUID from the database and builds a container from the POI config found by that state's
	 * unique id. The result is null when either the state or the config is missing.
	 */
	private ValueHolderContainer getEnmeaState(String parentGuid) {
		ValueHolderContainer retVal = parentPoiCache.get(parentGuid);
		if(retVal != null) {
			// Reads the same cache entry a second time; the result equals retVal.
			return parentPoiCache.get(parentGuid);
		}
		
		EnmeaState parentEnmeaState = DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiTaskByGUID(parentGuid);
		if(parentEnmeaState != null) {
			GpsData gpsData = parentEnmeaState.getGpsDataForReading();
			String parentUid = gpsData.getPoiUniqueId();
			PoiConfig poiConfigParent = PoiConfigManagerDB.getInstance().getPoiConfig(parentUid);
			if(poiConfigParent != null) {
				retVal = new ValueHolderContainer(poiConfigParent,parentEnmeaState,null, false);
			}
		}
		// Caches the result whether or not a container was built.
		parentPoiCache.put(parentGuid, retVal);
		return retVal;
	}
	
	/**
	 * Prefers the parent container already linked in memory and falls back to the GUID stored in
	 * the container's GPS data.
	 */
	private ValueHolderContainer getParentPoi(ValueHolderContainer valueHolderContainer) {
		if(valueHolderContainer == null) return null;
		ValueHolderContainer retVal = valueHolderContainer.getPoiInPoiParent();
		if(retVal != null) {
			return retVal;
		}
		
		GpsData gpsData = valueHolderContainer.getGpsData(false);
		String parentGuid = gpsData.getParentGuid();
		retVal = getEnmeaState(parentGuid);
		
		return retVal;
	}
	
	/**
	 * Only non-foreign-key references whose path starts with a parent step are resolved. Each
	 * parent step strips one head from the path and moves one container up. For example, a path
	 * with two parent steps ends at the grandparent container and looks up the remaining tail
	 * there.
	 */
	private void resolveTransientReferences(ValueHolderContainer valueHolderContainer, ValueHolder valueHolder) {
		PoiAttribConfig poiAttribConfig = valueHolder.getPoiAttribConfig();
		if(!poiAttribConfig.isReference() || poiAttribConfig.isForeignKeyReference()) return;
		
		PathId pathId = poiAttribConfig.getPathId();
		if(!pathId.isParent()) return;
		
		// Stops when the path no longer starts with a parent step, when the path runs out, or when
		// there is no further parent container.
		while(pathId != null && pathId.isParent() && valueHolderContainer != null) {
			pathId = pathId.getTailAll();
			valueHolderContainer = valueHolderContainer.getPoiInPoiParent();
		}
		// A path made only of parent steps, or a chain of containers that runs out first, leaves
		// the value untouched.
		if(pathId == null) return;
		if(valueHolderContainer == null) return;
		
		ValueHolder childValueHolder = valueHolderContainer.getValueHolder(pathId);
		if(childValueHolder == null) return;
		GpsDataAttribValue value = childValueHolder.getValue();
		// Overwrites this holder's value, so the view built afterwards shows the referenced value.
		valueHolder.setValue(value);
	}
	
	/**
	 * Branch order decides the view type, because a holder can match several tests; for instance,
	 * a link is caught by the label branch before any text check runs.
	 */
	public InputViewBase createInputViewLow(PoiShard poiShard,
											JsWrapperAndroid jsWrapper,
											FennetroApplication fennetroApplication,
											Activity lastClickedActivity,
											ValueHolderContainer valueHolderContainer,
											final ValueHolder valueHolder, GpsData gpsData,
											InputViewBase inputViewParent,
											boolean hideAttribs) {
		final InputViewBase inputView;
		// A container without a POI config, or an attribute flagged as internal with no UI, gets
		// no view.
		if(valueHolderContainer.getPoiConfig() == null) {
			return null;
		}
		if(valueHolder.isInternalNoUi()) return null;
		
		// Inside a child POI, foreign-key references skip the list view and fall through to the
		// later branches.
		boolean isChildPoi = valueHolderContainer.getPoiConfig().isPoiInPoiChild(PoiConfigManagerDB.getInstance());

		PoiAttribConfig poiAttribConfig = valueHolder.getPoiAttribConfig();

		// Runs before a branch is chosen, so every view reads the resolved value.
		resolveTransientReferences(valueHolderContainer, valueHolder);

		// A foreign key becomes a pick list only if the attribute is editable or its POI config
		// allows creating records.
		if(!isChildPoi && poiAttribConfig.isReferenceForeignKey() &&
				(poiAttribConfig.isEditable() || poiAttribConfig.getPoiConfig().isCanCreate())) {
			inputView = new ListForeignKeyView(poiShard, jsWrapper, lastClickedActivity, valueHolder, gpsData, inputViewParent, hideAttribs);
			return inputView;
		} else if(poiAttribConfig.isPoiInPoiVariant()) {
			// The attribute's own id names the POI config used for the nested POI variant.
			String pointInPointVariant = poiAttribConfig.getId();
			PoiConfig pointVariantConfig = PoiConfigManagerDB.getInstance().getPoiConfig(pointInPointVariant);
			if(pointVariantConfig == null) {
				log.error("Missing PoiConfig for " + pointInPointVariant);
				return null;
			}
			// The table UI flag chooses between a table of nested POIs, which is returned here,
			// and a single nested view.
			if(poiAttribConfig.isPoiInPoiTableUi()) {
				return new PoiInPoiTableInputView(lastClickedActivity,
						jsWrapper,fennetroApplication, poiShard, valueHolder, valueHolderContainer,
						inputViewParent, pointVariantConfig, hideAttribs);
			} else {
				inputView = new PoiInPoiInputView(lastClickedActivity, poiShard, jsWrapper, valueHolder,
						pointVariantConfig, hideAttribs);
			}
		} else if(valueHolder.isLabelOnly() || "link".equals(valueHolder.getType())) {
			inputView = new LabelInputView(poiShard, lastClickedActivity, valueHolder,
					inputViewParent, hideAttribs, jsWrapper);
		} else if(valueHolder.isContactInfo()) {
			inputView = new ContactInfoInputView(lastClickedActivity, poiShard, jsWrapper, valueHolder,
					inputViewParent, hideAttribs);
		} else if(valueHolder.isAutocomplete()) {
			inputView = new AutoCompleteInputView(poiShard, jsWrapper, lastClickedActivity, valueHolder,
					valueHolderContainer, inputViewParent, hideAttribs);
		} else if(valueHolder.isListOrMultiListType()) {
			inputView = new ListInputView(poiShard, jsWrapper, lastClickedActivity, valueHolder,
					valueHolderContainer, inputViewParent, hideAttribs);
		} else if(poiAttribConfig.isPickerDisplay()) {
			inputView = new IndustryMinutesInputView(poiShard, lastClickedActivity,
					valueHolder, inputViewParent, hideAttribs, jsWrapper);
		} else if((poiAttribConfig.getGeocodingMeta(FennetroApplication.instance().service(true).getAccountTO()) != null && poiAttribConfig.getGeocodingMeta(FennetroApplication.instance().service(true).getAccountTO()).isActive())) {
			inputView = new ReverseGeocodingInputView(poiShard, valueHolderContainer, valueHolder, inputViewParent, hideAttribs, jsWrapper);
		} else if(poiAttribConfig.isPoiGeometryGeocoding() && poiAttribConfig.isPoiGeocodingTypeGeocoding()) {
			inputView = new PoiReverseGeocodingInputView(poiShard, valueHolderContainer, valueHolder, inputViewParent, hideAttribs, jsWrapper);
		} else if(valueHolder.isIntegral() || valueHolder.isFloat() || valueHolder.isString()
				|| valueHolder.isStringMultiLine() || "phonenumber".equals(valueHolder.getType())
				|| "email".equals(valueHolder.getType())
			) {
			inputView = new TextInputView(poiShard, jsWrapper, gpsData, lastClickedActivity,
					valueHolder, inputViewParent, hideAttribs);
		} else if("poiGeometryGeocode".equals(valueHolder.getType())) {
			log.warn("InputType=" + poiAttribConfig.getType() + " not handled, is unknown.");
			return null;
		} else if(valueHolder.isGnssInfo()) {
			inputView = new GnssInfoInputView(poiShard, valueHolder, inputViewParent, hideAttribs, jsWrapper);
		} else if(valueHolder.isBoolean()) {
			inputView = new BooleanInputView(poiShard, lastClickedActivity,
					valueHolder, inputViewParent, hideAttribs, jsWrapper);
		} else if(valueHolder.isDate() || valueHolder.isTime() ||
				"datetime".equals(valueHolder.getType())
			) {
			inputView = new DateTimeInputView(poiShard, jsWrapper, lastClickedActivity, valueHolder,
					inputViewParent, hideAttribs);
		} else if(valueHolder.isImage()) {
			// Image attributes require the activity to be a FennetroActivity, otherwise the cast
			// throws.
			inputView = new PhotoInputView((FennetroActivity) lastClickedActivity,
					jsWrapper, poiShard, valueHolder,
					gpsData, inputViewParent, hideAttribs);
		} else if(valueHolder.isAudio()) {
			inputView = new AudioInputView(poiShard, valueHolder,
					inputViewParent, hideAttribs, jsWrapper);
		} else if(valueHolder.isWebview()) {
			inputView = new WebViewInputView(lastClickedActivity, poiShard, jsWrapper, valueHolder,
					inputViewParent, hideAttribs);
			return inputView;
		} else if(valueHolder.isSignature()) {
			inputView = new SignatureInputView(poiShard, lastClickedActivity,
					valueHolder, inputViewParent, hideAttribs, jsWrapper);
			return inputView;
		} else if("uri".equals(valueHolder.getType())) {
			return null;
		} else if("map".equals(valueHolder.getType())) {
			return null;
		} else if("vectorOverlay".equals(valueHolder.getType())) {
			inputView = new VectorOverlayInputView(fennetroApplication, poiShard, jsWrapper,
					valueHolder, valueHolderContainer, gpsData, inputViewParent, hideAttribs);
		} else if("document".equals(valueHolder.getType())) {
			inputView = new DocumentInputView(poiShard, jsWrapper, gpsData,
					lastClickedActivity, valueHolder, inputViewParent, hideAttribs);
		} else if(valueHolder.isButton()) {
			inputView = new ButtonInputView(poiShard, jsWrapper, gpsData,
					lastClickedActivity, valueHolder, inputViewParent, hideAttribs);
		} else if(poiAttribConfig.isReference()) {
			PoiAttribConfig inputTypeParent = valueHolder.getPoiAttribConfigParent(null);
			if(inputTypeParent != null) {
				if(!inputTypeParent.isReference()) {
					log.error("This code should be unreachable! Remove in the future!");
				}
			}
			// references are shown as read-only text
			inputView = new TextInputView(poiShard, jsWrapper, gpsData, lastClickedActivity,
					valueHolder, inputViewParent, hideAttribs);
			inputView.setEditable(false);
		} else {
			log.warn("InputType=" + poiAttribConfig.getType() + " not handled, is unknown.");
			return null;
		}
		return inputView;
	}

}
