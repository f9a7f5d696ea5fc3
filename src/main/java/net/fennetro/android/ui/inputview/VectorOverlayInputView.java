/*
 * Provides a form input that shows a map where point, line and polygon geometries belonging to a
 * POI attribute are displayed, drawn by hand, or recorded from GPS positions. The constructor
 * inflates the layout, wires every button, and calls setValueToUi, which creates the editable
 * overlay; only after that call are the tap, focus, import and context-menu listeners attached to
 * that overlay. Hand editing runs through setEditingActive, which snapshots the contents when
 * editing starts and asks whether to commit or discard when it ends. GPS mode swaps the toolbars
 * and collects positions into recordedPoints, which recordingOverlay draws and the finish buttons
 * turn into geometries. getValueFromUi writes edited contents to a stored file and returns a
 * BlobInfo for it, and callOnEditJs reports each change to the attribute's script.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.geometry.EditablePoiIconOverlay;
import net.fennetro.android.geometry.EditableSpatialiteVectorOverlay;
import net.fennetro.android.geometry.GeometryEntry;
import net.fennetro.android.geometry.KmlWriter;
import net.fennetro.android.geometry.PoiDataToVectorOverlayImporter;
import net.fennetro.android.geometry.PoiEditedInfo;
import net.fennetro.android.geometry.PoiIconOverlay;
import net.fennetro.android.geometry.SpatialiteVectorOverlay;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;
import net.fennetro.android.googleoverlays.RtkInfoOverlay;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsAttribBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsGeometryBase;
import net.fennetro.android.js.JsMenuBean;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.location.GeoPointGpsData;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.TileLayerManager;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.openstreetmap.geometry.GeometryUtil;
import net.fennetro.android.openstreetmap.geometry.I_EditableOverlay;
import net.fennetro.android.openstreetmap.geometry.I_EditableVectorOverlayListener;
import net.fennetro.android.openstreetmap.geometry.PointCollectOverlay;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.ui.inputview.util.DragResizeHandler;
import net.fennetro.android.ui.shard.layer.AdditionalMapLayersCfg;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.JsEventType;
import net.fennetro.gis.algorithm.DouglasPeucker;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.TrackingRate;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

/**
 * Map-based attribute input. Most members are used from button handlers and overlay callbacks.
 * Fields such as recordedPoints, isTrackingActive and the two loaded flags are shared between
 * these callbacks, so the order in which they are set matters.
 */
public class VectorOverlayInputView extends InputViewBase {
    private final TextView label;
    private LinearLayout rootLayout;
    private FennetroMapView mapView;

    private ValueHolderContainer valueHolderContainer;
    /**
     * Snapshot of the editable overlay's contents, taken when editing is switched on. It is
     * restored if the user discards changes and set back to null once the commit dialog is
     * answered.
     */
    ArrayList<GeometryEntry> contentBeforeEdit;
    /**
     * Also passed to every editable overlay that setValueToUi creates, so a replaced overlay keeps
     * the current editing mode.
     */
    private boolean isEditingActive=false;

    private ImageButton editButton;
    private ImageButton addPointButton;
    private ImageButton addLineButton;
    private ImageButton addPolyButton;
    private TextView resizeDragHandle;

    private ImageButton addWithGpsButton;
    private ImageButton addWithGpsCancelButton;
    private ImageButton trackingButton;
    private ImageButton fixGpsPointButton;
    private ImageButton finishGpsPointButton;
    private ImageButton finishGpsLineButton;
    private ImageButton finishGpsPolyButton;

    private LinearLayout mainToolbar;
    private LinearLayout gpsToolbar;

    private TileLayerManager tileLayerManager;
    private DragResizeHandler dragResizeHandler;
    private FennetroApplication app;
    private PoiShard poiShard;
    /**
     * Set once in the constructor, and only when the initial value is a BlobInfo whose guid the
     * geometry database reports as pending. When true, the view is made non-editable and
     * getValueFromUi returns the saved blob unchanged.
     */
    private boolean hadPendingLoadOnOpen;
    /**
     * True when the script implements onAttribBlobLoaded. It is set before setValueToUi and
     * showPoiIcons run in the constructor, so both overlays are built with the final value.
     */
    private boolean scriptSupportsAsyncLoading;

    /**
     * Set only after getValueFromUi has written a file successfully.
     * updateResultValueHolderOrReturn stores a non-null value in the holder only once this is
     * non-null.
     */
    private FileDetails savedKmlFile=null;
    /**
     * The BlobInfo currently backing the value, either from setValueToUi or from the last
     * successful write. When a new blob is made, its label, creation timestamp and flag are
     * carried over from this one.
     */
    private BlobInfo blobInfoSaved;
    /**
     * Together with geometriesLoaded, this gates the onAttribBlobLoaded event. Whichever overlay
     * finishes loading second sends the event, so it goes out at most once per load of each
     * overlay.
     */
    private boolean poiIconsLoaded;
    /**
     * Reset to false in setValueToUi, so a new value waits for its own geometry load before the
     * blob-loaded event can fire again.
     */
    private boolean geometriesLoaded;
    private EditableSpatialiteVectorOverlay editableOverlay;
    /**
     * Kept in a field, like the next two listeners, so setValueToUi can attach the same instances
     * to a replacement editable overlay.
     */
    private View.OnTouchListener onSingleTapListener;
    private PoiDataToVectorOverlayImporter.I_OnImportFinishedListener importFinishedListener;
    private EditableSpatialiteVectorOverlay.I_ContextMenuListener contextMenuListener;
    private EditablePoiIconOverlay poiIconOverlay;
    private GpsData gpsData;
    private PersonalLocationOverlay myLocOverlay;

    /**
     * True while GPS positions are continuously recorded into recordedPoints.
     */
    private boolean isTrackingActive = false;
    /**
     * Set to true on entering GPS mode and cleared as soon as a point is added by hand. It is
     * stored as the _isCreatedViaTracking attribute of recorded geometries.
     */
    private boolean isGeometryOnlyFromTracking = false;

    //tracking option recording
    private String trackingStartTimeStamp;
    /**
     * The same list instance is handed to recordingOverlay, so adding or clearing entries changes
     * what that overlay draws after the map is invalidated. While tracking is on, the last entry
     * is the provisional raw position rather than a kept point.
     */
    private ArrayList<KmlGeoPoint> recordedPoints = new ArrayList<KmlGeoPoint>();
    private PointCollectOverlay recordingOverlay;
    /**
     * Holds progressive reduction state between location updates. cancelAddWithGps resets it, so
     * each GPS session starts fresh.
     */
    private DouglasPeucker douglasPeucker = new DouglasPeucker();
    /**
     * Counts delayed retries of focusOnContents across the view's lifetime. Once it exceeds 10,
     * further calls made before layout give up.
     */
    private int focusDelayCounter = 0;



