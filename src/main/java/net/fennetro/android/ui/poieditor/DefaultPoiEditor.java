/*
 * Builds a vertical form of input views, one per attribute in a ValueHolderContainer, and collects
 * edited values back into that container. initialize must run before the other methods. It walks
 * the attributes in row order and skips entries without a config and web-only additional inputs.
 * It creates views through InputViewFactory and separates visible ones with divider lines.
 * getResultFromUi then asks each created view for its values and merges them into the same
 * container. hasChanges scans the same list to report edits.
 */
package net.fennetro.android.ui.poieditor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.IPoiInPoiView;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.InputViewFactory;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPoiEditor implements PoiEditorBase {
	private final Logger log = LoggerFactory.getLogger("DefaultPoiEditor");
	
	// Passed in the constructor:
	private final transient Context context;
	private final transient FennetroApplication app;
	
	// Generated in initialize():
	private ValueHolderContainer valueHolderContainer;
	
	/**
	 * Views in the order they were added to the layout; both result collection and change
	 * detection iterate this list.
	 */
	private ArrayList<InputViewBase> inputViewList = new ArrayList<InputViewBase>();
	
	private LinearLayout inputViewContainerLayout;
	
	/**
	 * The context must be an Activity, because initialize casts it when creating input views.
	 */
	public DefaultPoiEditor(Context context, FennetroApplication app) {
		this.context = context;
		this.app = app;
	}

	public void initialize(ValueHolderContainer valueHolderContainer, PoiShard poiShard, IPoiInPoiView parentInputView) {
		this.valueHolderContainer = valueHolderContainer;
		
		inputViewContainerLayout = new LinearLayout(context);
		inputViewContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
		inputViewContainerLayout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		InputViewFactory inputViewFactory = new InputViewFactory();
		// A null shard is allowed; views are then created without a JS wrapper.
		JsWrapperAndroid jsWrapper = poiShard == null ? null :poiShard.getJsWrapper();
		
		
		// Create an input view for each attribute
		for (final ValueHolder attribConfInstance : valueHolderContainer.getValueHolderArrSortByRow()) {
			final PoiAttribConfig attrConf = attribConfInstance.getPoiAttribConfig();
			if (attrConf == null)
				continue;
			
			// Only logged: such attributes are still built like any other, without copying a
			// value.
			if (attrConf.isCopyAttribFromLastAdded()) {
				log.error("Attribute " + attrConf.getId() + " is marked for being copied from last edited POI. This is only implemented for");
			}
			
			try {
				String cn = attrConf.getId();
				
				// Skip web additional inputs, they are not preloaded into the UI
				if (GpsData.isWebAdditionalInputId(cn)) {
					log.debug("Ignore inputId {} for UI preload, isWebAdditionalInputId==true", cn);
					continue;
				}
				InputViewBase inputView = inputViewFactory.createInputView(poiShard, jsWrapper, app, (Activity)context, valueHolderContainer, attribConfInstance, valueHolderContainer.getGpsData(false, true), (InputViewBase)parentInputView, false);
				if (inputView != null) {
					// Add a divider line when the layout is not empty:
					if ((inputViewContainerLayout.getChildCount() > 0) && attrConf.isVisible()) {
						layoutInflater.inflate(R.layout.divider, inputViewContainerLayout);
					}
					
					inputViewList.add(inputView);
					inputViewContainerLayout.addView(inputView);
				} else {
					log.warn("InputViewBase is null: " + attrConf.toCSVsimple());
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				log.error("Could not add inputconfig line: " + attrConf.getId() + " " + ex.toString());
			}
		}
	}
	
	@Override
	public View getView() {
		return inputViewContainerLayout;
	}
	
	@Override
	public ArrayList<InputViewBase> getInputViewList() {
		return inputViewList;
	}

	@Override
	public ValueHolderContainer[] getResultFromUi() {
		if (valueHolderContainer == null) {
			log.error("Unexpected empty ValueHolderContainer");
			return null;
		}
		
		for (InputViewBase inputView : inputViewList) {
			// Performance: Reuse valueHolderContainer to collect the result from the inputviews:
			ValueHolderContainer valueHolder[] = inputView.updateResultValueHolderOrReturn();
			if (valueHolder != null) {
				for (ValueHolderContainer vh : valueHolder) {
					// Results from child (POI-in-POI) views are added as nested children rather
					// than as plain value holders.
					if (inputView.isChildInputView()) {
						this.valueHolderContainer.addPoiInPoiChild(vh, true);
					} else {
						this.valueHolderContainer.addValueHolder(vh);
					}
				}
			}
		}
		
		return new ValueHolderContainer[]{ valueHolderContainer };
	}
	/**
	 * 
	 * @param ignoreReferenceAttributes True when you want to ignore certain types of attributes
	 * 				otherwise false
	 * @return True, if changes exists
	 * 			otherwise false
	 */
	public boolean hasChanges(boolean ignoreReferenceAttributes) {
		ArrayList<InputViewBase> inputViewList = getInputViewList();
		for (InputViewBase view : inputViewList) {
			if (view.hasValueChanged()) {
				if (!ignoreReferenceAttributes)
					return true;
				// If we should skip reference attributes:
				if (!view.getPoiAttribConfig().isReferenceForeignAttribute()){
					return true;
				}
			}
		}
		return false;
	}
	
}
