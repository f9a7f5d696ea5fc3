/*
 * Draws the device's recent movement as a semi-transparent line on the map. The constructor
 * registers the overlay for location updates, and each update appends a coordinate to the
 * MovementPath. draw projects the stored coordinates to pixels on every frame and strokes them,
 * capped by a trace-length preference. The paint follows the application's current main colour
 * scheme and is rebuilt when that scheme changes.
 */
package net.fennetro.android.googleoverlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.ui.colorscheme.ColorSchemeManager;
import net.fennetro.android.ui.colorscheme.I_ColorScheme;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.MovementPath;
import net.fennetro.nmea.SatellitesManager;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class PathOverlay extends Overlay implements I_LocationUpdateReceiver
{
    private Paint lineColor = new Paint();
    private Path path = new Path();
    /**
     * Reused for every projected point, so draw allocates no Point or GeoPoint per coordinate.
     */
    private Point reusePt = new Point(0, 0);
    private GeoPoint reuseGp = new GeoPoint(0, 0);
    private MovementPath movementPath = new MovementPath(100);
    private I_ColorScheme currentColorScheme;

    public PathOverlay(Context context)
    {
        super(context);
        FennetroLocationManager2.getInstance().sendLocationUpdates(this);
        setColorScheme(ColorSchemeManager.getInstance().getCurrentMainColorScheme());
    }

	@Override
	public void onSatelliteInfo(SatellitesManager sm)
	{
	}
	
    @Override
	public void onUpdateLocation(Location location)
	{
		// Coordinate takes longitude before latitude.
		Coordinate coord = new Coordinate(location.getLongitude(), location.getLatitude());
		movementPath.add(coord);
	}

    // don't use GPS in background
    @Override
    public boolean requiresUpdatesInBackground() {
        return false;
    }

    @Override
    public void onUpdateLocationSecondary(BluetoothConnectionRtk bcrtk, Location location, BluetoothDeviceConfig bdc) {

    }

    public void setColorScheme(I_ColorScheme colorScheme) 
    {
        this.currentColorScheme = colorScheme;
       	lineColor.setStrokeWidth(8);
        lineColor.setStyle(Paint.Style.STROKE);
        lineColor.setColor(colorScheme.getMainSchemeColor());
        // The alpha is set after the colour, so it replaces whatever alpha the scheme colour
        // carries.
        lineColor.setAlpha(100);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) 
    {
        // This is a reference comparison: the paint is rebuilt only when the manager hands out a
        // different scheme object.
        if (currentColorScheme != ColorSchemeManager.getInstance().getCurrentMainColorScheme())
            setColorScheme(ColorSchemeManager.getInstance().getCurrentMainColorScheme());
        int traceLength = FennetroApplication.instance().sharedPreferences.getInt("config_vehicle_trace_length",100);
        // rewind clears the previous frame's path before it is rebuilt.
        path.rewind();
        boolean begin = true;
        int i=0;
        for (Coordinate coord : movementPath.getPathPoints())
        {
            reuseGp.setLatitude(coord.getLat());
            reuseGp.setLongitude(coord.getLng());
            projection.toPixels(reuseGp, reusePt);
            if (begin)
            {
                path.moveTo(reusePt.x, reusePt.y);
                begin = false;
            }
            else
            {
                path.lineTo(reusePt.x, reusePt.y);
            }
            // The check comes after the point is added, so traceLength+1 points are drawn; e.g. a
            // length of 3 adds points 0 to 3 and breaks after the fourth.
            if (i>=traceLength)
            	break;
            i+=1;
        }
        canvas.drawPath(path, lineColor);
    }

	public MovementPath getMovementPath()
	{
		return movementPath;
	}

	public void clear()
	{
		movementPath.clear();		
	}

}
