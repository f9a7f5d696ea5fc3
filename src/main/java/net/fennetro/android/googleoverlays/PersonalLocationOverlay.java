/*
 * Draws the user's own position on an osmdroid map by extending the library's my-location overlay
 * with scheme-based icons, an optional smoothed heading line and trace path, and an arrow plus
 * text label pointing at an optional target. Fixes arrive through onLocationChanged, where the
 * bearing may be replaced by a smoothed heading before the base class stores it, and draw renders
 * from that stored fix. Tapping the icon opens a balloon of formatted position details, refreshed
 * on each fix while it is visible. The overlay also registers with the location manager so its
 * onUpdateLocation callback can switch following back on after a touch turned it off.
 */
package net.fennetro.android.googleoverlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.LocationGpsData;
import net.fennetro.android.location.OsmdroidMyLocationProvider;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.ui.LocationUiInfo;
import net.fennetro.android.ui.colorscheme.ColorSchemeManager;
import net.fennetro.android.ui.colorscheme.I_ColorScheme;
import net.fennetro.android.ui.shard.MyLocationShard;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.HeadingInfo;
import net.fennetro.gis.HeadingSmoother;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.util.GnssInfoKeys;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalLocationOverlay extends MyLocationNewOverlay implements I_LocationUpdateReceiver {
	
	private final Logger log = LoggerFactory.getLogger("PersonalLocationOverlay");
	
	private Context context;
	private MapView mapView;
	private BalloonOverlayView balloonView;
	private Button moreBtn;

	/**
	 * Null means no target, and then draw shows no arrow or label; setTargetLocation fills it from
	 * a KmlGeoPoint.
	 */
	private Location targetLocation;
	/**
	 * Loaded lazily on the first draw that has a target, then reused.
	 */
	private Drawable targetIndicator;
	/**
	 * fillPaint and strokePaint draw the same text twice, a white 3 px outline and then a black
	 * fill, so the label stays readable over any map colours.
	 */
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	/**
	 * Fed only while the heading line preference is on; its heading replaces the fix bearing in
	 * onLocationChanged, and draw passes it to HeadingLine.
	 */
	private HeadingSmoother headingSmoother = new HeadingSmoother(5);
	private OsmdroidMyLocationProvider locationProvider;
	/**
	 * Wall-clock millis after which following is re-enabled; 0 means nothing is pending. Set in
	 * onTouchEvent, consumed in onUpdateLocation.
	 */
	private long reenableAutoFollowTimestamp;
	private LocationUiInfo locationUiInfo;
	private PathOverlay locationTraceOverlay; //locally created!!!
	
	public PersonalLocationOverlay(Context ctx, MapView mapView) {
		super(new OsmdroidMyLocationProvider(), mapView);
		this.mapView = mapView;
		context = ctx;
		
		locationUiInfo = new LocationUiInfo(ctx);
		locationTraceOverlay = new PathOverlay(ctx);

		// 12 dp converted to pixels so the label size follows screen density.
		float size = ScreenDpi.dpToPixel(12);
		fillPaint.setTextSize(size);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setTextAlign(Paint.Align.LEFT);
		fillPaint.setAntiAlias(true);
		fillPaint.setSubpixelText(true);
		
		strokePaint.setTextSize(size);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setAntiAlias(true);
		strokePaint.setSubpixelText(true);
		
		moreBtn = new Button(ctx);
		moreBtn.setText(R.string.lang_position_more);
		moreBtn.setTypeface(moreBtn.getTypeface(), Typeface.ITALIC);
		// Opens a MyLocationShard through the running activity's shard manager.
		moreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IShardManager manager = FennetroApplication.instance().getFennetroActivity().getShardManager();
				MyLocationShard shard = new MyLocationShard(manager, ctx);
				manager.addShard(shard, true);
				manager.openShard(shard);
			}
		});
	
		// Registration is what makes onUpdateLocation run, which is the only place a postponed
		// auto follow is restored.
		FennetroLocationManager2.getInstance().sendLocationUpdates(this);
		//ugly, but I have to pass the providerclass via super constructor ...
		locationProvider = (OsmdroidMyLocationProvider)getMyLocationProvider();
		// Initial follow state comes from the saved preference.
		setFollowMyself(FennetroApplication.instance().sharedPreferences.getBoolean("config_map_follow_myself", PreferenceKeys.BOOLEAN_MAP_FOLLOW_MYSELF_DEFAULT));
	}

	/**
	 * Returns the icon's screen rectangle at the current fix, or an empty rect when there is no
	 * fix so hitTest fails. With a bearing the arrow is centred on the point; otherwise the person
	 * bitmap is offset by its hotspot, e.g. hotspot 16,16 and a 32x32 bitmap at (100,200) give
	 * left 84, top 184, right 116, bottom 216.
	 */
	private Rect getMyLocationDrawingBounds()
	{
		if (this.getLastFix() == null)
			return new Rect();
			
		Point point = this.mapView.getProjection().toPixels(getMyLocation(), null);
		Rect ret = new Rect();
		
		if (getLastFix().hasBearing()) 
		{
			ret.left = point.x - (int)mDirectionArrowCenterX;
			ret.top = point.y - (int)mDirectionArrowCenterY;
			ret.right = point.x + (int)mDirectionArrowCenterX;
			ret.bottom = point.y + (int)mDirectionArrowCenterX; // yes, the icon must be a square
		} 
		else 
		{
			ret.left = point.x - (int)mPersonHotspot.x;
			ret.top = point.y - (int)mPersonHotspot.y;
			ret.right = ret.left + mPersonBitmap.getWidth();
			ret.bottom = ret.top + mPersonBitmap.getHeight();
		}
		return ret;
	}


	/**
	 * Test if the icon representing the current location has been tapped
	 */	
	public synchronized boolean hitTest(int x, int y)
	{
		Rect b = getMyLocationDrawingBounds();
		if (b.contains(x, y))
			return true;
		return false;
	}
	
	@Override
	public synchronized boolean onSingleTapConfirmed(MotionEvent e,
			MapView view) {
		@SuppressWarnings("unused")
		Location newLocation = FennetroLocationManager2.getInstance().getLastKnownLocation();
		
		// Any single tap, on the icon or not, turns the accuracy circle off.
		setDrawAccuracyEnabled(false);

		if (e != null && hitTest((int) e.getX(), (int) e.getY())) 
		{
			// Returning false when the balloon is already open lets the tap reach other overlays;
			// the balloon is created once and reused, and true consumes the tap.
			if (isBalloonVisible())
				return false;
			if (balloonView == null)
			{
				balloonView = new BalloonOverlayView(mapView, 0);
				balloonView.setTitle(context.getResources().getString(R.string.baloon_my_position));
			}
			balloonView.showBalloon();
			updateBalloonText();
			return true;
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * No-op unless the balloon is visible. Reads the manager's last known location rather than
	 * this overlay's stored fix; each row is keyed, so repeated calls overwrite the same rows.
	 */
	public void updateBalloonText() {
		if (isBalloonVisible() == false)
			return;
		Location location = FennetroLocationManager2.getInstance().getLastKnownLocation();
		GeoPoint pt = new GeoPoint(location.getLatitude(), location.getLongitude());
		locationUiInfo.update(location);
		balloonView.putBalloonTextInfo("time",      context.getString(R.string.lang_position_time), locationUiInfo.getTimestampFormatted());
		balloonView.putBalloonTextInfo("lat",       context.getString(R.string.lang_position_latitude), locationUiInfo.getLatitudeFormatted());
		balloonView.putBalloonTextInfo("lon",       context.getString(R.string.lang_position_longitude), locationUiInfo.getLongitudeFormatted());
		balloonView.putBalloonTextInfo("utm",       context.getString(R.string.lang_position_utm, locationUiInfo.getUtmZoneFormatted()), locationUiInfo.getUtmFormatted(false));
		balloonView.putBalloonTextInfo("alt",       context.getString(R.string.lang_position_altitude), locationUiInfo.getHeightGeoidGNSSFormatted());
		String speedUnit = FennetroApplication.instance().sharedPreferences.getString("config_speed_unit", "km/h");
		balloonView.putBalloonTextInfo("course",    context.getString(R.string.lang_position_heading), locationUiInfo.getCourseFormatted());
		balloonView.putBalloonTextInfo("speed",     context.getString(R.string.lang_position_speed), locationUiInfo.getSpeedFormatted(speedUnit));
		// The RTCM message count row is filled only while the Bluetooth provider reports an RTK
		// solution; otherwise that key is given null.
		RtkLocationProvider btProvider = (RtkLocationProvider)FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
		if (btProvider != null && btProvider.isRtkSolution()) {
			String rtcmMessageCountStr = btProvider.getRtcmMessageCountStr();
			balloonView.putBalloonTextInfo("rtcmCount",     context.getString(R.string.lang_rtcm_message_info), rtcmMessageCountStr);
		} else {
			balloonView.putBalloonTextInfo("rtcmCount", null);
		}
		balloonView.setPosition(pt);
		
		// close all other open balloons here so there are no overlaps
		List<Overlay> overlays = mapView.getOverlays();
		// Only other PersonalLocationOverlay instances are closed, see hideOtherBalloons.
		if (overlays.size() > 1)
			hideOtherBalloons(overlays);
		balloonView.putBalloonView("morebtn", moreBtn); 
		balloonView.populateBalloon();
		balloonView.showBalloon();
	}
	

	private synchronized void hideBalloon() {
		if (balloonView != null)
			balloonView.hideBalloon();
	}

	/**
	 * False when no balloon has been created yet.
	 */
	private synchronized boolean isBalloonVisible() {
		return (balloonView != null && balloonView.isBalloonHidden() == false);
	}

	private synchronized void hideOtherBalloons(List<Overlay> overlays) {
		// iterate through overlay list and close any open balloons
		for (Overlay o : overlays) {
			if (o instanceof PersonalLocationOverlay && o != this) {
				((PersonalLocationOverlay) o).hideBalloon();
			}
		}
	}
	
	public void setRequiresUpdateInBackground(boolean requiresUpdates) {
		locationProvider.setRequiresUpdatesInBackground(requiresUpdates);
	}
	
	
	/**
	 * The coordinates are put into a Location so draw can use bearingTo and distanceTo; the
	 * provider name is only a label.
	 */
	public void setTargetLocation(KmlGeoPoint kmlGeoPoint) {
		if (kmlGeoPoint == null) {
			this.targetLocation = null;
			return;
		}
		targetLocation = new Location(LocationManager.GPS_PROVIDER);
		targetLocation.setLatitude(kmlGeoPoint.getLatitude());
		targetLocation.setLongitude(kmlGeoPoint.getLongitude());
	}
	
	/**
	 * Builds a new KmlGeoPoint on each call, or returns null when no target is set.
	 */
	public KmlGeoPoint getTargetLocation() {
		if (this.targetLocation == null)
			return null;
		return new KmlGeoPoint(this.targetLocation.getLatitude(), this.targetLocation.getLongitude());
	}

	/**
	 * Icons are taken from the current colour scheme on every frame, so a scheme change shows at
	 * once. The heading line and trace are drawn before super, so the position icon lies on top,
	 * and the target arrow and label after it.
	 */
	@Override
	public void draw(Canvas canvas, Projection pj) {
		ColorSchemeManager.getInstance();
		I_ColorScheme scheme = ColorSchemeManager.getCurrentMainColorScheme();
		setDirectionArrow(scheme.getPersonalLocationIconStill(), scheme.getPersonalLocationIconMoving());
		// Hotspot at the icon's centre, e.g. a 48x48 icon gives 24,24.
		setPersonHotspot(scheme.getPersonalLocationIconStill().getWidth()/2, scheme.getPersonalLocationIconStill().getHeight()/2);
		if (FennetroApplication.instance().sharedPreferences.getBoolean("config_orientation_line_active", PreferenceKeys.BOOLEAN_VEHICLE_HEADING_DEFAULT))
			HeadingLine.drawHeadingLine(canvas, pj, getMyLocation(), headingSmoother, scheme);
		if (FennetroApplication.instance().sharedPreferences.getBoolean("config_vehicle_trace", false))
			locationTraceOverlay.draw(canvas, pj);
		super.draw(canvas, pj);
		if (targetLocation != null) {
			Location myLocation = FennetroLocationManager2.getInstance().getLastKnownLocation();
			// An accuracy of 999 m or more counts as no usable fix, and the arrow and label are
			// skipped.
			if (myLocation == null || myLocation.getAccuracy() >= 999)
				return;
			float bearing = myLocation.bearingTo(targetLocation);		
			if (targetIndicator == null) {
				targetIndicator = context.getResources().getDrawable(R.drawable.target_heading_arrow);
			}
			MapView view = mapView;
			Point pt = view.getProjection().toPixels(new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude()), null);
			// The canvas is rotated about the position, so the arrow, laid out 64 px straight
			// above the point, ends up pointing toward the target.
			canvas.save();
			canvas.rotate(bearing, pt.x, pt.y);
			targetIndicator.setBounds(pt.x - targetIndicator.getIntrinsicWidth() / 2, pt.y - 64 - targetIndicator.getIntrinsicHeight(), pt.x + targetIndicator.getIntrinsicWidth() / 2, pt.y - 64);
			targetIndicator.draw(canvas);
			canvas.restore();
			
			// lastBearing keeps the previous heading for fixes that carry no bearing.
			if (myLocation.hasBearing() == true)
				lastBearing = myLocation.getBearing();
			// The target bearing relative to the heading, wrapped up by 360 when negative; e.g.
			// target 30 and heading 350 give -320, then 40.
			float relativeBearing = bearing - lastBearing;
			if (relativeBearing < 0.0f)
				relativeBearing += 360.0f;
			// The formatted label holds relative bearing, distance in metres and accuracy; it is
			// split on newlines so each line is centred 32 px below the point, one text size
			// apart.
			String label = context.getString(R.string.lang_position_bearing_indicator, relativeBearing, myLocation.distanceTo(targetLocation), myLocation.getAccuracy());
			String[] measuler = label.split("\n");
			for (int i = 0; i < measuler.length; i++) {
				String s = measuler[i];
				float shift = strokePaint.measureText(s) / 2;
				// Stroke first, then fill, so the black text sits on its white outline.
				canvas.drawText(s, pt.x - shift, pt.y + 32 + i * strokePaint.getTextSize(), strokePaint);		
				canvas.drawText(s, pt.x - shift, pt.y + 32 + i * strokePaint.getTextSize(), fillPaint);		
			}
		}
	}
	float lastBearing = 0.0f;
	
	/**
	 * Fix quality comes from LocationGpsData when available, else defaults to GPS. With the
	 * heading line on, the fix is copied before its bearing is replaced by the smoothed heading or
	 * removed when the smoother does not consider this sample, which makes the base class and
	 * getMyLocationDrawingBounds fall back to the person icon. Any Throwable is printed and
	 * swallowed so it does not reach the provider.
	 */
	@Override
	public synchronized void onLocationChanged(Location location, IMyLocationProvider source) {
		try {
			GnssInfoKeys.FixQuality fixQuality = GnssInfoKeys.FixQuality.GPS;
			if (location instanceof LocationGpsData)
				fixQuality = ((LocationGpsData)location).getGpsData().getQuality();
			HeadingInfo info = new HeadingInfo(location.getTime(), location.getLatitude(), location.getLongitude(), fixQuality, location.getSpeed(), location.getBearing());
			if (FennetroApplication.instance().sharedPreferences.getBoolean("config_orientation_line_active", PreferenceKeys.BOOLEAN_VEHICLE_HEADING_DEFAULT)) {
				headingSmoother.add(info);
				location = new Location(location);
				if (info.isConsidered()) {
					location.setBearing(headingSmoother.getHeading());
				} else {
					location.removeBearing();
				}
			}
			super.onLocationChanged(location, source);
			if (isBalloonVisible()) 
				updateBalloonText();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * The location itself is unused; this only restores following once the deadline set in
	 * onTouchEvent has passed.
	 */
	@Override
	public void onUpdateLocation(Location location) {
		if (reenableAutoFollowTimestamp != 0 && System.currentTimeMillis() > reenableAutoFollowTimestamp) {
			setFollowMyself(true);
			reenableAutoFollowTimestamp = 0;
		}
	}

	@Override
	public void onUpdateLocationSecondary(BluetoothConnectionRtk conn, Location location,
			BluetoothDeviceConfig config) {
	}

	/**
	 * Satellite data is stored for the balloon only while it is visible.
	 */
	@Override
	public void onSatelliteInfo(SatellitesManager sats) {
		if (isBalloonVisible() == false)
			return;
		locationUiInfo.update(sats);
	}

	
	public void setFollowMyself(final boolean follow) {
		setEnableAutoStop(true);
		if (follow)
			super.enableFollowLocation();
		else
			super.disableFollowLocation();
	}
	
	public boolean getFollowMyself() {
		return super.isFollowLocationEnabled();
	}

	/**
	 * Always false for the overlay itself; setRequiresUpdateInBackground configures the provider
	 * separately.
	 */
	@Override
	public boolean requiresUpdatesInBackground() {
		return false;
	}
	
	@Override
	public boolean enableMyLocation() {
		// When the base class holds no provider, a fresh OsmdroidMyLocationProvider is handed over
		// before enabling.
		if (mMyLocationProvider == null)
			return super.enableMyLocation(new OsmdroidMyLocationProvider());
		else
			return super.enableMyLocation();
	}

	@Override
	public void onDetach(MapView view) {
		// The context's identity hash tells overlay instances apart in the log.
		log.info("Detaching PersonalLocationOverlay for context " + System.identityHashCode(this.context));
		super.onDetach(view);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView view) {
		// Follow state is read before the base class handles the touch, since a drag there can
		// switch following off.
		boolean follow = getFollowMyself();
		boolean ret = super.onTouchEvent(event, view);
		// following was switched off by this touch, or the user keeps dragging: postpone re-enabling auto follow
		if ((follow && !getFollowMyself()) || (reenableAutoFollowTimestamp > 0 && event.getAction() == MotionEvent.ACTION_MOVE)) {
			// Re-enable ten seconds from now; each further move pushes the deadline on, so
			// following returns at the first location update after the user has stopped for ten
			// seconds.
			reenableAutoFollowTimestamp = System.currentTimeMillis() + 10000;
		}
		return ret;
	}
}
