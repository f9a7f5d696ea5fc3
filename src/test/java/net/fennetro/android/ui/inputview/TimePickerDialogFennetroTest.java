package net.fennetro.android.ui.inputview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.geometry.GeometryInPoiFormTest;
import net.fennetro.android.geometry.PoiMapOverlayTest;
import net.fennetro.android.ui.Screen;

/**
 * The time picker of a form's date/time field steps in the field's minute interval: a step up
 * from a full quarter goes on to the next quarter, and the chosen time is shown in the field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class TimePickerDialogFennetroTest {
    static final String SHIFT = "{\"poiUniqueId\":\"demo/shift\",\"label\":\"Shift\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"start\",\"type\":\"datetime\",\"label\":\"Start\",\"timeMinuteInterval\":15}]}";

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, SHIFT);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void timeIsPickedInStepsOfTheFieldsInterval() throws Exception {
        DateTimeInputView field = GeometryInPoiFormTest.openNewForm(activity, "Shift", DateTimeInputView.class);
        field.findViewById(R.id.poirow_time_button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TimePickerDialogFennetro);
        TimePicker picker = (TimePicker) Screen.find(dialog.getWindow().getDecorView(), v -> v instanceof TimePicker);
        picker.setHour(9);
        picker.setMinute(15);
        picker.setMinute(16); // one step up
        assertTrue(picker.getMinute() == 30);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> false, 100);
        String shown = ((TextView) field.findViewById(R.id.poirow_value)).getText().toString();
        assertTrue(shown, shown.contains("9:30"));
    }

    @Test
    public void stepUpFromTheLastSlotGoesOnToTheNextHour() throws Exception {
        DateTimeInputView field = GeometryInPoiFormTest.openNewForm(activity, "Shift", DateTimeInputView.class);
        field.findViewById(R.id.poirow_time_button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) Screen.find(dialog.getWindow().getDecorView(), v -> v instanceof TimePicker);
        picker.setHour(9);
        picker.setMinute(45);
        picker.setMinute(46); // one step up
        assertTrue(picker.getHour() == 10 && picker.getMinute() == 0);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> false, 100);
        String shown = ((TextView) field.findViewById(R.id.poirow_value)).getText().toString();
        assertTrue(shown, shown.contains("10:00"));
    }
}
