package net.fennetro.android.ui.inputview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.fennetro.android.R;
import net.fennetro.android.ui.shard.PoiFormsHost;

/**
 * A task's document field opens its file in a viewer, and its contact field shows the vCard.
 * The web content field is in WebViewScriptsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PoiDocumentAndContactTest {
    static final String SITE = "{\"poiUniqueId\":\"demo/site\",\"label\":\"Site\",\"ui.android\":{\"uiKey\":\"ui.android\",\"instanceMenuLabelTemplate\":\"${name}\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"},"
            + "{\"id\":\"plan\",\"type\":\"document\",\"label\":\"Plan\"},"
            + "{\"id\":\"owner\",\"type\":\"vcard\",\"label\":\"Owner\"}]}";
    private PoiFormsHost host;

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
    }

    @Test
    public void documentOpensInTheViewerAndContactIsShown() throws Exception {
        host = new PoiFormsHost();
        File dir = host.activity.getExternalFilesDir(null);
        File pdf = new File(dir, "plan.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes());
        File vcf = new File(dir, "owner.vcf");
        Files.write(vcf.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Berg;Anna;;;\r\nFN:Anna Berg\r\nORG:Mill\r\nEND:VCARD\r\n".getBytes());
        host.sendConfig(SITE);
        host.sendTask("site-1", "demo/site", "{\"name\":\"Mill\","
                + "\"plan\":{\"objectType\":\"BlobInfo\",\"guid\":\"plan-1\",\"type\":\"document\",\"mimeType\":\"application/pdf\",\"l\":\"plan.pdf\",\"url\":\"" + pdf.toURI() + "\"},"
                + "\"owner\":{\"objectType\":\"BlobInfo\",\"guid\":\"owner-1\",\"type\":\"blob\",\"mimeType\":\"text/vcard\",\"url\":\"" + vcf.toURI() + "\"}}");
        host.openPoiList();
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        types.performItemClick(types.getChildAt(0), 0, 0);
        assertTrue(PoiFormsHost.waitFor(() -> host.textWith("Mill") != null, 3000));
        host.textWith("Mill").performClick();
        assertTrue(PoiFormsHost.waitFor(() -> host.text("Plan") != null, 3000));

        TextView plan = host.inRowOf("Plan", R.id.poirow_document_value);
        assertEquals("plan.pdf", plan.getText().toString());
        host.inRowOf("Plan", R.id.poirow_document_icon).performClick();
        assertTrue(PoiFormsHost.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 3000));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        assertNotNull(host.textWith("Anna Berg"));
    }
}
