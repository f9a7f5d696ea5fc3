/*
 * Dialog for editing a geometry label's text, text colour, background colour and size, shown as a
 * full-width window. When built from a GeometryEntry, it reads the current values from the
 * placemark's extended data. On OK it writes them back and has the entry's overlay rebuild and
 * redraw its label. When built from plain values, OK only dismisses the dialog, and the caller
 * reads the result through the getters. The chosen colours are kept only in the two buttons'
 * ColorDrawables, which the colour getters read back.
 */
package net.fennetro.android.geometry;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.gis.kml.ColorStyle;
import net.fennetro.util.FennetroConstants;

import yuku.ambilwarna.AmbilWarnaDialog;

public class GeometryLabelSetDialog extends Dialog {

    private EditText labelEditText;
    private ImageButton fgColorButton;
    private ImageButton bgColorButton;
    private NumberPicker numberPicker;
    private Button okButton;
    /**
     * Null when the dialog is built from plain values, which makes the OK handler a plain dismiss.
     */
    private GeometryEntry geometryEntry;
    private StylableAbstractGeometry renderOverlay;

    public GeometryLabelSetDialog(Context context, String label, int fgColor, int bgColor, float sizeScale) {
        super(context);
        initViews(label, fgColor, bgColor, sizeScale);
    }

    public GeometryLabelSetDialog(Context context, GeometryEntry geometryEntry) {
        super(context);
        this.geometryEntry = geometryEntry;

        Object labelExtData = geometryEntry.placemark.getExtendedData("name");
        // A missing name becomes an empty label rather than null, because toString is called on it
        // below.
        if (labelExtData == null) {
            labelExtData = "";
        }
        Object fgColorExtData = geometryEntry.placemark.getExtendedData("_labelcolor");
        // Missing colour keys fall back to black text on a white background; values that are
        // present are parsed as KML colour strings.
        int fgColor = Color.BLACK;
        if (fgColorExtData != null) {
            fgColor = ColorStyle.parseKMLColor(fgColorExtData.toString());
        }
        Object bgColorExtData = geometryEntry.placemark.getExtendedData("_labelbgcolor");
        int bgColor = Color.WHITE;
        if (bgColorExtData != null) {
            bgColor = ColorStyle.parseKMLColor(bgColorExtData.toString());
        }
        Object labelScaleExtData = geometryEntry.placemark.getExtendedData("_labelscale");
        float labelScale = 1.f;
        if (labelScaleExtData != null) {
            labelScale = FennetroConstants.toFloat(labelScaleExtData.toString(), 1, 4);
        }
        initViews(labelExtData.toString(), fgColor, bgColor, labelScale);
    }

    private void initViews(String label, int fgColor, int bgColor, float sizeScale) {
        setContentView(R.layout.dialog_set_geometry_label);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        labelEditText = (EditText) findViewById(R.id.dialog_geometry_label_text);
        fgColorButton = (ImageButton) findViewById(R.id.dialog_geometry_label_fgcol);
        bgColorButton = (ImageButton) findViewById(R.id.dialog_geometry_label_bgcol);
        numberPicker = (NumberPicker) findViewById(R.id.dialog_geometry_label_scale);
        okButton = (Button) findViewById(R.id.dialog_geometry_label_ok);

        labelEditText.setText(label);
        fgColorButton.setImageDrawable(new ColorDrawable(fgColor));
        bgColorButton.setImageDrawable(new ColorDrawable(bgColor));
        // The picker holds whole steps; from 1 to 100 it spans 5% to 500%.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(100);
        // picker values are steps of 5 percent
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String percentage = String.valueOf(value * 5);
                return percentage + "%";
            }
        });
        // Converts the scale to a step count: a scale of 1.0 gives round(100 / 5) = 20, shown as
        // 100%, and 0.33 gives round(6.6) = 7, shown as 35%, so the scale snaps to the nearest 5%.
        numberPicker.setValue(Math.round(sizeScale * 100 / 5.f));
        numberPicker.invalidate();

        fgColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The colour picker starts from the button's current colour; OK replaces the
                // button's drawable and cancel leaves it unchanged, so the button holds the
                // selection.
                AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(GeometryLabelSetDialog.this.getContext(), getFgColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        fgColorButton.setImageDrawable(new ColorDrawable(color));
                    }
                });
                colorPickerDialog.show();
            }
        });

        bgColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(GeometryLabelSetDialog.this.getContext(), getBgColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        bgColorButton.setImageDrawable(new ColorDrawable(color));
                    }
                });
                colorPickerDialog.show();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (geometryEntry != null) {
                    geometryEntry.placemark.setExtendedData("name", getLabelText());
                    // The scale is stored as float text and the colours in KML form, matching what
                    // the entry constructor parses.
                    geometryEntry.placemark.setExtendedData("_labelscale", "" + getScaleFactor());
                    geometryEntry.placemark.setExtendedData("_labelcolor", ColorStyle.colorAsKMLString(getFgColor()));
                    geometryEntry.placemark.setExtendedData("_labelbgcolor", ColorStyle.colorAsKMLString(getBgColor()));
                    // Only an existing overlay is refreshed: its label is rebuilt from the new
                    // extended data, marked as edited and redrawn.
                    if (geometryEntry.renderOverlay != null) {
                        geometryEntry.renderOverlay.createDefaultLabel();
                        geometryEntry.renderOverlay.setIsEdited(true);
                        geometryEntry.renderOverlay.requestRedraw();
                    }
                }
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The layout is set after super.show so that the dialog fills the screen width while its
        // height follows its content.
        Window win = getWindow();
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public String getLabelText() {
        return labelEditText.getText().toString();
    }

    public int getFgColor() {
        // Casts the button's drawable, which initViews and the picker's OK callback both set to a
        // ColorDrawable.
        return ((ColorDrawable) fgColorButton.getDrawable()).getColor();
    }

    public int getBgColor() {
        return ((ColorDrawable) bgColorButton.getDrawable()).getColor();
    }

    public float getScaleFactor() {
        // Turns the step back into a factor: step 20 gives 100 / 100 = 1.0, and step 7 gives 0.35.
        float scale = numberPicker.getValue() * 5;
        return scale / 100.f;
    }
}
