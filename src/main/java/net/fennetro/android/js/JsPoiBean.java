package net.fennetro.android.js;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.PoiSender;
import net.fennetro.android.ui.inputview.IPoiInPoiView;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.PoiInPoiTableInputView;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiListItem;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingSibInfo;
import net.fennetro.gisstyle.GisStyleErrorCollector;
import net.fennetro.gisstyle.GisStyleErrorCollectorReceiver;
import net.fennetro.gisstyle.GisStyleErrorItem;
import net.fennetro.gisstyle.GisStyleRule;
import net.fennetro.js.ExposeToJsSandbox;
import net.fennetro.js.JsBean;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataKeys;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POI root object
 */
public final class JsPoiBean extends JsBean {

    private static final Logger log = LoggerFactory.getLogger("JsPoiBean");

    private final ValueHolderContainer valueHolderContainer;
    PoiShard poiShard;

    private IPoiInPoiView poiInPoiParentView;

    /**
     * The container is required. The shard and parent view may be null, and then all UI actions of
     * this bean do nothing.
     */
    public JsPoiBean(ValueHolderContainer valueHolderContainer, PoiShard poiShard, IPoiInPoiView poiInPoiParentView) {
        super();
        if (valueHolderContainer == null) {
            throw new IllegalArgumentException("Missing ValueHolderContainer");
        }
        this.valueHolderContainer = valueHolderContainer;
        this.poiShard = poiShard;
        this.poiInPoiParentView = poiInPoiParentView;
    }

    /**
     * Beans built this way have no shard and no parent view. UI methods do nothing, and saving
     * goes straight to the container.
     */
    public JsPoiBean(ValueHolderContainer valueHolderContainer) {
        super();
        if (valueHolderContainer == null) {
            throw new IllegalArgumentException("Missing ValueHolderContainer");
        }
        this.valueHolderContainer = valueHolderContainer;
        this.poiShard = null;
    }

    /**
     * Stores the given user-object with a user-defined name in this poibean.
     *
     * @param name the name to store the object with
     * @param o the object
     * @return the result of storing the object; false if name is null or empty
     */
    @JavascriptInterface
    @JSFunction
    public boolean setUserObject(String name, Object o) {
        // Null or empty names are rejected before the container sees them.
        if (name == null || name.length() == 0) {
            return false;
        }
        return valueHolderContainer.setUserObject(name, o);
    }

    /**
     * Fetches the user.object with the given name.
     * @param name the user-defined name the object has to be fetched for.
     * @param defaultVal the default value to return, if there is no matching object found
     * @return the found object, or the defaultValue, if there is no object found with the given 'name'
     */
    @JavascriptInterface
    @JSFunction
    public Object getUserObject(String name, Object defaultVal) {
        return valueHolderContainer.getUserObject(name, defaultVal);
    }

    /**
     * Removes the user.object with the given name
     * @param name the user-defined name the object has to be removed for.
     * @return true, if an object has been deleted. false, if there was
     * no object deleted
     */
    @JavascriptInterface
    @JSFunction
    public boolean removeUserObject(String name) {
        // true only when the container returned a removed object for this name.
        if (name == null || name.length() == 0) {
            return false;
        }
        return valueHolderContainer.removeUserObject(name) != null;
    }

