package net.fennetro.android.ui.colorscheme;

import android.graphics.Bitmap;
import android.graphics.Paint;

public interface I_ColorScheme {
	/**Returns a color that represents the main color shown by this scheme.*/
	public int getMainSchemeColor();

	/**
	 * The implementations return their own Paint field, so a caller that changes it changes the
	 * scheme.
	 */
	public Paint getOuterLineColor();

	public Paint getInnerLineColor();

	/**Returns a icon that represents the personal location, optimized for this colorscheme and moving.*/
	public Bitmap getPersonalLocationIconMoving();
	
	/**Returns a icon that represents the personal location, optimized for this colorscheme and still.*/
	public Bitmap getPersonalLocationIconStill();
	
	public Bitmap getRtkInfoIconAggregate();
	
	/**
	 * Implementations return the localized display name.
	 */
	public String toString();

}
