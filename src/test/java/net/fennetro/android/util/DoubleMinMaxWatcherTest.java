package net.fennetro.android.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A decimal field kept within [min, max] while the user types it.
 */
@RunWith(RobolectricTestRunner.class)
public class DoubleMinMaxWatcherTest {

    /** Types the keys one at a time into a field kept within [min, max]; returns the text left. */
    private static String type(double min, double max, String keys) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new DoubleMinMaxWatcher(RuntimeEnvironment.getApplication(), min, max));
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
        return field.getText().toString();
    }

    @Test
    public void digitsBelowMinStayWhileMoreDigitsCanStillReachIt() {
        assertEquals("12", type(5, 100, "12"));
        assertEquals("0.75", type(0.5, 1, "0.75"));
        // no value that starts with 2 lies within 150 to 199
        assertEquals("150.0", type(150, 199, "2"));
    }
}
