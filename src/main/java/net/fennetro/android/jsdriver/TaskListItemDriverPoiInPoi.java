/*
 * Backs one child entry shown in a PoiInPoiInputView, identified by its child
 * ValueHolderContainer. The label methods read and write the title TextView of the child's view,
 * which getOrCreateChildView supplies on every call. The shown text is therefore the only place
 * the label is kept. State, config and the JsPoiBean come from the child container. setUi applies
 * title rules to the whole child view and any other rule to its title text.
 */
package net.fennetro.android.jsdriver;

import android.view.View;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.PoiInPoiInputView;
import net.fennetro.genui.PoiConfig;

public class TaskListItemDriverPoiInPoi implements ITaskListItemDriver {
	
	private PoiInPoiInputView poiInPoiInputView;
	private ValueHolderContainer valueHolderContainerChild;
	
	public TaskListItemDriverPoiInPoi(PoiInPoiInputView poiInPoiInputView, ValueHolderContainer valueHolderContainerChild){
		this.poiInPoiInputView = poiInPoiInputView;
		this.valueHolderContainerChild = valueHolderContainerChild;
	}
	
	@Override
	public String getLabel() {
		// When no child view can be obtained, the label is returned as "".
		View view = poiInPoiInputView.getOrCreateChildView(valueHolderContainerChild);
		if(view == null)
			return "";
		TextView textView = (TextView)view.findViewById(R.id.poi_in_poi_item_titel);
		return textView.getText().toString();
	}
	
	public void setLabel(String label){
		View view = poiInPoiInputView.getOrCreateChildView(valueHolderContainerChild);
		if(view != null){
			TextView textView = (TextView)view.findViewById(R.id.poi_in_poi_item_titel);
			if(textView != null)
				textView.setText(TextSize.fromHtml(label));
		}
		
	}

	/**
	 * Sorting therefore uses the visible title text, read back after its HTML was rendered.
	 */
	@Override
	public String getLabelSortable() {
		return getLabel();
	}
	
	public EnmeaState getEnmeaState(){
		return valueHolderContainerChild.getEnmeaState(false);
	}

	@Override
	public JsPoiBean getPoiBean() {
		// Unlike the main item driver, this wraps the existing child container and the input view
		// instead of building a new container.
		return new JsPoiBean(valueHolderContainerChild, null, poiInPoiInputView);
	}

	@Override
	public PoiConfig getPoiConfig() {
		return valueHolderContainerChild.getPoiConfig();
	}

	@Override
	public boolean setUi(String uiName, String cssText) {
		// The child view is fetched first, so a missing view returns false even for valid CSS.
		View view = poiInPoiInputView.getOrCreateChildView(valueHolderContainerChild);
		if(view == null)
			return false;
		if(uiName == null || cssText == null)
			return false;
		UiCssParserAndroid css = new UiCssParserAndroid(uiName, cssText);
		if(!css.hasUsefulData()){
			return false;
		}
		// Title rules style the whole child view; every other rule styles only its title TextView.
		if(css.isTitle())
			css.applyTo(view);
		else{
			TextView titleTextView = (TextView)view.findViewById(R.id.poi_in_poi_item_titel);
			css.applyTo(titleTextView);
		}
		return true;
	}

}
