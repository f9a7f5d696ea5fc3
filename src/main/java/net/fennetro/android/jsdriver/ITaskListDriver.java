/*
 * Declares the calls a script uses to steer a task list: reading its PoiConfig, setting a query
 * filter or search text, styling it from a named CSS rule, and adding script-defined buttons.
 * TaskListDriverMain and TaskListDriverPoiInPoi implement it.
 */
package net.fennetro.android.jsdriver;

import android.view.MenuItem;
import android.view.View;

import net.fennetro.genui.PoiConfig;
import net.fennetro.js.sandboxsafe.JsQueryFilter;

public interface ITaskListDriver {
	
	public PoiConfig getPoiConfig();
	
	public void setFilter(JsQueryFilter jsQueryFilter);
	
	public void setSearchText(String searchText, Boolean fromClient);

	/**
	 * Both implementations return false when either argument is null or the CSS has no useful
	 * data.
	 */
	public boolean setUi(String uiName, String cssText);
	
	public void showJSButtonMenu(MenuItem.OnMenuItemClickListener listener, String title, String image);
	
	public void showJSOneButton(View.OnClickListener onClickListener, String imageName, String label);

}
