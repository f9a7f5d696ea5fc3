/*
 * Shows a parent poi's child pois of one configuration as an editable table inside the parent's
 * form. The constructor builds the child list from the parent container, a child JavaScript
 * wrapper and a TabledPoiEditor that draws one row per child. New rows go through
 * createNewPoiInPoiChild and then addPoiInPoiChild, which updates the child list, the shard and
 * the editor in that order. The editor reports rows being loaded and unloaded back here, and the
 * loaded set plus the created, deleted and modified guid sets feed change tracking and the writes
 * done in onPoiSaveLocalPre. A drag handle resizes the table and keeps its height in shared
 * preferences.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.util.DragResizeHandler;
import net.fennetro.android.ui.poieditor.PoiEditorBase;
import net.fennetro.android.ui.poieditor.TabledPoiEditor;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.ui.util.PoiInPoiChildrenContainer;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.FennetroConstants;

public class PoiInPoiTableInputView extends InputViewBase implements IPoiInPoiView
{
   /**
    * Configuration shared by every child row; its unique id selects which of the parent's children
    * belong in this table.
    */
   private final PoiConfig poiConfigChild;
   private ValueHolderContainer valueHolderContainerParent;
   /**
    * Ordered children shown in the table; positions here are the indices used by
    * getPoiInPoiChildAt, getIndexOfChild and scrollToPoi.
    */
   private PoiInPoiChildrenContainer valueHolderContainerChildren;
   private PoiShard poiShard;
   private final LayoutInflater inflater;
   private ViewGroup rootLayout;
   private final ImageButton poi_in_poi_addbutton;
   private final ImageButton poi_in_poi_table_icon;
   private final TextView poi_in_poi_table_title;
   private final TextView poi_in_poi_table_drag_handle;
   /**
    * Turns drags on the handle into height changes of the editor; destroyed last in destroyInput.
    */
   private DragResizeHandler dragResizeHandler;
   /**
    * JavaScript wrapper for the child configuration, chained to the shard's wrapper; child events
    * such as onPoiOpenNewPost and onPoiSaveLocalPre run through it rather than through the
    * parent's wrapper.
    */
   private final JsWrapperAndroid jsWrapperAndroidChild;
   /**
    * Children whose rows are loaded right now, added in onPoiInPoiChildLoaded and removed in
    * onPoiInPoiChildUnloaded; the first two passes of onPoiSaveLocalPre act on these.
    */
   private final HashSet<ValueHolderContainer> currentlyLoadedChildren = new HashSet<ValueHolderContainer>();
   /**
    * Last flag passed to setEditable.
    */
   private boolean isMutable = true;

   private TabledPoiEditor editor;
   /**
    * Guids of children changed since the last resetValueChanged; any nonempty set makes
    * hasValueChanged true. childrenModified is filled when a changed row is unloaded.
    */
   Set<String> childrenDeleted = new HashSet<>();
   Set<String> childrenCreated = new HashSet<>();
   Set<String> childrenModified = new HashSet<>();


   protected PoiInPoiTableInputView(final Activity context,
                                    final JsWrapperAndroid jsWrapperAndroid, final FennetroApplication app, PoiShard poiShard, ValueHolder valueHolder,
                                    ValueHolderContainer valueHolderContainer, InputViewBase parentUI, PoiConfig poiConfigChild, boolean isUsedAsDeclareUI)
   {
      super(poiShard,
            valueHolder,
            parentUI,
            isUsedAsDeclareUI,
            jsWrapperAndroid);

      this.valueHolderContainerParent = valueHolderContainer;
      // Rows start as the parent's existing children for this configuration, in the order
      // getPoiInPoiChildArrSortedByPoiConfig returns them.
      this.valueHolderContainerChildren = new PoiInPoiChildrenContainer(Arrays.asList(valueHolderContainer.getPoiInPoiChildArrSortedByPoiConfig(poiConfigChild.getPoiUniqueId())));
      this.poiShard = poiShard;
      this.poiConfigChild = poiConfigChild;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.setBackgroundResource(R.drawable.roundedborder);
      ViewCompat.setElevation(this, ViewCompat.getElevation(this) + 10);
      this.setOrientation(LinearLayout.VERTICAL);
      // Inflating with this view as root attaches the layout to it, so the returned root is this
      // view and the findViewById calls below search its inflated children.
      final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.poi_in_poi_table_container, this);

      this.rootLayout = root;
      final LinearLayout poi_in_poi_table_itemlist = (LinearLayout) root.findViewById(R.id.poi_in_poi_table_itemlist);
      poi_in_poi_addbutton = (ImageButton) root.findViewById(R.id.poi_in_poi_table_addbutton);
      poi_in_poi_addbutton.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Any error from adding a row is passed to the crash sender instead of escaping the
            // click handler.
            try {
               log.info("Clicked on openChildPoiButton (Table)");
               addRow();
            } catch (Throwable e)
            {
               CrashReportSenderFennetro.instance().onExceptionMainThread(PoiInPoiTableInputView.this,
                                                                         PoiInPoiTableInputView.this.getErrorInfo(""),
                                                                         e);
            }
         }
      });
      poi_in_poi_table_icon = (ImageButton) root.findViewById(R.id.poi_in_poi_table_icon);
      poi_in_poi_table_title = (TextView) root.findViewById(R.id.poi_in_poi_table_title);
      poi_in_poi_table_drag_handle = (TextView) root.findViewById(R.id.poi_in_poi_table_drag_handle);

      DragResizeHandler.OnDragResizeListener onDragResizeListener = new DragResizeHandler.OnDragResizeListener()
      {

         @Override
         public int onResize(int dy)
         {
            // Height is clamped to at least 100: with a current height of 150 and a dy of -80 the
            // sum 70 becomes 100. The full dy is returned even when the height was clamped.
            int newHeight = Math.max(editor.getCurrentHeight() + dy, 100);
            editor.setMaxHeight(newHeight);
            return dy;
         }

         @Override
         public void onResizeFinished()
         {
            SharedPreferences.Editor edit = app.sharedPreferences.edit();
            // Stores the final height so the next table reads it back in its constructor.
            edit.putInt("config_poi_in_poi_table_size", editor.getMaxHeight()).commit();
         }


      };

      dragResizeHandler = new DragResizeHandler(onDragResizeListener,
                                                poiShard,
                                                PoiInPoiTableInputView.this,
                                                poi_in_poi_table_drag_handle,
                                                true);

      renderTitle(root, poi_in_poi_table_title);


      // The child wrapper gets the child configuration's library script as its single library
      // entry.
      List<String> javaScriptArrayList = new ArrayList<String>();

      javaScriptArrayList.add(poiConfigChild.getLibraryJavaScript());

      final String poiUniqueId = poiConfigChild.getPoiUniqueId();
      jsWrapperAndroidChild = new JsWrapperAndroid(poiConfigChild.getPlausiCheckJavaScript(),
                                                   javaScriptArrayList,
                                                   poiConfigChild.getLabelTitle(),
                                                   poiShard.getJsWrapper(),
                                                   poiUniqueId
      );

      editor = new TabledPoiEditor(context,
                                   app,
                                   valueHolderContainerChildren,
                                   poiConfigChild,
                                   poiShard,
                                   this,
                                   jsWrapperAndroidChild);

      // Falls back to 200 dp when no size was stored; a height given through setUi overrides this
      // later.
      editor.setMaxHeight(app.sharedPreferences.getInt("config_poi_in_poi_table_size", ScreenDpi.dpToPixel(200)));
      // The placeholder list from the layout is swapped for the editor's view.
      Helper.replaceViewInHierarchy(poi_in_poi_table_itemlist, editor.getView());
      FileUtils.loadPoiIcon(this.getContext(), poiConfigChild, poi_in_poi_table_icon);

      // setEditable applies the same create check when it shows the button again.
      if (!poiConfigChild.isCanCreate())
      {
         poi_in_poi_addbutton.setVisibility(View.INVISIBLE);
      }

      setDefaultConfig();
   }

   public PoiEditorBase getEditor() {
      return editor;
   }

   @Override
   public ValueHolderContainer createNewPoiInPoiChild() {
      return createNewPoiInPoiChild(null);
   }

   @Override
   public ValueHolderContainer createNewPoiInPoiChild(String childGuid)
   {
      ValueHolderContainer childValueHolderContainer = valueHolderContainerParent;

      // The new child is built against this table's parent container. A null guid keeps the guid
      // that createGpsDataChild assigned.
      GpsData childDataGpsData = Helper.createGpsDataChild(poiShard, poiConfigChild, childValueHolderContainer);
      if(childGuid != null) {
         childDataGpsData.setGuid(childGuid);
      }

      // The editor-created state is tied to the parent's guid. The new container is returned
      // without being added to the table; addRow does that through addPoiInPoiChild.
      EnmeaState enmeaState = DBGpsData.createEnmeaStateEditorCreated(childDataGpsData, childValueHolderContainer.getGuid());
      ValueHolderContainer newPoiInPoiChild = new ValueHolderContainer(poiConfigChild, enmeaState,childValueHolderContainer, true);

      return newPoiInPoiChild;
   }

   @Override
   public ValueHolderContainer getPoiInPoiChildAt(int index) {
      // Out-of-range indices, including any index on an empty table, return null instead of
      // throwing.
      if(index < 0 || index >= this.valueHolderContainerChildren.size()) {
         return null;
      }
      return this.valueHolderContainerChildren.stream().skip(index).findFirst().orElse(null);
   }

   @Override
   public ValueHolderContainer getPoiInPoiChild(String childGuid) {
      // Null or empty guids match nothing; otherwise the first child whose guid equals the given
      // one is returned.
      if(childGuid == null  || childGuid.length() == 0) {
         return null;
      }
      return this.valueHolderContainerChildren.stream().filter(container -> childGuid.equals(container.getGuid())).findFirst().orElse(null);
   }

   @Override
   public ValueHolderContainer[] getPoiInPoiChildrenInOrder() {
      // Builds a new array in table order, so changing the array does not change the rows.
      return this.valueHolderContainerChildren.toArray(new ValueHolderContainer[this.valueHolderContainerChildren.size()]);
   }

   public void scrollToPoi(ValueHolderContainer poi) {
      int position = valueHolderContainerChildren.indexOf(poi);
      editor.getListView().scrollToPosition(position);
   }

   public void focusInput(ValueHolder valueHolder) {
      editor.getListView().focusInput(valueHolder);
   }

   /**
    * Creates a child that keeps the guid assigned at creation and adds it opened; the add button
    * calls this.
    */
   public ValueHolderContainer addRow() {
      ValueHolderContainer row = createNewPoiInPoiChild(null);
      addPoiInPoiChild(row, true);
      return row;
   }

   @Override
   public PoiShard getPoiShard() {
      return poiShard;
   }


   /**
    * Adds a child to this table, registers it with the shard and creates its row in the editor.
    */
   @Override
   public void addPoiInPoiChild(final ValueHolderContainer row, boolean doOpen)
   {
      // The child joins the list first, so countPoiInPoiChildren and getIndexOfChild already
      // include it while the shard and the editor handle the new row.
      this.valueHolderContainerChildren.add(row);

      poiShard.addPoiInPoiChild(this, row, true);

      editor.createAndAddRow(row, doOpen);
   }


   @Override
   public void setEditable(boolean editable)
   {
      this.isMutable = editable;
      // The add button shows only when editing is allowed and the child configuration permits
      // creating.
      if (editable && poiConfigChild.isCanCreate())
      {
         poi_in_poi_addbutton.setVisibility(View.VISIBLE);
      }
      else
      {
         poi_in_poi_addbutton.setVisibility(View.INVISIBLE);
      }
      editor.setMutable(editable);
   }


   @Override
   public void setUi(UiCssParserAndroid ui) {
      super.setUi(ui);
      // Each style scope targets one part: label styles the title, a value height caps the editor
      // (a height of "150" becomes dpToPixel(150)), and addButton styles the add button.
      if(ui.isLabel()) {
         ui.applyTo(poi_in_poi_table_title);
      }

      if(ui.isValue() && ui.hasHeight())
         editor.setMaxHeight(ScreenDpi.dpToPixel(FennetroConstants.toInteger(ui.getHeightStr())));

      if(ui.hasScope("addButton")) {
         ui.applyTo(poi_in_poi_addbutton);
      }
      // The list is laid out again so a new height takes effect.
      editor.getListView().requestLayout();
   }


   @Override
   public boolean hasValueChanged()
   {
      // A pending created, deleted or modified child counts as a change even when no visible input
      // differs.
      if (this.childrenCreated.size() > 0
          || this.childrenDeleted.size() > 0
          || this.childrenModified.size() > 0)
      {
         return true;
      }

      // Otherwise the first row input reporting a change ends the search.
      Collection<InputViewBase> inputViewList = editor.getInputViewList();
      Iterator<InputViewBase> iterator = inputViewList.iterator();
      while (iterator.hasNext())
      {
         InputViewBase inputViewBase = iterator.next();
         if (inputViewBase.hasValueChanged())
         {
            return true;
         }
      }
      return false;
   }


   @Override
   public void resetValueChanged()
   {
      // Clears the child guid sets and each row input's own change flag, so hasValueChanged
      // returns false until something changes again.
      this.childrenCreated.clear();
      this.childrenDeleted.clear();
      this.childrenModified.clear();

      Collection<net.fennetro.android.ui.inputview.InputViewBase> values = editor.getInputViewList();
      for (InputViewBase main : values)
      {
         main.resetValueChanged();
      }
   }

   @Override
   public boolean hasMandatoryValue(MandatoryDetails mandatoryDetails)
   {
      // The first row input missing a mandatory value fails the whole table; a table with no row
      // inputs passes.
      Collection<net.fennetro.android.ui.inputview.InputViewBase> values = editor.getInputViewList();
      for (InputViewBase main : values)
      {
         if (!main.hasMandatoryValue(mandatoryDetails))
            return false;
      }
      return true;
   }


   @Override
   protected void fromBundle(Bundle bundle)
   {
      // Not implementing this
   }


   @Override
   public void destroyInput()
   {

      // The editor and its row inputs are torn down before the base view, and the drag handler
      // after both.
      editor.destroyInput();
      super.destroyInput();

      dragResizeHandler.destroy();

   }


   @Override
   public ValueHolderContainer[] updateResultValueHolderOrReturn()
   {
      // Child results come from the editor's rows rather than from this view's own value holder.
      return editor.getResultFromUi();

   }

   @Override
   public String getLabel()
   {
      // Reads the title as currently shown, including a label set through setLabel or renderTitle.
      return this.poi_in_poi_table_title.getText().toString();
   }

   @Override
   public void setLabel(String label)
   {
      this.poi_in_poi_table_title.setText(label);
   }

   @Override
   public void setValueToUi(GpsDataAttribValue valueToSet)
   {
      // Not possible to set values, the table manages its rows itself
   }

   @Override
   public void setRecordable(boolean recordable)
   {
      // Feature not allowed in a PoiInPoi Table
   }

   @Override
   public void setMultiLine(boolean multiLine)
   {
      // Not used here
   }

   @Override
   public void setHorizontalFilling(boolean horizontalFilling)
   {
      // Not used here
   }

   @Override
   public void setAutoFocusable(boolean autoFocusable)
   {
      // doesn't do anything
   }

   @Override
   public void setScannable(boolean scannable)
   {
    // Not used here!

   }

   @Override
   public GpsDataAttribValue getValueFromUi()
   {
      // The children are returned via updateResultValueHolderOrReturn, not as a trivial value
      return new GpsDataTrivialValue(null);
   }


   @Override
   public InputViewBase[] getInternalInputViews()
   {
      // This view comes first, followed by every input of the editor's rows.
      ArrayList<InputViewBase> list = new ArrayList<InputViewBase>();
      list.add(this);
      list.addAll(editor.getInputViewList());
      return list.toArray(new InputViewBase[list.size()]);
   }

   @Override
   public InputViewBase lookupInputView(final ValueHolder valueHolder)
   {
      // Row inputs are searched first; the base lookup runs only when the editor finds none for
      // the holder.
      InputViewBase inputView = editor.lookupInputView(valueHolder);

      if (inputView != null) {
         return inputView;
      }

      return super.lookupInputView(valueHolder);
   }


   @Override
   public void removePoiInPoiChild(final ValueHolderContainer removeValueHolderContainer)
   {
      editor.removeEntry(removeValueHolderContainer);
   }

   @Override
   public void removePoiInPoiChild(String childGuid) {
      // A guid the editor does not know is ignored.
      ValueHolderContainer removeValueHolderContainer = editor.getValueHolderContainer(childGuid);
      if (removeValueHolderContainer == null) {
         return;
      }
      editor.removeEntry(removeValueHolderContainer);
   }

   @Override
   public void refreshUi(String guid)
   {

      log.info("Refresh of UI not implemented");
   }


   public void onPoiInPoiChildLoaded(final ValueHolderContainer tablePoiInPoi)
   {
      // Row inputs are told the shard is loaded before the open event is queued.
      for(InputViewBase inputView : editor.getInputViewList())
      {
         inputView.notifyShardLoaded();
      }
      final JsEventType jsEventType;
      // A child still marked as new gets onPoiOpenNewPost, any other child onPoiOpenEditPost.
      if (tablePoiInPoi.getIsNewCreated())
      {
         jsEventType = JsEventType.onPoiOpenNewPost;
      }
      else
      {
         jsEventType = JsEventType.onPoiOpenEditPost;
      }
      // The handler posts to the calling thread's looper, so the script runs after this method
      // returns and after the child is recorded as loaded below.
      Handler mainHandler = new Handler();
      mainHandler.post(() -> poiShard.evalJavascript(jsEventType,
              jsWrapperAndroidChild,
              null,
              tablePoiInPoi,
              null));

      currentlyLoadedChildren.add(tablePoiInPoi);
      log.info("Loaded PoiInPoi table child "+tablePoiInPoi.getGuid());
   }

   public void onPoiInPoiChildUnloaded(final ValueHolderContainer poiInPoiTableChild, HashMap<PathId, InputViewBase> inputValueHolderList)
   {

      // The child's pre-save event fires first, matching what onPoiSaveLocalPre does for rows that
      // are still loaded.
      this.poiShard.evalJavascript(JsEventType.onPoiSaveLocalPre,
              this.jsWrapperAndroidChild,
              null,
              poiInPoiTableChild,
              null);

      // Clearing the flag makes a later load of this child fire onPoiOpenEditPost.
      poiInPoiTableChild.setNewCreated(false);

      // Scans the row inputs: the first changed one records the child's guid as modified and ends
      // the scan; unchanged inputs met before it copy their UI value into their holder.
      Iterator<InputViewBase> iterator = inputValueHolderList.values().iterator();
      while (iterator.hasNext())
      {
         InputViewBase next = iterator.next();
         if (next.hasValueChanged())
         {
            childrenModified.add(poiInPoiTableChild.getGuid());
            break;
         }
         else
         {
            next.getInternalValueHolder().setValue(next.getValueFromUi());
         }

      }

      this.currentlyLoadedChildren.remove(poiInPoiTableChild);

      poiInPoiTableChild.getEnmeaState(true);


      // Persist the unloaded child in the background
      new Thread(new Runnable()
      {
         public void run()
         {
            // The write runs on a new thread with save type 1, so it may still be running when
            // this method returns.
            poiInPoiTableChild.writeToDb(1, false);
         }
      }).start();


      log.info("Unloaded PoiInPoi table child "+poiInPoiTableChild.getGuid());

   }


   @Override
   public void onPoiSaveLocalPre(int saveType)
   {
      super.onPoiSaveLocalPre(saveType);

      // First pass: pre-save events and cleared new flags for each loaded child.
      for (ValueHolderContainer poiInPoiTableChild : this.currentlyLoadedChildren)
      {
         this.poiShard.evalJavascript(JsEventType.onPoiSaveLocalPre,
                                      this.jsWrapperAndroidChild,
                                      null,
                                      poiInPoiTableChild,
                                      null);

         poiInPoiTableChild.setNewCreated(false);
      }

      // Take over all values shown in the table
      for(InputViewBase inputView : editor.getInputViewList())
      {
         // Every row input's value reaches its holder before any write below, so the writes see
         // what the table shows.
         inputView.getInternalValueHolder().setValue(inputView.getValueFromUi());
      }

      // Now iterate again and save!
      for (ValueHolderContainer poiInPoiTableChild : this.currentlyLoadedChildren)
      {
         // A loaded child is written only when its state reports a local modification.
         EnmeaState enmeaState = poiInPoiTableChild.getEnmeaState(true);
         if (enmeaState.isModifiedLocallyLocal())
         {
            poiInPoiTableChild.writeToDb(saveType, false);
         }
      }

      // For save types 2 and 4 every child in the table is also checked, loaded or not, and
      // written when the editor marked it modified.
      if(saveType == 2 || saveType == 4) {
         for(ValueHolderContainer valueHolderContainer : this.valueHolderContainerChildren) {
            EnmeaState enmeaState = valueHolderContainer.getEnmeaState(true);
            if(enmeaState.isModifiedEditor()) {
               valueHolderContainer.writeToDb(saveType, false);
            }
         }
      }
   }


   public ValueHolderContainer[] getLoadedChildren() {
      // Snapshot of the loaded set; its order follows the hash set, not the table.
      return this.currentlyLoadedChildren.toArray(new ValueHolderContainer[this.currentlyLoadedChildren.size()]);
   }


   @Override
   public int getIndexOfChild(ValueHolderContainer dataGpsHolderContainer)
   {
      // Walks from the last row back and compares by identity, not equals: with rows A, B, C and B
      // asked for, C fails at 2 and B matches at 1. Returns -1 when the container is absent.
      int ii = this.valueHolderContainerChildren.size() - 1;
      ValueHolderContainer row = null;
      while (ii >= 0)
      {
         row = this.valueHolderContainerChildren.get(ii);
         if (row != null && row == dataGpsHolderContainer)
         {
            return ii;
         }
         ii--;
      }
      return -1;
   }


   @Override
   public int countPoiInPoiChildren()
   {
      return this.valueHolderContainerChildren.size();
   }


   @Override
   public boolean hasPoiInPoiChild(final ValueHolderContainer valueHolderContainer)
   {
      return this.getIndexOfChild(valueHolderContainer) != -1;
   }


   @Override
   public void onPoiHierarchyChanged() {
      super.onPoiHierarchyChanged();
      // When child poi-in-poi has been created / deleted, update the list...
      List<ValueHolderContainer> possibleChildren = Arrays.asList(valueHolderContainerParent.getPoiInPoiChildArr(poiConfigChild.getPoiUniqueId()));
      // Each of the parent's children for this configuration that is not yet in the list gets an
      // unopened row in the editor.
      possibleChildren.stream()
              .filter(child -> !valueHolderContainerChildren.contains(child))
              .forEach(child -> {
                 editor.createAndAddRow(child, false);
              });
   }

   @Override
   public boolean isChildInputView()
   {
      return true;
   }


}
