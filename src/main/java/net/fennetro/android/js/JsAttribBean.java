/*
 * Exposes one attribute of a point of interest to scripts, through methods marked for both the
 * Android WebView bridge and Rhino, so scripts can read, convert and write its value and drive its
 * input widget. Each bean wraps a value holder and, when one exists, the live input view; reads
 * and writes go to the view when it is present and fall back to the value holder otherwise. Most
 * widget methods first check the view's runtime type and do nothing, or return false, null or an
 * empty array, when it does not match. The asynchronous methods call a Rhino function with a
 * result and the caller's cbObject, using the function itself as "this" when no object is given.
 * Beans are made through createBean, which picks the web subclass for web views, and the poi bean,
 * the current child bean and a lazily built geometry editor supply further context.
 */
package net.fennetro.android.js;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.I_ActivityResultCallback;
import net.fennetro.android.activity.LogDetectionActivity;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.IPoiInPoiView;
import net.fennetro.android.ui.inputview.I_ListInputView;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.ListInputView;
import net.fennetro.android.ui.inputview.PhotoInputView;
import net.fennetro.android.ui.inputview.PoiInPoiInputView;
import net.fennetro.android.ui.inputview.PoiInPoiTableInputView;
import net.fennetro.android.ui.inputview.TextInputView;
import net.fennetro.android.ui.inputview.VectorOverlayInputView;
import net.fennetro.android.ui.inputview.WebViewInputView;
import net.fennetro.android.ui.inputview.autocomplete.AutoCompleteInputView;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.Helper;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiListItem;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.js.JsBean;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * user interface for attribute
 *
 */

public class JsAttribBean extends JsBean {

    /**
     * Shared logger, named by the simple class name; it records warnings from the list setters,
     * script errors in the blob callback and log detection results.
     */
    private final static Logger log = LoggerFactory.getLogger(JsAttribBean.class.getSimpleName());

    /**
     * May be null; without a view the value methods read and write valueHolder, and the methods
     * that only make sense for a widget return false, null or an empty result instead.
     */
    protected final InputViewBase inputView;
    // this is the source of information for the constructor of JsAttribBean. It is used when inputView == null
    protected final ValueHolder valueHolder;
    /**
     * Built on the first call to getGeometryEditor and reused for every later call on this bean.
     */
    protected JsGeometryEditor geometryEditor;
    /**
     * Owning poi, replaceable through setPoiBean; setValue, takeInputFocus and both
     * createPoiInPoiChild variants read it at call time, so a replacement affects only calls made
     * after it.
     */
    protected JsPoiBean poiBean;
    /**
     * Fixed at construction; getCurrentChildPoiBean hands it back unchanged and may return null.
     */
    protected JsPoiBean currentChildPoiBean;

    /**
     * Protected so that JsWebBean can chain to it, while other callers go through createBean,
     * which chooses between the two classes.
     */
    protected JsAttribBean(InputViewBase inputView, ValueHolder valueHolder, JsPoiBean poiBean, JsPoiBean childPoi) {
        if (valueHolder == null) {
            throw new IllegalArgumentException("ValueHolder is null");
        }
        this.inputView = inputView;
        this.valueHolder = valueHolder;
        this.poiBean = poiBean;
        currentChildPoiBean = childPoi;
    }

    /**
     * Same choice as the four-argument factory, with the current child bean left null.
     */
    static public JsAttribBean createBean(InputViewBase inputView, ValueHolder valueHolder, JsPoiBean parentPoiBean)
    {
        if (inputView != null && inputView instanceof WebViewInputView) {
            // child poi bean defaults to null
            return new JsWebBean(inputView, valueHolder, parentPoiBean, null);
        } else {
            return new JsAttribBean(inputView, valueHolder, parentPoiBean, null);
        }
    }

    /**
     * A WebViewInputView gets a JsWebBean and anything else, including a null view, gets a plain
     * JsAttribBean; all four arguments are passed through unchanged.
     */
    static public JsAttribBean createBean(InputViewBase inputView, ValueHolder valueHolder, JsPoiBean poiBean, JsPoiBean childPoi)
    {
        if (inputView != null && inputView instanceof WebViewInputView) {
            return new JsWebBean(inputView, valueHolder, poiBean, childPoi);
        } else {
            return new JsAttribBean(inputView, valueHolder, poiBean, childPoi);
        }
    }

    /**
     * Rebinds the parent poi bean; child creation and table focus then use the new parent.
     */
    public void setPoiBean(JsPoiBean poiBean) {
        this.poiBean = poiBean;
    }

    public InputViewBase getInputView() {
		return inputView;
	}

    // ----------------------------------------------------------------------------
    // query attribute
    // ----------------------------------------------------------------------------

    /**
     * gets value pathId for attribute
     * @return attribPathId
     */
    @SuppressWarnings({"UnusedDeclaration", "DeprecatedIsStillUsed"})
    @Deprecated
    @JavascriptInterface
    @JSFunction
    public String getAttribId() {
        // Kept for older scripts; returns exactly what getPathId returns.
        return getPathId();
    }

    /**
     * gets value pathId for attribute
     * @return attribPathId
     */
    @JavascriptInterface
    @JSFunction
    public String getPathId() {
        // Since the constructor guarantees a value holder, the holder's path id is the one
        // returned here.
        if (valueHolder != null) {
            return valueHolder.getPathId().toString();
        } else if (inputView != null) {
            return inputView.getPoiAttribConfig().getPathId().toString();
        }
        return "";
    }

    /**
     * gets input id for attribute
     * @return input id
     */
    @JavascriptInterface
    @JSFunction
    public String getInputId() {
        // if there is a valueHolder
        if (valueHolder != null) {
            // The holder's config id is returned as is, whereas the view route uses getIdStripped;
            // a holder without a config falls through to the view.
            if (valueHolder.getPoiAttribConfig() != null) {
                return valueHolder.getPoiAttribConfig().getId();
            }
        }
        // otherwise take id from inputView
        if (inputView != null) {
            // Reached only when the holder has no config; a bean with neither a config nor a view
            // yields an empty string.
            return inputView.getPoiAttribConfig().getIdStripped();
        }
        return "";
    }

    /**
     * get string from attrib inputView
     * @return string or null
     */
    @JavascriptInterface
    @JSFunction
    public String getString() {
        // Uses an empty default, so scripts get "" rather than null when no value can be read from
        // a view.
        return getString("");
    }

