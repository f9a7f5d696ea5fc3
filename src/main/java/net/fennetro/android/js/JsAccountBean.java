/*
 * Exposes the account data of either the logged-in user or a given buddy to JavaScript, both to
 * WebView pages and to Rhino scripts. The public bean picks one of two delegates at construction,
 * a null buddy meaning the current login user, and forwards each account call to it. The
 * current-user delegate reads attributes from the application service. The buddy delegate reads
 * paired property strings from the buddy's transfer object and unpacks them. Typed getters pass
 * the default through as text and parse the result. The bean also keeps a per-instance map from
 * names to objects that scripts can use as scratch storage.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.js.JsBean;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsAccountBean extends JsBean {
    private static final Logger log = LoggerFactory.getLogger("JsAccountBean");
    /**
     * Fixed at construction; equals and toString defer to it.
     */
    private I_AccountBeanInterface delegate;
    /**
     * Held only in memory by this bean; entries are neither persisted nor shared between
     * instances.
     */
    private Map<String, Object> userObjectMap = new HashMap<>();

    //
    // Constructors
    //

    public JsAccountBean(FennetroApplication fennetroApplication, Buddy buddy) {
        if (fennetroApplication == null) {
            throw new IllegalArgumentException("Missing FennetroApplication");
        }
        if (buddy == null) {
            delegate = new CurrentLoginUserAccountBean(fennetroApplication);
        } else {
            delegate = new BuddyAccountBean(buddy);
        }
    }

    JsAccountBean(FennetroApplication fennetroApplication) {
        this(fennetroApplication, null);
    }

    //
    // Public Methods
    //

    @JavascriptInterface @JSFunction
    public String getAccountAttributeString(String key, String defaultValue) {
        return delegate.getAccountAttributeString(key, defaultValue);
    }

    @JavascriptInterface @JSFunction
    public double getAccountAttributeNumber(String key, double defaultValue) {
        return delegate.getAccountAttributeNumber(key, defaultValue);
    }

    @JavascriptInterface @JSFunction
    public double getAccountAttributeNumber(String key, double defaultValue, int fractionDigits) {
        return delegate.getAccountAttributeNumber(key, defaultValue, fractionDigits);
    }

    @JavascriptInterface @JSFunction
    public boolean getAccountAttributeBoolean(String key, boolean defaultValue) {
        return delegate.getAccountAttributeBoolean(key, defaultValue);
    }

    @JavascriptInterface @JSFunction
    public NativeObject[] getAccountAttributesStartingWith(String key, NativeObject scope) {
        return delegate.getAccountAttributesStartingWith(key, scope);
    }

    @JavascriptInterface @JSFunction
    public String getLoginName() {
        return delegate.getLoginName();
    }

    @JavascriptInterface @JSFunction
    public String getAliasName() {
        return delegate.getAliasName();
    }

    @JavascriptInterface @JSFunction
    public boolean hasInboundPermission(String companyToken, String permissionToken) {
        return delegate.hasInboundPermission(companyToken, permissionToken);
    }

    /**
     * Null or empty names are refused with false. Otherwise the value is stored, and the result is
     * true only when the name already held a non-null value, so a first insert reports false.
     */
    @JavascriptInterface @JSFunction
    public boolean setUserObject(String name, Object value) {
        if (name == null || name.length() == 0) {
            return (false);
        }
        return (userObjectMap.put(name, value) != null);
    }

    @JavascriptInterface @JSFunction
    public Object getUserObject(String name, Object defaultValue) {
        return getUserObject(name, defaultValue, false);
    }

    /**
     * Uses containsKey, so a name stored explicitly with null returns null rather than the
     * default. With setDefaultIfNotExists a missing name is filled with the default, though
     * setUserObject skips null or empty names.
     */
    public Object getUserObject(String name, Object defaultValue, boolean setDefaultIfNotExists) {
        if (!userObjectMap.containsKey(name)) {
            if (setDefaultIfNotExists) {
                setUserObject(name, defaultValue);
            }
            return (defaultValue);
        }
        return (userObjectMap.get(name));
    }

    /**
     * Returns true only when a non-null value was removed; null or empty names give false.
     */
    @JavascriptInterface @JSFunction
    public boolean removeUserObject(String name) {
        if (name == null || name.length() == 0) {
            return (false);
        }
        return (userObjectMap.remove(name) != null);
    }

    /**
     * Reports the name under which this bean is known to scripts.
     */
    @JavascriptInterface @JSFunction
    public String getJsName() {
        return JsBeanNameEnum.accountBean.toString();
    }

    @JavascriptInterface @JSFunction
    public String toString() {
        return delegate.toString();
    }

    /**
     * Two beans are equal when their delegates are: the same login name for the current user, or
     * equal buddies.
     */
    @Override
    public boolean equals(Object mark) {
        if (mark instanceof JsAccountBean) {
            return delegate.equals(((JsAccountBean) mark).delegate);
        }
        return super.equals(mark);
    }

    //
    // Static Internal Classes
    //

    /** A {@link NativeObject} with toString return for default value */
    private static class NativeObjectWithDefaultValue extends NativeObject {
        /**
         * Rhino calls this when it converts the object to a primitive, so string and number
         * contexts in scripts receive this object's toString result.
         */
        public Object getDefaultValue(Class<?> typeHint) {
            return toString();
        }
    }

    /**
     * Operations that each delegate supplies; the public bean forwards to them one for one.
     */
    interface I_AccountBeanInterface {
        String getAccountAttributeString(String key, String defaultValue);
        double getAccountAttributeNumber(String key, double defaultValue);
        double getAccountAttributeNumber(String key, double defaultValue, int fractionDigits);
        boolean getAccountAttributeBoolean(String key, boolean defaultValue);
        NativeObject[] getAccountAttributesStartingWith(String key, NativeObject scope);
        String getAliasName();
        String getLoginName();
        boolean hasInboundPermission(String companyToken, String permissionToken);
    }

    /** The {@link I_AccountBeanInterface} implementation to support the feature on currently logged in user. */
    private static class CurrentLoginUserAccountBean implements I_AccountBeanInterface {
        private final FennetroApplication app;

        private CurrentLoginUserAccountBean(FennetroApplication fennetroApplication) {
            this.app = fennetroApplication;
        }

        @Override
        public String getAccountAttributeString(String key, String defaultValue) {
            // With no service available, the default is returned unchanged.
            I_ServiceInterface isi = app.service(true);
            if (isi == null) {
                return (defaultValue);
            }
            return (isi.getAccountAttributeValue(key, defaultValue));
        }

        @Override
        public double getAccountAttributeNumber(String key, double defaultValue) {
            // The default doubles as fallback text; for example, a default of 2.5 is passed as
            // "2.5", so a missing attribute parses back to 2.5.
            return (FennetroConstants.toDouble(getAccountAttributeString(key, defaultValue + ""), defaultValue));
        }

        @Override
        public double getAccountAttributeNumber(String key, double defaultValue, int fractionDigits) {
            return (FennetroConstants.toDouble(getAccountAttributeString(key, defaultValue + ""), defaultValue, fractionDigits));
        }

        @Override
        public boolean getAccountAttributeBoolean(String key, boolean defaultValue) {
            return (FennetroConstants.toBooleanRelaxed(getAccountAttributeString(key, defaultValue + ""), defaultValue));
        }

        @Override
        public NativeObject[] getAccountAttributesStartingWith(String key, NativeObject scope) {
            // Returns null when the service is absent; scope is not used.
            I_ServiceInterface isi = app.service(true);
            if (isi == null) {
                return (null);
            }
            List<PropertyPair> propList = isi.getAccountAttributesStartingWith(key);
            List<NativeObject> nativeList = new ArrayList<>();
            for (PropertyPair pp : propList) {
                // Each attribute becomes an object of the form {poi: {key, keyLegacy, value}}; for
                // "accountAttribute/color", key becomes "color" and keyLegacy keeps the full name.
                NativeObject poi = new NativeObjectWithDefaultValue();
                nativeList.add(poi);
                NativeObject nativePoiKey = new NativeObjectWithDefaultValue();
                poi.put("poi", poi, nativePoiKey);
                nativePoiKey.put("key", nativePoiKey, pp.getKey().replaceFirst("accountAttribute/", ""));
                nativePoiKey.put("keyLegacy", nativePoiKey, pp.getKey());
                nativePoiKey.put("value", nativePoiKey, pp.getValueTyped());
            }
            return (nativeList.toArray(new NativeObject[0]));
        }

        @Override
        public String getLoginName() {
            return (app.getLoginName());
        }

        @Override
        public String getAliasName() {
            return (app.getAliasName());
        }

        public String toString() {
            return (app.getLoginName().toString());
        }

        public boolean equals(Object mark) {
            if (mark instanceof CurrentLoginUserAccountBean) {
                return (app.getLoginName().equals(((CurrentLoginUserAccountBean) mark).app.getLoginName()));
            }
            return super.equals(mark);
        }

        @Override
        public boolean hasInboundPermission(String companyToken, String permissionToken) {
            // The current user is treated as holding every inbound permission.
            return true;
        }
    }

    /** The {@link I_AccountBeanInterface} implementation to support the feature on a buddy. */
    private static class BuddyAccountBean implements I_AccountBeanInterface {
        private final Buddy buddy;

        private BuddyAccountBean(Buddy buddy) {
            this.buddy = buddy;
        }

        @Override
        public String getAccountAttributeString(String key, String defaultValue) {
            // The key is widened to a full property path, and the stored paired string is unpacked
            // by extractValue.
            return (extractValue(buddy.getBuddyTO().getAccountProperty(getPath(key), defaultValue), defaultValue));
        }

        @Override
        public double getAccountAttributeNumber(String key, double defaultValue) {
            return (FennetroConstants.toDouble(extractValue(buddy.getBuddyTO().getAccountProperty(getPath(key), defaultValue + ""), defaultValue + ""), defaultValue));
        }

        @Override
        public double getAccountAttributeNumber(String key, double defaultValue, int fractionDigits) {
            return (FennetroConstants.toDouble(extractValue(buddy.getBuddyTO().getAccountProperty(getPath(key), defaultValue + ""), defaultValue + ""), defaultValue, fractionDigits));
        }

        @Override
        public boolean getAccountAttributeBoolean(String key, boolean defaultValue) {
            return (FennetroConstants.toBooleanRelaxed(extractValue(buddy.getBuddyTO().getAccountProperty(getPath(key), defaultValue + ""), defaultValue + ""), defaultValue));
        }

        @Override
        public NativeObject[] getAccountAttributesStartingWith(String key, NativeObject scope) {
            // Not supported for buddies; this always throws.
            throw (new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "BuddyAccountBean.getAccountAttributesStartingWith() not implemented yet"));
        }

        @Override
        public String getLoginName() {
            return (buddy.getLoginName());
        }

        @Override
        public String getAliasName() {
            return (buddy.getAlias());
        }

        @Override
        public boolean hasInboundPermission(String companyToken, String permissionToken) {
            return buddy.hasInboundPermission(companyToken, permissionToken);
        }

        public String toString() {
            return buddy.toString();
        }

        public boolean equals(Object mark) {
            if (mark instanceof BuddyAccountBean) {
                return (buddy.equals(((BuddyAccountBean) mark).buddy));
            }
            return super.equals(mark);
        }

        /** Prepend the path to short names. */
        private String getPath(String key) {
            // Keys that already contain a slash are taken as full paths; "color" becomes
            // "accountAttribute/color".
            return (key.indexOf('/') != -1 ? key : "accountAttribute/" + key);
        }

        /**
         * Returns the value part of a stored paired string; a null parse result or a parse error
         * gives defaultValue, and a parse error also logs a warning.
         */
        private String extractValue(String pairedValue, String defaultValue) {
            try {
                PropertyPair pair = PropertyPair.parse(pairedValue);
                if (pair == null) {
                    return defaultValue;
                }
                return (pair.getValue());
            } catch (Throwable t) {
                log.warn("PropertyPair.parse(" + pairedValue + ") failed: " + t.getMessage());
            }
            return (defaultValue);
        }
    }
}
