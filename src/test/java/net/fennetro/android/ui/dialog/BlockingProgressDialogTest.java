package net.fennetro.android.ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.I_ServiceInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dialogs: the app's blocking progress dialog (as the PDF rendering and long jobs use it) is counted per
 * key: it stays up until every show of the key has been matched by a hide.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingProgressDialogTest {

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void dialogStaysUntilEveryShowIsHidden() throws Exception {
        FennetroApplication app = AppHost.configure("user1", "secret1", 1);
        AppHost.launchMainScreen(app);
        I_ServiceInterface service = app.service(true);

        service.showBlockingProgressDialog("pdfprint", "Rendering");
        service.showBlockingProgressDialog("pdfprint", "Rendering");
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        Dialog dialog = ShadowDialog.getLatestDialog();

        service.hideBlockingProgressDialog("pdfprint");
        AppHost.idleUntil(() -> false, 200);
        assertTrue(dialog.isShowing());

        service.hideBlockingProgressDialog("pdfprint");
        assertTrue(AppHost.idleUntil(() -> !dialog.isShowing(), 2000));
        assertFalse(dialog.isShowing());
    }
}