    /**
     * get string from attrib inputView
     * @param dval default value
     * @return dval or String
     */
    @JavascriptInterface
    @JSFunction
    public String getString(String dval) {
        // Without a view the stored value is formatted directly with the given default.
        if (inputView == null) {
            GpsDataAttribValue value = valueHolder.getValue();
            return value.asString(dval);
        }
        // A poi-in-poi view with children reports their count instead of a value, e.g. three
        // children give "childCount=3"; with zero children the method skips the else branch and
        // returns dval.
        if (inputView instanceof IPoiInPoiView) {
            int childCount = ((IPoiInPoiView)inputView).countPoiInPoiChildren();
            if (childCount != 0) {
                return "childCount=" + childCount;
            }
        } else {
            // Other views supply their current, formatted UI value; a null value ends in dval.
            GpsDataAttribValue value = inputView.getValueFromUi();
            if (value != null) {
                // Blob values would otherwise format as their CSV form, so scripts receive the
                // human-readable label instead.
                if (value instanceof BlobInfo) {
                    // return label instead of csv
                    return ((BlobInfo)value).getLabel();
                }
                return value.asString(dval);
            }
        }
        // Reached for empty poi-in-poi views and for views with no value.
        return dval;
    }

    /**
     * get string from attrib inputView
     * @return string or null
     */
    @JavascriptInterface
    @JSFunction
    public String getUnformattedString(String dval) {
        // Same fallback order as getString, but uses the raw UI value and has no blob or
        // child-count special case; loadBlobData and getValue depend on this raw form.
        if (inputView == null) {
            GpsDataAttribValue value = valueHolder.getValue();
            return value.asString(dval);
        }
        GpsDataAttribValue value = inputView.getUnformattedValueFromUi();
        if (value != null) {
            // A value that formats to null also ends in dval rather than being returned.
            String s = value.asString(dval);
            if (s != null) {
                return s;
            }
        }
        return dval;
    }

    /**
     * Without a view nothing is tracked, so false; otherwise the view compares against the
     * baseline that resetValueChanged stores.
     */
    @JavascriptInterface
    @JSFunction
    public boolean hasAttribChanged() {
        if (inputView == null) {
            return false;
        }
        return inputView.hasValueChanged();
    }

    /**
     * get boolean from attrib inputView
     * @param dval default value
     * @return dval or boolean
     */
    @JavascriptInterface
    @JSFunction
    public boolean getBoolean(boolean dval) {
        // The default is passed as its string form, so a missing value parses back to dval, e.g.
        // dval true gives default "true" and returns true.
        String s = getString("" + dval);
        return FennetroConstants.toBooleanRelaxed(s, dval);
    }

    /**
     * get number from attrib inputView
     * @param dval default value
     * @return dval or number
     */
    @JavascriptInterface
    @JSFunction
    public double getNumber(double dval) {
        // Reads the formatted string with dval as text, e.g. dval 2.5 becomes "2.5", so an empty
        // attribute converts back to 2.5.
        String s = getString("" + dval);
        PoiAttribConfig poiAttribConfig = getPoiAttribConfig_();
        // Time attributes use the time parser; all others use the plain numeric parser, each
        // falling back to dval when conversion fails.
        if (poiAttribConfig != null && poiAttribConfig.isTime()) {
            return FennetroConstants.timeToDouble(s, dval);
        }
        return FennetroConstants.toDouble(s, dval);
    }

    /**
     * getBlobData asynchronously.
     *
     */
    @JavascriptInterface
    @JSFunction
    public void loadBlobData(final org.mozilla.javascript.Function jsCallbackFp,
            final Scriptable thisObj, final Object cbObject,
            NativeObject options)
    {
        // Shared by both paths below: it wraps the file details for the script, or passes null,
        // and reports script errors as a toast and any other failure to the crash reporter, so
        // nothing escapes back to the loader.
        I_BlobReceiver blobCb = new I_BlobReceiver() {
            @Override
            public void onBlobFromCacheOrServer(FileDetails fileDetails) {
                try {
                    if (jsCallbackFp != null) {
                        // A null thisObj makes the callback function act as its own "this".
                        Scriptable thisObj2 = (thisObj == null) ? jsCallbackFp : thisObj;
                        Object[] args = new Object[2];
                        args[0] = fileDetails != null ? new JsFileDetailsBean(fileDetails) : null;
                        args[1] = cbObject;
                        // The script is called in the Rhino context bound to the calling thread
                        // and in the function's own defining scope.
                        Context cx = Context.getCurrentContext();
                        Scriptable parentScope  = jsCallbackFp.getParentScope();
                        jsCallbackFp.call(cx, parentScope, thisObj2, args);
                    }
                } catch (EcmaError e) {
                    // this is a user error.
                    log.warn(e.getMessage());
                    JsUiBean jsUiBean = new JsUiBean();
                    jsUiBean.showToast(e.getErrorMessage());
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(JsAttribBean.this, "dialog", e);
                }
            }
        };
        // check if there is anything to load
        String str = getUnformattedString(null);
        if (str == null || str.length() == 0) {
            blobCb.onBlobFromCacheOrServer(null);
        } else {
            // The raw string is parsed with ';' and ':' as separators, then loaded with no
            // progress bar; the callback fires when the cache manager delivers the file.
            BlobInfo blobInfo = BlobInfo.parseCSV(getUnformattedString(null), ';', ':');
            // load from cache or server
            BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(blobInfo, (ProgressBar)null, blobCb, true, true);
        }
    }

    /**
     * get value from attrib inputView
     * @param dval default value
     */
    @JavascriptInterface
    @JSFunction
    public Object getValue(Object dval) {
        // Shorthand without options; returns the same result as the two-argument form with null
        // options.
        return getValue(dval, null);
    }

