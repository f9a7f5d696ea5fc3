/*
 * Shows the reverse-geocoding result for a map point inside the layout it inflates into itself.
 * reverseGeocode shows the progress bar, records the target layer key in layerKey and starts an
 * asynchronous lookup. The callback is posted to the main thread and passes the key it was started
 * with to onGeocodingResult. That method drops any result whose key no longer matches layerKey,
 * then shows the label as HTML and, for a hit, makes the whole view tappable. A tap calls
 * onGeocodingClicked, which opens a dialog listing every attribute of that result.
 */
package net.fennetro.android.openstreetmap.maptools;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.offlinetiles.geocoding.GeocodingFactoryAndroid;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingInfoKeys;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.I_GeocodingRestCb;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.util.PathId;

import org.osmdroid.util.GeoPoint;

/**
 * Because onInterceptTouchEvent always returns true, touches never reach the child views, so the
 * click listener set on this view handles taps anywhere on it.
 */
public class ReverseGeocodingView extends LinearLayout {

	private ProgressBar progressBar;
	private TextView label;
	private TextView resultView;
	private ImageView moreInfoView;
	/**
	 * Layer key of the most recent request; onGeocodingResult compares incoming results against
	 * it.
	 */
	private String layerKey;
	
	public ReverseGeocodingView(Context context) {
		super(context);
		init(); 
	}

