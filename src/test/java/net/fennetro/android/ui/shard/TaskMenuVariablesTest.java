package net.fennetro.android.ui.shard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.genui.PoiConfig;

/** The form's navigation button starts the app its POI type names, with the form's values put into the ${...} variables. */
@RunWith(RobolectricTestRunner.class)
public class TaskMenuVariablesTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void navigationIntentTakesTheFormsValues() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        FennetroActivity main = AppHost.launchMainScreen(app);
        PoiConfig lamp = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"demo/lamp\",\"label\":\"lamp\","
                + "\"ui.android\":{\"uiKey\":\"ui.android\",\"navigationPrefix\":\"intent://android.intent.action.SEND/text%2Fplain?android.intent.extra.TEXT=Lamp ${watt} W\"},"
                + "\"poiAttribConfigs\":[{\"id\":\"watt\",\"type\":\"int\"}]}");
        app.service(true).getPoiConfigManager().putPoiConfig(lamp, true);
        PoiShard form = PoiShardCreator.createAndOpenPoi(lamp, null, null, null);
        AppHost.idleUntil(() -> false, 200);
        ((EditText) form.lookupInputView(form.getValueHolderContainer().getValueHolder("watt")).findViewById(R.id.poirow_field)).setText("60");

        main.findViewById(R.id.shard_poi_navi_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("text/plain", started.getType());
        assertEquals("Lamp 60 W", started.getStringExtra(Intent.EXTRA_TEXT));
    }
}
