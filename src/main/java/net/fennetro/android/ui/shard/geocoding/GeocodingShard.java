/*
 * Modal panel for searching places by forward geocoding on a layer chosen in a spinner. On each
 * layer change the shard fetches that layer's search-key config through a blob cache and builds
 * input fields from it with a DefaultPoiEditor. A search collects the non-empty field values and
 * hands them to GeocodingResultAdapter, which answers through onResultsLoaded, onResultsError or
 * onResultClicked. These switch between the progress spinner, the result list and the message
 * view, or close the shard and pass the chosen result to an OnResultClickedListener.
 */
package net.fennetro.android.ui.shard.geocoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.geometry.GeometryUtil;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.poieditor.DefaultPoiEditor;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.util.ArrayAdapterFennetro;
import net.fennetro.cache.BlobCacheManagerInMemory;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribUiConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * Shard used to search for locations by forward geocoding on a selectable layer.
 */
public class GeocodingShard extends Shard
{
        /**
         * The layer key, and an access token when one exists, are appended as query parameters in
         * reloadInputViews.
         */
        private static final String SERVER_URL_GEOCODEKEYS = "https://gis.geocoding.example/gis/geocodekeys";

        private LinearLayout rootLayout;
        private LinearLayout inputViewLayout;
        private ListView resultView;
        private Button searchBtn;
        private ProgressBar progressSpinner;
        private TextView noResultsView;
        private Spinner layerSpinner;
        /**
         * Stays null until the first config arrives, and performSearch does nothing while it is
         * null.
         */
        private DefaultPoiEditor poiEditor;
        private OnResultClickedListener clickedListener;
        private final GeocodingResultAdapter adapter;
        private BlobCacheManagerInMemory configCache;
        /**
         * Only active layers that support forward geocoding; this order defines the spinner
         * positions.
         */
        private List<GeocodingMeta> layerList;

        /**
         * Its default listener zooms the map to a clicked result's bounding box, passed through
         * ensureBboxSize, with a 20 pixel border and no animation, and caps the result at zoom 19.
         * For example, a fit at 21 ends at 19. Results without a bounding box leave the map alone,
         * and closing does nothing.
         */
        public GeocodingShard(final IShardManager shardManager, Context context, final MapView mapView) {
            this(shardManager, context, new OnResultClickedListener() {
                @Override
                public void onResultClicked(GeocodingInfo geocodingInfo)
                {
                    KmlBoundingBox boundingBox = geocodingInfo.getBoundingBox();
                    if (boundingBox != null)
                    {
                        BoundingBox osmBBox = GeometryUtil.toOsmdroid(GeometryUtil.ensureBboxSize(boundingBox));
                        mapView.zoomToBoundingBox(osmBBox, false, 20);
                        if (mapView.getZoomLevelDouble() > 19)
                            mapView.getController().setZoom(19.0D);
                    }
                }


                @Override
                public void onClose()
                {
                }
            });
        }

        /**
         * Order matters: the adapter, layer list and spinner adapter must exist before
         * reloadInputViews, which reads the spinner selection.
         */
        public GeocodingShard(IShardManager shardManager, Context context, OnResultClickedListener onResultClicked) {
            super(shardManager, context);
            this.setDestroyOnClose(true);
            this.clickedListener = onResultClicked;
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.shard_geocoding,null);
            resultView = rootLayout.findViewById(R.id.geocoding_result);
            layerSpinner = rootLayout.findViewById(R.id.geocoding_layer);
            searchBtn = rootLayout.findViewById(R.id.geocoding_search_btn);
            inputViewLayout = rootLayout.findViewById(R.id.geocoding_layout_inputviews);
            progressSpinner = rootLayout.findViewById(R.id.geocoding_progress);
            noResultsView = rootLayout.findViewById(R.id.geocoding_no_results);
            adapter = new GeocodingResultAdapter(this);
            resultView.setAdapter(adapter);
            layerList = FennetroApplication.instance().service(true).getAllActiveGeocodingMetas();
            layerList = layerList.stream().filter(l -> l.supportsForwardGeocoding()).collect(Collectors.toList());
            // Spinner text is the layer's info label with " ermitteln" removed, so "Adresse
            // ermitteln" shows as "Adresse".
            layerSpinner.setAdapter(new ArrayAdapterFennetro<GeocodingMeta>(context, layerList, meta -> meta.getInfoLabelTransient().replace(" ermitteln", "")));
            configCache = new BlobCacheManagerInMemory(RestStandardCient.instance());
            // Loads the form for the initially selected layer; overlapping loads from the listener
            // below are filtered by the stale-answer check in reloadInputViews.
            reloadInputViews();

            layerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    reloadInputViews();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                    adapter.clear();
                }
            });

            searchBtn.setOnClickListener(view ->
            {
                performSearch();
                hideKeyboard();
            });
        }

        /**
         * The shard closes first, so a map-zooming listener acts on a visible map.
         */
        public void onResultClicked(GeocodingInfo resultItem)
        {
            // Close Shard to show map
            shardManager.closeShard(this, ShardCloseReason.CLOSE_ICON_CLICK);

            if (this.clickedListener != null) {
                this.clickedListener.onResultClicked(resultItem);
            }
        }

        /**
         * Releases each input view before clearing the layout. poiEditor itself is kept until
         * onGeocodeConfigReceived replaces it.
         */
        private void destroyInputViews()
        {
            if (this.poiEditor != null)
            {
                List<InputViewBase> inputViewList = this.poiEditor.getInputViewList();
                for (InputViewBase inputViewBase : inputViewList)
                {
                    inputViewBase.destroyInput();
                }
            }
            this.inputViewLayout.removeAllViews();;
        }

        private void reloadInputViews()
        {
            destroyInputViews();
            // With no layer selected the form area stays empty.
            if (layerSpinner.getSelectedItem() == null)
                return;
            // A placeholder progress bar stays visible until the config answer removes it through
            // destroyInputViews.
            ProgressBar pb = new ProgressBar(this.context);
            this.inputViewLayout.addView(pb);
            final GeocodingMeta geocodingMeta = (GeocodingMeta) layerSpinner.getSelectedItem();
            BlobInfo blobInfo = new BlobInfo();
            String targetLayerKey = geocodingMeta.getTargetLayerKey();
            // For layer key K and token T this gives SERVER_URL_GEOCODEKEYS +
            // "?layerKey=K&access_token=T"; without a token only the layerKey part remains.
            String url = SERVER_URL_GEOCODEKEYS + "?layerKey=" + targetLayerKey;
            String accessToken = FennetroApplication.instance().getMapAccessToken();
            if (accessToken != null)
                url = url + "&access_token=" + accessToken;
            blobInfo.setUrl(url);
            // The answer is posted to the main looper because it builds views; the captured
            // geocodingMeta is compared by reference to drop late answers.
            configCache.loadBlobFromCacheOrServerRemote(
                    blobInfo,
                    null,
                    fileDetails -> new Handler(Looper.getMainLooper()).post(() -> {
                        // ignore answers for a layer that is no longer selected
                        if (layerSpinner.getSelectedItem() != geocodingMeta)
                            return;
                        onGeocodeConfigReceived(fileDetails);
                    }),
                    false);
        }

        private void onGeocodeConfigReceived(FileDetails fileDetails)
        {
            destroyInputViews();
            // A failed download shows its error text in place of the form, and poiEditor is left
            // unchanged.
            if (fileDetails.hasError())
            {
                TextView tv = new TextView(this.context);
                tv.setText(fileDetails.getErrorMessage());
                this.inputViewLayout.addView(tv);
                return;
            }
            String jsonStr = fileDetails.getContentStr();
            PoiConfig poiConfig = PoiConfig.parseFromJsonObjectStr(jsonStr);
            // If the server config has no attributes, a single "_searchableKeys" field labelled in
            // English, German and French is used instead.
            if (poiConfig.getPoiAttribConfigArr().length == 0)
            {
                poiConfig = new PoiConfig("global/gp_geocodeKeys");
                PoiAttribConfig poiAttribConfig = new PoiAttribConfig();
                poiAttribConfig.setId("_searchableKeys");
                poiAttribConfig.setLabel("Search text", "en");
                poiAttribConfig.setLabel("Suchtext", "de");
                poiAttribConfig.setLabel("Rechercher du texte", "fr");
                poiConfig.addPoiAttribConfig(poiAttribConfig);
            }
            PoiAttribConfig[] poiAttribConfigArr = poiConfig.getPoiAttribConfigArr();
            for (PoiAttribConfig poiAttribConfig : poiAttribConfigArr)
            {
                // Every field is forced to a single line with a label width of -30 under the
                // "ui.android" UI key.
                PoiAttribUiConfig poiAttribUiConfig = poiAttribConfig.getOrCreatePoiAttribUiConfig("ui.android");
                poiAttribUiConfig.setSingleLine(true);
                poiAttribUiConfig.setLabelWidth(-30);
            }
            // The editor works on a fresh, empty GpsData; its values are read back only by
            // performSearch.
            EnmeaState enmeaState = DBGpsData.createEnmeaStateEditorCreated(new GpsData(), null);
            ValueHolderContainer valueHolder = new ValueHolderContainer(
                poiConfig, enmeaState, null, true);
            this.poiEditor = new DefaultPoiEditor(FennetroApplication.instance().getFennetroActivity(), FennetroApplication.instance());
            this.poiEditor.initialize(valueHolder, null, null);
            this.inputViewLayout.addView(this.poiEditor.getView());
        }

        /**
         * Shows the spinner and hides the list and message until the adapter calls back. Only
         * non-null, non-empty field values are sent, keyed by attribute id: fields
         * "_searchableKeys"="Main St" and an empty field give {_searchableKeys=Main St}.
         */
        public void performSearch()
        {
            if (this.poiEditor == null)
                return;
            progressSpinner.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);

            Map<String, String> attribValues = new HashMap<>();
            List<InputViewBase> inputViewList = this.poiEditor.getInputViewList();
            for (InputViewBase inputViewBase : inputViewList)
            {
                GpsDataAttribValue attribValue = inputViewBase.getValueFromUi();
                if (attribValue == null || attribValue.isNull())
                    continue;
                String strValue = attribValue.asString();
                if (strValue.length() > 0)
                    attribValues.put(inputViewBase.getPoiAttribConfig().getId(), strValue);
            }
            // Uses the layer selected at search time; the stale check in reloadInputViews ties the
            // shown form to that layer.
            GeocodingMeta geocodingMeta = (GeocodingMeta) layerSpinner.getSelectedItem();
            adapter.updateContents(geocodingMeta, attribValues);
        }

        public void onResultsLoaded(List<GeocodingInfo> results)
        {
            // An empty result list shows the no-results text instead of the list.
            if (results.size() == 0)
            {
                progressSpinner.setVisibility(View.GONE);
                resultView.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.setText(R.string.shard_geocoding_no_results);
                return;
            }
            progressSpinner.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
        }

        public void onShardAdded() {}

        public void onShardFocus(boolean b) {}

        public void showKeyboard() {}
        // presentation of shard is finished
        public void onShardOpenAction()
        {
            // showKeyboard has no body, so finishing the open presentation currently has no
            // effect.
            showKeyboard();
        }

        public boolean onShardCloseAction(ShardCloseReason shardCloseReason)
        {
            // Releases the input views and tells the listener before reporting true to the shard
            // manager.
            destroyInputViews();
            if (clickedListener != null)
            {
                clickedListener.onClose();
            }
            return true;
        }

        public View getView() {
            return rootLayout;
        }

        public String getTitle() {
            return getContext().getResources().getString(R.string.shard_geocoding_title);
        }

        public String getShardId() {
            return "GeocodingShard";
        }

        public Bitmap getIconBitmap() {
            return null;
        }

        public int getIconResource() {
            return 0;
        }

        public boolean hasBackButton() {
            return false;
        }

        public boolean hasCloseButton() {
            return true;
        }

        public boolean hasIcon() {
            return false;
        }

        public boolean isModal() {
            return true;
        }

        /**
         * The throwable's message becomes the text shown in place of results.
         */
        public void onResultsError(Throwable throwable)
        {
            progressSpinner.setVisibility(View.GONE);
            resultView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            noResultsView.setText(throwable.getMessage());
        }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Acts only when a view inside this shard has focus, and uses that view's window token to
        // hide the keyboard.
        View targetView = rootLayout.findFocus();
        if (targetView != null)
        {
            imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
            imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
        }
    }




        /**
         * The callbacks a GeocodingShard's owner supplies; the map constructor's default zooms the
         * map and ignores close.
         */
        public interface OnResultClickedListener {
            // Called by the GeocodingShard when a search result is clicked.
            void onResultClicked(GeocodingInfo geocodingInfo);

            // Called by the GeocodingShard when it's closed.
            void onClose();
        }
    }
