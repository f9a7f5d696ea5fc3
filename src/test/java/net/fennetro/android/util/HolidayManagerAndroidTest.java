package net.fennetro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.xbservice.account.AccountTO;

/** A script of the app asks for the holiday of a day; the names come from the app's holiday files, for the account's language and state. */
@RunWith(RobolectricTestRunner.class)
public class HolidayManagerAndroidTest {

    private StandInServer server;
    private ZenviVexAccess accountService;

    @After
    public void stop() throws Exception {
        AppHost.close();
        accountService.disconnect(null);
        server.shutdown();
    }

    @Test
    public void scriptGetsTheHolidayOfADayInTheAccountsState() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        AccountTO account = new AccountTO("demo", "Demo");
        account.setLanguage("de_DE-BW");
        account.setTimezone("Europe/Berlin");
        accountService = AppHost.serveAccount(server.getPort(), account);
        FennetroApplication app = AppHost.configure("demo", "demo-secret", server.getPort());
        AppHost.launch(app);
        assertTrue(AppHost.idleUntil(() -> "de_DE-BW".equals(app.service(false).getLanguageComplete()), 10000));

        // 2026-06-03T22:30Z is 00:30 on Corpus Christi in Berlin.
        String js = "var u = fennetro.JsAppBean.instance().getUtilityBean(); var de, cc;"
                + "u.getHolidayNameAsync('2026-01-06T09:00:00Z', {localeId: 'de'}, function(name) { de = name; });"
                + "u.getHolidayNameAsync('2026-06-03T22:30:00Z', null, function(name) { cc = name; });"
                + "u.getHolidayName('2026-01-06') + '|' + de + '|' + u.isHoliday('2026-01-07') + '|' + u.getHolidayName('2026-1-1') + '|' + cc";
        assertEquals("Epiphany|Heilige Drei Könige|false|New Year's Day|Corpus Christi",
                String.valueOf(app.getJsWrapperAndroid().evalWithReturnObject(js)));
    }
}
