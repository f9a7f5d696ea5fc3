/*
 * Builds an editor view from a header row and a PoiInPoiTableView, stacked in a vertical
 * LinearLayout inside a HorizontalScrollView, so header and rows scroll sideways together. getView
 * returns the scroll view. Most methods pass straight through to the table view. getResultFromUi
 * first copies the values of on-screen inputs into their value holders, then returns all
 * containers.
 */
package net.fennetro.android.ui.poieditor;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.ui.util.PoiInPoiChildrenContainer;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Editor that shows a list of value holders as a table view with a header inside a horizontal scroll view.
 */
public class TabledPoiEditor implements PoiEditorBase {
	private final Logger log = LoggerFactory.getLogger("TabledPoiEditor");
	private PoiInPoiTableView tableView;
	private Context context;
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	
	public TabledPoiEditor(
		Context context_, 
		FennetroApplication watechee,
		PoiInPoiChildrenContainer valueHolderContainers_, 
		PoiConfig poiConfig_, 
		PoiShard poiShard_, 
		InputViewBase poiInPoiParentView_, 
		JsWrapperAndroid jsWrapper_) {
		this.context = context_;
		
		this.scrollView = new HorizontalScrollView(context);
		this.scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Stretches the inner layout to at least the scroll view's width when the columns are
		// narrower than the screen.
		this.scrollView.setFillViewport(true);
		this.layout = new LinearLayout(context);
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.tableView = new PoiInPoiTableView(context_, valueHolderContainers_, poiConfig_, poiInPoiParentView_, poiShard_, jsWrapper_);
		this.tableView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		// Sets an initial cap of 200 dp; without it the table's maxHeight stays 0 and it measures
		// to zero height.
		this.tableView.setMaxHeight(ScreenDpi.dpToPixel(200));
		
		this.scrollView.addView(this.layout);
		// The header is added first so it sits above the rows; both use the table's column sizes,
		// so they line up.
		this.layout.addView(tableView.getHeaderView());
		this.layout.addView(this.tableView);
	}
	
	public int getMaxHeight() {
		return this.tableView.getMaxHeight();
	}
	
	public int getCurrentHeight() {
		// Reflects the last measure pass, so it is 0 before the view has been measured.
		return this.tableView.getMeasuredHeight();
	}
	
	/*
	 * Sets the maximum height of the table view
	 */
	public void setMaxHeight(int value) {
		tableView.setMaxHeight(value);
	}
	
	@Override
	public View getView() {
		return this.scrollView;
	}
	
	@Override
  	public ArrayList<InputViewBase> getInputViewList() {
  		return tableView.getInputViewList();
  	}
  	
  	public InputViewBase lookupInputView(ValueHolder valueHolder) {
  		return tableView.getInputView(valueHolder);
  	}
  	
	public void createAndAddRow(ValueHolderContainer newEntries, boolean isNew) {
		tableView.addRow(newEntries, isNew);
	}
	
	/*
	 * Sets whether rows can be deleted
	 */
	public void setMutable(boolean isMutable) {
		tableView.setMutable(isMutable);
	}
	
	@Override
	public ValueHolderContainer[] getResultFromUi() {
		List<ValueHolderContainer> valueHolderContainers = tableView.getValueHolderContainers();
		// Rows that are not on screen have no input view here and keep the values saved when they
		// were detached.
		for (ValueHolderContainer valueHolderContainer : valueHolderContainers) {
			for (ValueHolder valueHolder : valueHolderContainer.getValueHolderArr()) {
				InputViewBase inputView = tableView.getInputView(valueHolder);
				if (inputView != null) {
					valueHolder.setValue(inputView.getValueFromUi());
				}
			}
		}
		// Returns an array snapshot; the list itself stays the table's live backing list.
		return valueHolderContainers.toArray(new ValueHolderContainer[valueHolderContainers.size()]);
	}
  	
  	public void removeEntry(ValueHolderContainer valueHolderContainer) {
  		tableView.deleteRow(valueHolderContainer);
  	}
  	
  	public ValueHolderContainer getValueHolderContainer(String guid) {
  		return tableView.getValueHolderContainer(guid);
  	}
  	
  	public boolean hasPoiInPoiChild(ValueHolderContainer vhc) {
  		// Uses the list's contains, so a match depends on the container's equals.
  		return tableView.getValueHolderContainers().contains(vhc);
  	}
  	
  	public void destroyInput() {
  		tableView.destroyInput();
  	}

	public PoiInPoiTableView getListView() {
		return this.tableView;
	}
}
