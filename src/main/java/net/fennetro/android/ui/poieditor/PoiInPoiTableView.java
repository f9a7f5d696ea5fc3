/*
 * A vertical RecyclerView that shows each container of the backing PoiInPoiChildrenContainer as
 * one horizontal row of input views, one per visible attribute column, with an optional delete
 * button at the end. Rows are bound lazily by the inner adapter. Attaching a row pushes stored
 * values into its inputs and registers them in visibleInputViews by value holder identity.
 * Detaching writes UI values back into the value holders and unregisters them, so only on-screen
 * rows have live input views. addRow and deleteRow change the backing list and notify the adapter.
 * Header cells and row cells share getColumnWidth/getColumnHeight so they line up, and onMeasure
 * caps the height at maxHeight.
 */
package net.fennetro.android.ui.poieditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.InputViewFactory;
import net.fennetro.android.ui.inputview.PoiInPoiTableInputView;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.ui.util.PoiInPoiChildrenContainer;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class shows a list of value holders as a scrollable, horizontal grid. The value holders are retrieved
 * from a backing list. Each value holder is associated with one input view for the user to edit the value. 
 */
public class PoiInPoiTableView extends RecyclerView {
	private static final Logger log = LoggerFactory.getLogger("PoiInPoiTableView");
	private PoiConfig poiConfig;
	private InputViewBase poiInPoiParentView;
	private Context context;
	private PoiInPoiChildrenContainer valueHolderContainers;
	private PoiShard poiShard;
	private JsWrapperAndroid jsWrapper;
	/**
	 * Stays 0 until setMaxHeight is called; since onMeasure measures with AT_MOST maxHeight, a
	 * value of 0 makes the table measure to zero height.
	 */
	private int maxHeight = 0;
  	/**
  	 * Visible attributes in row-sorted order, fixed at construction; the header and every row
  	 * iterate this list, which keeps the column order the same.
  	 */
  	private ArrayList<PoiAttribConfig> visibleColumns = new ArrayList<PoiAttribConfig>();
  	/**
  	 * Every ViewHolder created by the adapter is added in the ViewHolder constructor, and this
  	 * class never removes one, so setMutable and destroyInput also reach recycled, detached rows.
  	 */
  	private Set<ViewHolder> allViewHolders = new HashSet<ViewHolder>();
  	/**
  	 * Identity map, so a lookup matches the exact ValueHolder instance and not an equal one;
  	 * filled in onViewAttachedToWindow and emptied per row in onViewDetachedFromWindow.
  	 */
  	private IdentityHashMap<ValueHolder, InputViewBase> visibleInputViews = new IdentityHashMap<ValueHolder, InputViewBase>();
  	/**
  	 * Read when a delete button is first created in onBindViewHolder; later changes reach existing
  	 * buttons through setMutable.
  	 */
  	private boolean isMutable = true;
  	/**
  	 * Set by focusInput for a row that is not on screen, then consumed and cleared in
  	 * onBindViewHolder when that row's input for this value holder is bound.
  	 */
  	private ValueHolder focusOnCreation;

	public PoiInPoiTableView(
		Context context_, 
		PoiInPoiChildrenContainer valueHolderContainers_, 
		PoiConfig poiConfig_, 
		InputViewBase inputViewBase_, 
		PoiShard poiShard_, 
		JsWrapperAndroid jsWrapper_) {
		super(context_);
		this.context = context_;
		this.valueHolderContainers = valueHolderContainers_;
		this.poiConfig = poiConfig_;
		this.poiInPoiParentView = inputViewBase_;
		this.poiShard = poiShard_;
		this.jsWrapper = jsWrapper_;
		for (PoiAttribConfig attr : poiConfig_.getPoiAttribConfigArrSortByRow()) {
			if (attr.isVisible()) {
				this.visibleColumns.add(attr);
			}
		}
		
		// Rows are stacked top to bottom; the sideways extent of a row is left to whatever scroll
		// container holds this view.
		setLayoutManager(new LinearLayoutManager(context_, RecyclerView.VERTICAL, false));
		setAdapter(new InputViewAdapter());

		// Set additional options
		this.setNestedScrollingEnabled(true);
		this.setHasFixedSize(true);
		
		// Lets the RecyclerView itself take focus before its children, which onScrollStateChanged
		// relies on when it calls requestFocus on this view to pull focus off an input.
		this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
		this.addItemDecoration(new DividerItemDecoration(context_, DividerItemDecoration.VERTICAL));
	}
	
