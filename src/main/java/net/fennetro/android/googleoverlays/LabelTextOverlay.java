/*
 * Renders a text label attached to a point, polyline or polygon geometry and records the screen
 * rectangles it covers for hit testing and bounds queries. drawOffscreen is the single entry
 * point: it clears the recorded rectangles, checks the zoom range and text, then dispatches on the
 * geometry's runtime type to one of three placement routines. Those routines run in full even with
 * a null canvas, so getRelativeDrawingBounds can reuse them as a measuring pass. Stroke and fill
 * StaticLayouts are cached between frames, and every setter that changes text, colour, size,
 * weight, filter or reference drops that cache. hitTest only sees the rectangles from the most
 * recent drawOffscreen call.
 */
package net.fennetro.android.googleoverlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.Collections;

import net.fennetro.android.misc.TextSize;
import net.fennetro.android.openstreetmap.geometry.OffscreenRenderableOverlay;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.KmlGeoPoint;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelTextOverlay extends OffscreenRenderableOverlay
{
	private static final Logger log = LoggerFactory.getLogger("LabelTextOverlay");
	
	private Context context;
	/**
	 * Passed to projection.toPixels as the output point and overwritten by the point and polygon
	 * routines on each draw; it starts null, so the first call allocates it.
	 */
	private Point screenPos = null;
	/**
	 * Screen-space rectangles covered by the label in the last drawOffscreen call: one for a point
	 * or polygon label, one per placed text piece for a polyline.
	 */
	private ArrayList<RectL> screenRects = new ArrayList<RectL>();
    private int minZoomLevel;
    private int maxZoomLevel;
    /**
     * Offsets are fractions of the layout's width and height added to the anchor pixel; the
     * default -0.5 pair centres the label on its anchor.
     */
    private float offsetX = -0.5f;
    private float offsetY = -0.5f;
    private Spanned labelText; 
    private int bgColor = 0xffffffff;
    private int textColor = 0xff000000;
    private int textSize = 14;
    /**
     * A cached layout is reused while non-null, whatever width later calls pass, so any change
     * that affects layout must go through clearLayoutCache.
     */
    private StaticLayout fillLayoutCached = null;
    private StaticLayout strokeLayoutCached = null;
    private boolean boldFace;
	private ColorFilter colorFilter = null;
	private StylableAbstractGeometry referenceGeometry;

	public LabelTextOverlay(Context context, StylableAbstractGeometry referenceGeometry)
	{
		super(context);
		this.context = context;
		// Inclusive zoom window checked by drawOffscreen; the label shows at every zoom from 0 to
		// 30 until narrowed.
		this.minZoomLevel = 0;
		this.maxZoomLevel = 30;
		this.referenceGeometry = referenceGeometry;
	}
        
	public synchronized void setColorFilter(ColorFilter colorFilter)
	{
		this.colorFilter = colorFilter;
		clearLayoutCache();
	}

	public synchronized void setFontColor(int textColor)
	{
		this.textColor = textColor;
		clearLayoutCache();
	}

	/**
	 * Background = stroke
	 */
	public synchronized void setBgColor(int bgColor)
	{
		this.bgColor = bgColor;
		clearLayoutCache();
	}

	public synchronized void setFontSize(int textSize)
	{
		this.textSize = textSize;
		clearLayoutCache();
	}

	public synchronized void setReference(StylableAbstractGeometry referenceGeometry)
	{
		this.referenceGeometry = referenceGeometry;
		clearLayoutCache();
	}

	public synchronized void invalidate()
	{
		
	}

	public synchronized void setText(String text, int fontSize, int bgColor, int fontColor)
	{
		// Text counts as HTML only if it contains both a '<' and a '>' anywhere, in any order;
		// e.g. "a < b" stays plain, while "x<b>y" goes through TextSize.fromHtml.
		if (text.contains("<") && text.contains(">"))//Is HTML
		{
			labelText = TextSize.fromHtml(text);
		}
		else
		{
			labelText = new SpannedString(text);
		}
		this.textSize = fontSize;
		this.bgColor = bgColor;
		this.textColor = fontColor;
		clearLayoutCache();
	}
	

	public synchronized String getText()
	{
		// Returns the label without markup, since toString on a Spanned drops its spans, and an
		// empty string before any text is set.
		return labelText!=null? labelText.toString():"";
	}

	public synchronized void setText(String text)
	{
		// Unlike the four-argument overload, this always routes the text through
		// TextSize.fromHtml, plain or not.
		labelText = TextSize.fromHtml(text);
		clearLayoutCache();
	}
	
	public synchronized boolean hasText()
	{
		return labelText!=null && labelText.length()>0;
	}

	public synchronized void setBoldface(boolean bold)
	{
		boldFace = bold;
		clearLayoutCache();
	}

	public synchronized boolean hitTest(Projection projection, long x, long y)
	{
		// Checks only the rectangles recorded by the last drawOffscreen or
		// getRelativeDrawingBounds call; the projection argument is not consulted, and coordinates
		// are narrowed to int before the test.
		for (RectL screenRect : screenRects)
		{
			if (screenRect.contains((int)x, (int)y))
				return true;
		}
		return false;
	}
	
	public synchronized void setOffset(float offsetX, float offsetY)
	{
		// No cache reset is needed here, because offsets move the anchor after layout rather than
		// changing the layout itself.
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public synchronized void setMinZoomLevel(int minZoomLevel)
	{
		this.minZoomLevel = minZoomLevel;
	}
	
	public synchronized void setMaxZoomLevel(int maxZoomLevel)
	{
		this.maxZoomLevel = maxZoomLevel;
	}
	
	/**
	 * The casts truncate toward zero; e.g. a 121 by 40 layout with the default offsets moves the
	 * point by -60 and -20.
	 */
	private void addOffsets(Point pt, int w, int h)
	{
        pt.x += (int) (offsetX * w);
        pt.y += (int) (offsetY * h);
	}
	

	/**
	 * The 2dp stroke in the background colour forms a halo around the glyphs, and the fill pass is
	 * drawn over it afterwards.
	 */
	private TextPaint createStrokePaint()
	{
		int strokeWidth = ScreenDpi.dpToPixel(2); 
		int textSize = ScreenDpi.spToPixel(this.textSize);
		TextPaint paint = new TextPaint();
		paint.setColorFilter(colorFilter);
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(bgColor);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setFakeBoldText(boldFace);
		return paint;
	}

	private TextPaint createFillPaint()
	{
		int textSize = ScreenDpi.spToPixel(this.textSize);
		TextPaint paint = new TextPaint();
		paint.setColorFilter(colorFilter);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setFakeBoldText(boldFace);
		return paint;
	}
	
	public void clearLayoutCache()
	{
		this.fillLayoutCached = null;
		this.strokeLayoutCached = null;
	}
	
	private StaticLayout createStrokeLayout(int width)
	{
		if (strokeLayoutCached!=null)
			return strokeLayoutCached;
		TextPaint paint = createStrokePaint();
		float textWidth = paint.measureText(labelText.toString());
		if (textWidth > width)
			textWidth = width;
		// Layout width is the single-line text width capped at the given maximum, plus one pixel
		// so the float-to-int truncation does not force a wrap; e.g. text measuring 300 px with a
		// 270 px cap gets a 271 px layout and wraps onto more centred lines.
		strokeLayoutCached = StaticLayout.Builder.obtain(labelText, 0, labelText.length(), paint, (int)(textWidth + 1))
				.setAlignment(Layout.Alignment.ALIGN_CENTER).build();
		return strokeLayoutCached;
	}

	private StaticLayout createFillLayout(int width)
	{
		if (fillLayoutCached!=null)
			return fillLayoutCached;
		TextPaint paint = createFillPaint();
		float textWidth = paint.measureText(labelText.toString());
		if (textWidth > width)
			textWidth = width;
		// Same width rule as the stroke layout, applied with the fill paint.
		fillLayoutCached = StaticLayout.Builder.obtain(labelText, 0, labelText.length(), paint, (int)(textWidth + 1))
				.setAlignment(Layout.Alignment.ALIGN_CENTER).build();
		return fillLayoutCached;
	}
	
	
	/**
	 * Cuts pieces of the given length out of a screen-space polyline, the first starting offset
	 * pixels along it and each next one dist pixels after the previous piece ended. Cut points are
	 * interpolated inside segments, and currentPos holds the distance from the line start to the
	 * current segment's start. A piece still open when the line runs out is dropped. E.g. offset
	 * 150, length 100 and dist 300 on a straight 700 px line give pieces 150–250 and 550–650; a
	 * third would start at 950 and is never opened.
	 */
	private ArrayList<ArrayList<PointL>> segmentizeLine(ArrayList<PointL> line, float offset, float length, float dist)
	{
		ArrayList<ArrayList<PointL>> cuttedLines = new ArrayList<ArrayList<PointL>>();
		float currentPos = 0f;
		ArrayList<PointL> cuttedLine = null;
		float cutEnd = offset + length;
		for (int i=1; i<line.size(); i++)
		{
			PointL ptA = line.get(i-1);
			PointL ptB = line.get(i);
			Vector2D vecA = new Vector2D(ptA.x, ptA.y);
			Vector2D vecB = new Vector2D(ptB.x, ptB.y);
			double segmentLength = vecA.distance(vecB);
	
			// Skip whole segments that end before the next cut start.
			if (cuttedLine==null && currentPos + segmentLength < offset)
			{
				currentPos += segmentLength;
				continue;
			}
			
			if (cuttedLine==null)
			{
				cuttedLine = new ArrayList<PointL>();
				Vector2D vecDir = vecB.subtract(vecA);
				// The new piece starts offset - currentPos pixels into this segment, and its end
				// is measured from that start.
				Vector2D vecCut = vecA.add(vecDir.normalize().scalarMultiply(offset - currentPos));
				cuttedLine.add(new PointL((long) vecCut.getX(), (long) vecCut.getY()));
				cutEnd = offset + length;
			}

			// The segment ends before the piece does, so its end vertex joins the piece and the
			// walk continues.
			if (currentPos + segmentLength < cutEnd)
			{
				cuttedLine.add(ptB);
			}
			else
			{
				// The piece ends inside this segment: add the interpolated end point, close the
				// piece and move the next start past the gap.
				Vector2D vecDir = vecB.subtract(vecA);
				Vector2D vecCut = vecA.add(vecDir.normalize().scalarMultiply(cutEnd - currentPos));
				cuttedLine.add(new PointL((long) vecCut.getX(), (long) vecCut.getY()));
				cuttedLines.add(cuttedLine);
				cuttedLine = null;
				offset = cutEnd + dist;
				// stay at the start of this segment and process it again for the next cut
				currentPos -= segmentLength;
				i--;
			}
			currentPos += segmentLength;
		}
		
		return cuttedLines;
	}
	
	/**
	 * Reverses pieces whose first point lies right of the last, so drawTextOnPath runs the text
	 * left to right instead of upside down; pieces whose ends share an x are left as they are.
	 */
	private void makeLeftToRight(ArrayList<PointL> segment)
	{
		if (segment.size()>=2)
		{
			PointL head = segment.get(0);
			PointL tail = segment.get(segment.size()-1);
			if (head.x > tail.x)
			{
				Collections.reverse(segment);
			}
		}
	}

	/**
	 * Anchors at the first point of the geometry, with layouts up to half the screen width. The
	 * hit rectangle is the stroke layout's box after offsets. Each line of the stroke layout is
	 * drawn as a plain String at each layout's own left and baseline, so span styling is not
	 * applied here, unlike the polygon route.
	 */
	private void drawPointLabel(Canvas canvas, Projection projection, FennetroPointOverlay pointOverlay)
	{
		StaticLayout strokeLayout = createStrokeLayout(projection.getWidth() / 2);
		StaticLayout fillLayout = createFillLayout(projection.getWidth() / 2);
		KmlGeoPoint kmlPos = pointOverlay.getPoints().get(0);
		screenPos = projection.toPixels(new GeoPoint(kmlPos.getLatitude(), kmlPos.getLongitude()), screenPos);
        addOffsets(screenPos, strokeLayout.getWidth(), strokeLayout.getHeight());
        screenRects.clear();
        screenRects.add(new RectL(screenPos.x, screenPos.y, screenPos.x + strokeLayout.getWidth(), screenPos.y + strokeLayout.getHeight()));
		if (canvas!=null)
		{
			canvas.save();
			canvas.translate(screenPos.x, screenPos.y);
			TextPaint strokePaint = createStrokePaint();
			TextPaint fillPaint = createFillPaint();
	        for (int l=0; l<strokeLayout.getLineCount(); l++)
	        {
	        	int start = strokeLayout.getLineStart(l);
	        	int end = strokeLayout.getLineEnd(l);
	        	String text = labelText.subSequence(start, end).toString();
				canvas.drawText(text, strokeLayout.getLineLeft(l), strokeLayout.getLineBaseline(l), strokePaint);
				canvas.drawText(text, fillLayout.getLineLeft(l), fillLayout.getLineBaseline(l), fillPaint);
	        }
			canvas.restore();
		}
	}

	/**
	 * Places repeated copies of the label along the polyline's screen points: pieces as long as
	 * the text, with a third of the screen width between them, the first starting half that gap
	 * in. With a 900 px view and 100 px of text, copies start at 150 and 550. Lines with fewer
	 * than two points draw nothing and leave no hit rectangles.
	 */
	private void drawLineLabel(Canvas canvas, Projection projection, FennetroPolylineOverlay polylineOverlay)
	{
		ArrayList<PointL> line = polylineOverlay.getScreenSpacePoints();
		if (line == null || line.size()<2)
			return;
		// The integer division happens before widening to float, so a 1000 px width gives 333.
		float space = projection.getWidth()/3;
		
        TextPaint textPaint = createStrokePaint();
        TextPaint fillPaint = createFillPaint();
        
		String textToDraw = labelText.toString();
		
        Rect textBounds = new Rect(); 
        // The cut length comes from the stroke paint's tight glyph bounds of the whole label taken
        // as one line.
        textPaint.getTextBounds(textToDraw, 0, textToDraw.length(), textBounds);
        
        screenRects.clear();
        for (ArrayList<PointL> cuttedLine : segmentizeLine(line, space/2, textBounds.width(), space))
        {
			if (cuttedLine.size()<2)
				continue;

			makeLeftToRight(cuttedLine);
			
			Path path = new Path(); 
			path.moveTo(cuttedLine.get(0).x, cuttedLine.get(0).y);
			for (int i=1; i<cuttedLine.size(); i++)
			{
				path.lineTo(cuttedLine.get(i).x, cuttedLine.get(i).y);
			}
			
			// drawTextOnPath puts the baseline on the path; a positive vertical offset of half the
			// text height moves the glyphs down so they sit roughly centred on the line.
			int textOffs = textBounds.height()/2;
			
			RectF pathRect = new RectF();
			path.computeBounds(pathRect, true);
			// The hit area is the bounding box of the piece's path, not of the drawn glyphs.
			screenRects.add(new RectL((int)pathRect.left, (int) pathRect.top, (int) pathRect.right, (int) pathRect.bottom));
			
			if (canvas!=null)
			{
				canvas.drawTextOnPath(labelText.toString(), path, 0, textOffs, textPaint);
				canvas.drawTextOnPath(labelText.toString(), path, 0, textOffs, fillPaint);
			}
        }
	}
	
	/**
	 * Anchors at a point on the polygon's surface; if there is none, it returns and leaves no hit
	 * rectangle. Unlike the point route, it draws the StaticLayouts directly, which keeps span
	 * styling.
	 */
	private void drawPolygonLabel(Canvas canvas, Projection projection, FennetroPolygonOverlay polygonOverlay)
	{
		KmlGeoPoint pos = polygonOverlay.findPointOnSurface();
		if (pos == null)
			return;
		
		StaticLayout strokeLayout = createStrokeLayout(projection.getWidth() / 2);
		StaticLayout fillLayout = createFillLayout(projection.getWidth() / 2);
		screenPos = projection.toPixels(new GeoPoint(pos.getLatitude(), pos.getLongitude()), screenPos);
        addOffsets(screenPos, strokeLayout.getWidth(), strokeLayout.getHeight());
        screenRects.clear();
        screenRects.add(new RectL(screenPos.x, screenPos.y, screenPos.x + strokeLayout.getWidth(), screenPos.y + strokeLayout.getHeight()));
		if (canvas!=null)
		{
			canvas.save();
			canvas.translate(screenPos.x, screenPos.y);
			strokeLayout.draw(canvas);
			fillLayout.draw(canvas);
			canvas.restore();
		}
	}

	private void drawRects(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(Color.argb(128, 255, 0, 0));
        for (RectL screenRect : screenRects)
        {
        	canvas.drawRect(new Rect((int)screenRect.left, (int)screenRect.top, (int)screenRect.right, (int)screenRect.bottom), paint);
        }
	}
	
	/**
	 * Clearing first means every early return leaves an empty hit area. Zoom bounds are inclusive,
	 * and a null canvas still runs placement, so screenRects is refreshed for measuring. Reference
	 * types other than the three handled draw nothing.
	 */
	@Override
	public synchronized void drawOffscreen(Canvas canvas, Projection projection)
	{
		screenRects.clear();
		
		if (projection.getZoomLevel() < minZoomLevel)
			return;

		if (projection.getZoomLevel() > maxZoomLevel)
			return;
		
		if (labelText == null ||labelText.length()==0)
			return;

		if (referenceGeometry instanceof FennetroPointOverlay)
		{
			drawPointLabel(canvas, projection, (FennetroPointOverlay) referenceGeometry);
		}
		else if (referenceGeometry instanceof FennetroPolylineOverlay)
		{
			drawLineLabel(canvas, projection, (FennetroPolylineOverlay) referenceGeometry);
		}
		else if (referenceGeometry instanceof FennetroPolygonOverlay)
		{
			drawPolygonLabel(canvas, projection, (FennetroPolygonOverlay) referenceGeometry);
		}
	}
	 
	/**
	 * Runs a measuring pass with no canvas and returns the union of the recorded rectangles. It
	 * returns null when nothing would be drawn: outside the zoom window, no text, no piece that
	 * fits, or an unhandled geometry. The first rectangle is copied so the union does not alter
	 * screenRects.
	 */
	@Override
	public synchronized RectL getRelativeDrawingBounds(Projection projection)
	{
		drawOffscreen(null, projection);
		if (this.screenRects.size()==0)
			return null;
		RectL bb = new RectL(this.screenRects.get(0).left, this.screenRects.get(0).top, this.screenRects.get(0).right, this.screenRects.get(0).bottom);
		for (int i=1; i<this.screenRects.size(); i++)
			bb.union(this.screenRects.get(i));

		return bb;
	}

}
