/*
 * Supplies a firmware-update blob cache with its account name, password, account server and portal
 * URL, plus the shared REST client as URL schema invoker. Every getter returns a constant, so the
 * class holds no state.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.schema.I_SchemaInvoker;

public class BlobCacheManagerFwUpdate extends BlobCacheManagerAndroid {
    @Override
    public String getLoginName() {
        return "example-fwupdate";
    }

    @Override
    public String getPassword() {
        return "YOUR_PASSWORD";
    }

    @Override
    public String getAccountServerName() {
        return "portal.vendor.example";
    }

    @Override
    public String getOemPortalUrl() {
        return "https://portal.vendor.example/";
    }

    @Override
    public I_SchemaInvoker getUrlSchemaInvoker() {
        return RestStandardCient.instance();
    }
}