	/*
	 * Sets whether rows can be deleted; shows or hides the delete buttons accordingly
	 */
	public void setMutable(boolean isMutable_) {
		this.isMutable = isMutable_;
		// Covers all holders, detached ones included; holders without a delete button (canDelete
		// off, or cleared by reset) are skipped.
		for (ViewHolder vh : this.allViewHolders) {
			if (vh.delButton == null) {
				continue;
			}
			if (isMutable_) {
				vh.delButton.setVisibility(View.VISIBLE);
			}
			else {
				vh.delButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void focusInput(ValueHolder valueHolder) {
		// Fast path: the row is attached, so its input already exists and can take focus at once.
		if (visibleInputViews.containsKey(valueHolder)) {
			visibleInputViews.get(valueHolder).requestFocus();
		}
		else {
			// Make sure that we can find the value holder in one of the loaded 
			// containers, then scroll there, then focus it on creation
			for (int idx = 0; idx < this.valueHolderContainers.size(); ++idx) {
				if (this.valueHolderContainers.get(idx).hasValueHolder(valueHolder)) {
					this.focusOnCreation = valueHolder;
					// Scrolling only brings the row into view; the focus request itself happens
					// later in onBindViewHolder.
					this.scrollToPosition(idx);
				}
			}
		}
	}
	
	public void saveInputViewStates(ViewHolder viewHolder) {
		// Copies each input's current UI value into its internal value holder, so edits survive
		// the row being recycled; a null holder is ignored.
		if (viewHolder != null) {
			for (InputViewBase inputView : viewHolder.inputViews.values()) {
				inputView.getInternalValueHolder().setValue(inputView.getValueFromUi());					
			}
		}
	}
	
	/*
	 * Creates a new header for the table view which displays label descriptions of all visible
	 * columns.  
	 */
	public View getHeaderView() {
	  	LinearLayout headerLayout = new LinearLayout(context);
	  	headerLayout.setOrientation(LinearLayout.HORIZONTAL);
	  	
	  	// Add title columns for all used columns
	  	for (PoiAttribConfig poiAttr : visibleColumns) {
	  		String inputId = poiAttr.getId();
	  		
	  		// Skip web additional inputs
	  		if (GpsData.isWebAdditionalInputId(inputId)) {
	  			log.debug("Ignore inputId {} for UI preload", inputId);
	  			continue;
	  		}
	  		
		  	TextView headerView = new TextView(context);
		  	float fontSize = PoiConfigManagerDB.getInstance().getLabelFontSize(poiAttr);
		  	Typeface typeFace = PoiConfigManagerDB.getInstance().getLabelFontTypeface(poiAttr);
		  	headerView.setTypeface(typeFace);
		  	headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		  	headerView.setText(poiAttr.getLabel());
		  	headerView.setTextColor(Color.BLACK);
		  	
		  	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		  		getColumnWidth(poiAttr), 
		  		getColumnHeight(poiAttr));
	  			
		  	headerView.setLayoutParams(params);
		  	headerLayout.addView(headerView);
	  	}
	  	
		if (poiConfig.isCanDelete()) {
			View delView = new View(context);
			// A 48 dp wide, 1 px high spacer that stands in for the 48 dp delete button column of
			// the rows, keeping the header cells aligned with them.
			int size = ScreenDpi.dpToPixel(48);
			delView.setLayoutParams(new LinearLayout.LayoutParams(size, 1));
			headerLayout.addView(delView);
		}
		
		return headerLayout;
	}
	
	/*
	 * When the user starts dragging, clear the focus from the last input and close the keyboard.
	 */
	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		
		// Only the start of a user drag matters; settling and idle states leave focus alone.
		if (state == SCROLL_STATE_DRAGGING) {
			View focused = findFocus();
			if (focused != null) {
				// close keyboard to trigger saving
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				// Moves focus onto the RecyclerView itself (allowed by FOCUS_BEFORE_DESCENDANTS),
				// which takes it away from the input being edited.
				this.requestFocus();
			}
		}
	}
	
	/*
	 * Intercepts touch events: a touch on the right outer stripe (last 10% of the width)
	 * disables nested scrolling
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		boolean onOuterStripe = false;    //encapsulate touch area
		Rect rect = new Rect();    
		// Example: with a visible rect from 0 to 1000 px, touches at x between 900 and 1000 fall
		// on the stripe.
		if (getLocalVisibleRect(rect) && 
			e.getX() <= rect.right && e.getX() >= rect.left + (rect.right - rect.left) * 0.9)       
		  onOuterStripe = true;
		
		// Decided only on ACTION_DOWN, so one gesture keeps a single nested-scrolling setting
		// until the finger lifts.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			this.setNestedScrollingEnabled(!onOuterStripe);
		}
      
		return super.dispatchTouchEvent(e);
	}

	/*
	 * @see android.view.View#requestChildRectangleOnScreen(android.view.View, android.graphics.Rect, boolean)
	 */
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect r, boolean immediate) {
		// Returns false without calling super, so a child gaining focus does not make this view
		// scroll to bring it on screen.
		return false;
	}
	/*
	 * Sets the maximum height of the table view, clears the current focus and requests a new layout
	 */
	public void setMaxHeight(int value) {
		this.maxHeight = value;
		
		View focused = this.findFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		this.requestLayout();
	}
	
