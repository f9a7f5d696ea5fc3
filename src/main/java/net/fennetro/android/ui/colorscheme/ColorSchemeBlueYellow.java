/*
 * Supplies the colorblind-friendly map palette: a blue paint of stroke width 4 for inner lines, a
 * yellow paint of width 8 for outer lines, and three bitmaps decoded from app resources for the
 * moving, still and aggregate markers. The constructor fills every paint and bitmap through its
 * private setters, so each getter returns a ready object and the same instance on every call.
 * FennetroApplication must exist before construction, both for the resources and for the display
 * text that toString returns.
 */
package net.fennetro.android.ui.colorscheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;

public class ColorSchemeBlueYellow implements I_ColorScheme{
	
	private final ColorSchemeManager.ColorScheme colorScheme = ColorSchemeManager.ColorScheme.BLUE_YELLOW;
	
	/**
	 * Read once at construction, so FennetroApplication must already exist and a later locale
	 * change does not update this text.
	 */
	private String displayText = FennetroApplication.instance().getApplicationContext().getString(R.string.config_color_displaytext_blue_yellow);
	private Paint blue = new Paint();
	private Paint yellow = new Paint();
	
	private Bitmap personalLocationIconMoving;
	private Bitmap personalLocationIconStill;
	private Bitmap rtkInfoIconAggregate;
	
	public ColorSchemeBlueYellow(){
		setLineProperties();
		
		setPersonalLocationIconMoving();
		setPersonalLocationIconStill();
		setRtkInfoIconAggregate();
	}
	
	/**
	 * The yellow outer stroke is twice as wide as the blue inner one, so a blue line drawn over a
	 * yellow line on the same path leaves (8 - 4) / 2 = 2 units of yellow showing on each side.
	 */
	private void setLineProperties(){
		blue.setColor(Color.rgb(0, 0, 255));
		blue.setStrokeWidth(4);
		
		yellow.setColor(Color.rgb(255, 255, 0));
		yellow.setStrokeWidth(8);
	}
	
	private void setPersonalLocationIconMoving(){
		this.personalLocationIconMoving = BitmapFactory.decodeResource(FennetroApplication.instance().getResources(), R.drawable.direction_arrow_yb);
	}
	
	private void setPersonalLocationIconStill(){
		this.personalLocationIconStill = BitmapFactory.decodeResource(FennetroApplication.instance().getResources(), R.drawable.crosshair_yb);
	}
	
	private void setRtkInfoIconAggregate(){
		this.rtkInfoIconAggregate = BitmapFactory.decodeResource(FennetroApplication.instance().getResources(), R.drawable.crosshair_yb_aggregate);
	}
	
	/**
	 * Reads the color back from the blue paint, so it stays in step with whatever
	 * setLineProperties assigns.
	 */
	@Override
	public int getMainSchemeColor() {
		return blue.getColor();
	}

	@Override
	public Bitmap getPersonalLocationIconMoving() {
		return personalLocationIconMoving;
	}

	@Override
	public Bitmap getPersonalLocationIconStill() {
		return personalLocationIconStill;
	}


	@Override
	public Bitmap getRtkInfoIconAggregate() {
		return rtkInfoIconAggregate;
	}

	
	@Override
	public String toString(){
		return displayText;
	}

	@Override
	public Paint getOuterLineColor() {
		return yellow;
	}
	
	@Override
	public Paint getInnerLineColor() {
		return blue;
	}
	
	

}