    ValueHolderContainer getValueHolderContainer() {
        return valueHolderContainer;
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiId() {
        return getPoiConfigId();
    }

    public IPoiInPoiView getPoiInPoiParentView() {
        return poiInPoiParentView;
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiConfigId() {
        if (valueHolderContainer != null)
            return valueHolderContainer.getPoiUniqueId();
        if (poiShard != null)
            return poiShard.getPoiConfig().getPoiUniqueId();
        return "";
    }

    @JavascriptInterface
    @JSFunction
    public JsPoiConfigBean getPoiConfigBean() {
        if (getAppBean() != null) {
            return getAppBean().getPoiConfig(getPoiConfigId());
        }
        return null;
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiNamespace() {
        if (valueHolderContainer != null)
            return valueHolderContainer.getPoiConfig().getNamespaceStr();
        if (poiShard != null)
            return poiShard.getPoiConfig().getNamespaceStr();
        return "";
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiContainerId() {
        if (valueHolderContainer != null)
            return valueHolderContainer.getPoiConfig().getContainerId();
        if (poiShard != null)
            return poiShard.getPoiConfig().getContainerId();
        return "";
    }

    /**
     * Returns the menu label of the underlying POI
     * @return the menu label
     */
    @JavascriptInterface
    @JSFunction
    public String getMenuLabel() {
        return valueHolderContainer.getPoiConfig().getLabelMenue();
    }

    @JavascriptInterface
    @JSFunction
    public String getContainerTitle() {
        return valueHolderContainer.getPoiConfig().getContainerTitle();
    }

    @JavascriptInterface
    @JSFunction
    public String getInstanceLabel() {
        return TaskMenuReplaceVariable.getFormattedLabel(PoiConfigManagerDB.getInstance().getPoiConfig(valueHolderContainer.getPoiUniqueId()), valueHolderContainer.getGpsData(true, true), false);
    }

    /**
     * @return GUID
     */
    @JavascriptInterface
    @JSFunction
    public String getGuid() {
        return valueHolderContainer.getEnmeaState(false).getGpsDataGuid();
    }


    /**
     * @return the POI latitude or -999
     */
    @JavascriptInterface
    @JSFunction
    public double getLatitude() {
        // -999 lies outside every valid latitude, so it cannot be mistaken for a real position.
        GpsData gpsData = getGpsData(true);
        if (gpsData != null && gpsData.hasLatLon()) {
            return gpsData.getLatitudeDecimal();
        }
        return -999;
    }

    /**
     * @return the POI longitude or -999
     */
    @JavascriptInterface
    @JSFunction
    public double getLongitude() {
        // -999 lies outside every valid longitude, so it cannot be mistaken for a real position.
        GpsData gpsData = getGpsData(true);
        if (gpsData != null && gpsData.hasLatLon()) {
            return gpsData.getLongitudeDecimal();
        }
        return -999;
    }

    @JavascriptInterface
    @JSFunction
    public boolean hasLocation() {
        GpsData gpsData = getGpsData(true);
        return (gpsData != null && gpsData.hasLatLon());
    }

    /**
     * Returns the parent of this Poi.
     *
     * @return parent or null
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean getParent() {
        if (valueHolderContainer == null) {
            return null;
        }
        ValueHolderContainer parent = valueHolderContainer.getPoiInPoiParent();
        if (parent == null) {
            return null;
        }
        // The parent bean gets the shard of the view this poi sits in, when there is one, so it
        // resolves its own input views in the correct shard.
        PoiShard shard = poiShard;
        if (poiInPoiParentView != null) {
            shard = poiInPoiParentView.getPoiShard();
        }
        IPoiInPoiView parentView = null;
        if (shard != null) {
            parentView = shard.findPoiInPoiViewContaining(parent);
        }
        return new JsPoiBean(parent, shard, parentView);
    }

    @JavascriptInterface
    @Deprecated
    @JSFunction
    public void changeParent(JsPoiBean newParent) {
        if (newParent == null) {
            return;
        }
        // Newparent already mother poi??
        if (valueHolderContainer.getPoiInPoiParent() != null && newParent.valueHolderContainer.getGuid().equals(valueHolderContainer.getPoiInPoiParent().getGuid())) {
            return;  // No Parent change!!
        }
        ValueHolderContainer oldParent = valueHolderContainer.getPoiInPoiParent();

        // Without a shard, the containers are relinked directly. The child is always removed from
        // its old parent before it is added to the new one.
        if (poiShard == null) {
            // no poiShard available: change the containers directly
            if (oldParent != null) {
                oldParent.removePoiInPoiChild(valueHolderContainer);
            }
            newParent.valueHolderContainer.addPoiInPoiChild(valueHolderContainer, true);
            return;
        }
        // The view holding this poi is searched in this shard first, then in the parent shard.
        // Removing through the view keeps the displayed table in step with the containers.
        IPoiInPoiView ancestorView = poiShard.findPoiInPoiViewContaining(valueHolderContainer);
        if (ancestorView == null) {
            ancestorView = poiShard.getParentPoiShard().findPoiInPoiViewContaining(valueHolderContainer);
        }
        if (ancestorView != null) {
            ancestorView.removePoiInPoiChild(valueHolderContainer);
        } else {
            if (oldParent != null) {
                oldParent.removePoiInPoiChild(valueHolderContainer);
            }
        }
        newParent.valueHolderContainer.addPoiInPoiChild(valueHolderContainer, true);
    }

    /**
     * Saves and sends this poi and closes the poi shard.
     */
    @JavascriptInterface
    @JSFunction
    public void closePoiShard() {
        if (poiShard != null) {
            // Passing true closes the shard after saving and sending.
            poiShard.savePoiAndSend(poiShard.isNewCreated(), true);
        }
    }

    /**
     * Saves and sends this poi, keeping the poi shard open.
     */
    @JavascriptInterface
    @JSFunction
    public void saveAndSendPoiShard() {
        if (poiShard != null) {
            // Passing false keeps the shard open after saving and sending.
            poiShard.savePoiAndSend(poiShard.isNewCreated(), false);
        }
    }

    /**
     * Writes the poi to the database and sends it asynchronously.
     */
    @JavascriptInterface
    @JSFunction
    public void sendPoi() {
        // The poi is written with sync flag NEW before the asynchronous send. The flag passed to
        // the sender is true when the poi is not newly created.
        valueHolderContainer.getEnmeaState(true).writeToDb(2, SyncFlagEnum.NEW);
        PoiSender poiSender = FennetroApplication.instance().service(true).getPoiSender();
        poiSender.sendPoiAsync(valueHolderContainer, !valueHolderContainer.getIsNewCreated(), false, false);
    }

    public boolean isOpen() {
        if (poiShard == null) {
            return false;
        }
        // A shard counts as open while its shard manager still lists it.
        return Arrays.asList(poiShard.getShardManager().getShardArr()).contains(poiShard);
    }

    /**
     * Retrieves all children of type poiDefId. If poiDefId is <code>null</code>, an empty string ("") or "*",
     * all children are returned.
     * @param poiDefId poiDefId to filter or <code>null</code>, the empty string or "*" to retrieve any child POI.
     * @return All children as a Java Array
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean[] getChildren(String poiDefId) {
        IPoiInPoiView inputView = null;
        if (valueHolderContainer == null) {
            return new JsPoiBean[0];
        }
        ValueHolderContainer[] childArr = null;

        // A specific poiDefId first uses the order of that input view in the shard. Without such a
        // view, it falls back to the container's children sorted by config. null, "" and "*"
        // always use the container.
        if (poiDefId != null && poiDefId.length() != 0 && !poiDefId.equals("*")) {
            if (poiShard != null) {
                InputViewBase in = poiShard.lookupInputView(poiDefId, true);
                if (in != null && in instanceof IPoiInPoiView) {
                    inputView = (IPoiInPoiView) in;
                    childArr = inputView.getPoiInPoiChildrenInOrder();
                }
            }
            if (childArr == null) {
                childArr = valueHolderContainer.getPoiInPoiChildArrSortedByPoiConfig(poiDefId);
            }
        } else {
            childArr = valueHolderContainer.getPoiInPoiChildArrSortedByPoiConfig();
        }
        int len = 0;
        JsPoiBean[] jsArr = new JsPoiBean[childArr.length];
        for (ValueHolderContainer child : childArr) {
            // Every child bean gets a view. It is either the view found for poiDefId or, when all
            // children are listed, the view in the shard that holds that child.
            IPoiInPoiView childView = inputView;
            if (childView == null && poiShard != null) {
                childView = poiShard.findPoiInPoiViewContaining(child);
            }
            jsArr[len++] = new JsPoiBean(child, poiShard, childView);
        }
        return jsArr;
    }

    /**
     * Retrieves the count of children of type poiDefId.
     * @param poiDefId poiDefId to filter by or <code>null</code> to retrieve all children.
     * @return the count or "0", if there are no children of the type <code>poiDefId</code> or none at all.
     */
    @JavascriptInterface
    @JSFunction
    public int getChildCount(String poiDefId) {
        return valueHolderContainer.getPoiInPoiChildCount(poiDefId);
    }

    /**
     *
     * Retrieves the Child of type poiDefId on position index.
     * @param poiDefId The poiDefId to filter or <code>null</code> to retrieve all children.
     * @param index the 0-based index of the POI/poiDefId.
     * @return the Child JsPoiBean at position index or <code>null</code>, if index < 0, or index >= count of
     *         children of type poiDefId.
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean getChildAt(String poiDefId, int index) {
        if (valueHolderContainer == null) {
            return null;
        }
        ValueHolderContainer child = null;

        // Anything thrown by the view lookup is only printed, and the container fallback below is
        // tried.
        try {
            InputViewBase in = null;
            if (poiShard != null) {
                in = poiShard.lookupInputView(poiDefId, true);
                if (in != null && in instanceof IPoiInPoiView) {
                    IPoiInPoiView inputView = (IPoiInPoiView) in;
                    child = inputView.getPoiInPoiChildAt(index);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // An index outside the sorted array throws inside the try. The exception is caught and
        // printed, child stays null, and null is returned.
        if (child == null) {
            try {
                ValueHolderContainer[] childArr = valueHolderContainer.getPoiInPoiChildArrSortedByPoiConfig(poiDefId);
                child = childArr[index];
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (child == null) {
            return null;
        }
        return new JsPoiBean(child, poiShard, poiShard != null ? poiShard.findPoiInPoiViewContaining(child) : null);
    }

    /**
     * Sets a raw value as trailing info of the GPS data.
     *
     * @param attribName the attribute-name to set the value for.
     * @param rawValue the raw value; null is stored as "".
     * @return true, if the raw value could be stored for attribName
     */
    @JavascriptInterface
    @JSFunction
    public boolean setRawValue(String attribName, Object rawValue) {
        // The raw value is written as GPS trailing info under attribName, bypassing attribute
        // beans and input views. A null value is stored as "".
        if (attribName == null || attribName.length() == 0) {
            return false;
        }
        // Uses the GPS data without loading from the database, unlike the getters.
        GpsData gpsData = getGpsData(false);
        if (gpsData == null) {
            return false;
        }
        String s = "";
        if (rawValue != null) {
            if (rawValue instanceof String) {
                s = (String) rawValue;
            } else {
                s = rawValue.toString();
            }
        }
        gpsData.addTrailingInfo(attribName, s);
        return true;
    }

    /**
     * Set location to given coordinates.
     * Location will also be set in the poi shard, if it shows this poi.
     * @param latitude
     * @param longitude
     */
    @JavascriptInterface
    @JSFunction
    public void setPoiLocation(double latitude, double longitude) {
        // NaN or infinite coordinates are logged and ignored. The range is not checked here.
        if (Double.isNaN(latitude) || Double.isNaN(longitude) ||
                Double.isInfinite(latitude) || Double.isInfinite(longitude)) {
            log.error("setPoiLocation: invalid coordinates: " + latitude + "/" + longitude);
            return;
        }
        GpsData gpsData = valueHolderContainer.getGpsData(false);
        GnssInfo gnssInfo = gpsData.getGnssInfoMain(true);
        gnssInfo.setLat(latitude);
        gnssInfo.setLon(longitude);
        // The shard is updated only when it shows this container, so a child poi never moves the
        // shard's own location.
        if (poiShard != null && poiShard.getValueHolderContainer() == valueHolderContainer) {
            poiShard.setPoiLocation(latitude, longitude);
        }
    }

    @JavascriptInterface
    @JSFunction
    public JsGnssInfo getPoiLocation() {
        GpsData gpsData = valueHolderContainer.getGpsData(true);
        GnssInfo gnssInfo = gpsData.getGnssInfoMain(true);
        return new JsGnssInfo(GnssDeviceRole.loc, gnssInfo);
    }

    /**
     * Set location to the given GnssInfo
     * Location will also be set in the poi shard, if it shows this poi.
     *
     * @param jsGnssInfo
     */
    @JavascriptInterface
    @JSFunction
    public void setPoiLocation(JsGnssInfo jsGnssInfo) {
        GpsData gpsData = valueHolderContainer.getGpsData(true);
        gpsData.putGnssInfo(GnssDeviceRole.loc, jsGnssInfo.getGnssInfo());
        // The shard is updated only when its root container is this one.
        if (poiShard != null && poiShard.getValueHolderContainer() == valueHolderContainer) {
            poiShard.setPoiLocation(jsGnssInfo.getGnssInfo());
        }
    }

    /**
     * setValue with parameter options=null
     *
     * @param attribName The attribute name of an attribute of the POI
     * @param value the value to set to
     */
    @JavascriptInterface
    @JSFunction
    public void setValue(String attribName, Object value) {
        setValue(attribName, value, null);
    }

    /**
     * Set value for attribName to value, if the attribute attribName is found in this poi.<br>
     * Cannot create attributes not existing in the poi.
     *
     * @param attribName The attribute name (poicfg.id) of an attribute of the POI
     * @param value the value to set the attribute to. If value == null, "" is set.
     * @param options additional options passed to the attribute
     *
     * @see JsAttribBean#setValue(String)
     */
    @JavascriptInterface
    @JSFunction
    public void setValue(String attribName, Object value, NativeObject options) {
        // Only existing attributes can be set. An unknown name is logged and ignored.
        JsAttribBean jsAttribBean = getAttribBean(attribName);
        if (jsAttribBean == null) {
            log.warn("attribId=" + attribName + " not found, value=" + value + " not set");
            return;
        }
        String stringValue;
        // null becomes "", and any other object becomes its toString() text before it reaches the
        // attribute.
        if (value == null) {
            stringValue = "";
        } else {
            if (value instanceof String) {
                stringValue = (String) value;
            } else {
                stringValue = value.toString();
            }
        }
        jsAttribBean.setValue(stringValue, options);
    }

    @JavascriptInterface
    @JSFunction
    public GeocodingInfo getGeocodingInfo(String key) {
        GpsData gpsData = getGpsData(true);
        if (gpsData == null) {
            return null;
        }
        return gpsData.getGeocodingInfo(key);
    }

    @JavascriptInterface
    @Deprecated
    @JSFunction
    public GeocodingSibInfo getGeocodingSibInfo() {
        GpsData gpsData = getGpsData(true);
        if (gpsData == null) {
            return null;
        }
        return (GeocodingSibInfo) gpsData.getGeocodingInfo(GpsDataKeys.KEY_SIBDETAILS);
    }

    @JavascriptInterface
    @Deprecated
    @JSFunction
    public GeocodingSibInfo getGeocodingSib2Info() {
        GpsData gpsData = getGpsData(true);
        if (gpsData == null) {
            return null;
        }
        return (GeocodingSibInfo) gpsData.getGeocodingInfo("sibDetails2");
    }

    /**
     * @see getAttribBean
     * @param attribName poicfg.id
     * @param defaultValue
     * @return A string value or defaultValue if there is no attribute attribName or no value set for
     *         that attribute in this ValueHolderContainer
     */
    @JavascriptInterface
    @JSFunction
    public String getString(String attribName, String defaultValue) {
        // Reserved keys such as "guid" or "gts" are answered from the GPS data first. An attribute
        // with the same name is never reached here.
        String ret = getInternalDefaults(attribName);
        if (ret != null) {
            return ret;
        }

        // Without an attribute of this name, the value is looked up in the GPS info by key, with
        // defaultValue as fallback.
        JsAttribBean attribBean = getAttribBean(attribName);
        if (attribBean == null) {
            return getInternal(attribName, defaultValue);
        }
        return attribBean.getString(defaultValue);
    }

    /**
     * Returns the boolean value of the attribute attribName. Without such an attribute the
     * internal value is resolved by FennetroConstants.toBooleanRelaxed.
     */
    @JavascriptInterface
    @JSFunction
    public boolean getBoolean(String attribName, boolean defaultValue) {
        JsAttribBean attribBean = getAttribBean(attribName);
        if (attribBean == null) {
            // The default is passed as text, so a missing info entry converts back to
            // defaultValue.
            String def = (defaultValue) ? "true" : "false";
            return FennetroConstants.toBooleanRelaxed(getInternal(attribName, def), defaultValue);
        }
        return attribBean.getBoolean(defaultValue);
    }

    /**
     * Return the number value of the poicfg.id attribName.
     *
     * @param attribName the poicfg.id to retrieve the number from
     * @param defaultValue If there is no attribName in the container, it returns the defaultValue
     * @return the Double value for attribName or defaultValue, if there is no
     *         attribute for attribName or no value for the attribute.
     */
    @JavascriptInterface
    @JSFunction
    public double getNumber(String attribName, double defaultValue) {
        JsAttribBean attribBean = getAttribBean(attribName);
        if (attribBean == null) {
            // The default is passed as its decimal text, for example 1.5 becomes "1.5". A missing
            // info entry therefore converts back to defaultValue.
            return FennetroConstants.toDouble(getInternal(attribName, "" + defaultValue), defaultValue);
        }
        return attribBean.getNumber(defaultValue);
    }

    /**
     * Convenience method to get the value for the given attribName.
     * If the attribName is one of <ul>
     *     <li> poiUniqueId
     *     <li> guid
     *     <li> _loginName
     *     <li> loginNameDestinationUser
     *     <li> gts
     * </ul>
     * a String value is returned for it.
     *
     * @param attribName the attribute name to retrieve the value from
     * @param defaultValue returned, if there is no attribute attribName or no value for that attribute
     * @return the value
     */
    @JSFunction
    public Object getValue(String attribName, Object defaultValue) {
        String ret = getInternalDefaults(attribName);
        if (ret != null) {
            return ret;
        }
        JsAttribBean attribBean = getAttribBean(attribName);
        if (attribBean == null) {
            // Without an attribute, the default is made into a string before lookup. A null
            // defaultValue becomes the text "null", and an info value is always returned as a
            // String.
            return getInternal(attribName, "" + defaultValue);
        }
        return attribBean.getValue(defaultValue);
    }

    @JavascriptInterface
    @JSFunction
    public JsAttribBean[] getAttribBeans() {
        ArrayList<JsAttribBean> list = new ArrayList<>();

        // Attributes come in row order. With a shard, each bean is bound to its input view so UI
        // changes reach the screen.
        List<ValueHolder> valueHolders = valueHolderContainer.getValueHolderArrSortByRow();
        for (ValueHolder valueHolder : valueHolders) {
            if (poiShard != null) {
                InputViewBase inputView = poiShard.lookupInputView(valueHolder);
                list.add(JsAttribBean.createBean(inputView, valueHolder, this));
            } else {
                list.add(JsAttribBean.createBean(null, valueHolder, this));
            }
        }
        return list.toArray(new JsAttribBean[list.size()]);
    }

    /**
     * Returns the attribute as JsAttribBean or null if there is no value holder
     * for this attribute name.
     *
     * @param attribName
     * @return the attribute bean or null
     */
    @JavascriptInterface
    @JSFunction
    public JsAttribBean getAttribBean(String attribName) {
        ValueHolder valueHolder = valueHolderContainer.getValueHolder(attribName);
        if (valueHolder == null) {
            return null;
        }
        InputViewBase inputView = null;
        // A destroyed shard is not asked for input views. The bean then works on the value holder
        // alone.
        if (poiShard != null && !poiShard.isDetroyed()) {
            inputView = poiShard.lookupInputView(valueHolder);
        }
        if (inputView == null) {
            return JsAttribBean.createBean(null, valueHolder, this);
        }
        return JsAttribBean.createBean(inputView, valueHolder, this);
    }

    /**
     * Returns true, if an attribute or, for the root container, the location has changed.
     * @return
     */
    @JavascriptInterface
    @JSFunction
    public boolean hasPoiChanged() {
        // Without a shard, this always returns false, even when values differ.
        if (poiShard == null) {
            return false;
        }
        JsAttribBean[] attribArr = getAttribBeans();
        for (JsAttribBean attribBean : attribArr) {
            if (attribBean.hasAttribChanged()) {
                return true;
            }
        }
        // Only the shard's root container compares the location. Child containers report attribute
        // changes only.
        if (valueHolderContainer == poiShard.getValueHolderContainer()) {
            // it is the root container of the shard
            return poiShard.hasLocationChanged();
        }
        return false;
    }

    @JavascriptInterface
    @JSFunction
    public boolean hasAttribBean(String attribName) {
        ValueHolder valueHolder = valueHolderContainer.getValueHolder(attribName);
        return (valueHolder != null);
    }

    @JavascriptInterface
    @JSFunction
    public boolean hasValue(String attribName) {
        JsAttribBean attrib = getAttribBean(attribName);
        if (attrib == null) {
            return false;
        }
        Object obj = attrib.getValue(null);
        if (obj == null) {
            return false;
        }
        // A value whose text is empty counts as no value.
        return obj.toString().length() > 0;
    }

    /**
     * Saves the poi to the database, through the poi shard if it shows this poi.
     *
     * @param syncFlag
     * @return
     */
    public boolean savePoiToDb(int syncFlag) {
        // Goes through the shard only when the shard shows this very container. Child containers
        // and beans without a shard write their container directly.
        if (poiShard != null && poiShard.getValueHolderContainer() == valueHolderContainer) {
            poiShard.savePoiToDb(syncFlag);
            return true;
        }
        return valueHolderContainer.writeToDb(syncFlag, true);
    }

    /**
     * Checks the poi and sends it, firing the save-new or save-update event.
     */
    @JavascriptInterface
    @JSFunction
    public void saveReplacePoi() {
        // A newly created poi fires the save-new event, and an existing one fires the save-update
        // event. A failure is printed and not passed on to the script.
        if (poiShard != null) {
            try {
                if (poiShard.isNewCreated()) {
                    poiShard.checkPlausiAndSend(JsEventType.onPoiSaveNewPre, true);
                } else {
                    poiShard.checkPlausiAndSend(JsEventType.onPoiSaveUpdatePre,false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Sets a UI property of the poi shard.
     *
     * @param ui
     * @param value
     * @return the result of the poi shard, false without poi shard
     */
    @JavascriptInterface
    @JSFunction
    public boolean setUi(String ui, String value) {
        if (poiShard == null) {
            return false;
        }
        return poiShard.setUi(ui, value);
    }

    /**
     * Returns the measured width and height of the poi-view, or null without poi shard.
     * @return
     */
    @JavascriptInterface
    @JSFunction
    public int[] getUiDimensions() {
        if (poiShard == null) {
            return null;
        }
        // These are measured sizes, so both are 0 until the scroll view has been measured.
        return new int[] {
                poiShard.getRootScrollView().getMeasuredWidth(),
                poiShard.getRootScrollView().getMeasuredHeight()
        };
    }

    /**
     * Set if a POI can be closed
     * @param canClose true if the POI can be closed, false if not
     */
    @JavascriptInterface
    @JSFunction
    public void setCanClosePoi(boolean canClose) {
        if (poiShard != null) {
            poiShard.setCanCloseShard(canClose);
        }
    }

    @JavascriptInterface
    @JSFunction
    public void setCanSharePoi(boolean canShare) {
        if (poiShard != null) {
            poiShard.setCanShareShard(canShare);
        }
    }


    /**
     * Set if a POI can be saved locally
     * @param canSave true if the POI can be saved locally, false if local save must be disabled
     */
    @JavascriptInterface
    @JSFunction
    public void setCanSavePoiLocal(boolean canSave) {
        if (poiShard != null) {
            poiShard.setCanSaveLocally(canSave);
        }
    }

    /**
     * Returns the "offset" element in the parent relative to the current instance.
     *
     * Returns null, if there is no parent.
     *
     * @param offset which element to dereference from the current instance
     * @return
     */
    @JavascriptInterface
    @JSFunction
    public JsPoiBean findSiblingContainerInParent(int offset) {
        ValueHolderContainer parent = valueHolderContainer.getPoiInPoiParent();
        if (parent == null) {
            return null;
        }
        ValueHolderContainer child = null;
        try {
            if (poiShard != null) {
                IPoiInPoiView poiInPoiView = poiShard.findPoiInPoiViewContaining(valueHolderContainer);
                if (poiInPoiView != null) {
                    int row = poiInPoiView.getIndexOfChild(valueHolderContainer);
                    if (row != -1) {
                        // Once this view knows the row, its answer is final. An offset outside the
                        // view's rows returns null here and does not use the container fallback
                        // below.
                        child = poiInPoiView.getPoiInPoiChildAt(row + offset);
                        if (child == null) {
                            return null;
                        }
                    }
                }
            }
        } catch (Throwable e) {;}

        // Fallback when there is no shard, no view holding this container, the row is -1, or the
        // view lookup threw. Only siblings with this container's poiUniqueId are considered, in
        // config order.
        if (child == null) {
            ValueHolderContainer[] childArr = parent.getPoiInPoiChildArrSortedByPoiConfig(valueHolderContainer.getPoiUniqueId());
            int selfIx = -1;
            // Searches by identity, not equals, starting from the end. Example: self at index 2
            // with offset -1 gives index 1. Self at index 2 with offset 3 and only 4 siblings
            // gives index 5 and returns null.
            for (int i = childArr.length-1; i >= 0; --i) {
                ValueHolderContainer tmp = childArr[i];
                if (valueHolderContainer == tmp) {
                    selfIx = i;
                    break;
                }
            }
            if (selfIx == -1) {
                return null;
            }
            int childIx = selfIx + offset;
            if (childIx < 0 || childIx >= childArr.length) {
                return null;
            }
            child = childArr[childIx];
        }
        if (child == null) {
            return null;
        }
        return new JsPoiBean(child, poiShard, poiInPoiParentView);
    }

    /**
     * same as <code>deleteOnDevice(title, message, null)</code>; see that method
     * for details
     */
    public void deleteOnDevice(String title, String message) {
        deleteOnDevice(title, message, null);
    }

    /**
     * Removes the POI from the database and closes the corresponding poiShard.
     *
     * If a message is given and a poiShard is set, a confirmation dialog is shown first.
     *
     * <pre>
     * <b>options:</b> JavaScript object with the attribute
     * "deleteOnServer" : true OR false
     *
     * If options is null or deleteOnServer is false, the poi is deleted only on the device.
     *
     * <b>Example:</b>
     * var options = { deleteOnServer : true };
     *
     * poiBean.deleteOnDevice("title", "message",options);
     * poiBean.deleteOnDevice("title", "message");
     * </pre>
     *
     * @param title title of the confirmation-dialog
     * @param message message of the confirmation-dialog
     * @param options some additional parameters. See the above description of this methods.
     */
    @JavascriptInterface
    @JSFunction
    public void deleteOnDevice(String title, String message, NativeObject options) {
        // The guid to delete is read from the GPS data, so a poi without GPS data is not deleted
        // at all.
        GpsData gpsData = getGpsData(true);
        if (gpsData == null) {
            log.warn("deleteOnDevice failed, no GpsData found");
            return;
        }
        if (poiShard == null) {
            log.warn("deleteOnDevice with unset poiShard (guessing call from outside)");
        }
        // A server delete happens only when options is given and its "deleteOnServer" is true.
        boolean deleteOnServer = true;
        if (options == null || !Boolean.TRUE.equals(options.get("deleteOnServer"))) {
            // options == null or options!= null and deleteOnServer attribute is false
            deleteOnServer = false;
        }
        deletePoiTask(gpsData.getGuid(), title, message, deleteOnServer);
    }

    private void deletePoiTask(final String poiGuid, String title, String text, final boolean deleteOnServer) {
        // Without text, or without a shard to supply a Context for the dialog, the delete runs at
        // once with no confirmation.
        if (text == null || text.length() == 0 || poiShard == null) {
            _deletePoiTask(poiGuid, deleteOnServer);
            return;
        }
        Context ctx = poiShard.getContext();
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        String ok = ctx.getString(R.string.lang_yes);
        String cancel = ctx.getString(R.string.lang_no);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Runs on the main thread from the dialog. Exceptions go to the crash reporter
                // instead of escaping the click handler.
                try {
                    _deletePoiTask(poiGuid, deleteOnServer);
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(JsPoiBean.this, "", e);
                }
            }
        });
        // A null listener means "no" only dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, (DialogInterface.OnClickListener) null);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(TextSize.fromHtml(text));
        alertDialog.show();
    }

    private boolean _deletePoiTask(final String poiGuid, final boolean deleteOnServer) {
        boolean r = false;
        // The shard is closed before the database delete, so the delete still runs when closing
        // throws. Without a shard, only the database and server deletes happen.
        if (poiShard != null) {
            try {
                poiShard.closeAndRemoveShard(ShardCloseReason.POI_DESTROYED);
                r = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // delete on the device; on success also on the server, if requested
        try {
            // The poi is removed locally before any server request. A failing server request does
            // not undo the local removal.
            DBManager2.getInstance(null).getDBClient().getDbGpsData().removePoiTaskByGUID(poiGuid);
            // With a server delete, the result is the server's answer and not whether the shard
            // closed. The leased client is returned in the finally block whether or not the
            // request throws.
            if (deleteOnServer) {
                r = false;
                try {
                    r = FennetroApplication.instance().service(true).leaseFennetroClient().requestDeletePoi(poiGuid);
                } finally {
                    FennetroApplication.instance().service(true).returnFennetroClient();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Sent on every path, including failed deletes, so count displays refresh.
        LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE"));
        return r;
    }

    /**
     * Not exposed to scriptlets
     */
    public void setHeaderLabel(String headerLabel) {
        if (poiShard != null) {
            poiShard.setHeaderLabel(headerLabel);
        }
    }

    /**
     * Not exposed to scriptlets
     */
    public String getHeaderLabel() {
        if (poiShard != null) {
            return poiShard.getHeaderLabel();
        }
        return "";
    }

    /**
     * Not exposed to scriptlets
     */
    public void updatePoiHeaderView() {
        if (poiShard != null) {
            poiShard.updateLatLonAndAddrDisplay(false);
        }
    }

    /**
     * Sets the whole instance to be read only
     */
    @JavascriptInterface
    @JSFunction
    public void setPoiReadOnly() {
        if (poiShard == null) {
            return;
        }
        // Outside a table view the whole shard becomes read only. Inside a table view, only the
        // input views of this row's values are disabled.
        if (poiInPoiParentView == null || ! (poiInPoiParentView instanceof PoiInPoiTableInputView) ) {
            poiShard.setPoiReadOnly();
            return;
        }

        // inside a table view: disable the input views of this instance only
        ValueHolder[] holders = valueHolderContainer.getValueHolderArr();
        for (ValueHolder valueHolder : holders) {
            InputViewBase inputView = ((PoiInPoiTableInputView) poiInPoiParentView).lookupInputView(valueHolder);
            if (inputView != null) {
                inputView.setEditable(false);
            }
        }

    }

    /**
     * Copies the location from the parent poi to the current poi. Without a parent container,
     * the parent is looked up in the database through the foreign-key attribute.
     * @return true, if the location has been set
     */
    @JavascriptInterface
    @JSFunction
    public boolean usePoiPositionFromParent() {
        // A parent container in memory is used first. Otherwise the parent's guid is read from
        // this poi's foreign-key attribute and its GPS data is loaded from the database.
        ValueHolderContainer parent = valueHolderContainer.getPoiInPoiParent();
        GpsData gpsData;
        if (parent != null) {
            gpsData = parent.getGpsData(false);
        } else {
            // try to find the parent from the current POI with a foreign-key ID:
            PoiConfig poiConfig = valueHolderContainer.getPoiConfig();
            PoiConfig parentConfig = PoiConfigManagerDB.getInstance().getFirstParentPoiConfig(poiConfig);
            if (parentConfig == null) {
                return false;
            }
            PoiAttribConfig fkAttribConfig = poiConfig.getForeignKeyAttribConfig(parentConfig.getPoiUniqueId());
            ValueHolder valueHolder = valueHolderContainer.getValueHolder(fkAttribConfig.getGpsDataPathId(PoiConfigManagerDB.instance()));
            if (valueHolder == null) {
                return false;
            }
            String fkGuidParent = valueHolder.getValue().asString();
            // An empty foreign key means there is no parent to copy from, and false is returned
            // without changing the location.
            if (fkGuidParent == null || fkGuidParent.isEmpty()) {
                return false;
            }
            gpsData = DBManager2.getInstance(null).getDBClient().getDbGpsData().getGpsDataForReading(fkGuidParent).getGpsDataForReading();
        }
        if (gpsData == null || !gpsData.hasLatLon()) {
            return false;
        }
        // Goes through setPoiLocation, so the shard display also follows when it shows this poi.
        setPoiLocation(gpsData.getLatitudeDecimal(), gpsData.getLongitudeDecimal());

        return true;
    }

    /**
     * see {@link JsAppBean#getUtilityBean()}
     */
    @JavascriptInterface
    @JSFunction
    public JsUtilityBean getUtilityBean() {
        return getAppBean().getUtilityBean();
    }

    @JavascriptInterface
    @JSFunction
    public JsAppBean getAppBean() {
        return JsAppBean.instance();
    }

    /**
     * Show a toast
     *
     * @param message the message to show in the toast
     */
    public void showToast(String message) {
        JsUtilityBean bean = getUtilityBean();
        bean.showToast(message);
    }

    @JavascriptInterface
    @JSFunction
    public void info(final String msg) {
        log.info("[scriptlet] " + getPoiId() + ": " + msg);
    }

    @JavascriptInterface
    @JSFunction
    public void warn(final String msg) {
        log.warn("[scriptlet] " + getPoiId() + ": " + msg);
    }

    @JavascriptInterface
    @JSFunction
    public void error(final String msg) {
        log.error("[scriptlet] " + getPoiId() + ": " + msg);
    }


    /**
     * Keys answered from the GPS data itself rather than from attributes. null or any other key
     * returns null, so callers go on with the normal lookup.
     */
    private String getInternalDefaults(String key) {
        if (key != null) {
            if (key.equals("poiUniqueId")){
                return getGpsData(true).getPoiUniqueId();
            } else if (key.equals("guid")) {
                return getGpsData(true).getGuid();
            } else if (key.equals("_loginName")) {
                return getGpsData(true).getLoginName();
            } else if (key.equals("loginNameDestinationUser")) {
                return getGpsData(true).getInfo("loginNameDestinationUser");
            } else if (key.equals("gts")) {
                return getGpsData(true).getGnssInfoMain().getGpsTimestamp();
            }
        }
        return null;
    }

    private String getInternal(String key, String defaultVal) {
        // A null or empty key never reaches the GPS data and yields defaultVal.
        if (key == null || key.length() == 0) {
            return defaultVal;
        }
        GpsData gpsData = getGpsData(true);
        if (gpsData != null) {
            return gpsData.getInfo(key, defaultVal);
        }
        return defaultVal;
    }

    /**
     * The container is never null after construction, so the error branch is reached only if that
     * changes.
     */
    private GpsData getGpsData(boolean loadFromDb) {
        if (valueHolderContainer != null) {
            return valueHolderContainer.getGpsData(true, loadFromDb);
        }
        log.error("Unexpected no valueHolderContainer");
        return null;
    }

    protected PoiShard getPoiShard() {
        return poiShard;
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String getJsName() {
        return JsBeanNameEnum.poiBean.toString();
    }

    @JavascriptInterface
    @JSFunction
    public void writeToStatusLine(int lvl, String text, NativeObject options) {
        // 0 logs info, 1 warn, 2 error, and any other level logs info. options is not read.
        if (lvl == 0) {
            log.info(text);
        } else if (lvl == 1) {
            log.warn(text);
        } else if (lvl == 2) {
            log.error(text);
        } else {
            log.info(text);
        }
    }

    @JavascriptInterface
    @JSFunction
    @Override
    public String toString() {
        return valueHolderContainer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof JsPoiBean) {
            JsPoiBean j = (JsPoiBean) o;
            // Two beans are equal when they wrap the same container instance, even with different
            // shards or views.
            return j.valueHolderContainer == valueHolderContainer;
        }
        return super.equals(o);
    }

    public String getSyncState() {
        return valueHolderContainer.getEnmeaState(false).getSyncState();
    }

    /**
     * Applies the GIS style of this poi to the selected layer and shows the errors
     * found in the style rules.
     */
    public void triggerGisStyle() {
        String gisStyleName = getString("styleName", "");
        log.info("triggerGisStyle started, gisStyleName: " + gisStyleName);
        FennetroApplication fennetroApplication = FennetroApplication.instance();

        FennetroActivity fennetroActivity = fennetroApplication.getFennetroActivity();

        JsAttribBean errorLabeAttribBean = getAttribBean("errorLabel");

        if (errorLabeAttribBean == null) {
            log.error("Gis Style attribute with id 'errorLabel' must exist.");
            fennetroApplication.showToast(R.string.poi_gis_style_error_attribute_must_must_exist, "errorLabel", Toast.LENGTH_LONG);
            return;
        }
        // The red bold style is set before any check that can return, so later messages in this
        // label are styled.
        errorLabeAttribBean.setUi("value", "color:red;font-weight:bold");

        if (gisStyleName.length() == 0) {
            JsAttribBean gisAttrib = getAttribBean("styleName");
            fennetroApplication.showToast(R.string.poi_gis_style_error_attribute_must_be_defined, gisAttrib != null ? gisAttrib.getLabel() : "styleName", Toast.LENGTH_LONG);
            return;
        }

        String layerId = getString("metaList_poiUniqueId", "");
        if (layerId.length() == 0) {
            JsAttribBean gisLayerAttrib = getAttribBean("metaList_poiUniqueId");
            fennetroApplication.showToast(R.string.poi_gis_style_error_attribute_must_be_defined, gisLayerAttrib != null ? gisLayerAttrib.getLabel() : "metaList_poiUniqueId", Toast.LENGTH_LONG);
            return;

        }

        // An empty layer ends the run here with a message in the error label, before any style or
        // layer setting is changed. A database error shows a toast and also stops the run.
        try {
            if (DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiTaskCount(layerId) == 0) {
                // there are no pois of the given layer
                errorLabeAttribBean.setUi("label;value", "visibility:visible");
                JsListItem listItem = getAttribBean("metaList_poiUniqueId").getListItemSelected();
                errorLabeAttribBean.setValue(fennetroApplication.getString(R.string.poi_gis_style_error_no_pois, listItem != null ?  listItem.getLabel() : layerId));
                return;
            }
        } catch (Throwable e) {
            fennetroApplication.showToastAndLog(R.string.toast_error_internal, e.getMessage(), e);
            return;
        }

        // Collects the info lines for the final toast. Every entry starts with "\n", so the toast
        // text begins with a line break.
        StringBuilder toastBuilder = new StringBuilder();

        {
            // If gisStyleName is different from the currently set style of the layer, then set new style
            if (! gisStyleName.equals(fennetroActivity.getVectorOverlayManager().getStyleForLayer(layerId, null))) {
                toastBuilder.append("\n");
                toastBuilder.append(fennetroApplication.getString(R.string.poi_gis_style_info_assign_layer_style, gisStyleName));
                fennetroActivity.getVectorOverlayManager().setStyleForLayer(layerId, null, gisStyleName);
            }
            // If layer disabled, enable it
            if (! fennetroActivity.getVectorOverlayManager().isLayerEnabled(layerId, null)) {
                toastBuilder.append("\n");
                toastBuilder.append(fennetroApplication.getString(R.string.poi_gis_style_turn_on_layer, gisStyleName));
                fennetroActivity.getVectorOverlayManager().setLayerEnabled(layerId, null, true);
            }
        }

        errorLabeAttribBean.setValue("");
        errorLabeAttribBean.setUi("label;value", "visibility:none");

        // Clears each rule's error text before the receiver is registered, so only errors from
        // this run are shown. A rule missing "value", "expression" or "key" gets a toast and keeps
        // its old text.
        for (JsPoiBean jsPoiBey : getChildren("global/gisStyleRule")) {
            String[] requiredAttribArr = new String[] {
                    "value", "expression", "key"
            };
            boolean ok = true;
            for (String requiredAttrib : requiredAttribArr) {
                if (jsPoiBey.getAttribBean(requiredAttrib) == null) {
                    log.error("Gis style rule (child) attribute with id "+requiredAttrib+" must exist.");
                    fennetroApplication.showToast(R.string.poi_gis_style_rule_error_attribute_must_must_exist, requiredAttrib, Toast.LENGTH_LONG);
                    ok = false;
                    break;
                }
            }
            if (! ok) {
                continue;
            }
            jsPoiBey.setValue("errorLabel", "");
        }

        // collect the errors found in the style rules
        GisStyleErrorCollector.setReceiver(new GisStyleErrorCollectorReceiver() {

            @Override
            public void onNewItemAdded(final GisStyleErrorItem errorItem) {
                if (errorItem == null) {
                    log.error("triggerGisStyle: onNewItemAdded called with null errorItem.");
                    return;
                }
                // The error label and rule attributes are changed only inside this Runnable, which
                // runs on the UI thread.
                FennetroApplication.instance().getFennetroActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The main error label gathers errors. Each new item is appended on its
                        // own line after the text already shown.
                        String originalErrorLabelValue = errorLabeAttribBean.getString("");
                        String errAsStr = errorItem.toHumanReadable();
                        for (JsPoiBean jsPoiBey : getChildren("global/gisStyleRule")) {
                            JsAttribBean errorLabeAttribBean1 = jsPoiBey.getAttribBean("errorLabel");
                            if (errorLabeAttribBean1 == null) {
                                log.error("Gis style rule (child) attribute with id 'errorLabel' must exist.");
                                fennetroApplication.showToast(R.string.poi_gis_style_rule_error_attribute_must_must_exist, "errorLabel", Toast.LENGTH_LONG);
                                continue;
                            }
                            errorLabeAttribBean1.setUi("value", "color:red;");

                            GisStyleRule gisStyleRule1 = GisStyleRule.parse(jsPoiBey.getGpsData(true));
                            if (errorItem.getGisStyleRule().isSame(gisStyleRule1)) {
                                JsAttribBean attr=null;
                                if (errorItem.getErrorSource() == GisStyleErrorItem.ErrorSourceEnum.VALUE) {
                                    attr = jsPoiBey.getAttribBean("value");
                                } else if (errorItem.getErrorSource() == GisStyleErrorItem.ErrorSourceEnum.EXPRESSION) {
                                    attr = jsPoiBey.getAttribBean("expression");
                                } else {
                                    attr = jsPoiBey.getAttribBean("key");
                                }
                                if (attr == null) {
                                    log.error("triggerGisStyle: no attribute found by errorSource: "+errorItem.getErrorSource());
                                    continue;
                                }
                                attr.setUi("value", "color:red;");
                                String errAsString2 = errorItem.toHumanReadable();
                                // Keeps only the text after the last colon. For "key: bad", the
                                // colon is at index 3, so the offset is 4 and " bad" is kept,
                                // leading space included. With no colon the offset becomes 0, and
                                // with a trailing colon it equals the length; in both cases the
                                // full text is kept.
                                int captionOffset = errAsString2.lastIndexOf((int) ':');
                                captionOffset++;
                                if (captionOffset >= 1 && captionOffset < errAsString2.length()) {
                                    errAsString2 = errAsString2.substring(captionOffset, errAsString2.length());
                                }
                                errorLabeAttribBean1.setValue(errAsString2);
                            }

                            // replace list keys with their labels in the error text
                            JsAttribBean keyAttr1 = jsPoiBey.getAttribBean("key");
                            if ( keyAttr1 != null && keyAttr1.getInputView() != null && keyAttr1.getInputView().getPoiAttribConfig() != null && keyAttr1.getInputView().getPoiAttribConfig().getPoiListItemManagerCached(FennetroApplication.instance().getCompanyKuerzel()) != null) {
                                for (PoiListItem pli : keyAttr1.getInputView().getPoiAttribConfig().getPoiListItemManagerCached(FennetroApplication.instance().getCompanyKuerzel()).getPoiListItems()) {
                                    if (errAsStr.indexOf(pli.getKey()) >= 0) {
                                        errAsStr = errAsStr.replaceAll(pli.getKey(), pli.getLabel());
                                    }
                                }
                            }
                        }
                        errorLabeAttribBean.setValue(originalErrorLabelValue+"\n"+ errAsStr);
                        errorLabeAttribBean.setUi("label;value", "visibility:visible");
                        errorLabeAttribBean.setUi("value", "color:red;font-weight:bold");
                    }
                });
            }

            @Override
            public void onFinish() {
                onFinish(null);
            }

            @Override
            public void onFinish(String s) {
                GisStyleErrorCollector.setReceiver(null);
                if (s != null) {
                    toastBuilder.append("\n");
                    toastBuilder.append(s);
                }
                // The "finished" message is added only when no error was written to the label
                // during the run.
                if (errorLabeAttribBean.getString("").length() == 0) {
                    toastBuilder.append("\n");
                    toastBuilder.append(fennetroApplication.getString(R.string.poi_gis_style_test_finished));
                }
                // No toast is shown when no style was assigned, no layer was enabled and no
                // message was collected.
                if (toastBuilder.length() != 0) {
                    getUtilityBean().showToast(toastBuilder.toString());
                }
                log.info("triggerGisStyle finished, gisStyleName: " + gisStyleName);
            }

            @Override
            public String getStyleName() {
                return gisStyleName;
            }
        });
        // This is the only step that needs the shard. Everything above works on the container and
        // the app alone.
        Context context = poiShard.getContext();
        if (context != null) {
            Intent intent = new Intent("net.fennetro.android.BROADCAST_GEOMETRY_UPDATE");
            context.sendBroadcast(intent);
        } else {
            log.error("Could not get context");
            fennetroApplication.showToastAndLog(R.string.toast_error_internal, "JsPoiBean.triggerGisStyle (Could not get context)", null);
        }
    }

    @JavascriptInterface
    @JSFunction
    public List<JsPoiBean> getHistory(JsQueryFilter queryFilter) {
        log.error("TODO implement poiBean.getHistory()");
        return new ArrayList<>();
    }

    @JavascriptInterface
    @ExposeToJsSandbox
    public void getHistoryAsync(JsQueryFilter queryFilter, Function onresult) {
        log.error("Not implemented");
    }

    /**
     * Does nothing.
     *
     * @param forceForChangedOnly
     * @return always true
     */
    @JavascriptInterface
    @Deprecated
    @JSFunction
    public boolean savePoiHierarchy(boolean forceForChangedOnly) {
        return true;
    }
}
