/*
 * Exposes one POI attribute configuration to scripts as read-only accessors. It also offers the
 * attribute's choice items and a call that makes sure its stored data is indexed. Choice items
 * come from the config's cached list item manager for the application's current company key, and
 * each is wrapped in a JsListItem.
 */
package net.fennetro.android.js;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;

/**
 * Bean for poi attribConfigs
 */
public class JsPoiAttribConfigBean {

    private PoiAttribConfig poiAttribConfig;

    public JsPoiAttribConfigBean(PoiAttribConfig poiAttribConfig) {
        this.poiAttribConfig = poiAttribConfig;
    }

    public String getInputId() {
        return poiAttribConfig.getId();
    }

    public String getIdComplete() {
        return poiAttribConfig.getIdComplete();
    }

    public String getLabel() {
        return poiAttribConfig.getLabel();
    }

    public boolean isVisible() {
        return poiAttribConfig.isVisible();
    }

    public int getRow() {
        return poiAttribConfig.getRow();
    }

    public String getType() {
        return poiAttribConfig.getType();
    }

    public JsListItem[] getListItems() {
        // The manager is looked up on each call with the current company key. When there is none,
        // an empty array comes back, not null.
        PoiListItemManager poiListItemManager = poiAttribConfig.getPoiListItemManagerCached(
                FennetroApplication.instance().getCompanyKuerzel());
        if (poiListItemManager == null) {
            return new JsListItem[0];
        }
        PoiListItem[] poiListItems = poiListItemManager.getPoiListItems();
        // The result keeps the manager's item order, index for index.
        JsListItem[] result = new JsListItem[poiListItems.length];
        for (int i = 0; i < poiListItems.length; i++) {
            result[i] = new JsListItem(poiListItems[i]);
        }
        return result;
    }

    /**
     * Returns one wrapped item, the one with the given server id. It returns null when either the
     * manager or that item is missing.
     */
    public JsListItem getListItems(String serverId) {
        PoiListItemManager poiListItemManager = poiAttribConfig.getPoiListItemManagerCached(
                FennetroApplication.instance().getCompanyKuerzel());
        if (poiListItemManager == null) {
            return null;
        }
        PoiListItem item = poiListItemManager.getPoiListItem(serverId);
        if (item == null) {
            return null;
        }
        return new JsListItem(item);
    }

    public void ensureIndexed() {
        // Delegates to the GPS data store reached through DBManager2, passing this attribute
        // configuration.
        DBManager2.getInstance().getDbGpsData().ensureIndexed(poiAttribConfig);
    }

}