    /**
     * Builds the whole view. Call order matters: setValueToUi must create editableOverlay before
     * its listeners are set further down, and myLocOverlay must exist before any GPS button can be
     * pressed.
     */
    public VectorOverlayInputView (FennetroApplication app, PoiShard poiShard, JsWrapperAndroid jsWrapper,
                                   ValueHolder valueHolder, ValueHolderContainer valueHolderContainer, GpsData gpsData,
                                   InputViewBase parentInput, boolean isInitialDrawerOpen) {
        super(poiShard, valueHolder, parentInput, isInitialDrawerOpen, jsWrapper);
        this.app=app;
        this.poiShard=poiShard;
        this.gpsData=gpsData;
        this.valueHolderContainer=valueHolderContainer;

        // Only blob values can refer to geometry data still being loaded, so the database is asked
        // about the blob's guid.
        if(valueHolder.getValue() instanceof BlobInfo){
            hadPendingLoadOnOpen = DBManager2.getInstance().getGeometryDb().hasPendingLoad( ((BlobInfo)valueHolder.getValue()).getGuid() );
        }

        // The row layout is inflated without a parent and then added as this view's single child;
        // every later findViewById searches that child.
        LayoutInflater inflater = (LayoutInflater)app.getFennetroActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        rootLayout=(LinearLayout) inflater.inflate(R.layout.poi_row_vectoroverlay, null);
        this.addView(rootLayout);
        mapView=(FennetroMapView)rootLayout.findViewById(R.id.poirow_geometry_mapview);
        label= rootLayout.findViewById(R.id.poirow_title);
        renderTitle(rootLayout, label);

        editButton=(ImageButton)rootLayout.findViewById(R.id.poirow_geometry_editing);
        addPointButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_add_point);
        addLineButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_add_line);
        addPolyButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_add_poly);

        resizeDragHandle = rootLayout.findViewById(R.id.poirow_geometry_draghandle);

        addWithGpsButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_add_gps);
        addWithGpsCancelButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_gps_cancel);
        trackingButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_tracking);
        fixGpsPointButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_add_gps_point);

        finishGpsPointButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_finish_gps_point);
        finishGpsLineButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_finish_gps_line);
        finishGpsPolyButton = (ImageButton)rootLayout.findViewById(R.id.poirow_geometry_finish_gps_polygon);
        mainToolbar = (LinearLayout)rootLayout.findViewById(R.id.poirow_geometry_toolbar_main);
        gpsToolbar = (LinearLayout)rootLayout.findViewById(R.id.poirow_geometry_toolbar_gps);

        // The add and edit buttons are made visible only when the attribute is configured as
        // editable; otherwise their state comes from the layout.
        if(this.poiAttribConfig.isEditable()){
            editButton.setVisibility(View.VISIBLE);
            addPointButton.setVisibility(View.VISIBLE);
            addLineButton.setVisibility(View.VISIBLE);
            addPolyButton.setVisibility(View.VISIBLE);
            addWithGpsButton.setVisibility(View.VISIBLE);
        }
        mapView.setScrollParentOnRightSide(true);
        mapView.setNestedScrollingEnabled(true);
        // The map starts centered on the GPS data passed in; focusOnContents later moves it to the
        // loaded content.
        mapView.getController().setCenter(new GeoPoint(gpsData.getLatitudeDecimal(), gpsData.getLongitudeDecimal()));
        TileLayerManager manager = app.getFennetroActivity().getTileLayerManager();
        // The activity's tile layer state is saved before this view's own manager calls
        // restoreLastState, so the embedded map starts from the state just saved.
        manager.saveCurrentState();
        tileLayerManager = new TileLayerManager(mapView, app.service(true).getGisLayerInfoManager(),app);
        tileLayerManager.restoreLastState();
        mapView.showToolsMenu();

        // Toggles editing; switching off may open the commit-or-discard dialog from
        // setEditingActive.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    setEditingActive(!isEditingActive);
                }catch(final Throwable t){
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("editButton"), t);
                }

            }
        });

        // Switches editing on first so the new point is created in an editable overlay. The script
        // then gets onAttribEdit with subtype addGeometry and the new geometry. The line and
        // polygon buttons below follow the same pattern.
        addPointButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    setEditingActive(true);
                    if(editableOverlay!=null){
                        GeometryEntry en=editableOverlay.addNewPoint( valueHolderContainer, poiAttribConfig, null, null);
                        callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometry, en.renderOverlay);
                    }
                }catch(final Throwable t){
                    CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(VectorOverlayInputView.this, getErrorInfo("addPointButton-"+JsEventType.onAttribEdit), t);
                }

            }
        });
        addLineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    setEditingActive(true);
                    if(editableOverlay!=null){
                        GeometryEntry en=editableOverlay.addNewLine( valueHolderContainer, poiAttribConfig, null, null);
                        callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometry, en.renderOverlay);
                    }
                }catch(final Throwable t){
                    CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(VectorOverlayInputView.this, getErrorInfo("addLineButton-"+JsEventType.onAttribEdit), t);
                }
            }
        });
        addPolyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    setEditingActive(true);
                    if(editableOverlay!=null){
                        GeometryEntry en=editableOverlay.addNewPolygon( valueHolderContainer, poiAttribConfig, null, null);
                        callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometry, en.renderOverlay);
                    }
                }catch(final Throwable t){
                    CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(VectorOverlayInputView.this, getErrorInfo("addPolyButton-"+JsEventType.onAttribEdit), t);
                }

            }
        });

        // Enters GPS mode; startAddWithGps ignores the click when the GPS toolbar is already
        // showing.
        addWithGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startAddWithGps();
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("addWithGpsButton"), t);
                }
            }
        });

        addWithGpsCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    cancelAddWithGps();
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("addWithGpsCancelButton"), t);
                }
            }
        });

        // Flips only the tracking flag and icon; the recording itself happens in myLocOverlay's
        // onLocationChanged, which reads isTrackingActive.
        trackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    setGpsTrackRecordingEnabled(!isTrackingActive);
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("trackingButton"), t);
                }
            }
        });

        // Adds one GPS point by hand. This marks the geometry as not purely tracked, even if
        // tracking is also running.
        fixGpsPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    isGeometryOnlyFromTracking = false;

                    // The overlay's last position is preferred, and the application's location is
                    // used when the overlay has none yet.
                    Location fix = myLocOverlay.getLastFix();

                    if (fix == null) {
                        fix = app.getLocation();
                    }

                    // A position whose provider is "none" is treated like no position at all: the
                    // user sees a toast and nothing is recorded.
                    if (fix != null && !"none".equals(fix.getProvider())) {
                        GpsData gpsData = Helper.convert(fix);
                        GeoPointGpsData g = new GeoPointGpsData(gpsData);

                        addRecordedPoint(g);

                    } else {
                        Toast toast = Toast.makeText(getContext(), R.string.poi_vectoroverlay_nolocation, Toast.LENGTH_LONG);
                        toast.show();

                    }
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("fixGpsPointButton"), t);
                }
            }
        });

        // Finishes a point from the recorded positions. One position becomes one point with any
        // RTK details, several positions open a choice dialog, and zero positions just leave GPS
        // mode.
        finishGpsPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (recordedPoints.size() == 1) {
                        KmlGeoPoint point = recordedPoints.get(0);

                        Map<String, String> map = createRecordedGeomAttribs();

                        // getRtkDetails returns null unless the point carries GPS data from a
                        // device with a non-empty id, so plain points get only the creation
                        // attributes.
                        Map<String, String> detailMap = getRtkDetails(null, point);

                        if (detailMap != null) {
                            map.putAll(detailMap);
                        }

                        GeometryEntry en = editableOverlay.addNewPoint(
                                valueHolderContainer, poiAttribConfig,
                                point,
                                map
                        );
                        callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometryGps, en.renderOverlay);

                        cancelAddWithGps();
                    } else if (recordedPoints.size() > 1) {
                        // With several positions the user picks between one averaged point and one
                        // point per position. Each choice ends GPS mode, but the dialog itself
                        // leaves GPS mode open until a button is chosen.
                        AlertDialog alertDialog = new AlertDialog.Builder(FennetroApplication.instance().getFennetroActivity())
                                .setTitle(R.string.poi_vectoroverlay_label_gps_point_add_dlg_title)
                                .setMessage(R.string.poi_vectoroverlay_label_gps_point_add_dlg_text)
                                .setPositiveButton(R.string.poi_vectoroverlay_label_gps_point_add_dlg_avg,
                                        (dialog, which) -> {
                                            // The centroid is a plain KmlGeoPoint without GPS
                                            // data, so it gets no RTK details of its own. The
                                            // per-position details are attached instead by
                                            // addSupportPoints, linked by the new geometry's guid.
                                            KmlGeoPoint point = getRecordedCentroid();
                                            GeometryEntry en = editableOverlay.addNewPoint(
                                                    valueHolderContainer, poiAttribConfig,
                                                    point,
                                                    createRecordedGeomAttribs()
                                            );

                                            addSupportPoints(en.geom_guid);

                                            callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometryGps, en.renderOverlay);
                                            cancelAddWithGps();

                                        })
                                .setNeutralButton(R.string.poi_vectoroverlay_label_gps_point_add_dlg_individual,
                                        (dialog, which) -> {
                                            // Each recorded position becomes its own point
                                            // geometry with fresh creation attributes and its own
                                            // RTK details, and each sends a separate onAttribEdit
                                            // event.
                                            for (KmlGeoPoint point : recordedPoints) {
                                                Map<String, String> map = createRecordedGeomAttribs();
                                                Map<String, String> detailMap = getRtkDetails(null, point);

                                                if (detailMap != null) {
                                                    map.putAll(detailMap);
                                                }

                                                GeometryEntry en = editableOverlay.addNewPoint(
                                                        valueHolderContainer, poiAttribConfig,
                                                        point,
                                                        map
                                                );

                                                callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometryGps, en.renderOverlay);
                                            }

                                            cancelAddWithGps();
                                        })
                                .show();
                    } else {
                        cancelAddWithGps();
                    }
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("finishGpsPointButton"), t);
                }
            }
        });

        finishGpsLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A line needs at least two recorded positions. With fewer, cancelAddWithGps
                    // still runs and the positions are discarded without creating anything.
                    if (recordedPoints.size() >= 2) {
                        GeometryEntry en = editableOverlay.addNewLine(
                                valueHolderContainer, poiAttribConfig,
                                recordedPoints,
                                createRecordedGeomAttribs()
                        );

                        addSupportPoints(en.geom_guid);

                        callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometryGps, en.renderOverlay);
                    }

                    cancelAddWithGps();
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("finishGpsLineButton"), t);
                }
            }
        });

        finishGpsPolyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A polygon needs at least three positions. As with the line button, GPS mode
                    // ends and the positions are cleared whether or not a polygon was created.
                    if (recordedPoints.size() >= 3 && editableOverlay != null) {
                        GeometryEntry en = editableOverlay.addNewPolygon(
                                valueHolderContainer, poiAttribConfig,
                                recordedPoints,
                                createRecordedGeomAttribs()
                        );

                        addSupportPoints(en.geom_guid);

                        callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometryGps, en.renderOverlay);
                    }

                    cancelAddWithGps();
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("finishGpsPolyButton"), t);
                }
            }
        });

        // MIN_HEIGHT is 200 dp in pixels. A configured height of -1 (the default passed here)
        // keeps the layout height; any positive value up to the minimum is raised to it. For
        // example, at 2 pixels per dp, MIN_HEIGHT is 400 and a configured 300 becomes 400.
        var MIN_HEIGHT = ScreenDpi.dpToPixel(200);
        var initialHeight = poiAttribConfig.getViewHeight(-1);
        if (initialHeight > 0 && initialHeight <= MIN_HEIGHT) {
            initialHeight = MIN_HEIGHT;
        }
        if (initialHeight > 0) {
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, initialHeight));
        }

        // The drag handler asks how far the view may actually resize. The returned dy is what was
        // applied to the drag.
        dragResizeHandler = new DragResizeHandler(new DragResizeHandler.OnDragResizeListener() {
            @Override
            public int onResize(int dy) {
                try {
                    // First dy is adjusted so the raw height never drops below 200 pixels, and
                    // that adjusted dy is returned. Then the applied height is raised to
                    // MIN_HEIGHT without changing dy. For example, measured height 500 and dy -400
                    // give 100, so dy becomes -300 and height 200; at MIN_HEIGHT 400 the applied
                    // height is 400 while -300 is returned.
                    var newHeight = getMeasuredHeight() + dy;
                    if (newHeight < 200) {
                        dy += 200 - newHeight;
                    }
                    newHeight = getMeasuredHeight() + dy;
                    if (newHeight < MIN_HEIGHT) {
                        newHeight = MIN_HEIGHT;
                    }
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = newHeight;

                    setLayoutParams(params);
                    return dy;
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("dragResizeHandler"), t);
                    return 0;
                }
            }

            @Override
            public void onResizeFinished() {
            }
        }, poiShard, this, resizeDragHandle, true);


        // This must be known before setValueToUi and showPoiIcons, which pass it into the overlays
        // they construct.
        if(jsWrapper.implementsEvent(JsEventType.onAttribBlobLoaded)){
            scriptSupportsAsyncLoading=true;
        }
        setDefaultConfig();
        // Creates editableOverlay; the listener registrations after this call depend on it being
        // non-null.
        setValueToUi(valueHolder.getValue());

        // Passing true makes the POI icon overlay's load-finished callback also zoom the map to
        // the content.
        showPoiIcons(true);

        // Draws the shared recordedPoints list, so it shows both kept points and the provisional
        // last position.
        recordingOverlay = new PointCollectOverlay(getContext(), recordedPoints);
        // Location overlay whose callback also records the track while isTrackingActive is true.
        myLocOverlay = new PersonalLocationOverlay(getContext(), mapView) {
            @Override
            public synchronized void onLocationChanged(android.location.Location location, IMyLocationProvider source) {
                super.onLocationChanged(location, source);

                try {
                    // Each update replaces the previous provisional raw position. It is removed
                    // first, so last refers to the most recent point that was kept.
                    if (isTrackingActive && location != null) {

                        //remove last gps point
                        if (recordedPoints.size() > 0) {
                            recordedPoints.remove(recordedPoints.size() - 1);
                        }

                        TrackingRate trackingRate = FennetroApplication.instance().service(true).getTrackingRate();
                        // Uses the service's tracking tolerance in meters, or 1 m when no tracking
                        // rate is available.
                        float toleranceM = (trackingRate != null ? trackingRate.getTrackingToleranceM() : 1);

                        KmlGeoPoint last = recordedPoints.size() > 0 ? recordedPoints.get(recordedPoints.size() - 1) : null;
                        GpsData gpsData = Helper.convert(location);
                        GeoPointGpsData g = new GeoPointGpsData(gpsData);

                        // A new position is passed to the reducer only if it is the first one or
                        // at least half the tolerance from the last kept point. For example, with
                        // a 4 m tolerance, a position 1.5 m from the last kept point is only
                        // stored as the new provisional entry.
                        if (last == null || last.distanceToAsDouble(g) >= (double)toleranceM / 2) {
                            KmlGeoPoint dp = douglasPeucker.reduceProgressive(
                                    g,
                                    toleranceM,
                                    new DouglasPeucker.ToleranceInMeters()
                            );

                            // The reducer may return a point to keep or null; only a returned
                            // point is added permanently before the new provisional position.
                            if (dp != null) {
                                recordedPoints.add(dp);
                            }

                            updateGpsButtonState();
                        }

                        // The raw position is always appended as the provisional last entry, so
                        // button enabling and finishing count it as a recorded point.
                        recordedPoints.add(g);
                    }
                } catch (final Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("onLocationChanged"), t);
                }
            }
        };

        // Additional layers are added before the recording, RTK and location overlays, which then
        // sit above them in the overlay list.
        addAdditonalMapLayersAsConfigured();

        myLocOverlay.enableMyLocation();
        myLocOverlay.setFollowMyself(false);

        mapView.getOverlayManager().add(recordingOverlay);
        mapView.getOverlayManager().add(new RtkInfoOverlay(mapView));
        mapView.getOverlayManager().add(myLocOverlay);

        // Tap handling: every geometry under the tap is sent to the script's onAttribClicked
        // event, together with the tap's latitude and longitude as strings. A Boolean true return
        // marks the tap as handled. Otherwise the first hit carrying _sourcePoiGuid and a truthy
        // _openSourceOnClick opens that POI and consumes the tap. Errors are reported, and the tap
        // is then not consumed.
        editableOverlay.setOnSingleTapListener(onSingleTapListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(jsWrapperAndroid!=null && mapView!=null && motionEvent!=null){
                    try{
                        List<GeometryEntry> hits=editableOverlay.hitTest(motionEvent);
                        JsGeometryBase[] jsHits=new JsGeometryBase[hits.size()];
                        for(int i=0;i<hits.size();++i){
                            jsHits[i]=JsGeometryBase.create(hits.get(i).renderOverlay);
                        }
                        JsPoiBean poiBean = new JsPoiBean(valueHolderContainer, poiShard, null);
                        JsAttribBean attribBean = JsAttribBean.createBean(VectorOverlayInputView.this, valueHolder, poiBean);
                        // The tap's pixel position is converted through the map projection, so the
                        // coordinates match what the user saw under the finger.
                        IGeoPoint tapPoint = mapView.getProjection().fromPixels((int)(motionEvent.getX()), (int)(motionEvent.getY()));
                        JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onAttribClicked,
                                "latitude", ""+tapPoint.getLatitude(),
                                "longitude", ""+tapPoint.getLongitude());
                        Object args[]= new Object[]{ poiBean, attribBean, eventBean };
                        eventBean.setUserObject(jsHits);

                        Object returnObject=jsWrapperAndroid.onEvent(args).getReturnObject();

                        boolean isJsHasHandledClickEvent= (returnObject instanceof Boolean && (Boolean)returnObject);

                        if (!isJsHasHandledClickEvent) {
                            for (var geom : hits) {
                                String uuid = geom.placemark.getExtendedDataStr("_sourcePoiGuid");
                                String isClickable = geom.placemark.getExtendedDataStr("_openSourceOnClick");

                                if (uuid != null && isClickable != null && FennetroConstants.toBooleanRelaxed(isClickable, false)) {
                                    PoiShardCreator.chooseAndOpenPoi(Arrays.asList(uuid), null, true);
                                    return true;
                                }
                            }
                        }

                        return isJsHasHandledClickEvent;
                    }catch(final Throwable t){
                        CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(VectorOverlayInputView.this, getErrorInfo("editableOverlay-"+ JsEventType.onAttribClicked), t);
                    }
                }
                return false;
            }
        });

        // Lets the overlay request a zoom to the content through the same retrying
        // focusOnContents.
        editableOverlay.setOnFocusOnContentListener(this::focusOnContents);
        // After an import, the script gets one addGeometryImport event per geometry, followed by
        // one addGeometryImportFinished event carrying the whole list of wrapped geometries.
        editableOverlay.setOnImportFinishedListener(importFinishedListener=(geoms) -> {
            ArrayList<JsGeometryBase> addedGeoms = new ArrayList<>();

            for (GeometryEntry en : geoms) {
                JsGeometryBase geom = JsGeometryBase.create(en.renderOverlay);

                addedGeoms.add(geom);

                callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometryImport, geom);
            }

            callOnEditJs(JsEventType.onAttribEdit, I_EditableVectorOverlayListener.EditAction.addGeometryImportFinished, addedGeoms);
        });

        // When the script has no onAttribContextMenuOpen function, the overlay's menu list is
        // returned unchanged. Otherwise the list is wrapped in a JsMenuBean that the script may
        // modify, and the bean's entry list after the call becomes the menu.
        editableOverlay.setOnContextMenuListener(contextMenuListener=(list, entry) -> {
            if (!jsWrapper.hasJsFunction(JsEventType.onAttribContextMenuOpen.name())) {
                return list;
            }

            JsMenuBean menu = new JsMenuBean(list);
            JsPoiBean poi = new JsPoiBean(valueHolderContainer, poiShard, null);
            JsAttribBean attr = JsAttribBean.createBean(this, valueHolder, poi);
            JsEventBean event = new JsEventBean(JsAppBean.instance(), JsEventType.onAttribContextMenuOpen);

            if (entry != null && entry.renderOverlay != null) {
                event.setUserObject(JsGeometryBase.create(entry.renderOverlay));
            }

            jsWrapper.onEvent(
                    JsEventType.onAttribContextMenuOpen,
                    new Object[]{poi, attr, menu, event}
            );

            return menu.getEntryList();
        });

        // While data is still pending, setEditable(false) hides the add and edit buttons, and a
        // blocking label explains why.
        if(hadPendingLoadOnOpen){
            setEditable(false);
            rootLayout.findViewById(R.id.poirow_geometry_pending_load_blocklabel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Arithmetic mean of all recorded positions, dividing each term by the count as it is added.
     * For example, latitudes 10 and 12 give 5 + 6 = 11. Callers reach it only with more than one
     * position; an empty list would give 0, 0, 0.
     */
    private KmlGeoPoint getRecordedCentroid() {
        var lat = 0.0;
        var lon = 0.0;
        var alt = 0.0;

        for (var p : recordedPoints) {
            lat += p.getLatitude() / recordedPoints.size();
            lon += p.getLongitude() / recordedPoints.size();
            alt += p.getAltitude() / recordedPoints.size();
        }

        return new KmlGeoPoint(lat, lon, alt);
    }

    /**
     * Reads a string set from shared preferences keyed by the attribute's complete id, where each
     * entry is one JSON layer config. An id containing "//" is shown as a geometry layer, any
     * other as a POI icon layer. The id serves as both the map key and the layer id, so showing it
     * again replaces the earlier layer.
     */
    public void addAdditonalMapLayersAsConfigured() {
        Set<String> rows = FennetroApplication.instance().sharedPreferences.getStringSet("config_map_addtional_layers_" + poiAttribConfig.getIdComplete(), null);

        if (rows != null) {
            for (var json : rows) {
                var cfg = AdditionalMapLayersCfg.fromJson(json);
                var renderHints = new HashMap<>();
                renderHints.put("opacity", cfg.getOpacity());
                renderHints.put("snappable", cfg.isSnappable());

                if (cfg.getId().contains("//")) {
                    showGeometryLayer(cfg.getId(), cfg.getId(), renderHints);
                } else {
                    showPoiIconLayer(cfg.getId(), cfg.getId(), renderHints);
                }
            }
        }
    }

    /**
     * Only when the resource flag is set, every recorded position with RTK details becomes an
     * extra point geometry tagged with the main geometry's guid. Positions without device data are
     * skipped.
     */
    private void addSupportPoints(String geom_guid) {
        if (FennetroApplication.instance().getResources().getBoolean(R.bool.oem_rtk_recording_add_detail_points)) {
            for (KmlGeoPoint kp : recordedPoints) {
                Map<String, String> map = getRtkDetails(geom_guid, kp);

                if (map != null) {
                    editableOverlay.addNewPoint(valueHolderContainer, poiAttribConfig, kp, map);
                }
            }
        }
    }

    /**
     * Returns null for plain points, for points without GPS data, and when the main GNSS device id
     * is empty. Otherwise it returns the GPS info map stripped and turned into CSV-style text.
     */
    private Map<String, String> getRtkDetails(String geom_guid, KmlGeoPoint kp) {
        if (!(kp instanceof GeoPointGpsData)) {
            return null;
        }

        GpsData gps = ((GeoPointGpsData) kp).getGpsData();

        if (gps == null) {
            return null;
        }

        if ("".equals(gps.getGnssInfoMain().getLocDeviceId())) {
            return null;
        }

        Map<String, String> map = gps.getInfoMapStrippedCsvified(true);

        //support point gets own attrib set, but no own guid
        if (geom_guid != null) {
            map.put("_supportPointFor", geom_guid);
            map.remove("guid");
        }

        return map;
    }

    /**
     * Handles recursive activation if initial pending layout wasn't finished yet.
     */
    public boolean focusOnContents(){
        // Zooms the map to the union of geometry and POI icon bounds. If the map has no size yet,
        // or its projection's screen rectangle has no width, the call retries after 50 ms through
        // the main looper.
        try {
            if(mapView.getMeasuredHeight()<=0 || mapView.getMeasuredWidth()<=0 ||
                    mapView.getProjection().getIntrinsicScreenRect().left==mapView.getProjection().getIntrinsicScreenRect().right){
                if(focusDelayCounter>10){
                    return false;
                }else{
                    ++focusDelayCounter;
                    new Handler(Looper.getMainLooper()).postDelayed( ()->{focusOnContents();}, 50);
                    return false;
                }
            }

            // When both boxes exist, bboxGeom itself is merged with the POI box and used as the
            // total; when only one exists, that one is used.
            KmlBoundingBox bboxGeom = editableOverlay.computeBoundingBox(editableOverlay.getLayerContents(), true);
            KmlBoundingBox bboxPois=(poiIconOverlay!=null)?poiIconOverlay.getBbox():null;

            KmlBoundingBox totalBbox=bboxGeom;
            if(bboxGeom!=null && bboxPois!=null){
                totalBbox= bboxGeom;
                totalBbox.merge(bboxPois);
            }else if(bboxGeom==null) {
                totalBbox=(bboxPois!=null)?bboxPois:null;
            }
            if(totalBbox!=null){
                // The box goes through ensureBboxSize before zooming. Zoom is then capped at level
                // 17, so a single point or tiny shape does not zoom in further.
                totalBbox= GeometryUtil.ensureBboxSize(totalBbox);
                mapView.zoomToBoundingBox(GeometryUtil.toOsmdroid(totalBbox),false,30);
                if(mapView.getZoomLevel(true)>=17.0){
                    mapView.getController().setZoom(17);
                }
                return true;
            }
            return false;
        }catch (Throwable t){
            // Any failure here, including a bad bounding box, is logged and reported to the caller
            // as false.
            log.error("Invalid bounding box in geometries");
            t.printStackTrace();
        }
        return false;
    }

    public ValueHolderContainer getValueHolderContainer() {
        return valueHolderContainer;
    }

    /**
     * Turns a raster layer on or off in this map's own tile layer manager, not the activity's.
     */
    public void showRasterLayer(String id, String urlid, boolean show) {
        if (show) {
            tileLayerManager.enableLayer(id,urlid);
        } else {
            tileLayerManager.disableLayer(id,urlid);
        }
    }

    /**
     * Adds a filtered vector layer at most once per filter id, and removes it by the same key.
     */
    @Deprecated
    public void showVectorsFiltered(String filterId, boolean show, float alpha) {
        if (show) {
            if (!enabledVectorOverlays.containsKey(filterId)) {
                var layer = new SpatialiteVectorOverlay(FennetroApplication.instance().getFennetroActivity(), mapView);
                layer.setOpacity(alpha);
                layer.setQueryFilter(filterId);
                layer.setOpenPoisOnTap(false);
                mapView.getOverlayManager().add(mapView.getOverlays().size() - 1, layer);
                enabledVectorOverlays.put(filterId, layer);
            }
        } else {
            var layer = enabledVectorOverlays.remove(filterId);
            if (layer != null) {
                mapView.getOverlays().remove(layer);
            }
        }
    }

    /**
     * Shows POI icons of one POI config as an extra layer, replacing any layer already stored
     * under the same uuid. Opacity defaults to 1 and snapping to false; a filter hint must be a
     * JsQueryFilter. The layer is inserted just below the topmost overlay.
     */
    public void showPoiIconLayer(String uuid, String layerId, Map renderHints) {
        if (enabledVectorOverlays.containsKey(uuid)) {
            hideOverlay(uuid);
        }

        float alpha = renderHints.containsKey("opacity") ? FennetroConstants.toFloat(renderHints.get("opacity").toString(), 1f, 2) : 1f;
        boolean isSnappable = renderHints.containsKey("snappable") ? FennetroConstants.toBooleanRelaxed(renderHints.get("snappable").toString(), false) : false;
        JsQueryFilter queryFilter = renderHints.containsKey("filter") ? (JsQueryFilter)renderHints.get("filter") : null;

        if (enabledVectorOverlays.containsKey(uuid)) {
            hideOverlay(uuid);
        }

        var layer = new PoiIconOverlay(app.getFennetroActivity(), mapView);
        layer.setShowOnlySpecificPoiConfig(layerId);
        layer.setOpenPoisOnTap(false);
        layer.setPoiShardParent(poiShard);
        layer.setSnappable(isSnappable);
        layer.setOpacity(alpha);
        layer.setJsQueryFilter(queryFilter);

        mapView.getOverlayManager().add(mapView.getOverlays().size() - 1, layer);
        enabledVectorOverlays.put(uuid, layer);
    }

    /**
     * Same pattern as showPoiIconLayer but for a geometry layer. It additionally supports a
     * separate filter on geometry attributes, read from the filterGeometryAttributes hint.
     */
    public void showGeometryLayer(String uuid, String layerId, Map renderHints) {
        if (enabledVectorOverlays.containsKey(uuid)) {
            hideOverlay(uuid);
        }

        float alpha = renderHints.containsKey("opacity") ? FennetroConstants.toFloat(renderHints.get("opacity").toString(), 1f, 2) : 1f;
        boolean isSnappable = renderHints.containsKey("snappable") ? FennetroConstants.toBooleanRelaxed(renderHints.get("snappable").toString(), false) : false;
        JsQueryFilter filterGeometry = renderHints.containsKey("filter") ? (JsQueryFilter)renderHints.get("filter") : null;
        JsQueryFilter filterGeometryAttribs = renderHints.containsKey("filterGeometryAttributes") ? (JsQueryFilter)renderHints.get("filterGeometryAttributes") : null;

        if (enabledVectorOverlays.containsKey(uuid)) {
            hideOverlay(uuid);
        }

        var layer = new SpatialiteVectorOverlay(FennetroApplication.instance().getFennetroActivity(), mapView, layerId);
        layer.setOpenPoisOnTap(false);
        layer.setPoiShardParent(poiShard);
        layer.setSnappable(isSnappable);
        layer.setOpacity(alpha);
        layer.setJsQueryFilter(filterGeometry);
        layer.setJsQueryFilterGeometryAttribs(filterGeometryAttribs);

        mapView.getOverlayManager().add(mapView.getOverlays().size() - 1, layer);
        enabledVectorOverlays.put(uuid, layer);
    }

    /**
     * A null uuid means the view's own POI icon overlay and removes it through hidePoiIcons. Any
     * other value removes the extra layer stored under that key, if there is one.
     */
    public void hideOverlay(String uuid) {
        if (uuid == null) {
            hidePoiIcons();
        } else {
            var layer = enabledVectorOverlays.remove(uuid);

            if (layer != null) {
                mapView.getOverlays().remove(layer);
            }
        }
    }

    /**
     * Extra layers keyed by uuid or filter id. POI icon layers are stored here too, which the
     * map's value type allows only because PoiIconOverlay is a SpatialiteVectorOverlay.
     */
    Map<String, SpatialiteVectorOverlay> enabledVectorOverlays = new HashMap<>();

    public void setFollowMyself(boolean enable) {
        myLocOverlay.setFollowMyself(enable);
    }

    /**
     * Enters GPS mode unless it is already active. Location updates continue in the background,
     * the main toolbar is replaced by the GPS toolbar, and the map follows the user. The session
     * is marked as tracking-only and stamped with its start time.
     */
    private void startAddWithGps() {
        if (gpsToolbar.getVisibility() == View.VISIBLE) {
            return;
        }

        myLocOverlay.setRequiresUpdateInBackground(true);

        // Runs before the toolbar is shown, so the finish buttons already match the current count
        // of recorded positions.
        updateGpsButtonState();
        animateOut(mainToolbar);
        myLocOverlay.setFollowMyself(true);

        gpsToolbar.setVisibility(View.VISIBLE);

        isGeometryOnlyFromTracking = true;
        trackingStartTimeStamp = IsoDateParser.getCurrentUTCTimestamp();
    }

    /**
     * Leaves GPS mode unless the main toolbar is already showing. It stops background updates,
     * following and tracking, then clears the recorded positions and the reducer state so the next
     * session starts empty.
     */
    private void cancelAddWithGps() {
        if (mainToolbar.getVisibility() == View.VISIBLE) {
            return;
        }

        myLocOverlay.setRequiresUpdateInBackground(false);
        myLocOverlay.setFollowMyself(false);
        setGpsTrackRecordingEnabled(false);

        recordedPoints.clear();
        douglasPeucker.resetProgressiveDP();

        animateOut(gpsToolbar);

        // Redraws so recordingOverlay stops showing the cleared positions.
        mapView.invalidate();
        mainToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts GPS mode with tracking already on, the same as pressing the GPS button and then the
     * tracking button.
     */
    public void startGpsAutoTracking() {
        startAddWithGps();
        setGpsTrackRecordingEnabled(true);
    }

    public void cancelGpsAutoTracking() {
        setGpsTrackRecordingEnabled(false);
        cancelAddWithGps();
    }

    /**
     * Triggers the line finish button's handler, so the same at-least-two-positions rule and
     * GPS-mode exit apply.
     */
    public void finalizeGpsAutoTrackingLine() {
        finishGpsLineButton.callOnClick();
    }

    /**
     * Triggers the polygon finish button's handler, with its at-least-three-positions rule.
     */
    public void finalizeGpsAutoTrackingPolygon() {
        finishGpsPolyButton.callOnClick();
    }

    /**
     * Changes only the flag and the icon; recording depends on onLocationChanged reading the flag.
     */
    private void setGpsTrackRecordingEnabled(boolean enabled) {
        isTrackingActive = enabled;

        if (enabled) {
            trackingButton.setImageResource(R.drawable.icon_gps_tracking_enabled);
        } else {
            trackingButton.setImageResource(R.drawable.icon_gps_tracking_disabled);
        }
    }

    /**
     * Hides the view immediately and attaches a 500 ms slide to the left by the view's current
     * width. The animation is cleared from the view when it ends.
     */
    private void animateOut(View view) {
        view.setVisibility(View.GONE);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.setAnimation(translateAnimation);
        view.setVisibility(View.GONE);
    }

    private void addRecordedPoint(KmlGeoPoint point) {
        // While tracking, the last entry is the provisional raw fix, so the manual point goes
        // before it.
        if (isTrackingActive && recordedPoints.size() > 0) {
            recordedPoints.add(recordedPoints.size() - 1, point);
        } else {
            recordedPoints.add(point);
        }
        // Redraws so recordingOverlay shows the new point at once.
        mapView.invalidate();

        updateGpsButtonState();
    }

    /**
     * Attributes written onto every GPS-created geometry: a created-via-GPS marker, whether only
     * tracking was used, and the session's start and end UTC timestamps.
     */
    private HashMap<String, String> createRecordedGeomAttribs() {
        HashMap<String, String> options = new HashMap<>();

        options.put("_isCreatedViaGps", "true");
        options.put("_isCreatedViaTracking", String.valueOf(isGeometryOnlyFromTracking));
        options.put("_creationStartTimeUTC", trackingStartTimeStamp);
        options.put("_creationEndTimeUTC", IsoDateParser.getCurrentUTCTimestamp());

        return options;
    }

    /**
     * Each finish button is shown only if the matching add button is visible. They are then
     * enabled by count: 0 positions enable none, 1 enables point, 2 enable point and line, and 3
     * or more enable all three. During tracking, the count includes the provisional last position.
     */
    private void updateGpsButtonState() {
        finishGpsPointButton.setVisibility(addPointButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        finishGpsLineButton.setVisibility(addLineButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        finishGpsPolyButton.setVisibility(addPolyButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        if (recordedPoints.size() == 0) {
            disableButton(finishGpsPointButton);
            disableButton(finishGpsLineButton);
            disableButton(finishGpsPolyButton);
        } else if (recordedPoints.size() == 1) {
            enableButton(finishGpsPointButton);
            disableButton(finishGpsLineButton);
            disableButton(finishGpsPolyButton);
        } else if (recordedPoints.size() == 2) {
            enableButton(finishGpsPointButton);
            enableButton(finishGpsLineButton);
            disableButton(finishGpsPolyButton);
        } else {
            enableButton(finishGpsPointButton);
            enableButton(finishGpsLineButton);
            enableButton(finishGpsPolyButton);
        }
    }

    private void disableButton(ImageButton button) {
        button.setEnabled(false);
        button.setClickable(false);
        // A disabled button is drawn with a grey tint over its icon; enableButton removes the
        // tint.
        button.setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
    }

    private void enableButton(ImageButton button) {
        button.setEnabled(true);
        button.setClickable(true);
        button.setColorFilter(null);
    }

    /**
     * Sends a script event with the POI, attribute and event beans. The edit action becomes the
     * eventSubType attribute. A geometry is wrapped as JsGeometryBase, while any other object,
     * such as the import list, is passed as it is. Nothing is sent when there is no script
     * wrapper.
     */
    private void callOnEditJs(JsEventType event, I_EditableVectorOverlayListener.EditAction data, Object render_geom){
        if(jsWrapperAndroid!=null){
            JsPoiBean poiBean = new JsPoiBean(valueHolderContainer, poiShard, null);
            JsAttribBean attribBean = JsAttribBean.createBean( this, valueHolder, poiBean);
            JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), event);
            if (data != null) {
                eventBean.addAttribute("eventSubType", data.toString());
            }
            if (render_geom != null) {
                eventBean.setUserObject(render_geom instanceof StylableAbstractGeometry ? JsGeometryBase.create((StylableAbstractGeometry)render_geom) : render_geom);
            }
            jsWrapperAndroid.onEvent(poiBean, attribBean, eventBean);
        }
    }

    public void setEditingActive(boolean active){
        setEditingActive(active, false);
    }

    /**
     * Does nothing if the state does not change. Switching on enables overlay editing and
     * snapshots the contents. Switching off with edits and a snapshot shows a commit-or-discard
     * dialog; with skipDialog it only sends onAttribEditFocusChangePost.
     */
    public void setEditingActive(boolean active, boolean skipDialog){
        if(isEditingActive!=active){
            isEditingActive=active;
            if(editableOverlay!=null){
                editableOverlay.setIsEditable(active);
            }
            if(isEditingActive){
                editButton.setImageResource(R.drawable.icon_pen_active);
                if(editableOverlay!=null){
                    contentBeforeEdit=editableOverlay.copyLayerContents();
                }
            }else{
                editButton.setImageResource(R.drawable.icon_pen);
                if(editableOverlay!=null && editableOverlay.getIsEdited() && contentBeforeEdit!=null && !skipDialog){
                    DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                switch (which){
                                    // Commit keeps the edited contents; discard restores the
                                    // snapshot. Both then send onAttribEditFocusChangePost so the
                                    // script sees the final state.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Yes button clicked
                                        callOnEditJs(JsEventType.onAttribEditFocusChangePost, null, null);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // No button clicked
                                        editableOverlay.setLayerContents(contentBeforeEdit);
                                        callOnEditJs(JsEventType.onAttribEditFocusChangePost, null, null);
                                        break;
                                    }
                                }
                            }catch(final Throwable t){
                                CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(VectorOverlayInputView.this, getErrorInfo("editableOverlay-"+ JsEventType.onAttribEditFocusChangePost), t);
                            }
                            contentBeforeEdit=null;
                        }
                    };
                    new AlertDialog.Builder(getContext()).setMessage(R.string.poi_vectoroverlay_ask_commit_changes)
                            .setNegativeButton(R.string.poi_vectoroverlay_discard_changes, listener)
                            .setPositiveButton(R.string.poi_vectoroverlay_commit_changes, listener)
                            .show();
                }else if(editableOverlay!=null && editableOverlay.getIsEdited() && contentBeforeEdit!=null && skipDialog){
                    try{
                        callOnEditJs(JsEventType.onAttribEditFocusChangePost, null, null);
                    }catch(final Throwable t){
                        CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(VectorOverlayInputView.this, getErrorInfo("editableOverlay-"+ JsEventType.onAttribEditFocusChangePost), t);
                    }
                }
            }
        }
    }

    /**
     * Replaces any existing POI icon overlay with a new editable one built from this POI's
     * container.
     */
    private void showPoiIcons(boolean doInitialFocusOnContent) {
        try{
            if(poiIconOverlay!=null){
                mapView.getOverlays().remove(poiIconOverlay);
            }

            poiIconOverlay=new EditablePoiIconOverlay(app.getFennetroActivity(), mapView, valueHolderContainer, scriptSupportsAsyncLoading, new EditablePoiIconOverlay.PoiIconOverlayListener() {
                @Override
                public void onEdited(ValueHolderContainer container) {
                    // When an icon of this shard's own POI is moved, the new position is written
                    // back to the shard's POI location.
                    if (poiShard.getValueHolderContainer() == container) {
                        GpsData data = container.getGpsData(false);
                        poiShard.setPoiLocation(data.getLatitudeDecimal(), data.getLongitudeDecimal());
                    }
                }

                @Override
                public void onDataLoaded() {
                    // If geometries have already loaded, the blob-loaded event fires here, and the
                    // map zooms to the content only when requested.
                    poiIconsLoaded=true;
                    if(poiIconsLoaded && geometriesLoaded){
                        callOnEditJs(JsEventType.onAttribBlobLoaded, null, null);

                        if(doInitialFocusOnContent){
                            focusOnContents();
                        }
                    }
                }
            });

            poiIconOverlay.setPoiShardParent(poiShard);

            mapView.getOverlayManager().add(poiIconOverlay);
        }catch(final Throwable t){
            CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("showPoiIcons"), t);
        }
    }

    /**
     * Clears the field so later calls to the icon methods become no-ops.
     */
    public void hidePoiIcons() {
        if(poiIconOverlay!=null){
            mapView.getOverlayManager().remove(poiIconOverlay);
            poiIconOverlay=null;
        }
    }

    /**
     * Changes editability of one POI icon; unknown uuids and a hidden icon layer are ignored.
     */
    public void setPoiIconEditable(String poiUuid, boolean isEditable){
        if(poiIconOverlay!=null){
            FennetroPointOverlay point=poiIconOverlay.getPoiIcon(poiUuid);
            if(point!=null){
                point.setIsEditable(isEditable);
            }
        }
    }

    public FennetroPointOverlay getPoiIcon(String poiUuid){
        if(poiIconOverlay!=null){
            return poiIconOverlay.getPoiIcon(poiUuid);
        }
        return null;
    }

    /**
     * Returns false both for a non-editable icon and when no such icon or icon layer exists.
     */
    public boolean getPoiIconEditable(String poiUuid){
        if(poiIconOverlay!=null){
            FennetroPointOverlay point=poiIconOverlay.getPoiIcon(poiUuid);
            if(point!=null){
                return point.getIsEditable();
            }
        }
        return false;
    }


    @Override
    public void setAutoFocusable(boolean focusable) {

    }

    @Override
    protected void fromBundle(Bundle bundle) {

    }

    /**
     * Releases location updates first, then detaches the editable overlay's listeners and destroys
     * the map view. After this, the handlers that use mapView or myLocOverlay can no longer run
     * safely, since those fields are null.
     */
    @Override
    public void destroyInput() {
        super.destroyInput();
        if(myLocOverlay!=null){
            myLocOverlay.setFollowMyself(false);
            myLocOverlay.disableMyLocation();
            mapView.getOverlays().remove(myLocOverlay);
            myLocOverlay=null;
        }
        if(editableOverlay!=null){
            editableOverlay.setOnFocusOnContentListener(null);
            editableOverlay.setOnGeometryEditedListener(null);
            editableOverlay=null;
        }
        if(mapView!=null){
            mapView.destroyMapView();
            mapView=null;
        }
        if(poiIconOverlay!=null && poiIconOverlay instanceof EditablePoiIconOverlay){
            poiIconOverlay.setPoiIconOverlayListener(null);
        }

        dragResizeHandler.destroy();
    }

    /**
     * Reflects only the editable overlay's edited flag; with no overlay, the value never counts as
     * changed.
     */
    @Override
    public boolean hasValueChanged() {
        if (editableOverlay==null) {
            return false;
        }
        return editableOverlay.getIsEdited();
    }

    @Override
    public void resetValueChanged() {
        if(editableOverlay!=null){
            editableOverlay.setIsEdited(false);
        }
    }

    /**
     * Turning editing off goes through setEditingActive, which may show the commit dialog. The
     * add, GPS and edit buttons are then shown or hidden together.
     */
    @Override
    public void setEditable(boolean editable) {
        if(editableOverlay!=null && !editable){
            setEditingActive(false);
        }
        View[] vs={addPointButton, addLineButton, addPolyButton, addWithGpsButton, editButton};
        for(View v : vs){
            if(editable){
                v.setVisibility(View.VISIBLE);
            }else{
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setScannable(boolean scannable) {

    }

    @Override
    public void setMultiLine(boolean multiLine) {

    }

    @Override
    public void setHorizontalFilling(boolean horizontalFilling) {

    }

    @Override
    public void setRecordable(boolean recordable) {

    }

    /**
     * The point, line and polygon setters also control the matching GPS finish buttons, because
     * updateGpsButtonState copies their visibility.
     */
    public void setCanAddPoints(boolean canAddPoints) {
        if(canAddPoints){
            addPointButton.setVisibility(View.VISIBLE);
        }else{
            addPointButton.setVisibility(View.GONE);
        }
    }

    public void setCanAddLines(boolean canAddLines) {
        if(canAddLines){
            addLineButton.setVisibility(View.VISIBLE);
        }else{
            addLineButton.setVisibility(View.GONE);
        }
    }

    public void setCanAddPolygons(boolean canAddPolygons) {
        if(canAddPolygons){
            addPolyButton.setVisibility(View.VISIBLE);
        }else{
            addPolyButton.setVisibility(View.GONE);
        }
    }

    public void setCanAddGeometriesViaGps(boolean canAddViaGps) {
        if(canAddViaGps){
            addWithGpsButton.setVisibility(View.VISIBLE);
        }else{
            addWithGpsButton.setVisibility(View.GONE);
        }
    }

    public void setCanEditGeometries(boolean canEditGeometries) {
        if(canEditGeometries){
            editButton.setVisibility(View.VISIBLE);
        }else{
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * A style for both label and value applies to the whole view; otherwise it applies only to the
     * label or only to the map.
     */
    @Override
    public void setUi(UiCssParserAndroid ui){
        super.setUi(ui);
        if(ui.isLabel() && ui.isValue()){
            ui.applyTo(VectorOverlayInputView.this);
        }else if(ui.isLabel()){
            ui.applyTo(label);
        }else if(ui.isValue()){
            ui.applyTo(mapView);
        }
    }

    @Override
    public ValueHolderContainer[] updateResultValueHolderOrReturn() {
        // Stores the value only after this view has saved a file. An absent or null value stores
        // an empty trivial value, and any other case leaves the holder as it is. Always returns
        // null.
        GpsDataAttribValue val=getValueFromUi();
        if(val!=null && savedKmlFile!=null){
            valueHolder.setValue(val);
        }else if(val==null || val.isNull()){
            valueHolder.setValue(new GpsDataTrivialValue(null));
        }
        return null;
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setLabel(String label) {
        this.label.setText(label);
    }

    /**
     * Order of checks: no overlay gives an empty value, and a pending load returns the saved blob.
     * Without edits it returns the saved blob or an empty value. Only with edits are the contents
     * written to storage under a new random guid.
     */
    @Override
    public GpsDataAttribValue getValueFromUi() {
        if (editableOverlay == null) {
            return new GpsDataTrivialValue(null);
        } else if (hadPendingLoadOnOpen && blobInfoSaved != null) {
            return blobInfoSaved;
        } else if (!editableOverlay.getIsEdited()) {
            if (blobInfoSaved != null) {
                return blobInfoSaved;
            } else {
                return new GpsDataTrivialValue(null);
            }
        } else {
            ArrayList<GeometryEntry> dataEntries = editableOverlay.getLayerContents();
            if (dataEntries == null) {
                return new GpsDataTrivialValue(null);
            } else {
                // Each call with edits writes a new file under a fresh guid. The result then
                // becomes blobInfoSaved, so later blobs inherit its label and timestamp.
                String guid = UUID.randomUUID().toString();
                try {
                    ByteArrayOutputStream ms = new ByteArrayOutputStream(1024);
                    KmlWriter.writeKmzDocument(dataEntries, ms, false);
                    savedKmlFile= BlobCacheManagerAndroid.instance().getFileStorageManager("vectorOverlay").writeFile(guid, ms.toByteArray());
                }catch(Throwable t){
                    CrashReportSenderFennetro.instance().onExceptionMainThread(VectorOverlayInputView.this, getErrorInfo("getValueFromUi"), t);
                    // A failed write is reported and yields an empty value, leaving blobInfoSaved
                    // and savedKmlFile unchanged.
                    return new GpsDataTrivialValue(null);
                }
                BlobInfo result = new BlobInfo(guid);
                if (blobInfoSaved != null) {
                    result.setLabel(blobInfoSaved.getLabel());
                    result.setCreationTimstamp(blobInfoSaved.getCreationTimstamp());
                    result.setFlag(blobInfoSaved.getFlag());
                } else {
                    // A first blob uses the same current UTC timestamp as both its label and its
                    // creation time.
                    String timestamp = IsoDateParser.getCurrentUTCTimestampT();
                    result.setLabel(timestamp);
                    result.setCreationTimstamp(timestamp);
                }
                result.setType("vectorOverlay");
                result.setTypeAndCounter(getPoiAttribConfig().getId());
                result.setMimeType("application/vnd.google-earth.kml+xml");
                // Links the blob to this POI and input through the POI key's unique id with the
                // input id.
                result.setPoiInputId( poiAttribConfig.getPoiKey().toPoiUniqueIdWithInputId() );
                blobInfoSaved = result;
                return result;
            }
        }

    }

    /**
     * Gives the editable overlay fresh POI details after any input of the POI changes.
     */
    @Override
    public void onPoiEdited(InputViewBase source){
        if(editableOverlay!=null){
            PoiEditedInfo editInfo=new PoiEditedInfo(valueHolderContainer, poiAttribConfig);
            editableOverlay.setPoiEditedInfo(editInfo);
        }
    }

    /**
     * POI hierarchy and location changes both make the icon layer reload.
     */
    @Override
    public void onPoiHierarchyChanged(){
        if(poiIconOverlay!=null){
            poiIconOverlay.refreshLayer();
        }
    }

    @Override
    public void onPoiLocationChanged(){
        if(poiIconOverlay!=null){
            poiIconOverlay.refreshLayer();
        }
    }

    @Override
    public void onPoisUpdated(Map<String, EnmeaState> pois){
        if(poiIconOverlay!=null){
            poiIconOverlay.onPoisUpdated(pois);
        }
    }

    @Override
    public void setValueToUi(GpsDataAttribValue value) {
        // blobInfoSaved is cleared first, so a non-blob value leaves no earlier blob behind.
        blobInfoSaved=null;
        if(value instanceof BlobInfo){
            blobInfoSaved=(BlobInfo)value;
        }

        // The old editable overlay is removed and replaced. The new one starts with the current
        // isEditingActive state and the old one's listeners, and geometriesLoaded is reset so the
        // blob-loaded event waits for the new data.
        geometriesLoaded=false;
        EditableSpatialiteVectorOverlay oldOverlay=editableOverlay;
        if(editableOverlay!=null){
            mapView.getOverlays().remove(editableOverlay);
        }
        editableOverlay=new EditableSpatialiteVectorOverlay(app.getFennetroActivity(), poiAttribConfig, mapView, isEditingActive, scriptSupportsAsyncLoading, new PoiEditedInfo(valueHolderContainer, poiAttribConfig), new I_EditableVectorOverlayListener() {
            @Override
            public void onGeometryEdited(I_EditableOverlay overlay, EditAction action) {
                try {
                    if (overlay instanceof StylableAbstractGeometry) {
                        VectorOverlayInputView.this.callOnEditJs(JsEventType.onAttribEdit, action, (StylableAbstractGeometry) overlay);
                    }
                }catch(final Throwable t){
                    CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(VectorOverlayInputView.this, getErrorInfo("setValueToUi-"+ JsEventType.onAttribEdit), t);
                }
            }

            @Override
            public void onDataLoaded() {
                geometriesLoaded=true;
                if(poiIconsLoaded && geometriesLoaded){
                    callOnEditJs(JsEventType.onAttribBlobLoaded, null, null);
                    focusOnContents();
                }
            }
        });
        // Listeners are copied only when replacing an existing overlay. On the first call from the
        // constructor, they are attached after this method returns.
        if(oldOverlay!=null){
            editableOverlay.setOnSingleTapListener(onSingleTapListener);
            editableOverlay.setOnFocusOnContentListener(this::focusOnContents);
            editableOverlay.setOnImportFinishedListener(importFinishedListener);
            editableOverlay.setOnContextMenuListener(contextMenuListener);
        }

        mapView.getOverlayManager().add(editableOverlay);
        mapView.invalidate();
    }

    /**
     * Without arguments, both overlays are reloaded. With arguments, the boolean keys
     * poiIconOverlay and editableOverlay choose which to reload, and a missing key counts as
     * false.
     */
    public void refreshUi(NativeObject args) {
        if (args == null) {
            poiIconOverlay.refreshLayer();
            editableOverlay.refreshLayer();
        } else {
            MapFennetro m = MapFennetro.fromMap(args);
            boolean poiIcons = m.get("poiIconOverlay", false);
            boolean geometries = m.get("editableOverlay", false);

            if (poiIcons) {
                poiIconOverlay.refreshLayer();
            }

            if (geometries) {
                editableOverlay.refreshLayer();
            }
        }
    }


    public FennetroMapView getMapView(){
        return mapView;
    }

    /**
     * This input never blocks saving as a missing mandatory value.
     */
    @Override
    public boolean hasMandatoryValue(MandatoryDetails mandatoryDetails) {
        return true;
    }

    public EditableSpatialiteVectorOverlay getEditableOverlay() {
        return editableOverlay;
    }

}
