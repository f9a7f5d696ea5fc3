/*
 * Supplies the default map palette: a red paint of stroke width 4 for inner lines, a white paint
 * of width 8 for outer lines, and three bitmaps decoded from app resources for the moving, still
 * and aggregate markers. The constructor sets all of them up, so the getters hand out the same
 * ready instances each time, and FennetroApplication must exist first. Unlike the blue/yellow
 * scheme, toString asks the RED_WHITE enum constant on each call, so its text follows the locale
 * in effect at that moment.
 */
package net.fennetro.android.ui.colorscheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;

public class ColorSchemeRedWhite implements I_ColorScheme{

	private final ColorSchemeManager.ColorScheme colorScheme = ColorSchemeManager.ColorScheme.RED_WHITE;
	private Paint red = new Paint();
	private Paint white = new Paint();
	
	private Bitmap personalLocationIconMoving;
	private Bitmap personalLocationIconStill;
	private Bitmap rtkInfoIconAggregate;
	
	public ColorSchemeRedWhite(){
		setLineProperties();
		
		setPersonalLocationIconMoving();
		setPersonalLocationIconStill();
		setRtkInfoIconAggregate();

	}
	
	private void setLineProperties(){
		red.setColor(Color.rgb(255, 0, 0));
		red.setStrokeWidth(4);
		
		white.setColor(Color.rgb(255, 255, 255));
		white.setStrokeWidth(8);
	}
	
	private void setPersonalLocationIconMoving(){
		this.personalLocationIconMoving = BitmapFactory.decodeResource(FennetroApplication.instance().getResources(), R.drawable.direction_arrow_rw);
	}
	
	private void setPersonalLocationIconStill(){
		this.personalLocationIconStill = BitmapFactory.decodeResource(FennetroApplication.instance().getResources(), R.drawable.crosshair_rw);
	}
	
	private void setRtkInfoIconAggregate(){
		this.rtkInfoIconAggregate = BitmapFactory.decodeResource(FennetroApplication.instance().getResources(), R.drawable.crosshair_rw_aggregate);
	}
	
	/**
	 * Builds the same value as the red paint's color instead of reading it from that paint.
	 */
	@Override
	public int getMainSchemeColor() {
		return Color.rgb(255, 0, 0);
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
	public String toString() {
		return colorScheme.toString();
	}

	@Override
	public Paint getOuterLineColor() {
		return white;
	}

	@Override
	public Paint getInnerLineColor() {
		return red;
	}
	
}
