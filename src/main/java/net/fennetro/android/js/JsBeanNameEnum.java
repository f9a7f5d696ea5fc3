/*
 * Lists the names under which script beans are known; each constant's name, as returned by
 * toString, is the bean name, and getBeanNames adds no others.
 */
package net.fennetro.android.js;

import net.fennetro.genui.JsBeanName;

public enum JsBeanNameEnum implements JsBeanName {
    eventBean,
    poiBean,
    attribBean,
    plausiBean,
    utilityBean,
    appBean,
    webBean,
    listItem,
    taskListBean,
    taskListItem,
    poiListItemBean,
    poiConfigListBean,
    accountBean,
    poiExportBean,
    qrCodeHandler;

    @Override
    public String[] getBeanNames() {
        return new String[0];
    }
}
