/*
 * Delivers an array of script objects as a data callback event. The event offers a count, direct
 * access to the array, and linear lookups of POI beans by GUID or by the object-id attribute that
 * the POI configuration names.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.genui.JsEventType;

import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsIteratorEvent extends JsEventBean {

  private static transient Logger log = LoggerFactory.getLogger(JsIteratorEvent.class);
  private final Object[] array;
  private final JsPoiConfigBean poiConfigBean;

  public JsIteratorEvent(JsAppBean appBean, Object[] array, JsPoiConfigBean poiConfigBean) {
    super(appBean, JsEventType.cbEventData);
    // A null array is replaced by an empty one, so count() gives 0 and iterator() gives an empty
    // array.
    this.array = array != null ? array : new Object[0];
    this.poiConfigBean = poiConfigBean;

  }

  @JavascriptInterface
  @JSFunction
  public JsPoiBean getPoiBeanByGuid(String guid) { // return null, if not found
    if ((guid == null) || (guid.length() == 0))
      return null;

    for (Object object : array) { // linear search ...
      // The first element that is not a JsPoiBean ends the search with null, even if a later
      // element would match.
      if (!(object instanceof JsPoiBean))
        return null;

      JsPoiBean jsPoiBean = (JsPoiBean) object;
      if (guid.equals(jsPoiBean.getGuid()))
        return jsPoiBean;
    }

    return null;
  }

  @JavascriptInterface
  @JSFunction
  public JsPoiBean getPoiBeanByObjectId(String objectId) { // return null, if not found
    if ((objectId == null) || (objectId.length() == 0))
      return null;

    if (poiConfigBean == null)
      return null;

    // Looks up the attribute name that holds object ids. Without it, no lookup is possible.
    String objectIdKeyName = poiConfigBean.getObjectIdKeyName();
    if (objectIdKeyName == null)
      return null;

    for (Object object : array) { // linear search ...
      if (!(object instanceof JsPoiBean))
        return null;

      JsPoiBean jsPoiBean = (JsPoiBean) object;
      // Items lacking the attribute yield "", which never equals the non-empty id checked above.
      if (objectId.equals(jsPoiBean.getValue(objectIdKeyName, "")))
        return jsPoiBean;
    }

    return null;
  }

  @JavascriptInterface
  @JSFunction
  public int count() {
    return array.length;
  }

  @JavascriptInterface
  @JSFunction
  public Object[] iterator() {
    // Returns the backing array itself, so element changes made by the script are seen by later
    // lookups.
    return array;
  }
}
