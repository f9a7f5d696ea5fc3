/*
 * Lays out visible children as square 48 dp cells in one row, or in two rows when one row would
 * exceed the maximum width. onMeasure counts the visible children and decides the row count,
 * storing both in fields that onLayout reads, so layout depends on the preceding measure pass.
 * Gone children take no cell.
 */
package net.fennetro.android.ui.shard.poilist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.fennetro.android.util.ScreenDpi;

public class PoiListButtonGridLayout extends ViewGroup {
	private float maxWidth = 10000;
	private int nRows = 1;
    private int nVisible = 0;

	/**
	 * individual grid size for each button entry. Buttons should be square.
	 * */
	private static final int GRID_CELL_SIZE_DP = 48;


	public PoiListButtonGridLayout(final Context context) {
		super(context);
	}

	public PoiListButtonGridLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PoiListButtonGridLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}


	public void setMaxWidthForMultirow(float maxWidth) {
		this.maxWidth = maxWidth;
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();
		int sizeInPx = ScreenDpi.dpToPixel(GRID_CELL_SIZE_DP);
		int spec = MeasureSpec.makeMeasureSpec(sizeInPx, MeasureSpec.EXACTLY);
        this.nVisible = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(spec, spec);
				this.nVisible++;
			}
		}

		// At most two rows are used; for example, five visible 96 px cells against a maxWidth of
		// 400 give 480 > 400, so two rows, width ceil(5/2)·96 = 288 and height 192.
		int rows = this.nVisible * sizeInPx > maxWidth ? 2 : 1;
		double height = rows * sizeInPx;
		double width = Math.ceil((float)this.nVisible/rows) * sizeInPx;
		nRows = rows;
		setMeasuredDimension((int)width, (int)height);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		int sizeInPx = ScreenDpi.dpToPixel(GRID_CELL_SIZE_DP);

		// With the example above, nCols is 3, so children fill cells 0–2 of the first row and 0–1
		// of the second.
		int nCols = (int)Math.ceil((float)this.nVisible/this.nRows);
		int col = 0;
		int row = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {

				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();

				int x = col*sizeInPx;
				int y = row*sizeInPx;

				child.layout(x, y, x + childWidth, y + childHeight);
				col++;
				if(col >= nCols) {
					col = 0;
					row++;
				}
			}
		}
	}
}
