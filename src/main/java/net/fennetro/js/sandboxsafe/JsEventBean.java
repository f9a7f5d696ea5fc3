/*
 * Wraps an event type and its payload object so a script sandbox can read the payload through
 * getData. Scripts see the bean under the name JsEventBean.
 */
package net.fennetro.js.sandboxsafe;

import net.fennetro.genui.JsEventType;
import net.fennetro.js.ExposeToJsSandbox;
import net.fennetro.js.JsBean;

/**
 * 
 * Allow accessing the payload of an event in a script
 * 
 */
public class JsEventBean extends JsBean {

    private JsEventType type;
    private Object data;

    public JsEventBean(JsEventType type, Object data) {
        this.type = type;
        this.data = data;
    }

    @ExposeToJsSandbox
    public Object getData() {
        return data;
    }

    @Override
    public String getJsName() {
        return "JsEventBean";
    }
}
