/*
 * Draws a list of KML points straight onto the map as a plain overlay. Each point is projected to
 * screen pixels, the pixels are joined in list order by a black line, and a red dot is drawn on
 * each one.
 */
package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.gis.kml.KmlGeoPoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class PointCollectOverlay extends Overlay {
	private Paint linePaint = new Paint();
	private Paint pointPaint = new Paint();

	private static final int OVERDRAW = 50;

	private List<KmlGeoPoint> points;

	public PointCollectOverlay(Context ctx, List<KmlGeoPoint> points){
		super(ctx);

		this.points = points;

		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(5);

		pointPaint.setColor(Color.RED);
		pointPaint.setStrokeWidth(15.f);
		pointPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas, Projection projection) {
		ArrayList<Point> pixels = new ArrayList<>();
		for (KmlGeoPoint ap: points){
			// Passing null makes the projection return a new Point each time, so every entry in
			// pixels is its own object.
			pixels.add(projection.toPixels(new GeoPoint(ap.getLatitude(), ap.getLongitude()), null));
		}

		// draw lines between points
		if (pixels.size() >= 2) {
			Path path = new Path();

			boolean isFirst = true;
			for (Point pixel : pixels) {
				// The first pixel starts the path with moveTo so no segment is drawn from the
				// canvas origin.
				if (isFirst) {
					path.moveTo(pixel.x, pixel.y);
					isFirst = false;
				} else {
					path.lineTo(pixel.x, pixel.y);
				}
			}

			canvas.drawPath(path, linePaint);
		}

		// draw points
		for (Point pixel: pixels){
			canvas.drawCircle(pixel.x, pixel.y, 15.f, pointPaint);
		}
	}
}
