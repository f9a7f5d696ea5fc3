/*
 * Exposes a task list to scripts through both the WebView bridge and Rhino annotations, forwarding
 * each call to the ITaskListDriver given at construction. The user-object methods and the label
 * and id getters all read through driver.getPoiConfig(), so the driver must already hold a POI
 * configuration when scripts call them. createButton wraps a script callback in one Runnable that
 * builds a JsEventBean carrying the buttonId and invokes the callback, then registers that
 * Runnable with the driver either as a single button or as a menu entry. Script errors from the
 * callback or the registration become a log warning plus a toast, and other failures go to the
 * crash reporter.
 */
package net.fennetro.android.js;

import android.view.View;
import android.webkit.JavascriptInterface;

import java.util.HashMap;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.jsdriver.ITaskListDriver;
import net.fennetro.js.JsBean;
import net.fennetro.js.sandboxsafe.JsQueryFilter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsTaskListBean extends JsBean
{

    private static final Logger log = LoggerFactory.getLogger("JsTaskListBean");
    /**
     * Fixed at construction; every bridged call that touches configuration, search, filter, UI or
     * buttons goes through this driver.
     */
    private final ITaskListDriver driver;

    public JsTaskListBean(ITaskListDriver taskListDriver)
    {
        driver = taskListDriver;
    }

    @JavascriptInterface
    @JSFunction
    public boolean setUserObject(final String name, final Object value)
    {
        // A null or empty name is rejected with false before the configuration is touched;
        // otherwise the configuration's own result is returned.
        if (name == null || name.isEmpty())
        {
            return false;
        }
        else
        {
            return driver.getPoiConfig().setUserObject(name, value);
        }
    }

    @JavascriptInterface
    @JSFunction
    public Object getUserObject(final String name, final Object def)
    {
        // Unlike the setter and the remover, this passes name and the default def to the
        // configuration without any check.
        return driver.getPoiConfig().getUserObject(name, def);
    }

    @JavascriptInterface
    @JSFunction
    public boolean removeUserObject(final String name)
    {
        if (name == null || name.length() == 0)
            return false;
        // True only when the configuration hands back a non-null previous value, so removing a
        // name that was never set yields false.
        return driver.getPoiConfig().removeUserObject(name) != null;
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiConfigId()
    {
        return driver.getPoiConfig().getPoiUniqueId();
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiNamespace()
    {
        // Namespace and container id both come from the same POI key of the current configuration.
        return driver.getPoiConfig().getPoiKey().getNameSpace();
    }

    @JavascriptInterface
    @JSFunction
    public String getPoiContainerId()
    {
        return driver.getPoiConfig().getPoiKey().getContainerId();
    }

    @JavascriptInterface
    @JSFunction
    public String getMenuLabel(final String param)
    {
        return driver.getPoiConfig().getLabelMenue();
    }

    @JavascriptInterface
    @JSFunction
    public String getContainerTitle(final String param)
    {
        return driver.getPoiConfig().getContainerTitle();
    }

    @JavascriptInterface
    @JSFunction
    public String getHumanReadableLabel(final boolean isInverse)
    {
        return driver.getPoiConfig().getHumanReadableLabel(isInverse);
    }

    @JavascriptInterface
    @JSFunction
    public void createButton(String id, final NativeObject opt_argStruct, final org.mozilla.javascript.Function callback)
    {
        // A null id becomes an empty string, so the driver always receives a non-null button id.
        if (id == null)
        {
            id = "";
        }

        // Both options are optional: without an options object each is null, and an iconUrl that
        // is not a Java String (including Rhino's NOT_FOUND for a missing key) leaves the icon URL
        // empty.
        final Object showOnlyOne = opt_argStruct == null ? null : opt_argStruct.get("onlyOneButton", opt_argStruct);
        final Object iconUrlObj = opt_argStruct == null ? null : opt_argStruct.get("iconUrl", opt_argStruct);
        String iconUrl = "";
        if (iconUrlObj instanceof String)
        {
            iconUrl = iconUrlObj.toString();
        }

        try
        {
            // Shared click action for both the single-button and the menu path; it does nothing
            // when no callback was passed.
            final Runnable onClick = new Runnable() {

                @Override
                public void run()
                {
                    try
                    {
                        if (callback != null)
                        {
                            // The callback runs in its own parent scope with itself as this,
                            // receiving exactly one argument, the event.
                            Scriptable scope = callback.getParentScope();
                            Object[] args = new Object[1];

                            HashMap<String, Object> data = new HashMap<String, Object>();
                            JsEventModifier modifier = JsEventModifier.parseAndroidEvent((View.OnClickListener) null);
                            // The event is built from the app bean instance and a fresh empty data
                            // map, so it carries nothing about the view or menu item that was
                            // clicked.
                            JsEventBean event = new JsEventBean(JsAppBean.instance(), null, data, modifier);

                            args[0] = event;
                            // buttonId is read from the options when the click happens, not when
                            // the button is created; without an options object the attribute is
                            // null.
                            event.addAttribute("buttonId", opt_argStruct == null ? null : opt_argStruct.get("buttonId", opt_argStruct)); // must be there!
                            callback.call(Context.getCurrentContext(), scope, callback, args);
                        }

                    }
                    catch (EcmaError e)
                    {
                        // Script-side errors are shown to the user as a toast with the script
                        // error text instead of being reported as crashes.
                        log.warn(e.getMessage());
                        new JsUiBean().showToast(e.getErrorMessage());
                    }
                    catch (Throwable t)
                    {
                        // Any other failure during the click goes to the crash reporter under the
                        // "dialog" tag.
                        CrashReportSenderFennetro.instance().onExceptionMainThread(this, "dialog", t);
                    }
                }
            };

            // default behavior is to show popup menu
            if (showOnlyOne != null && showOnlyOne.equals(true))
            {
                // Only a Boolean true under onlyOneButton selects the single-button path; a
                // missing key, false or the string "true" all fall through to the menu.
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        onClick.run();
                    }

                };
                this.driver.showJSOneButton(listener, id, iconUrl);
            }
            else
            {
                // The menu entry runs the same action as the single button and always returns
                // true.
                this.driver.showJSButtonMenu(menuItem -> {
                    onClick.run();
                    return true;
                }, id, iconUrl);
            }

        }
        catch (EcmaError e)
        {
            // Errors while registering the button are handled the same way as errors during a
            // click: script errors as a toast, everything else through the crash reporter.
            log.warn(e.getMessage());
            new JsUiBean().showToast(e.getErrorMessage());
        }
        catch (Throwable t)
        {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "dialog", t);
        }
    }

    @JavascriptInterface
    @JSFunction
    public void setSearchText(String searchText, NativeObject opt_obj)
    {

        // Defaults to false and changes only when the options hold an actual Boolean under
        // openPoiOnSingleResult; a string "true" is ignored.
        Boolean openPoiOnSingleResult = false;
        if (opt_obj != null)
        {
            Object value = opt_obj.get("openPoiOnSingleResult", opt_obj);
            if (value instanceof Boolean)
            {
                openPoiOnSingleResult = (Boolean) value;
            }
        }

        if (searchText == null)
        {
            // A null search text becomes an empty string before it reaches the driver.
            searchText = "";
        }

        this.driver.setSearchText(searchText, openPoiOnSingleResult);
    }

    @JavascriptInterface
    @JSFunction
    public JsAppBean getAppBean()
    {
        return JsAppBean.instance();
    }

    @JavascriptInterface
    @JSFunction
    public JsTaskListItem[] getTaskListItems(JsQueryFilter jsQueryFilter)
    {
        log.error("Not implemented " + jsQueryFilter);
        return new JsTaskListItem[0];
    }

    @JavascriptInterface
    @JSFunction
    public JsTaskListItem getTaskListItem(String enmeaQuery)
    {
        log.error("Not implemented " + enmeaQuery);
        return null;
    }

    /**
     * Try to change some UI characteristics of this taskList <br>
     * fontSize - NUMBER, give the new fontSize as number examples: <code>bean.setUi("fontSize" "18");</code>
     */
    public boolean setUi(String key, String value)
    {
        // Key and value are passed through as strings; whether the key is understood and the
        // boolean result are decided by the driver.
        return driver.setUi(key, value);
    }

    @JavascriptInterface
    @JSFunction
    public boolean setFilterText(String filterText, String languageType)
    {
        log.warn("filterText=" + filterText + " filterType=" + languageType + " not supported for " + this.toString());
        return false;
    }

    @JavascriptInterface
    @JSFunction
    public boolean setFilterText(JsQueryFilter jsQueryFilter)
    {
        // The filter is forwarded even when null; the return value only tells whether a non-null
        // filter was given.
        driver.setFilter(jsQueryFilter);
        return jsQueryFilter != null;
    }

    @JavascriptInterface
    @JSFunction
    public void writeToStatusLine(int severity, String message, NativeObject opt_obj)
    {
        // Severity 0 logs at info, 1 at warn, 2 at error, and any other value, negative ones
        // included, falls back to info.
        if (severity == 0)
        {
            log.info(message);
        }
        else if (severity == 1)
        {
            log.warn(message);
        }
        else if (severity == 2)
        {
            log.error(message);
        }
        else
        {
            log.info(message);
        }
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String getJsName()
    {
        return JsBeanNameEnum.taskListBean.toString();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " invalid";
    }
}