	public int getMaxHeight() {
		return this.maxHeight;
	}
  	
  	@Override
  	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  		// Whatever height the parent offers is replaced by an AT_MOST cap. Example: with maxHeight
  		// 600 px, five 100 px rows measure 500 px, while ten rows are capped at 600 px and scroll.
  		heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST);
  	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  	
  	public ArrayList<InputViewBase> getInputViewList() {
  		// Returns a new list holding only inputs of attached rows, in the identity map's
  		// unspecified order; changing it does not touch the map.
  		ArrayList<InputViewBase> ret = new ArrayList<InputViewBase>();
  		ret.addAll(this.visibleInputViews.values());
  		return ret;
  	}
  	
  	public InputViewBase getInputView(ValueHolder valueHolder) {
  		// Null when the row holding this value holder is not attached.
  		return this.visibleInputViews.get(valueHolder);
  	}
  	
	public void addRow(ValueHolderContainer newEntries, boolean isNew) {
		// Copying from the previous row happens only for new rows and only when the list is not
		// empty.
		if (isNew && valueHolderContainers.size() > 0) {
			ValueHolderContainer lastValueHolderContainer = valueHolderContainers.get(valueHolderContainers.size() - 1);
			// Copy the values marked to be copied from the last added item
			if (lastValueHolderContainer == newEntries) {
				// skip the new entries, as we dont have or want values
				if (this.valueHolderContainers.size() > 1) {
					// Covers the case where the caller already appended newEntries. Example: list
					// [A, B, N] with newEntries N copies from B; list [N] has no source; list [A,
					// B] without N copies from B.
					lastValueHolderContainer = valueHolderContainers.get(valueHolderContainers.size() - 2);
				}
				else {
					lastValueHolderContainer = null;
				}
			}
			
			if (lastValueHolderContainer != null && lastValueHolderContainer != newEntries) {
				for (ValueHolder lastValueHolder : lastValueHolderContainer.getValueHolderArr()) {
					PoiAttribConfig attrConfig = lastValueHolder.getPoiAttribConfig();
					// Only attributes that are not unique keys and are flagged
					// copy-from-last-added are copied; the check reads as just !isUniqueKey().
					if (attrConfig != null && true == !attrConfig.isUniqueKey() && attrConfig.isCopyAttribFromLastAdded()) {
						GpsDataAttribValue gpsValue = lastValueHolder.getValue();
						// Take the value from the ui, because this value does not have to be the last stored value!
						InputViewBase lastInputView = this.visibleInputViews.get(lastValueHolder);
						if (lastInputView != null) {
				  			gpsValue = lastInputView.getValueFromUi();
						}
						
						// newEntries must hold a value holder for every copied path id, since the
						// lookup result is used without a null check.
						newEntries.getValueHolder(lastValueHolder.getPathId()).setValue(gpsValue);
					}
				}
			}
		}
			
		if (isNew) {
			for (PoiAttribConfig poiAttribConfig : newEntries.getPoiAttribConfigArr()) {
				// Defaults are written here only for hidden attributes with a non-empty default;
				// visible attributes are not touched.
				if (null != poiAttribConfig && !poiAttribConfig.isVisible()) {
					String defaultValue = poiAttribConfig.getDefaultValue(); 
				  	if (null != defaultValue && defaultValue.length() != 0) {
				  		ValueHolder vh = newEntries.getValueHolder(poiAttribConfig.getGpsDataPathId(PoiConfigManagerDB.instance()));
				  		if (null != vh) {
				  			vh.setValue(defaultValue);
				  		}
				  	}
				}
			}
			
			newEntries.setNewCreated(true);
		}
		
		// A container the caller has already added is not added twice.
		if (!valueHolderContainers.contains(newEntries)) {
			valueHolderContainers.add(newEntries);
		}
		getAdapter().notifyItemInserted(valueHolderContainers.size() - 1);
		// Scrolls to the last row so the row just added is shown.
		this.scrollToPosition(valueHolderContainers.size() - 1);
	}
  	
  	public void deleteRow(ValueHolderContainer valueHolderContainer) {
  		try {
  			// Remove from table view
  			int rowIndex = valueHolderContainers.indexOf(valueHolderContainer);
  			// A container that is not in the list is ignored, and no JavaScript event fires for
  			// it.
  			if (rowIndex >=0) {
				this.poiShard.removePoiInPoiChild(valueHolderContainer);
				valueHolderContainers.remove(valueHolderContainer);
				// Uses the index taken before removal, which is the position the adapter still
				// knows.
				getAdapter().notifyItemRemoved(rowIndex);
	  			// Only focus is cleared here; the rows' entries in visibleInputViews are removed
	  			// by the detach callback.
	  			for (ValueHolder valueHolder : valueHolderContainer.getValueHolderArr()) {
	  				InputViewBase inputView = this.visibleInputViews.get(valueHolder);
	  				if (inputView != null) {
						inputView.clearFocus();
	  				}
	  			}
	  			// Calculate new potential result
  				poiShard.evalJavascript(JsEventType.onAttribPoiInPoiChildRemovePost, 
  					this.poiInPoiParentView.getJsWrapper(), 
  					this.poiInPoiParentView.getInternalValueHolder(), 
  					null, 
  					this.poiInPoiParentView);
  			}
  		}
  		catch (Throwable e) {
  			// Any Throwable, errors included, is printed and swallowed, so callers cannot tell
  			// that a removal failed.
  			e.printStackTrace();
  		}
  	}
  	
  	public ValueHolderContainer getValueHolderContainer(String guid) {
  		// A null or empty guid, or one no container matches, yields null; otherwise the first
  		// match in list order is returned.
  		if (guid != null && guid.length() != 0) {
			for (ValueHolderContainer valueHolderContainer : valueHolderContainers) {
				if (guid.equals(valueHolderContainer.getGuid())) {
					return valueHolderContainer;
				}
			}
  		}
  		return null;
  	}
  	
  	void destroyInput() {
  		// Goes through allViewHolders, so inputs of recycled rows that are no longer attached are
  		// destroyed too.
  		for (ViewHolder viewHolder : this.allViewHolders) {
  			for (InputViewBase inputView : viewHolder.inputViews.values()) {
  	  			inputView.destroyInput();
  			}
  		}
  	}
  	
  	public List<ValueHolderContainer> getValueHolderContainers() {
  		// Returns the live backing list, not a copy; changing it directly skips the adapter
  		// notifications.
  		return valueHolderContainers;
  	}
  	
  	/**
  	 * Holds one row's inputs keyed by column PathId; the inputs are reused when the holder is
  	 * rebound to another container if they can be converted. isLoaded tracks whether the row is
  	 * attached.
  	 */
  	class ViewHolder extends RecyclerView.ViewHolder {
  		boolean isLoaded;
  		LinearLayout viewLayout;
  		ValueHolderContainer valueHolderContainer;
  		ImageButton delButton;
  		HashMap<PathId, InputViewBase> inputViews = new HashMap<PathId, InputViewBase>();

  		public ViewHolder(View itemView) {
  			super(itemView);
  			viewLayout = (LinearLayout) itemView;
  			allViewHolders.add(this);
  		}
  		
  		void addView(PathId id, InputViewBase view) {
  			// Children are appended, so the order of calls fixes the order of columns in the row.
  			viewLayout.addView(view);
  			inputViews.put(id, view);
  		}
  		
  		/**
  		 * Clears everything a bind creates; removeAllViews also takes the delete button off the
  		 * layout, and nulling delButton makes the next bind create a new one.
  		 */
  		void reset() {
  			for (InputViewBase view : inputViews.values()) {
  				view.destroyInput();
  			}
  			delButton = null;
  			inputViews.clear();
  			valueHolderContainer = null;
  			viewLayout.removeAllViews();
  		}
  	}
  	
  	public class InputViewAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parentGroup, int viewType) {
			// Each row is a horizontal LinearLayout sized to its content.
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
	  		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			return new ViewHolder(layout);
		}
		
		// replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final ViewHolder viewHolder, final int position) {			
			// Get element from the dataset at this position;
			// replace the contents of the view with that element
			final ValueHolderContainer container = valueHolderContainers.get(position);
			// A row is only rebuilt when the holder is new or bound to a container with a
			// different guid; rebinding to the same guid keeps the views as they are.
			if (viewHolder.valueHolderContainer == null || !viewHolder.valueHolderContainer.getGuid().equals(container.getGuid())) {
	  			boolean canKeep = true;
	  			for (InputViewBase view : viewHolder.inputViews.values()) {
	  				// One input that cannot convert forces a full reset of the row, because inputs
	  				// are otherwise reused by PathId for the new container.
	  				if (!view.canConvertView()) {
	  					canKeep = false;
	  				}
	  			}
	  			if (!canKeep) {
	  				viewHolder.reset();
	  			}
	  			viewHolder.valueHolderContainer = container;
				
				// Create new input views if required
	  			int childIndex = viewHolder.viewLayout.getChildCount();
	  			InputViewFactory factory = new InputViewFactory();
	  			for (PoiAttribConfig poiAttr : visibleColumns) {
	  		  		final PathId pathId = poiAttr.getGpsDataPathId(PoiConfigManagerDB.instance()); 
	  				final ValueHolder valueHolder = container.getValueHolder(pathId);	
	  				InputViewBase inputView = viewHolder.inputViews.get(pathId);
	  				// No reusable input for this column, so a new one is built; a null result from
	  				// the factory leaves this column without a cell in this row.
	  				if (inputView == null) {
	  					inputView = factory.createInputView(
	  						poiShard, 
	  						jsWrapper, 
	  						FennetroApplication.instance(), 
	  						(Activity)context, 
	  						container, 
	  						valueHolder, 
	  						container.getGpsData(false, true), 
	  						poiInPoiParentView, 
	  						true);
	  					if (inputView == null) {
	  						continue;
	  					}
			  			
		  				inputView.setLayoutParams(
		  					new LinearLayout.LayoutParams(
		  						getColumnWidth(poiAttr), 
		  						getColumnHeight(poiAttr)));
		  				inputView.setVisibility(View.VISIBLE);
		  				viewHolder.addView(pathId, inputView);
	  				}
	  				else {
	  					// The reused input is pointed at the new container's value holder; its
	  					// original value comes from the container's last saved data, with a null
	  					// trivial value passed as the fallback for a missing path.
	  					inputView.convertView(container, valueHolder);
	  		  			GpsData lastStored = container.getEnmeaState(false).getGpsDataLastSaved();
	  		  			if (lastStored != null) {
	  		  				inputView.setOriginalValue(lastStored.get(valueHolder.getPathId(), new GpsDataTrivialValue(null)));
	  		  			}

	  				}
	  				
	  		  		// If currently created, then focus the element that shall have the focus 
	  				// upon creation
	  				if (valueHolder == focusOnCreation) {
	  					focusOnCreation = null;
	  					final InputViewBase finalInput = inputView;
	  					new Handler().post(() -> finalInput.requestFocus());
	  				}
	  			}
	  			
	  			if (poiConfig.isCanDelete()) {
		  			// The button is created once per holder and kept across rebinds.
		  			ImageButton delButton = viewHolder.delButton;
		  			if (delButton == null) {
			  			delButton = new ImageButton(context);
			  			int size = ScreenDpi.dpToPixel(48);
						delButton.setLayoutParams(new LinearLayout.LayoutParams(size, size));
						delButton.setImageDrawable(context.getResources().getDrawable(R.drawable.g_menu_deleteallmessages));
						viewHolder.viewLayout.addView(delButton);
						viewHolder.delButton = delButton;
						if (!isMutable) {
							viewHolder.delButton.setVisibility(View.GONE);
						}
		  			}
		  			// The listener is set again on every bind, so a click deletes the container
		  			// currently bound, not one from an earlier bind.
		  			delButton.setOnClickListener(view -> deleteRow(container));
	  			}
	  		
	  		}
		}
		
		@Override
		public void onViewDetachedFromWindow(ViewHolder viewHolder) {
			super.onViewDetachedFromWindow(viewHolder);
			// Each detach is expected to follow an attach; a mismatch is only logged.
			if (!viewHolder.isLoaded) {
				log.error("Unexpected: Received ViewHolder to recycle, which is not loaded");
			}
			
			// Values are saved before the inputs are unregistered, so getResultFromUi later finds
			// them in the value holders of rows that are off screen.
			saveInputViewStates(viewHolder);
			
			for (InputViewBase inputView : viewHolder.inputViews.values()) {
				// Removal is by identity, so this must be the same ValueHolder instance that was
				// put in on attach.
				visibleInputViews.remove(inputView.getInternalValueHolder());
			}
			onChildUnloaded(viewHolder);
		}
		
		@Override
		public void onViewAttachedToWindow(ViewHolder viewHolder) {
			super.onViewAttachedToWindow(viewHolder);
			if (viewHolder.isLoaded) {
				log.error("Unexpected: Received ViewHolder to attach, which is already loaded");
			}			
			
			// Relies on onBindViewHolder having set valueHolderContainer before the row is
			// attached.
			for (ValueHolder valueHolder : viewHolder.valueHolderContainer.getValueHolderArr()) {
				InputViewBase inputView = viewHolder.inputViews.get(valueHolder.getPathId());
				if (inputView != null) {
  					// Stored values are pushed into the UI on every attach, since the inputs may
  					// have been converted for another container while detached.
  					inputView.setValueToUi(valueHolder.getValue());
  					visibleInputViews.put(valueHolder, inputView);
				}
			}
			onChildLoaded(viewHolder);
		}
		
		// Return the size of the dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return valueHolderContainers.size();
		}
	}
  	
	public int getColumnWidth(PoiAttribConfig attr) {
		// Default widths in dp: 35 for plain columns, 50 for list types, 270 for geocoding or GNSS
		// columns, the last overriding the list width.
		int smallSize = 35;
		int largerSize = 50;
		int biggestSize = 270;
		int newWidth = smallSize;
		if (attr.isListOrMultiListType()) {
			newWidth = largerSize;
		}
		if (attr.isGeocodingType() || attr.isGnssInfo()) {
			newWidth = biggestSize;
		}
		
		// The type default is passed to getViewWidth, which can return a configured width instead.
		newWidth = attr.getViewWidth(newWidth);
		
		// Negative widths are percentages of the smaller screen dimension
		if (newWidth < 0) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			double minScreenSize = Math.min(display.getWidth(), display.getHeight()); 
			newWidth = -newWidth;
			newWidth = (int)(minScreenSize * (newWidth/100.0));
		}
		else {
			// Example: a list column whose configured width is left at the default gives 50 dp
			// converted to pixels.
			newWidth = ScreenDpi.dpToPixel(attr.getViewWidth(newWidth));
		}
		
		return newWidth;
	}
	
	public int getColumnHeight(PoiAttribConfig attr) {
		// WRAP_CONTENT is passed as the default and returned unchanged, so it is never treated as
		// a dp value; any other value is converted from dp.
		int height = attr.getViewHeight(LayoutParams.WRAP_CONTENT);
		if (height == LayoutParams.WRAP_CONTENT) {
			return height;
		}
		return ScreenDpi.dpToPixel(height);
	}
	
	private void onChildLoaded(ViewHolder vh) {
		// Marks the row attached; the parent is only told about it when it is a
		// PoiInPoiTableInputView.
		vh.isLoaded = true;
		if (vh.valueHolderContainer != null) {
			if (poiInPoiParentView instanceof PoiInPoiTableInputView) {
				((PoiInPoiTableInputView)poiInPoiParentView).onPoiInPoiChildLoaded(vh.valueHolderContainer);
			}
		}
	}

	private void onChildUnloaded(ViewHolder vh) {
		// Marks the row detached and hands the parent the row's inputs along with its container.
		vh.isLoaded = false;
		if (vh.valueHolderContainer != null) {
			if (poiInPoiParentView instanceof PoiInPoiTableInputView) {
				((PoiInPoiTableInputView)poiInPoiParentView).onPoiInPoiChildUnloaded(vh.valueHolderContainer, vh.inputViews);
			}
		}
	}
}
