package net.fennetro.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.buddy.Buddies;
import net.fennetro.android.client.Backend;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.client.FennetroClientBase;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyTO;

/**
 * PDF reports of POI tasks: asked for with the report button of a task in the task
 * list, made by the report service, which leaves the PDF for the app on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PoiReportTest {

    private static final String TREE = "{\"poiUniqueId\":\"demo/tree\",\"label\":\"Tree\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"}]}";

    private Backend backend;
    private FennetroApplication app;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = Buddies.launch(backend);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** Answers the app's request for its account: report definitions (name, properties), optionally the filter of report names. */
    private void account(String reportNames, String... reports) throws Exception {
        AccountTO account = new AccountTO(Backend.LOGIN, "Demo");
        for (int i = 0; i < reports.length; i += 2) {
            account.addAccountProperty("reportMetaInfo/" + reports[i], reports[i + 1]);
        }
        if (reportNames != null) {
            account.setAccountAttributeValue("reportOnDeviceIncludeReportNames", reportNames);
        }
        AccountTO before = app.service(true).getAccountTO();
        Buddies.answer(backend, "getAccount", account.toXml());
        assertTrue(AppHost.idleUntil(() -> app.service(true).getAccountTO() != before, 10000));
    }

    /** The app connects anew and asks again for its account. */
    private void reconnect() throws Exception {
        app.service(true).toggleConnection();
        assertTrue(AppHost.idleUntil(() -> app.service(true).getConnectionStatus() == StatusEnum.DEAD, 10000));
        app.service(true).toggleConnection();
        assertTrue(AppHost.idleUntil(() -> app.service(true).getConnectionStatus() == StatusEnum.ALIVE, 10000));
    }

    /** The POI type tree and its task tree-1, as the server sends them, in their list. */
    private void openTaskList() throws Exception {
        PropertyCollection type = PoiConfig.parseFromJsonObjectStr(TREE).toPropertyCollection();
        type.put("type", "addPoiConfig");
        ServiceTO task = Backend.task("doAction");
        task.addProp("data:type", "set.POI_TASK");
        task.setMime("application/fennetro.poi3+json");
        task.setData("{\"poi\":{\"name\":\"Oak\"},\"std\":{\"guid\":\"tree-1\",\"poiUniqueId\":\"demo/tree\",\"ts\":\"2024-05-01T10:00:00.000Z\","
                + "\"loc\":{\"lat\":47.5,\"lon\":9.5,\"objectType\":\"GnssInfo\"}}}");
        backend.command(Backend.withData(Backend.task("doAction"), type), task);

        FennetroActivity main = app.getFennetroActivity();
        main.getFennetroActionBar().findViewWithTag("actionbar_button_poi").performClick();
        ListView types = main.findViewById(R.id.shard_poiconfig_selection_list);
        assertTrue(AppHost.idleUntil(() -> types.getCount() == 1 && types.getChildCount() == 1, 10000));
        types.performItemClick(types.getChildAt(0), 0, 0);
        ListView tasks = main.findViewById(R.id.shard_poi_selection_list);
        assertTrue(AppHost.idleUntil(() -> tasks.getChildCount() == 1, 10000));
    }

    /** The report button of the task. */
    private void clickReportButton() {
        ListView tasks = app.getFennetroActivity().findViewById(R.id.shard_poi_selection_list);
        View button = tasks.getChildAt(0).findViewById(R.id.shard_listitem_poitask_openpdf);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The report service's request of the app. */
    private ServiceTO reportRequest() throws Exception {
        Backend.Msg request = backend.await("fennetro.service", "createReport", 10000);
        assertNotNull(request);
        return ServiceListTO.parse(request.content.getBytes(StandardCharsets.UTF_8)).getFirstService();
    }

    /** The report is asked for and the PDF the server leaves for the app is shown. */
    @Test
    public void reportOfATaskIsMadeAndShown() throws Exception {
        account(null, "inspection", "reportTemplateId=poiInspection.jrxml");
        openTaskList();
        clickReportButton();
        ServiceTO service = reportRequest();
        assertTrue(service.getData(), service.getData().contains("tree-1"));

        Buddies.Device reportService = new Buddies.Device(backend, "reportservice");
        reportService.publish("device." + Backend.LOGIN + ".guid.wf-7", "application/pdf", "%PDF-1.4 tree-1");
        reportService.disconnect();
        // the report service's last progress message: the workflow has sent its result
        backend.respond(FennetroClientBase.wrapToServiceResult(service, "text/plain", "wfstate=3,stateStr=send,wfguid=wf-7".getBytes(StandardCharsets.UTF_8), null).getFirstService());

        assertTrue("not shown", AppHost.idleUntil(() -> {
            Intent viewer = shadowOf(app).getNextStartedActivity();
            return viewer != null && Intent.ACTION_VIEW.equals(viewer.getAction());
        }, 20000));
        File file = new File(app.getExternalCacheDir(), "Android_Report.pdf");
        assertEquals("%PDF-1.4 tree-1", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Without reports the user is told; of several the user picks one, found by a filter; the server's refusal is shown. */
    @Test
    public void noReportOrAChoiceOfReports() throws Exception {
        account(null);
        openTaskList();
        clickReportButton();
        assertEquals(app.getString(R.string.poi_pdf_no_reports), ShadowToast.getTextOfLatestToast());

        reconnect();
        account(null, "inspection", "reportTemplateId=poiInspection.jrxml", "maintenance", "reportTemplateId=poiMaintenance.jrxml");
        clickReportButton();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup reports = choice.findViewById(R.id.report_search_view_1);
        assertEquals(2, reports.getChildCount());
        ((EditText) choice.findViewById(R.id.EditBox)).setText("MAINT");
        assertEquals(View.GONE, reports.getChildAt(0).getVisibility());
        assertEquals("maintenance", ((Button) reports.getChildAt(1)).getText().toString());
        reports.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ServiceTO service = reportRequest();
        assertTrue(service.getData(), service.getData().contains("poiMaintenance.jrxml"));
        backend.respond(FennetroClientBase.wrapToServiceTOException(service, new Exception("template broken")).getFirstService());
        assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != choice, 10000));
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(error, error.startsWith(app.getString(R.string.poi_pdf_error, "")) && error.endsWith("template broken"));
    }

    /**
     * The POI reports of the account and those of buddies who let us read their configuration
     * and name us, as far as the account's filter of names lets them through.
     */
    @Test
    public void catalogueOfOwnAndBuddiesReports() throws Exception {
        String[] reports = { "inspection", "reportTemplateId=poiInspection.jrxml", "maintenance", "reportTemplateId=poiMaintenance.jrxml",
                "summary", "reportTemplateId=summary.jrxml" };
        account("insp", reports);
        BuddyTO bob = Buddies.buddy("bob", "Bob", "cfg");
        bob.addAccountProperty(new PropertyPair("reportMetaInfo/inspectionBob", "reportTemplateId=poiBob.jrxml,visibleFor=demo"));
        BuddyTO carol = Buddies.buddy("carol", "Carol", "cfg");
        carol.addAccountProperty(new PropertyPair("reportMetaInfo/inspectionCarol", "reportTemplateId=poiCarol.jrxml,visibleFor=zed"));
        BuddyTO dave = Buddies.buddy("dave", "Dave", "gps");
        dave.addAccountProperty(new PropertyPair("reportMetaInfo/inspectionDave", "reportTemplateId=poiDave.jrxml"));
        Buddies.answerBuddyRequest(backend, bob, carol, dave);
        assertTrue(AppHost.idleUntil(() -> app.service(true).getBuddyManager().getBuddy("dave") != null, 10000));
        assertEquals(new TreeSet<>(Arrays.asList("inspection", "inspectionBob (Bob bob)")), app.service(true).getAvailableReports().keySet());

        // the account's filter is lifted
        reconnect();
        account(null, reports);
        assertEquals(new TreeSet<>(Arrays.asList("inspection", "inspectionBob (Bob bob)", "maintenance")), app.service(true).getAvailableReports().keySet());
    }
}