	public ReverseGeocodingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(); 
	}
	
	/**
	 * Both constructors call this, so the child views exist before reverseGeocode can run.
	 */
	private void init() {
		inflate(getContext(), R.layout.reversegeocoding_view, this);
		setOrientation(LinearLayout.VERTICAL);
		progressBar = (ProgressBar) findViewById(R.id.reversegeocode_progress);
		label		= (TextView) findViewById(R.id.reversgeocode_label);
		resultView  = (TextView) findViewById(R.id.reversegeocode_resultview);
		moreInfoView= (ImageView) findViewById(R.id.reversegeocode_moreinfo);
	}
	
	public void reverseGeocode(GeocodingMeta meta, GeoPoint point) {
		// Drops the " ermitteln" suffix from the meta's transient label text before showing it as
		// the heading.
		label.setText(meta.getInfoLabelTransient().replace(" ermitteln", ""));
		
		progressBar.setVisibility(View.VISIBLE);
		// The result area stays hidden while the lookup runs and is shown again only in
		// onGeocodingResult.
		resultView.setVisibility(View.GONE);
    	
    	layerKey = meta.getTargetLayerKey();
    	// Captured as a final copy so the callback reports the key of this request, even if a
    	// later call has already overwritten the layerKey field.
    	final String requestLayerKey = layerKey;
    	
        GeocodingFactory geocodingFactory = GeocodingFactoryAndroid.instance();
        
        ReverseOptions options = FennetroApplication.instance().service(true).createReverseOptions();
        // The lookup runs on its own thread with a 10000 ms timeout, so the UI thread is never
        // blocked.
        options.setSeparateThread(true);
        options.setTimeoutMillis(10000);

        // Without an explicit point, the application's current location is used.
        if(point == null) {
	        Location location = FennetroApplication.instance().getLocation();
	        point = new GeoPoint(location.getLatitude(), location.getLongitude());
        }
        
        geocodingFactory.getReverseGeocoding(meta,
    		null, 
            point.getLatitude(),
            point.getLongitude(),
            options,
            new I_GeocodingRestCb(){
				@Override 
				public void onGeocodingResult(final GeocodingInfo geocodingInfo, Object label) {
				    // The callback may arrive on the lookup thread, so the view update is posted
				    // to the main looper.
				    new Handler(Looper.getMainLooper()).post(() -> ReverseGeocodingView.this.onGeocodingResult(requestLayerKey, geocodingInfo));
				}
			},
	        "");
	}


	/**
	 * A result is dropped only when its layer key differs from that of the latest request; two
	 * requests for the same layer both get through. A null result means the lookup failed and
	 * shows the connection-error string. A result without a hit shows "-". A hit shows its
	 * readable label, plus an italic line with area, length or both when those keys are present.
	 * For example, area 1200.0 and length 140.0 use the area-and-perimeter string with both
	 * numbers. A missing value is read as 0.0.
	 */
	private void onGeocodingResult(String layerKey, GeocodingInfo result) {
	    // Ignore results of an outdated request
	    if (layerKey == null || !layerKey.equals(this.layerKey)) {
	        return;
	    }
	    
		progressBar.setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);
		
		String resultText;
		if(result == null)
			resultText = getContext().getString(R.string.map_tool_reversegeocode_connection_error);
		else if(!result.hasResult())
			resultText = "-";
		else {
			resultText = result.getHumanReadableLabel();
			if(result.csvMapContains(GeocodingInfoKeys.KEY_AREASQM) && result.csvMapContains(GeocodingInfoKeys.KEY_LENGTHM))
				resultText += "<br/><i>" + getContext().getString(R.string.map_tool_reversegeocode_area_and_perimeter, 
        				Double.valueOf(result.get(new PathId(GeocodingInfoKeys.KEY_AREASQM), 0.0)), 
        				Double.valueOf(result.get(new PathId(GeocodingInfoKeys.KEY_LENGTHM), 0.0))) + "</i>";
			else if(result.csvMapContains(GeocodingInfoKeys.KEY_AREASQM))
				resultText += "<br/><i>" + getContext().getString(R.string.map_tool_reversegeocode_area, 
        				Double.valueOf(result.get(new PathId(GeocodingInfoKeys.KEY_AREASQM), 0.0))) + "</i>";
			else if(result.csvMapContains(GeocodingInfoKeys.KEY_LENGTHM))
				resultText += "<br/><i>" + getContext().getString(R.string.map_tool_reversegeocode_length, 
        				Double.valueOf(result.get(new PathId(GeocodingInfoKeys.KEY_LENGTHM), 0.0))) + "</i>";
		}
        	
		// resultText may contain <br/> and <i> tags, so it is parsed as HTML before being shown.
		resultView.setText(TextSize.fromHtml(resultText));
		
		// The more-info icon and the click handler are set up only for a real hit.
		if(result != null && result.hasResult()) {
			moreInfoView.setVisibility(View.VISIBLE);
			setOnClickListener(v -> onGeocodingClicked(result));
        }
	}
	
	/**
	 * Builds a two-column table of every attribute key and value of the result and shows it in a
	 * scrollable dialog titled with the result's readable label.
	 */
	private void onGeocodingClicked(GeocodingInfo result) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// margin25 is 10 dp and margin10 is 3 dp, converted to pixels for this screen.
		int margin25 = ScreenDpi.dpToPixel(10);
		int margin10 = ScreenDpi.dpToPixel(3);
		
		TableLayout table = new TableLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    layoutParams.setMargins(margin25, margin25, margin25, margin25);
	    table.setLayoutParams(layoutParams);
		    
		// Column 1 holds the values, and letting it shrink keeps long values inside the dialog
		// width.
		table.setColumnShrinkable(1, true); 
		
		for(String key : result.getCsvMapKeys()) {
		    // These keys are skipped and never listed in the table.
		    if("objectType".equals(key) ||
			   "humanReadableTemplate".equals(key) ||
			   "layerKey".equals(key))
		        continue;
		    
		    TableRow row = new TableRow(getContext()); 
		    	
		    TextView labelView = new TextView(getContext());
		    labelView.setMinWidth(ScreenDpi.dpToPixel(50));
		    labelView.setMinimumWidth(ScreenDpi.dpToPixel(50));
		    TableRow.LayoutParams labelParams = new TableRow.LayoutParams();
		    labelParams.setMargins(0, margin10, margin25, 0);
		    // The label takes all spare width (weight 1), which pushes the value in column 1 to
		    // the right edge.
		    labelParams.column = 0;
		    labelParams.weight = 1;
		    labelView.setTypeface(null, Typeface.BOLD);
		    labelView.setText(key);
		    
		    TextView valueView = new TextView(getContext());
		    TableRow.LayoutParams valueParams = new TableRow.LayoutParams();
		    valueParams.gravity = Gravity.RIGHT;
		    valueParams.column = 1;
		    valueParams.weight = 0;
		    valueParams.setMargins(0, margin10, 0, 0);
		    valueView.setText(result.getValue(key, ""));
		    valueView.setGravity(Gravity.RIGHT);
		    
		    row.addView(labelView, labelParams); 
	    	row.addView(valueView, valueParams);
	    	table.addView(row); 
	    	// A divider view follows each row, including the last.
	    	table.addView(inflater.inflate(R.layout.divider, null));
		}

        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout flatLayout = new LinearLayout(getContext());
        // The table is placed in a LinearLayout so its LinearLayout.LayoutParams margins take
        // effect.
        flatLayout.addView( table );
        scrollView.addView(flatLayout);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(layoutParams);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(result.getHumanReadableLabel());
        builder.setView(scrollView);
        // The empty handler still closes the dialog, because AlertDialog buttons dismiss it by
        // default.
        builder.setPositiveButton(R.string.lang_ok, (dialog, which) -> {});
        builder.show();
    }
	
    @Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {
		return true;
	}
}
