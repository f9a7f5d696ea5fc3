/*
 * Backs one row of the main task list. Label, state and config come from a TaggedPoiTask. Label
 * and style changes are also pushed to the row's View when one is present. The view may be null:
 * setLabel then still updates the task, and setUi only reports whether the CSS parsed.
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
import net.fennetro.android.ui.shard.poilist.TaggedPoiTask;
import net.fennetro.genui.PoiConfig;

public class TaskListItemDriverMain implements ITaskListItemDriver {
	
	private TaggedPoiTask taggedPoiTask;
	private View view;
	
	public TaskListItemDriverMain(TaggedPoiTask taggedPoiTask, View view){
		this.taggedPoiTask = taggedPoiTask;
		this.view = view;
	}
	

	@Override
	public String getLabel() {
		return taggedPoiTask.getLabelFormatNice();
	}
	
	public void setLabel(String label){
		// The task keeps the new label even without a view, so later getLabel calls return it. The
		// title shows the label rendered from HTML.
		taggedPoiTask.setLabelFormatNice(label);
		if(view == null)
			return;
		TextView textView = (TextView)view.findViewById(R.id.shard_listitem_title);
		if(textView != null)
			textView.setText(TextSize.fromHtml(label));
		
	}

	@Override
	public String getLabelSortable() {
		return taggedPoiTask.getLabelFormatSortable();
	}
	
	public EnmeaState getEnmeaState(){
		return taggedPoiTask.getEnmeaState();
	}

	@Override
	public JsPoiBean getPoiBean() {
		EnmeaState enmeaState = getEnmeaState();
		// Each call builds a new JsPoiBean over a fresh ValueHolderContainer for the task's config
		// and state. Separate calls therefore never share a container.
		return new JsPoiBean(new ValueHolderContainer(getPoiConfig(), enmeaState, null, false));
	}

	@Override
	public PoiConfig getPoiConfig() {
		return taggedPoiTask.getPoiConfig();
	}

	@Override
	public boolean setUi(String uiName, String cssText) {
		if(uiName == null || cssText == null)
			return false;
		UiCssParserAndroid css = new UiCssParserAndroid(uiName, cssText);
		if(!css.hasUsefulData()){
			return false;
		}
		// True is returned once the CSS has useful data, even if the private overload then applies
		// nothing because the view is null or the rule is not a label rule.
		setUi(css);
		return true;
	}

	private void setUi(UiCssParserAndroid css) {
		if(view == null)
			return;
		// Only label rules are applied, and only to the title TextView. Any other rule is ignored
		// for this row.
		if(css.isLabel()){
			TextView textView = (TextView)view.findViewById(R.id.shard_listitem_title);
			if(textView != null)
				css.applyTo(textView);
		}
	}

}
