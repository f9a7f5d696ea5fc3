/*
 * Drives a task list shown inside a PoiInPoiInputView instead of the main list screen.
 * getPoiConfig returns the view's child config, not a parent config. setUi parses the CSS text and
 * hands it to the view only when the parser finds useful data. Unlike TaskListDriverMain, it
 * applies the style on the calling thread.
 */
package net.fennetro.android.jsdriver;

import android.view.MenuItem;
import android.view.View;

import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.ui.inputview.PoiInPoiInputView;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.sandboxsafe.JsQueryFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskListDriverPoiInPoi implements ITaskListDriver {
	
	static final Logger log = LoggerFactory.getLogger(TaskListDriverPoiInPoi.class.getName());
	
	private PoiInPoiInputView poiInPoiInputView;

	public TaskListDriverPoiInPoi(PoiInPoiInputView poiInPoiInputView){
		this.poiInPoiInputView = poiInPoiInputView;
	}

	@Override
	public PoiConfig getPoiConfig() {
		// Scripts working on this list therefore see the child entries' config.
		return poiInPoiInputView.getPoiConfigChild();
	}

	@Override
	public boolean setUi(String uiName, String cssText) {
		// Null arguments or CSS without useful data return false before the view is touched.
		if(uiName == null || cssText == null)
			return false;
		UiCssParserAndroid css = new UiCssParserAndroid(uiName, cssText);
		if(!css.hasUsefulData()){
			return false;
		}
		// No thread switch happens here; the style is applied on whichever thread called setUi.
		poiInPoiInputView.setUi(css);
		return true;
	}

	@Override
	public void showJSButtonMenu(MenuItem.OnMenuItemClickListener clickListener, String title, String image) {
		log.error("TODO not implemented for poi in poi");
	}

	@Override
	public void showJSOneButton(View.OnClickListener clickListener, String imageFileName, String label) {
		log.error("TODO not implemented for poi in poi");
	}

	@Override
	public void setSearchText(String searchTextJsEscaped, Boolean fromClient) {
		log.error("TODO not implemented for poi in poi");
	}

	@Override
	public void setFilter(JsQueryFilter jsQueryFilter) {
		log.error("TODO not implemented for poi in poi");
	}

}
