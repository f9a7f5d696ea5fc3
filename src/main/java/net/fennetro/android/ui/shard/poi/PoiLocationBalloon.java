/*
 * Shows a balloon on an osmdroid MapView for picking and editing a point's position, with the
 * balloon anchored at that position. The position lives in gnssInfoUsed. Dragging the handle,
 * typing coordinates, the GPS button, a geocoding result and GPS averaging each replace or update
 * it through setLocation, which re-anchors the balloon and calls updateViews to redraw the fields
 * in the coordinate system chosen in the spinner. editMode records which of these last set the
 * position and drives the status line and details text. OK hands gnssInfoUsed to
 * I_PoiLocationCallback.onUpdateLocation and then runs the cancel handler, which removes the
 * balloon, stops location updates, calls onClose and unhides the shards.
 */
package net.fennetro.android.ui.shard.poi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.ui.shard.geocoding.GeocodingShard;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.util.Helper;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiLocationBalloon extends LinearLayout implements I_LocationUpdateReceiver {
	private final Logger log = LoggerFactory.getLogger("PoiLocationBalloon");

	/**
	 * True from opening the geocoding shard until its onClose runs on the main looper; while true,
	 * onUnhideAllShards leaves the balloon open.
	 */
	private boolean isSearchActive;

	private EditText editX;
	private EditText editY;
	private EditText editH;
	private TextView detailsTextView;
	private Button balloonOkButton;
	private Button balloonCancelButton;
	private Button balloonGpsButton;
	private CheckBox balloonGpsAvg;
	private boolean updatedFromCode = false;
	private TextView balloonDragTextView;
	/**
	 * Location samples received since the averaging checkbox was last checked; the list is cleared
	 * each time it is checked.
	 */
	private List<GnssInfo> avgGpsCoords = new ArrayList<>();
	private MapView mapView;
	private boolean balloonHoverMode;
	/**
	 * Position currently shown and edited; OK passes this object to the callback, and setLocation
	 * replaces it with whatever object it is given.
	 */
	private GnssInfo gnssInfoUsed;
	/**
	 * Maps spinner label to EPSG code; insertion order is kept, so spinner item 0 is WGS84 and
	 * item 1 is the UTM zone.
	 */
	private Map<String, Integer> coordSystemMap = new LinkedHashMap<>();
	private TextView labelH;
	private TextView labelY;
	private TextView labelX;
	private Spinner coordSystemSpinner;
	private CoordTransformation transform = new CoordTransformation();
	/**
	 * Which action last set the position; it selects the status line text and whether quality
	 * details are shown.
	 */
	private EditMode editMode = EditMode.UNMODIFIED_POS_OF_POI;
	private ImageButton searchBtn;
	private TextView statusLineTextView;
	/**
	 * Height field text when that field gained focus, compared on focus loss to detect a manual
	 * height edit.
	 */
	private String origHValue;
	private IShardManager shardManager;

	enum EditMode {
		UNMODIFIED_POS_OF_POI,
		MANUAL,
		LAST_GPS_BUTTON_HIT,
		AVERAGING
	}

	/**
	 * @param mutable if false, the current location can not be changed and the cancel, gps and search buttons will not be shown
	 */
	@SuppressLint("ClickableViewAccessibility")
	public PoiLocationBalloon(final Context context,
							  final boolean mutable,
							  GnssInfo gnssInfo,
							  final MapView mapView,
							  final I_PoiLocationCallback callback) {
		super(context);

		inflate(context, R.layout.map_draggable_baloon, this);

		coordSystemSpinner = findViewById(R.id.map_draggable_balloon_coordsystem);
		labelX = findViewById(R.id.map_draggable_balloon_x_label);
		editX = findViewById(R.id.map_draggable_balloon_x);
		labelY = findViewById(R.id.map_draggable_balloon_y_label);
		editY = findViewById(R.id.map_draggable_balloon_y);
		labelH = findViewById(R.id.map_draggable_balloon_h_label);
		editH = findViewById(R.id.map_draggable_balloon_h);

		detailsTextView = findViewById(R.id.map_draggable_balloon_text);
		balloonCancelButton = findViewById(R.id.map_draggable_balloon_cancel_button);
		balloonGpsButton = findViewById(R.id.map_draggable_balloon_gps_button);
		balloonDragTextView = findViewById(R.id.map_draggable_balloon_drag_text_view);
		searchBtn = findViewById(R.id.map_draggable_balloon_search_btn);
		balloonOkButton = findViewById(R.id.map_draggable_balloon_ok_button);
		balloonGpsAvg = findViewById(R.id.map_draggable_balloon_gps_avg);
		statusLineTextView = findViewById(R.id.map_draggable_balloon_statusline);

		// With no position given, start from the location manager's last known fix.
		if (gnssInfo == null) {
			gnssInfo = Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation()).getGnssInfoMain();
		}

		final PoiLocationBalloon thisBallon = this;
		this.mapView = mapView;

		shardManager = FennetroApplication.instance().getFennetroActivity().getShardManager();

		// A cached precise geoid height replaces the altitude, matching the height preference in
		// updateViews and getAvgHeight.
		gnssInfoUsed = new GnssInfo(gnssInfo);
		if (gnssInfoUsed.hasHeightGeoidPreciseCached()) {
			gnssInfoUsed.setAltitudeM(gnssInfoUsed.getHeightGeoidPrecise());
		}

		// The averaging checkbox stays hidden until the GPS button is pressed.
		balloonGpsAvg.setVisibility(View.GONE);
		balloonCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal and the closing steps are guarded separately, so a failure removing the
				// view still lets updates stop and the callback close.
				try {
					mapView.removeView(PoiLocationBalloon.this);
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(thisBallon, "", t);
				}
				try {
					FennetroLocationManager2.getInstance().stopSendingLocationUpdates(thisBallon);
					callback.onClose();
					if (shardManager.getManagerType() == IShardManager.ShardManagerType.FULLSCREEN || shardManager.getManagerType() == IShardManager.ShardManagerType.WINDOWED) {
						shardManager.unhideShards();
					}
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(thisBallon, "", t);
				}
			}
		});
		balloonOkButton.setOnClickListener(v -> {
			try {
				// Clearing focus fires the focus listener, which applies any typed coordinates to
				// gnssInfoUsed before it is handed over.
				editX.clearFocus();
				editY.clearFocus();
				editH.clearFocus();
				// Only a mutable balloon reports a position; otherwise OK just closes through the
				// cancel handler.
				if (mutable && gnssInfoUsed != null) {
					callback.onUpdateLocation(gnssInfoUsed);
					balloonCancelButton.callOnClick();
				} else {
					balloonCancelButton.performClick();
				}
			} catch (Throwable t) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(thisBallon, "", t);
			}
		});
		balloonGpsAvg.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Averaging locks typing and dragging (the touch listener ignores events while
			// checked) and subscribes this balloon to location updates; onUpdateLocation then
			// folds each fix into the average.
			if (isChecked) {
				balloonGpsButton.setEnabled(false);
				editX.setEnabled(false);
				editY.setEnabled(false);
				editH.setEnabled(false);
				onNewEditMode(EditMode.AVERAGING);
				avgGpsCoords.clear();
				FennetroLocationManager2.getInstance().sendLocationUpdates(thisBallon);
				balloonDragTextView.setEnabled(false);
				balloonDragTextView.setTextColor(Color.argb(255, 170, 170, 170));
				Toast.makeText(context, R.string.rtk_averaging_location, Toast.LENGTH_LONG).show();
			} else {
				balloonGpsButton.setEnabled(true);
				editX.setEnabled(true);
				editY.setEnabled(true);
				editH.setEnabled(true);
				FennetroLocationManager2.getInstance().stopSendingLocationUpdates(thisBallon);
				balloonDragTextView.setEnabled(true);
				balloonDragTextView.setTextColor(Color.argb(255, 85, 85, 85));
			}

		});

		balloonGpsButton.setOnClickListener(v -> {
			editX.clearFocus();
			editY.clearFocus();
			editH.clearFocus();
			onNewEditMode(EditMode.LAST_GPS_BUTTON_HIT);
			balloonGpsAvg.setVisibility(View.VISIBLE);
			// As in the constructor, the precise geoid height is used as altitude when it is
			// cached.
			GpsData lastLoc = Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation());
			if (lastLoc.hasHeightGeoidPreciseCached()) {
				lastLoc.setAltitude((float)lastLoc.getHeightGeoidPrecise());
			}
			setLocation(lastLoc.getGnssInfoMain(), true, true);
			jumpToCurrentLocation();
		});

		OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            // For the height field only: if its text changed while focused, the stored ellipsoid,
            // geoid and undulation height entries are dropped, since they describe the old height
            // rather than the typed one.
            if (v == editH) {
                if (hasFocus) {
                    origHValue = editH.getText().toString();
                } else {
                    if (!origHValue.equals(editH.getText().toString())) {
                        gnssInfoUsed.remove(GnssInfo.KEY_HEIGHT_ELLIPSOID_M);
                        gnssInfoUsed.remove(GnssInfo.KEY_HEIGHT_GEOID_M);
                        gnssInfoUsed.remove("hGeoidCalcMode");
                        gnssInfoUsed.remove(GnssInfo.KEY_HEIGHT_GEOID_UNDULATION_M);
                    }
                }
            }
            // Any field losing focus re-reads all three fields, re-centres the map and switches to
            // MANUAL.
            if (!hasFocus) {
				updatePositionFromTextFields(true);
				onNewEditMode(EditMode.MANUAL);
			}
        };
		searchBtn.setOnClickListener(v -> {
            GeocodingShard geocodingShard = new GeocodingShard(shardManager, context, new GeocodingShard.OnResultClickedListener() {
                @Override
                public void onResultClicked(GeocodingInfo geocodingInfo) {
                    GnssInfo gnssInfo12 = new GnssInfo();
                    gnssInfo12.setLat(geocodingInfo.getLatD());
                    gnssInfo12.setLon(geocodingInfo.getLonD());
                    gnssInfo12.put("provider", "user");
                    setLocation(gnssInfo12, true, true);
                    jumpToCurrentLocation();
                }

                @Override
                public void onClose() {
                    // Runs on the main looper; hides the shards again and clears isSearchActive,
                    // so a later unhide closes the balloon again.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (shardManager.getManagerType() == IShardManager.ShardManagerType.FULLSCREEN || shardManager.getManagerType() == IShardManager.ShardManagerType.WINDOWED) {
							shardManager.hideShards(35);
						}
						isSearchActive = false;
                    });
                }
            });
            // Set before the search opens, so onUnhideAllShards does not cancel the balloon while
            // the search is open.
            isSearchActive = true;
            shardManager.addShard(geocodingShard, true);
            shardManager.openShard(geocodingShard);
        });
		editX.setOnFocusChangeListener(focusChangeListener);
		editY.setOnFocusChangeListener(focusChangeListener);
		editH.setOnFocusChangeListener(focusChangeListener);
		setMutable(mutable);
		// The UTM option is fixed to the zone of the initial position; dragging the point
		// elsewhere later keeps this zone.
		int utmZone = CoordTransformation.determineUtmZone(gnssInfo.getLongitudeDecimal(), gnssInfo.getLatitudeDecimal());
		int utmEpsg = CoordTransformation.determineBestUtmEPSG(gnssInfo.getLongitudeDecimal(), gnssInfo.getLatitudeDecimal());
		coordSystemMap.put("Lat/Lon WGS84", 4326);
		coordSystemMap.put("UTM Zone " + utmZone, utmEpsg);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, coordSystemMap.keySet().toArray(new String[coordSystemMap.size()]));
		coordSystemSpinner.setAdapter(adapter);
		// Changing the system rewrites the fields from gnssInfoUsed in the newly selected system.
		coordSystemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateViews(true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateViews(true);
			}
		});
		GeoPoint coord = new GeoPoint(gnssInfo.getLatitudeDecimal(), gnssInfo.getLongitudeDecimal());
		// BOTTOM_CENTER puts the balloon's bottom centre on the point, so the balloon extends
		// above it.
		MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, coord, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
		this.mapView.addView(this, lp);
		jumpToCurrentLocation();
		onNewEditMode(EditMode.UNMODIFIED_POS_OF_POI);
		// While the balloon is open, shards are hidden in fullscreen and windowed layouts; the
		// cancel handler unhides them.
		if (shardManager.getManagerType() == IShardManager.ShardManagerType.FULLSCREEN || shardManager.getManagerType() == IShardManager.ShardManagerType.WINDOWED) {
			shardManager.hideShards(35);
		}
	}

	/**
	 * Closes the balloon when shards are unhidden, except while a geocoding search is open.
	 */
	public void onUnhideAllShards() {
		if (!isSearchActive) cancel();
	}

	/**
	 * When mutable, the drag handle moves both the balloon and its position. Otherwise the cancel,
	 * GPS and search buttons are hidden and the fields are disabled; a later call with true does
	 * not restore them.
	 */
	public void setMutable(boolean mutable) {
		if (mutable) {
			balloonDragTextView.setOnTouchListener(new View.OnTouchListener() {
				private int targetPointOffsetX;
				private int targetPointOffsetY;

				@Override
				public synchronized boolean onTouch(View v, MotionEvent event) {
					// No dragging while averaging; returning false leaves the event unhandled.
					if (balloonGpsAvg.isChecked()) {
						return false;
					}
					int[] l = new int[2];
					mapView.getLocationOnScreen(l);

					// Finger position relative to the map view's top-left corner.
					int mapViewOffsetX = (int) event.getRawX() - l[0];
					int mapViewOffsetY = (int) event.getRawY() - l[1];

					MapView.LayoutParams mapLp = (MapView.LayoutParams) getLayoutParams();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						bringToFront();
						balloonHoverMode = true;
						// Screen pixel of the current anchor after map rotation and scaling. The
						// stored finger-to-anchor offset keeps the point from jumping under the
						// finger: anchor (200,300) and finger down at (210,250) give offset
						// (-10,50), so moving the finger to (260,250) places the anchor at
						// (250,300).
						Point po = mapView.getProjection().toPixels(mapLp.geoPoint, null);
						mapView.getProjection().rotateAndScalePoint(po.x, po.y, po);
						targetPointOffsetX = po.x - mapViewOffsetX;
						targetPointOffsetY = po.y - mapViewOffsetY;
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE && balloonHoverMode) {
						int x = mapViewOffsetX + targetPointOffsetX;
						int y = mapViewOffsetY + targetPointOffsetY;
						// Rotation and scaling are undone, then the new coordinate is written into
						// the layout params' own GeoPoint and copied into gnssInfoUsed.
						Point toPixelOut = mapView.getProjection().unrotateAndScalePoint(x, y, null);
						mapView.getProjection().fromPixels(toPixelOut.x, toPixelOut.y, (GeoPoint) mapLp.geoPoint);
						gnssInfoUsed.setLatitudeDecimal(mapLp.geoPoint.getLatitude());
						gnssInfoUsed.setLongitudeDecimal(mapLp.geoPoint.getLongitude());
						gnssInfoUsed.put("provider", "user");
						setLocation(gnssInfoUsed, true, true);
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						balloonHoverMode = false;
						onNewEditMode(EditMode.MANUAL);

						return true;
					}

					return false;
				}
			});
		} else {
			balloonCancelButton.setVisibility(View.GONE);
			balloonGpsButton.setVisibility(View.GONE);
			searchBtn.setVisibility(View.GONE);
			editX.setEnabled(false);
			editY.setEnabled(false);
			editH.setEnabled(false);
		}
	}

	/**
	 * Also redraws the fields and the status line for the new mode.
	 */
	public void onNewEditMode(EditMode editMode) {
		this.editMode = editMode;
		updateViews(true);
	}

	/**
	 * Parses the three fields in the selected system and stores them in gnssInfoUsed as a user
	 * position in MANUAL mode. setLocation is called without rewriting the fields, so the typed
	 * text stays as entered. The flag only controls whether the map re-centres.
	 */
	private void updatePositionFromTextFields(boolean enableManualMode) {
		double newX = FennetroConstants.toDouble(editX.getText().toString());
		double newY = FennetroConstants.toDouble(editY.getText().toString());
		double newH = FennetroConstants.toDouble(editH.getText().toString());

		if (gnssInfoUsed == null) {
			gnssInfoUsed = new GnssInfo();
		}

		String coordSystemName = (String) coordSystemSpinner.getSelectedItem();
		// With no selection the fields are read as WGS84; for a projected system, X and Y become
		// longitude and latitude and H becomes the ellipsoid height.
		Integer coordSystemEpsg = coordSystemName != null? coordSystemMap.get(coordSystemName) : 4326;
		if (coordSystemEpsg != 4326) {
			Coordinate result = transform.transform(newX, newY, newH, "EPSG:" + coordSystemEpsg, "EPSG:4326");
			newX = result.getLng();
			newY = result.getLat();
			newH = result.getHeightEllipsoid();
		}

		gnssInfoUsed.setLongitudeDecimal(newX);
		gnssInfoUsed.setLatitudeDecimal(newY);
		gnssInfoUsed.setAltitudeM((float)newH);
		gnssInfoUsed.put("provider", "user");
		editMode = EditMode.MANUAL;
		setLocation(gnssInfoUsed, true, false);
		if (enableManualMode) {
			jumpToCurrentLocation();
		}
	}

	/**
	 * Centres the map a quarter of the visible latitude span north of the point, so the point sits
	 * below centre with room for the balloon above it; a span of 0.04° and latitude 48.00 give a
	 * centre latitude of 48.01.
	 */
	private void jumpToCurrentLocation() {
        new GeoPoint(gnssInfoUsed.getLatitudeDecimal(), gnssInfoUsed.getLongitudeDecimal());
        BoundingBox boundingBox = mapView.getBoundingBox();
        double oldLat = boundingBox.getLatitudeSpan();
        double newLat = gnssInfoUsed.getLatitudeDecimal() + oldLat / 4;

		GeoPoint geoPoint = new GeoPoint(newLat, gnssInfoUsed.getLongitudeDecimal());
		mapView.getController().animateTo(geoPoint);
	}

	/**
	 * Fills the fields from gnssInfoUsed only when asked, then always refreshes the details text
	 * and the status line.
	 */
	public void updateViews(boolean updateEditFields) {
		if (gnssInfoUsed == null) {
			log.error("Unexpected: gnssInfoCorrected is null");
			return;
		}

		if (updateEditFields) {
			double x = gnssInfoUsed.getLongitudeDecimal();
			double y = gnssInfoUsed.getLatitudeDecimal();
			// A zero precise geoid height counts as missing, and the altitude is shown instead.
			double h = gnssInfoUsed.getHeightGeoidPrecise();
			if (h == 0) {
				h = gnssInfoUsed.getAltitudeMD();
			}

			String coordSystemName = (String) coordSystemSpinner.getSelectedItem();
			Integer coordSystemEpsg = coordSystemName != null ? coordSystemMap.get(coordSystemName) : 4326;
			int decimalCount = 8;

			// WGS84 shows degrees with eight decimals; a projected system shows two, so 690123.456
			// becomes 690123.46. Locale.US keeps a dot as the decimal separator.
			if (coordSystemEpsg == 4326) {
				labelX.setText(R.string.lang_position_longitude);
				labelY.setText(R.string.lang_position_latitude);
			} else {
				decimalCount = 2;
				Coordinate result = transform.transform(x, y, h, "EPSG:4326", "EPSG:" + coordSystemEpsg);
				x = result.getLng();
				y = result.getLat();
				h = result.getHeightEllipsoid();
				labelX.setText("X");
				labelY.setText("Y");
			}

			updatedFromCode = true;
			editX.setText(String.format(Locale.US, "%." + decimalCount + "f", x));
			editY.setText(String.format(Locale.US, "%." + decimalCount + "f", y));
			editH.setText(String.format(Locale.US, "%.2f", h));
			updatedFromCode = false;
		}

		// In MANUAL mode the quality details are cleared, since the position no longer comes from
		// a fix.
		if (editMode != EditMode.MANUAL) {
			String content = gnssInfoUsed.getQualityReadable();
			detailsTextView.setText(content);
		} else {
			detailsTextView.setText("");
		}
		updateStatusLine();
	}

	public void updateStatusLine() {
		// The status line for the unmodified POI position is shown disabled; the averaging text
		// includes the current sample count.
		switch (editMode) {
			case UNMODIFIED_POS_OF_POI:
				String statusText = getContext().getResources().getString(R.string.rtk_edit_mode_poiposition);
				statusLineTextView.setText(statusText);
				statusLineTextView.setEnabled(false);
				break;
			case MANUAL:
				statusText = getContext().getResources().getString(R.string.rtk_edit_mode_manual);
				statusLineTextView.setText(statusText);
				statusLineTextView.setEnabled(true);
				break;
			case LAST_GPS_BUTTON_HIT:
				statusText = getContext().getResources().getString(R.string.rtk_edit_mode_lasthitgps);
				statusLineTextView.setText(statusText);
				statusLineTextView.setEnabled(true);
				break;
			case AVERAGING:
				statusText = getContext().getResources().getString(R.string.rtk_edit_mode_averaging, "" + avgGpsCoords.size());
				statusLineTextView.setText(statusText);
				statusLineTextView.setEnabled(true);
				break;
		}
	}

	/**
	 * Runs the cancel handler directly, so it also works when the cancel button is hidden.
	 */
	public void cancel() {
		balloonCancelButton.callOnClick();
	}

	/**
	 * Stores the given object itself as gnssInfoUsed. placeBaloon re-anchors the balloon at its
	 * coordinate with new layout params, and updateViews is passed on as the fields flag.
	 */
	public void setLocation(GnssInfo gnssInfo, boolean placeBaloon, boolean updateViews) {
		gnssInfoUsed = gnssInfo;
		if (placeBaloon) {
			GeoPoint coord = new GeoPoint(gnssInfo.getLatitudeDecimal(), gnssInfo.getLongitudeDecimal());
			MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, coord, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
			setLayoutParams(lp);
		}
		updateViews(updateViews);
	}

	/**
	 * Arithmetic mean of the sample latitudes, or 0 with no samples; 48.0 and 48.2 give 48.1.
	 * getAvgLon works the same way.
	 */
	private double getAvgLat() {
		int num = avgGpsCoords.size();
		if (num == 0) {
			return 0;
		}
		double sum = 0;
		for (GnssInfo info : avgGpsCoords) {
			sum += info.getLatitudeDecimal();
		}
		return sum / num;
	}

	private double getAvgLon() {
		int num = avgGpsCoords.size();
		if (num == 0) {
			return 0;
		}
		double sum = 0;
		for (GnssInfo info : avgGpsCoords) {
			sum += info.getLongitudeDecimal();
		}
		return sum / num;
	}

	private double getAvgHeight() {
		int num = avgGpsCoords.size();
		if (num == 0) {
			return 0;
		}
		double sum = 0;
		for (GnssInfo info : avgGpsCoords) {
			// Each sample contributes its precise geoid height when cached, otherwise its
			// altitude.
			sum += info.hasHeightGeoidPreciseCached() ? info.getHeightGeoidPrecise() : info.getAltitudeMD();
		}
		return sum / num;
	}

	/**
	 * Satellite details are not used.
	 */
	@Override
	public void onSatelliteInfo(SatellitesManager satellitesManager) {
	}

	/**
	 * Called for each fix while averaging. A new GnssInfo built from the fix is added as a sample;
	 * the fix object is then overwritten with the means and the sample count and becomes the shown
	 * position.
	 */
	@Override
	public void onUpdateLocation(Location location) {
		GnssInfo gnssInfo = Helper.convert(location).getGnssInfoMain(true);
		avgGpsCoords.add(new GnssInfo(gnssInfo));

		double avgLat = getAvgLat();
		double avgLon = getAvgLon();
		double avgHeight = getAvgHeight();
		gnssInfo.setLatitudeDecimal(avgLat);
		gnssInfo.setLongitudeDecimal(avgLon);
		gnssInfo.setAltitudeM((float)avgHeight);
		gnssInfo.put(GnssInfo.KEY_LOCATION_SAMPLES, avgGpsCoords.size());

		if (editMode == EditMode.AVERAGING) {
			gnssInfoUsed.put("provider", "gps");
		}
		setLocation(gnssInfo, true, true);
	}

	/**
	 * Returns true, asking for updates in the background as well.
	 */
	@Override
	public boolean requiresUpdatesInBackground() {
		return true;
	}

	/**
	 * Locations from a secondary receiver are ignored.
	 */
	@Override
	public void onUpdateLocationSecondary(BluetoothConnectionRtk connection, Location location, BluetoothDeviceConfig deviceConfig) {

	}
}
