/*
 * Freehand drawing view: touch events build a Path that onDraw paints live over a backing bitmap,
 * and when the finger lifts the path is drawn into that bitmap through mCanvas and cleared.
 * onSizeChanged keeps the bitmap at the view's size, overrideBitmap swaps in another image, and
 * getBitmap hands out the drawing. mCanvas is assigned only in onSizeChanged and overrideBitmap,
 * so strokes can be committed only after one of them has run.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class DrawView extends View {
	/**
	 * Move events closer than 4 px to the last point on both axes are dropped, which keeps the
	 * path from filling up with tiny segments.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private float mX, mY;
	private Path mPath;
	private Paint mPaint;
	private Paint   mBitmapPaint;
	private final int mBackgroundColor = Color.WHITE;
	/**
	 * Holds every committed stroke; onDraw paints it under the stroke in progress.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private int width = 0;
	private int height = 0;

	public DrawView(Context c) {
		super(c);

		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(8);
		
		// A 1x1 placeholder, so that onSizeChanged has a bitmap with valid bounds to scale up.
		mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// make a new mCanvas and set its bitmap
		Canvas mCanvas = new Canvas(mBitmap);
		// fill the mCanvas with the background colour
		mCanvas.drawColor(mBackgroundColor);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		try{
			if(mBitmap.getHeight() <= 0 || mBitmap.getWidth() <= 0) throw new Exception("DrawView Bitmap has illegal boundaries");
			
			// Scaling stretches the strokes drawn so far to the new view size, rather than
			// discarding them.
			mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
			mCanvas = new Canvas(mBitmap);
		} catch (Exception e) {
			e.printStackTrace();
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			mCanvas = new Canvas(mBitmap);
			mCanvas.drawColor(mBackgroundColor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBackgroundColor);

		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The last point is the control point and the midpoint the end point, which smooths
			// corners. Example: last (0,0), touch (10,0) ends the curve at (5,0).
			mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			mX = x;
			mY = y;
		}
	}
	private void touch_up() {
		// The path only reached the last midpoint, so the final stretch to the last recorded point
		// is closed here.
		mPath.lineTo(mX, mY);
		// commit the path to our mCanvas
		mCanvas.drawPath(mPath, mPaint);
		// kill this so we don't double draw
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}

		// Returning true claims the gesture, so move and up events keep arriving.
		return true;
	}
	
	public void overrideBitmap(Bitmap bitmap){
		// Uses the size from the last onSizeChanged. Before layout both are 0.
		mBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		mCanvas = new Canvas(mBitmap);
		invalidate();
	}

	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	public void clear(){
		if(mCanvas != null){
			// The bitmap is painted white, but without invalidate() the screen changes only on the
			// next redraw.
			mCanvas.drawColor(mBackgroundColor);
		}
	}
}