    /**
     * get value from attrib inputView
     * @param dval default value
     */
    @JavascriptInterface
    @JSFunction
    public Object getValue(Object dval, NativeObject options) {
        // Reads the raw value from the view, or from the holder when there is none, then converts
        // it according to the attribute's configured type.
        GpsDataAttribValue value;
        String sdef = null;
        if (inputView == null) {
            value = valueHolder.getValue();
        } else {
            value = inputView.getUnformattedValueFromUi();
        }

        if (value != null) {
            // A value that reports itself as null counts as missing, so dval comes back exactly as
            // passed, unconverted.
            if (value.isNull()) {
                value = null;
            }
        }
        if (value == null) {
            return dval;
        }
        if (dval != null) {
            sdef = dval.toString();
        }
        PoiAttribConfig poiAttribConfig = getPoiAttribConfig_();

        if (poiAttribConfig != null) {
            if (poiAttribConfig.isBoolean()) {
                // The boolean result is read again through getBoolean, with dval converted
                // leniently and false used when dval is null.
                return getBoolean(dval == null ? false : FennetroConstants.toBooleanRelaxed(dval.toString(), false));
            }
            if (poiAttribConfig.isNumeric()) {
                // A null dval becomes 0; otherwise dval's text is converted to a double, and the
                // value is read again through getNumber.
                double d = getNumber(dval == null ? 0 : FennetroConstants.toDouble(dval.toString()));
                if (poiAttribConfig.isIntegral()) {
                    // Math.round yields a long, so integral attributes reach scripts as whole
                    // numbers, e.g. 4.5 becomes 5 and 2.4 becomes 2.
                    return Math.round(d);
                }
                return d;
            }
            // Geocoding attributes are wrapped only when the value really is GeocodingInfo;
            // otherwise they drop through to the string result.
            if (poiAttribConfig.isGeocodingType()) {
                if (value instanceof GeocodingInfo) {
                    return new JsGeocodingInfo((GeocodingInfo) value);
                }
            }
            // Blob attributes are wrapped as a vCard bean when configured as a contact, otherwise
            // as a generic blob bean.
            if (poiAttribConfig.isBlobtype()) {
                if (value != null) {
                    BlobInfo blobInfo = (BlobInfo) value;
                    if (poiAttribConfig.isVCardContact()) {
                        return new JsVcardInfo(blobInfo);
                    } else {
                        return new JsBlobInfo(blobInfo);
                    }

                }
            }
            // GNSS values are wrapped together with the input id returned by getInputId.
            if (poiAttribConfig.isGnssInfo()) {
                if (value != null) {
                    GnssInfo currentValue = (GnssInfo) value;
                    String pathId = getInputId();
                    return new JsGnssInfo(pathId, currentValue);
                }
            }
            poiAttribConfig.isListOrMultiListType();
        }
        //we return unformattedString
        return getUnformattedString(sdef);
    }

    /**
     * get poiAttribConfig from attrib inputView
     * @return poiAttribConfig for button attrib or null
     */
    private PoiAttribConfig getPoiAttribConfig_() {
        // Prefers the view's config because the view is the live source; without a view the
        // holder's config is used, as elsewhere in this bean.
        if (inputView == null) {
            return valueHolder.getPoiAttribConfig();
        } else {
            return inputView.getPoiAttribConfig();
        }
    }

    /**
     * set text value to attrib inputView
     * @param text
     */
    @JavascriptInterface
    @JSFunction
    public void setValue(String text, NativeObject options) {
        // Before any write, the poi's container is asked for its GpsData whenever the poi bean has
        // a container.
        if (poiBean != null && poiBean.getValueHolderContainer() !=null ) {
            poiBean.getValueHolderContainer().getGpsData(false, false);
        }

        // With a view, the text is converted into a typed value keyed by the attribute's GpsData
        // path id and pushed into the UI with the options map; without a view, the raw text is
        // stored in the holder.
        if (inputView != null) {
            MapFennetro params = MapFennetro.fromMap(options);
            PoiAttribConfig poiAttribConfig = getPoiAttribConfig_();
            GpsDataAttribFactory factory = GpsDataAttribFactory.getInstance();
            String attribPathIdString = poiAttribConfig.getGpsDataPathId(PoiConfigManagerDB.instance()).toString();
            GpsDataAttribValue gpsDataAttribValue = factory.toValue(attribPathIdString, text);
            inputView.setValueToUi(gpsDataAttribValue, params);
        } else {
            if (valueHolder != null) {
                valueHolder.setValue(text);
            } else {
                log.error("inputView and valueHolder == null");
            }
        }
    }

    /**
     * set text value to attrib inputView
     * @param text
     */
    @JavascriptInterface
    @JSFunction
    public void setValue(String text) {
        // Same as the two-argument form with null options.
        setValue(text, null);
    }

    /**
     * backup current value to compare it later with setValue
     */
    @JavascriptInterface
    @JSFunction
    public void resetValueChanged() {
        // Stores the view's current value as the baseline that hasAttribChanged compares against;
        // a bean without a view ignores the call.
        if (inputView != null) {
            inputView.resetValueChanged();
        }
    }

    /**
     * CSS-like: set one ui item css
     *
     * @param uiItem x|y|w|h
     * @param css value of css attribute
     */
    @JavascriptInterface
    @JSFunction
    public boolean setUi(String uiItem, String css) {
        // Returns false when there is no view or the parser finds nothing it can apply; true only
        // after the style was handed to the view.
        if (inputView== null) {
            return false;
        }
        UiCssParserAndroid uiCss = new UiCssParserAndroid(uiItem, css);
        if (!uiCss.hasUsefulData()) {
          return false;
        }
        inputView.setUi(uiCss);
        return true;
    }

    /**
     * CSS-like: get one ui item css
     *
     * @param uiItem x|y|w|h
     * @param dflt value, if uiItem is not found
     * @return css value of css attribute
     */
    @JavascriptInterface
    @JSFunction
    public String getUi(String uiItem, String dflt) {
        // dflt is handed to the parser in the css value slot, and both the no-view and the
        // unusable-parse cases return null, not dflt.
        if (inputView== null) {
            return null;
        }
        UiCssParserAndroid uiCss = new UiCssParserAndroid(uiItem, dflt);
        if (!uiCss.hasUsefulData()) {
          return null;
        }
        return inputView.getUi(uiCss);
    }

    /**
     * get width and height of inputView
     */
    @JavascriptInterface
    @JSFunction
    public int[] getUiDimensions() {
        // Returns the last measured width and height as a two-element array, {width, height};
        // Android reports zero for a view that has not been measured yet.
        if (inputView== null) {
            return null;
        }
        int [] dim = new int [2];
        dim[0] = inputView.getMeasuredWidth();
        dim[1] = inputView.getMeasuredHeight();
        return dim;
    }


