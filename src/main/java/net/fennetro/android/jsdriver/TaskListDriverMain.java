/*
 * Drives the main task list by forwarding each call to a PoiSelectionShard, which is required at
 * construction. Most calls pass straight through. setUi first parses the CSS and only applies it
 * when the parser finds useful data. When called off the main thread, it moves that work onto the
 * UI thread.
 */
package net.fennetro.android.jsdriver;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.ui.shard.poilist.PoiSelectionShard;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.sandboxsafe.JsQueryFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskListDriverMain implements ITaskListDriver {
	
	private final Logger log = LoggerFactory.getLogger("TaskListDriverMain");
	
	private final PoiSelectionShard selectionShard;
	
	public TaskListDriverMain(PoiSelectionShard selectionShard){
		// A null shard is rejected here, so every forwarding method can use the field without
		// checks.
		if(selectionShard == null)
			throw new IllegalArgumentException("PoiSelectionShard is null");
		this.selectionShard = selectionShard;
	}

	public PoiConfig getPoiConfig() {
		return selectionShard.getPoiConfig();
	}
	
	@Override
	public boolean setUi(String uiName, String cssText) {
		// Returns false without changing anything when either argument is null or the CSS has no
		// useful data.
		if(uiName == null || cssText == null)
			return false;
		// Declared final so the Runnable below can capture it.
		final UiCssParserAndroid css = new UiCssParserAndroid(uiName, cssText);
		if(!css.hasUsefulData()){
			return false;
		}
		// Android views may only be changed on the main thread. A call already on it applies the
		// style at once. A call from any other thread posts the work to the activity, so true is
		// returned before the style is applied.
		if(Looper.myLooper() == Looper.getMainLooper())
			selectionShard.setUi(css);
		else
			FennetroApplication.instance().getFennetroActivity().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					selectionShard.setUi(css);
				}
			});
		return true;
	}

	public void showJSButtonMenu(MenuItem.OnMenuItemClickListener listener, String title, String image) {
		selectionShard.showJSButtonMenu(listener, title, image);
	}
	
	public void showJSOneButton(View.OnClickListener clickListener, String imageFileName, String label){
		selectionShard.showJSOneButton(clickListener, imageFileName, label);
	}

	@Override
	public void setSearchText(String searchTextJsEscaped, Boolean fromClient) {
		selectionShard.setSearchText(searchTextJsEscaped, fromClient);
	}
	
	@Override
	public void setFilter(JsQueryFilter jsQueryFilter){
		selectionShard.setJsQueryFilter(jsQueryFilter);
	}

}
