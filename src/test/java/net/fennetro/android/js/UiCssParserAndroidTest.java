package net.fennetro.android.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A style is applied to image views and layouts with all of its properties. */
@RunWith(RobolectricTestRunner.class)
public class UiCssParserAndroidTest {

    @Test
    public void everyPropertyOfTheStyleIsApplied() {
        UiCssParserAndroid css = new UiCssParserAndroid("value", "backgroundColor:#FF0000;visibility:hidden;enabled:false");
        for (View view : new View[] {new ImageView(RuntimeEnvironment.getApplication()), new LinearLayout(RuntimeEnvironment.getApplication())}) {
            css.applyTo(view);
            assertEquals(Color.RED, ((ColorDrawable) view.getBackground()).getColor());
            assertEquals(View.INVISIBLE, view.getVisibility());
            assertFalse(view.isEnabled());
        }
    }
}