    /**
     * set list filter
     * @param queryFilter Filter for the ListInputView.
     * @return true if ok
     */
    @JavascriptInterface
    @JSFunction
    public boolean setListItemFilter(JsQueryFilter queryFilter) {
        // Only list views accept a query filter; other views log a warning naming this bean and
        // return false.
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView listInputView = (ListInputView)inputView;
            listInputView.setQueryFilter(queryFilter);
            return true;
        }
        log.warn("queryFilter="+queryFilter+" not supported for "+ this.toString());
        return false;
    }


    /**
     * set text and text-type entered by user
     */
    @JavascriptInterface
    @JSFunction
    public boolean setFilterText(String filterText, String filterText_TypeId) {
        // Only list views take typed filter text; other views log a warning and return false.
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView listInputView = (ListInputView)inputView;
            listInputView.setFilterTextEnteredByUser(filterText, filterText_TypeId);
            return true;
        }
        log.warn("filterText="+filterText+" filterType="+filterText_TypeId+ " not supported for "+ this.toString());
        return false;
    }

    /**
     * replaces the available list items for an entry.
     *
     * @param newItems new list items
     */
    @JavascriptInterface
    @JSFunction
    public boolean setAvailableListItems(String[] newItems) {
        // Alias kept for scripts; returns whatever setListItems returns.
        return setListItems(newItems);
    }

    @JavascriptInterface
    @JSFunction
    public boolean setListItems(String[] newItems) {
        // Both list and autocomplete views accept replacement items; any other view returns false
        // and is left untouched.
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView inputViewList = (ListInputView)inputView;
            inputViewList.overrideListItems(newItems);
            return true;
        } else if (inputView != null && inputView instanceof AutoCompleteInputView) {
            AutoCompleteInputView inputViewList = (AutoCompleteInputView)inputView;
            inputViewList.overrideListItems(newItems);
            return true;

        }
        return false;
    }

    @JavascriptInterface
    @JSFunction
    public boolean setJsListItems(JsListItem [] newItems) {
        // Each script item is converted to a PoiListItem in the same order before the view type is
        // checked, then dispatched like setListItems.
        PoiListItem [] jjj = new PoiListItem[newItems.length];
        for (int i=0; i<newItems.length; i++) {
            jjj[i] = newItems[i].getPoiListItem();
        }
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView inputViewList = (ListInputView)inputView;
            inputViewList.overrideListItems(jjj);
            return true;
        } else if (inputView != null && inputView instanceof AutoCompleteInputView) {
            AutoCompleteInputView inputViewList = (AutoCompleteInputView)inputView;
            inputViewList.overrideListItems(jjj);
            return true;

        }
        return false;
    }

    /**
     * removes an item from the list if available
     *
     * @param key to remove
     */
    @JavascriptInterface
    @JSFunction
    public boolean removeListItem(String key) {
        // Returns the view's own answer, so false can mean either a non-list view or a key the
        // list did not contain.
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView inputViewList = (ListInputView)inputView;
            return inputViewList.removePoiListItem(key);
        }
        return false;
    }

    /**
     * adds an item to the list
     *
     * @param listItem to add
     */
    @JavascriptInterface
    @JSFunction
    public boolean addListItem(JsListItem listItem) {
        // Builds a fresh PoiListItem from key and label and copies icon, info, filter and foreign
        // key, so the list does not keep the script object.
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView inputViewList = (ListInputView)inputView;
            PoiListItem newListItem = new PoiListItem (listItem.getKey(), listItem.getLabel());
            newListItem.setIconUrl(listItem.getIconUrl());
            newListItem.setInfo(listItem.getInfo());
            newListItem.setFilter(listItem.getFilter());
            newListItem.setForeignKey(listItem.getForeignKey());
            return inputViewList.addPoiListItem(newListItem);
        }
        return false;
    }

    /**
     * take focus of input element
     */
    @JavascriptInterface
    @JSFunction
    public void takeInputFocus() {
        // With a view, focus is requested and text views also force the keyboard open; without a
        // view, a child poi shown in a table view asks the table to focus the cell for this value
        // holder.
        if (inputView != null) {
            inputView.requestFocus();
            if (inputView instanceof TextInputView) {
                TextInputView tiw = (TextInputView)inputView;
                tiw.forceShowKeyboard();
            }
        } else if (this.poiBean != null &&
                   this.poiBean.getPoiInPoiParentView() != null &&
                   this.poiBean.getPoiInPoiParentView() instanceof PoiInPoiTableInputView) 
        {
            PoiInPoiTableInputView poiInPoiTableInputView = (PoiInPoiTableInputView)this.poiBean.getPoiInPoiParentView();
            poiInPoiTableInputView.focusInput(valueHolder);
        }
    }

    @JavascriptInterface
    @JSFunction
    public boolean setSelection(int indexStart, int indexEnd) {
        // Only text views support a selection range; any other view returns false.
        if (inputView != null && inputView instanceof TextInputView) {
            TextInputView textInputView = (TextInputView)inputView;
            textInputView.setSelection(indexStart, indexEnd);
            return true;
        }
        return false;
    }

    // select List API

    /**
     * get selected list item from inputView if it is a selectList
     * @return PoiListItem selected or null
     */
    @JavascriptInterface
    @JSFunction
    public JsListItem getListItemSelected() {
        // Works for any list-like view; returns null when nothing is selected or the view is not
        // list-like.
        if (inputView != null && inputView instanceof I_ListInputView) {
            I_ListInputView listInputView = (I_ListInputView)inputView;
            PoiListItem poiListItemSelected = listInputView.getPoiListItemSelected();
            return toJsListItem(poiListItemSelected);
        }
         return null;
    }

    /**
     * Get the selected PoiListItem items from an input view
     *
     * @return list item list if they have > 0 items, otherwise empty array
     */
    @JavascriptInterface
    @JSFunction
    public JsListItem[] getListItemsSelected() {
        // Each selected item is wrapped in order; a view that is not list-like gives an empty
        // array, never null.
        if (inputView != null && inputView instanceof I_ListInputView) {
            I_ListInputView listInputView = (I_ListInputView)inputView;
            ArrayList<JsListItem> jsListitems = new ArrayList<JsListItem>();
            java.util.List<PoiListItem> poiListItems = listInputView.getPoiListItemsSelected();
            for (PoiListItem pli : poiListItems) {
                jsListitems.add(toJsListItem(pli));
            }
            return jsListitems.toArray(new JsListItem[jsListitems.size()]);
        }
        return new JsListItem[0];
    }

    /**
     * Maps a null item to null so callers can pass through an empty selection.
     */
    static private JsListItem toJsListItem(PoiListItem in)
    {
        return in == null ? null : new JsListItem(in);
    }

    /**
     * Get the current PoiListItem items from an input view
     *
     * @return list item list if they have > 0 items, otherwise empty array
     */
    @JavascriptInterface
    @JSFunction
    public JsListItem[] getListItems() {
        // Wraps the list items the view currently holds, which may differ from the configured ones
        // after an override or removal.
        if (inputView != null && inputView instanceof I_ListInputView) {
            I_ListInputView listInputView = (I_ListInputView)inputView;
            ArrayList<JsListItem> jsListitems = new ArrayList<JsListItem>();
            for (PoiListItem pli : listInputView.getCurrentListitems()) {
                jsListitems.add(toJsListItem(pli));
            }
            return jsListitems.toArray(new JsListItem[jsListitems.size()]);
        }
        return new JsListItem[0];
    }

    /**
     * display list items for interaction with user ( select or multi-select)
     */
    @JavascriptInterface
    @JSFunction
    public void showListItems() {
        // Opens the view's selection dialog; ignored for views that are not list-like.
        if (inputView != null && inputView instanceof I_ListInputView) {
            I_ListInputView listInputView = (I_ListInputView)inputView;
            listInputView.openSelectList();
        }
    }

    /**
     * sort list items
     */
    @JavascriptInterface
    @JSFunction
    public void sortListItems() {
        // Sorting applies only to list views; other views ignore the call.
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView inputViewList = (ListInputView)inputView;
            inputViewList.sortListItems();
        }
    }

    @JavascriptInterface
    @JSFunction
    public void setListsyncVisibleFilterEnabled(boolean enabled) {
        // Forwards the flag to list views only.
        if (inputView != null && inputView instanceof ListInputView) {
            ListInputView inputViewList = (ListInputView)inputView;
            inputViewList.setListsyncVisibleFilterEnabled(enabled);
        }
    }

    @JavascriptInterface
    @JSFunction
    public String getLabelConfigured() {
        // Always the label from the configuration, whereas getLabel returns the view's current
        // label, which setLabel may have changed.
        PoiAttribConfig poiAttribConfig = getPoiAttribConfig_();
        return poiAttribConfig.getLabel();
    }

    @JavascriptInterface
    @JSFunction
    public String getLabel() {
        // Without a view only the configured label exists.
        if (inputView == null) {
            return valueHolder.getPoiAttribConfig().getLabel();
        } else {
            return inputView.getLabel();
        }
    }

    @JavascriptInterface
    @JSFunction
    public boolean setLabel(String label) {
        // A label can be changed only on a live view; returns false otherwise.
        if (inputView != null) {
            inputView.setLabel(label);
            return true;
        }
        return false;
    }
    
    /**
     * Change the hint, which is displayed on the input field.
     *
     * @param hintNew
     */
    public void setInputHint(String hintNew)
    {
        // if there is a UI, change UI
        if (inputView != null) {
            // Carries no bridge annotations, unlike its neighbours; without a view the new hint is
            // dropped.
            inputView.setInputHint(hintNew);
        }
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiBean createPoiInPoiChild() {
        // Creates a child without initial values; see the one-argument form.
        return createPoiInPoiChild(null);
    }

    @JavascriptInterface
    @JSFunction
    public void createPoiInPoiChildAsync(NativeObject options,
            final Function jsCallbackFp, final Scriptable thisObj, final Object cbObject)
    {
        // Both the callback and a parent poi bean are required; either one missing raises a
        // JsException before any child is made.
        if (jsCallbackFp==null) {
            throw new JsException( new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "getPoiBeanByGuidAsync() Missing jsCallbackFp"));
        }
        if (poiBean == null) {
            throw new JsException( new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "getPoiBeanByGuidAsync() Parent poiBean not defined"));
        }
        // The child is created synchronously, and the callback below runs at once on the same
        // thread; the child may be null when this attribute cannot hold children.
        JsPoiBean childPoi = createPoiInPoiChild(null);
        // fall back to jsCallbackFp as this object
        Scriptable thisObj2 = (thisObj == null) ? jsCallbackFp : thisObj;

        Object[] args = new Object[2];

        Map<String, Object> p= new HashMap<>();
        // The event carries the new child and an empty parameter map; cbObject goes along as the
        // second argument.
        args[0] = JsEventBean.createCbEvent(poiBean.getAppBean(), childPoi, p, null);
        args[1] = cbObject;
        Context cx = Context.getCurrentContext();
        Scriptable parentScope = jsCallbackFp.getParentScope();
        jsCallbackFp.call(cx, parentScope, thisObj2, args);
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiBean createPoiInPoiChild(final NativeObject initNativeObj) {
        // Has two routes: without a view, the child is built directly in the parent's data; with a
        // poi-in-poi view, the view builds and shows it. When neither route applies the result is
        // null.
        InputViewBase inputView = this.inputView;
        if (inputView == null) {
            if (poiBean != null) {
                ValueHolderContainer parentValueHolderContainer = poiBean.getValueHolderContainer();
                // The attribute's config id doubles as the id of the child poi config, the same
                // lookup as in getChildPoiConfig.
                String poiConfigId = valueHolder.getPoiAttribConfig().getId();
                PoiConfig childPoiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiConfigId);
                GpsData gpsData = Helper.createGpsDataChild(poiBean.getPoiShard(), childPoiConfig, parentValueHolderContainer);
                if (initNativeObj != null) {
                    // An optional "guid" entry replaces the generated guid; the entry must be a
                    // string for the cast to succeed.
                    String guid = (String) initNativeObj.get("guid");
                    if (guid != null) {
                        gpsData.setGuid(guid);
                    }
                }
                // The child is marked as locally created under the parent's guid, then wrapped in
                // its own container and attached to the parent container.
                EnmeaState enmeaState = DBGpsData.createEnmeaStateLocalCreated(gpsData, parentValueHolderContainer.getGuid());
                ValueHolderContainer childVhc = new ValueHolderContainer(childPoiConfig, enmeaState, parentValueHolderContainer, true);
                parentValueHolderContainer.addPoiInPoiChild(childVhc, true);
                return new JsPoiBean(childVhc, null, null);
            }
        }
        if (inputView instanceof IPoiInPoiView) {
            IPoiInPoiView poiInPoiView = (IPoiInPoiView)inputView;
            ValueHolderContainer childVhc;
            if(initNativeObj != null) {
                // The view creates the child, with the script's guid when options were given and
                // null otherwise, and the child is then added to the view.
                childVhc = poiInPoiView.createNewPoiInPoiChild((String) initNativeObj.get("guid"));
            } else {
                childVhc = poiInPoiView.createNewPoiInPoiChild(null);
            }
            poiInPoiView.addPoiInPoiChild(childVhc, true);
            // Only table views pass their shard to the child bean; other poi-in-poi views give it
            // a null shard.
            PoiShard poiShard = (inputView instanceof PoiInPoiTableInputView) ? ((IPoiInPoiView)this.inputView).getPoiShard() : null;
            return new JsPoiBean(childVhc, poiShard, poiInPoiView);
        }
        return null;
    }

    /**
     * remove all PoiInPoiChildren
     */
    @JavascriptInterface
    @JSFunction
    public void removePoiInPoiChildren() {
        // Removes every child the view lists, one by one by guid; views that cannot hold children
        // are left alone.
        if (inputView != null && inputView instanceof IPoiInPoiView) {
            IPoiInPoiView poiInPoiView = (IPoiInPoiView)inputView;
            ValueHolderContainer[] children = poiInPoiView.getPoiInPoiChildrenInOrder();
            for (ValueHolderContainer child : children) {
                String childGuid = child.getGuid();
                poiInPoiView.removePoiInPoiChild(childGuid);
            }
        }
    }

    @JavascriptInterface
    @JSFunction
    public void removePoiInPoiChild(final String guid) {
        // Non-poi-in-poi views and beans without a view ignore the call.
        if (inputView == null || !(inputView instanceof IPoiInPoiView)) {
            return;
        }
        IPoiInPoiView poiInPoiView = (IPoiInPoiView)inputView;
        poiInPoiView.removePoiInPoiChild(guid);
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiConfigBean getChildPoiConfig() {
        // Always uses the holder's config, even when a view exists; returns null unless the
        // attribute is a poi-in-poi variant or no child config has that id.
        PoiAttribConfig poiAttribConfig = valueHolder.getPoiAttribConfig();
        if (poiAttribConfig == null || !poiAttribConfig.isPoiInPoiVariant()) {
            return null;
        }
        String childPoiConfigId = poiAttribConfig.getId();
        PoiConfig childPoiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(childPoiConfigId);
        return childPoiConfig == null ? null : new JsPoiConfigBean(childPoiConfig);
    }

    // refresh the ui of a PoiInPoi input view
    @JavascriptInterface
    @JSFunction
    public void refreshUi(String generatorFunction) {
        // Passes the generator function name through to poi-in-poi views; other views ignore it.
        InputViewBase inputView = this.inputView;
        if (inputView == null || !(inputView instanceof IPoiInPoiView)) {
            return;
        }
        IPoiInPoiView poiInPoiView = (IPoiInPoiView)inputView;
        poiInPoiView.refreshUi(generatorFunction);
    }

    // open the edit view of a PoiInPoi child
    @JavascriptInterface
    @JSFunction
    public void openPoiInPoiChild(JsPoiBean poi) {
        // Only the single-child poi-in-poi view can open an edit shard; the returned shard is
        // stored on the given child bean.
        InputViewBase inputView = this.inputView;
        if (inputView != null && inputView instanceof PoiInPoiInputView) {
            PoiInPoiInputView poiInPoiView = (PoiInPoiInputView)inputView;
            poi.poiShard = poiInPoiView.openPoiShardEditChild(poiInPoiView.getPoiConfigChild(), null, poi.getValueHolderContainer());
            return;
        }
    }

    /**
     * Get the bean for the current PoiInPoiChild data.
     *
     * @return JsPoiBean or null
     */
    @SuppressWarnings({"UnusedDeclaration", "DeprecatedIsStillUsed"})
    @JavascriptInterface
    @Deprecated
    @JSFunction
    public JsPoiBean getPoiInPoiBean() {
        // Kept for older scripts; returns the same bean as getCurrentChildPoiBean.
        return getCurrentChildPoiBean();
    }

    /**
     * Get the bean for the current PoiInPoiChild data.
     *
     * @return JsPoiBean or null
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean getCurrentChildPoiBean() {
        // Each access to a present child bean is logged with its poi config id; null is returned
        // silently.
        if (currentChildPoiBean != null) {
            log.info("Access currentChildPoiBean("+currentChildPoiBean.getPoiConfigId()+")");
        }
        return currentChildPoiBean;
    }

    /**
     * Set the poi blips editable
     *
     * @param enable
     */
    @JavascriptInterface
    @JSFunction
    public void setCanAddPoints(boolean enable) {
        // This and the following setters toggle single editing options, and apply only to vector
        // overlay views.
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.setCanAddPoints(enable);
        }
    }
    
    /**
     * Set the lines editable
     *
     * @param enable
     */
    @JavascriptInterface
    @JSFunction
    public void setCanAddLines(boolean enable) {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.setCanAddLines(enable);
        }
    }
    
    /**
     * Set the polygons editable
     *
     * @param enable
     */
    @JavascriptInterface
    @JSFunction
    public void setCanAddPolygons(boolean enable) {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.setCanAddPolygons(enable);
        }
    }
    
    /**
     * Set the add points, lines or polygons mode which uses the gps
     *
     * @param enable
     */
    @JavascriptInterface
    @JSFunction
    public void setCanAddGeometriesViaGps(boolean enable) {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.setCanAddGeometriesViaGps(enable);
        }
    }
    
    /**
     * Set blips, lines and polygons generally editable
     *
     * @param enable
     */
    @JavascriptInterface
    @JSFunction
    public void setCanEditGeometriesButton(boolean enable) {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.setCanEditGeometries(enable);
        }
    }
    
    @JavascriptInterface
    @JSFunction
    public void setMapFollowLocation(boolean enable) {
    	// Turns the map's follow-my-location mode on or off for vector overlay views.
    	if(inputView != null && inputView instanceof VectorOverlayInputView) {
    		VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
    		geoView.setFollowMyself(enable);
    	}
    }
    
    /**
     * Set editable buttons for the poi edit icon overlay
     *
     * @param editGeometries
     * @param addPoints
     * @param addLines
     * @param addPolygons
     * @param addGeometriesViaGps
     */
    @JavascriptInterface
    @JSFunction
    public void setPoiIconOverlayButtons(boolean editGeometries, boolean addPoints, boolean addLines, boolean addPolygons, boolean addGeometriesViaGps) {
        // Sets all five editing switches in one call, in this order, on vector overlay views only.
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.setCanEditGeometries(editGeometries);
            geoView.setCanAddPoints(addPoints);
            geoView.setCanAddLines(addLines);
            geoView.setCanAddPolygons(addPolygons);
            geoView.setCanAddGeometriesViaGps(addGeometriesViaGps);
        }
    }
    
    /**
     * Set all editable buttons for the poi edit icon overlay to true or false
     *
     * @param enable
     */
    @JavascriptInterface
    @JSFunction
    public void setAllPoiIconOverlayButtons(boolean enable) {
        // Convenience form passing the same flag for all five switches.
        if (enable) {
            this.setPoiIconOverlayButtons(true, true, true, true, true);
        } else {
            this.setPoiIconOverlayButtons(false, false, false, false, false);
        }
    }
    
    /**
     * Set a modified style for a vector layer
     *
     * @param legendName style for the layer
     */
    @JavascriptInterface
    @JSFunction
    public void setMapStyleScript(String legendName) {
        // Without a view there is no layer to style, so the call returns quietly.
        if (inputView == null) {
            return;
        }
        PoiAttribConfig poiAttribConfig = inputView.getPoiAttribConfig();
        // get poiuniqueid to know, which layers to affect
        String poiUniqueId = poiAttribConfig.getPoiConfig().getPoiUniqueId();
        // The layers are addressed by the poi's unique id plus the attribute's complete id, and
        // the style is applied through the vector overlay manager of the application's current
        // activity.
        String layerId = poiAttribConfig.getIdComplete();
        FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
        fennetroActivity.getVectorOverlayManager().setStyleForLayer(poiUniqueId, layerId, legendName);
    }
    
    /**
     * Returns a class used to edit geometries of a VectorOverlayInputView in Javascript
     * @return the JsGeometryEditor instance
     */
    @JavascriptInterface
    @JSFunction
    public JsGeometryEditor getGeometryEditor() {
        // Returns null without a view; the first call builds the editor for this view and stores
        // it, so scripts share one editor per bean.
        if (inputView == null) {
            return null;
        }
        if (geometryEditor == null) {
            geometryEditor = new JsGeometryEditor((VectorOverlayInputView)inputView);
        }

        return geometryEditor;
    }

    /**
     * Returns a class used to edit geometries of a VectorOverlayInputView in Javascript.
     * A preloaded string can be passed as xml or json.
     * @return the JsGeometryEditor instance
     */
    @JavascriptInterface
    @JSFunction
    public JsGeometryEditor getGeometryEditor(String preloadedGeometries) {
        JsGeometryEditor geom = getGeometryEditor();
        // Only XML or JSON input replaces the editor's contents, clearing first; any other string
        // leaves the existing geometries as they are.
        if (FennetroConstants.isXml(preloadedGeometries) || FennetroConstants.isJson(preloadedGeometries)) {
            geom.clearAll();
            geom.createGeometries(preloadedGeometries);
        }
        return geom;
    }
    
    /**
     * Start gps auto tracking
     */
    public void startGpsAutoTracking() {
        // The tracking methods below carry no bridge annotations and act only on vector overlay
        // views.
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.startGpsAutoTracking();
        }
    }
    
    /**
     * Cancel auto tracking
     */
    public void cancelGpsAutoTracking() {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.cancelGpsAutoTracking();
        }
    }
    
    /**
     * Stop auto tracking and build the line
     */
    public void finalizeGpsAutoTrackingLine() {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.finalizeGpsAutoTrackingLine();
        }
    }
    
    /**
     * Stop auto tracking and build the polygon 
     */
    public void finalizeGpsAutoTrackingPolygon() {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.finalizeGpsAutoTrackingPolygon();
        }
    }

    @JavascriptInterface
    @JSFunction
    public void showTileLayer(String layerName, boolean visible) {
        // Raster layers are shown or hidden by name alone, with null passed for the second
        // argument.
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            geoView.showRasterLayer(layerName, null, visible);
        }
    }

    /**
     * Show vector layer on the map.
     *
     * @param layerName  name of layer
     * @param visible true, layer is shown; false, layer removed
     * @param opacity (0 - 1)
     * @deprecated new {@link #showVectorLayer(String, boolean, float, boolean)} with the snappable parameter should be used
     */
    @SuppressWarnings({"UnusedDeclaration", "DeprecatedIsStillUsed"})
    @Deprecated
    @JavascriptInterface
    @JSFunction
    public void showVectorLayer(String layerName, boolean visible, final float opacity) {
        // Delegates with snappable set to true.
        showVectorLayer(layerName, visible, opacity, true);
    }

    /**
     * Show vector layer on the map.
     *
     * @param layerName  name of layer
     * @param visible true, layer is shown; false, layer removed
     * @param opacity (0 - 1)
     * @param snappable whether layer is snappable
     * @deprecated use {@link #showPoiIconLayer} or {@link #showGeometryLayer}
     */
    @SuppressWarnings({"UnusedDeclaration", "DeprecatedIsStillUsed"})
    @Deprecated
    @JavascriptInterface
    @JSFunction
    public void showVectorLayer(String layerName, boolean visible, final float opacity, final boolean snappable) {
        if (inputView != null && inputView instanceof VectorOverlayInputView) {
            VectorOverlayInputView geoView = (VectorOverlayInputView) inputView;
            // The layer name serves as both id and display name, and "//" in it selects geometry
            // over poi icon layers, e.g. ("a//b", true, 0.5f, true) calls
            // showGeometryLayer("a//b", "a//b", {opacity 0.5, snappable true}).
            if(visible){
                //backwards compatibility
                Map<Object, Object> options = new HashMap<Object, Object>() {{
                    put("opacity", opacity);
                    put("snappable", snappable);
                }};
                if (layerName.contains("//")) {
                    showGeometryLayer(layerName, layerName, options);
                } else {
                    showPoiIconLayer(layerName, layerName, options);
                }
            } else {
                if (layerName.contains("//")) {
                    hideGeometryLayer(layerName);
                } else {
                    hidePoiIconLayer(layerName);
                }

            }
        }
    }

    /**
     * Show layer on the map (POI icons).
     *
     * @param layerId unique id for layer
     * @param layerName visible name for this layer
     * @param options options for this layer
     */
    @JavascriptInterface
    @JSFunction
    public void showPoiIconLayer(String layerId, String layerName, Map options) {
        // Non-overlay views, and beans with a null view, ignore the call.
        if (inputView instanceof VectorOverlayInputView) {
            ((VectorOverlayInputView) inputView).showPoiIconLayer(layerId, layerName, options);
        }
    }

    /**
     * Hide layer on the map (POI icons).
     * @param layerId unique id for layer
     */
    @JavascriptInterface
    @JSFunction
    public void hidePoiIconLayer(String layerId) {
        // Poi icon and geometry layers are both removed through the same hideOverlay call.
        if (inputView instanceof VectorOverlayInputView) {
            ((VectorOverlayInputView) inputView).hideOverlay(layerId);
        }
    }

    /**
     * Show layer on the map (geometries).
     * @param layerId unique id for layer
     * @param layerName visible name for this layer
     * @param options options for this layer
     */
    @JavascriptInterface
    @JSFunction
    public void showGeometryLayer(String layerId, String layerName, Map options) {
        ((VectorOverlayInputView) inputView).showGeometryLayer(layerId, layerName, options);
    }

    /**
     * Hide layer on the map (geometries).
     * @param layerId unique id for layer
     */
    @JavascriptInterface
    @JSFunction
    public void hideGeometryLayer(String layerId) {
        // Same removal call as hidePoiIconLayer.
        if (inputView instanceof VectorOverlayInputView) {
            ((VectorOverlayInputView) inputView).hideOverlay(layerId);
        }
    }
    
    @JavascriptInterface
    @JSFunction
    public int getPoiConfigRow() {
    	// Reads the configured row from the holder's config, independent of any view.
    	PoiAttribConfig poiAC = valueHolder.getPoiAttribConfig();
    	return poiAC.getRow();
    }

    /**
     * @return  PoiAttribConfigBean containing all configured values
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiAttribConfigBean getPoiAttribConfig(){
        // Wraps the holder's config, or returns null when the holder has none.
        PoiAttribConfig poiAC = valueHolder.getPoiAttribConfig();
        if( poiAC!=null) {
            return new JsPoiAttribConfigBean(poiAC);
        } else {
            return null;
        }
    }


    /**
     * Queries the current photo to detect if log(s) can be found, using the LogDetectionActivity.
     */
    @JavascriptInterface
    @JSFunction
    public void detectLogsInPhoto(final org.mozilla.javascript.Function jsCallbackFp, final Scriptable thisObj, final Object cbObject) {
        // Requires a photo view that already holds a photo; otherwise it logs an error and returns
        // without calling the script.
        if (!(inputView instanceof PhotoInputView)) {
            log.error("Not a photo input view");
            return;
        }
        if (!inputView.hasValue()) {
            log.error("No photo taken");
            return;
        }
        // Uses one fixed file in the cache directory, so each run overwrites the previous
        // detection image.
        final File imgFile = new File(FennetroApplication.instance().getCacheDir(), "logdetection.jpg");
        // rotate image physically and save it for the log detection
        final PhotoInputView photoView  = (PhotoInputView)inputView;
        // The photo is rotated and written to that file before the detection screen starts, so the
        // activity reads the saved image.
        photoView.rotateAsDesiredAndSave(imgFile.getAbsolutePath());

        // set up an activity to detect logs
        FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
        // A fresh request id ties the activity result to this callback, which is registered before
        // the activity starts so the result can be routed to it.
        final int reqCode = FennetroApplication.getNextActivityRequestId();
        FennetroApplication.instance().getFennetroActivity().registerActivityResultCallback(reqCode, new I_ActivityResultCallback() {
            @Override
            public void resultOk(int requestCode, Intent data) {
                // On success the log count and six convex-hull and surrounding-polygon measures
                // are read from the result extras.
                int numLogsFound = data.getExtras().getInt(LogDetectionActivity.INTENT_EXTRA_NUM_LOGS);
                log.info("Received logs from log detection activity: " + numLogsFound);
                double convexHullArea, heightConvexHull, widthConvexHull, heightSurrPoly, widthSurrPoly, areaSurrPoly;
                convexHullArea = data.getExtras().getDouble(LogDetectionActivity.INTENT_EXTRA_AREA_CONVEX_HULL);
                widthConvexHull = data.getExtras().getDouble(LogDetectionActivity.INTENT_EXTRA_DIM_X_CONVEX_HULL);
                heightConvexHull = data.getExtras().getDouble(LogDetectionActivity.INTENT_EXTRA_DIM_Y_CONVEX_HULL);
                widthSurrPoly = data.getExtras().getDouble(LogDetectionActivity.INTENT_EXTRA_DIM_X_SURR_POLYGON);
                heightSurrPoly = data.getExtras().getDouble(LogDetectionActivity.INTENT_EXTRA_DIM_Y_SURR_POLYGON);
                areaSurrPoly = data.getExtras().getDouble(LogDetectionActivity.INTENT_EXTRA_AREA_SURR_POLYGON);

                // set the log detection image file as the new photo
                photoView.setPhoto(imgFile, true);

                if (jsCallbackFp != null) {
                    Scriptable thisObj2 = (thisObj == null) ? jsCallbackFp : thisObj;
                    Object[] args = new Object[2];
                    // The script receives one object holding logCount and the six measures,
                    // followed by cbObject.
                    NativeObject no = new NativeObject();
                    args[0] = no;
                    no.put("logCount", no, numLogsFound);
                    no.put("areaConvHull", no, convexHullArea);
                    no.put("widthConvHull", no, widthConvexHull);
                    no.put("heightConvHull", no, heightConvexHull);
                    no.put("areaSurrPoly", no, areaSurrPoly);
                    no.put("widthSurrPoly", no, widthSurrPoly);
                    no.put("heightSurrPoly", no, heightSurrPoly);
                    args[1] = cbObject;
                    Context cx = Context.getCurrentContext();
                    Scriptable parentScope = jsCallbackFp.getParentScope();
                    jsCallbackFp.call(cx, parentScope, thisObj2, args);
                }
            }

            @Override
            public void resultCancel(int requestCode, Intent data) {
                // A cancel only logs; the script callback is never invoked and the photo is left
                // unchanged.
                log.info("Log detection canceled");
            }
        });

        // The image path travels in the intent, and the result returns under reqCode to the
        // callback registered above.
        Intent intent = new Intent(activity, LogDetectionActivity.class);
        intent.putExtra(LogDetectionActivity.INTENT_EXTRA_IMAGE_FILE, imgFile.getAbsolutePath());
        activity.startActivityForResult(intent, reqCode);
    }

    @JavascriptInterface
    @JSFunction
    public void setCallback(String eventName, org.mozilla.javascript.Function jsCallback) {
        if (inputView != null) {
            // The event name must match a JsEventType constant exactly, or valueOf throws
            // IllegalArgumentException; without a view the call is ignored.
            JsEventType eventType = JsEventType.valueOf(eventName);
            inputView.getJsWrapper().addFunction(eventType, jsCallback);
        }
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String getJsName() {
        // This bean's name for scripts, taken from the shared bean name enum.
        return JsBeanNameEnum.attribBean.toString();
    }

    @Override
    public String toString() {
        // Describes the bean by its view, or else by its holder; the list methods use this text in
        // their warnings.
        if (inputView != null) {
            return inputView.toString();
        }

        if (valueHolder != null) {
            return valueHolder.toString();
        }

        return "JsAttribBean invalid";
    }

    @Override
    public boolean equals(Object obj) {
        // Two beans are equal when they share the same value holder instance, whatever their views
        // or subclass; any other object is compared by the inherited equals.
        if (obj instanceof JsAttribBean) {
            return ((JsAttribBean)obj).valueHolder == valueHolder;
        } else {
            return super.equals(obj);
        }
    }
}
