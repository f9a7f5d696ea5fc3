/*
 * Provides the abstract base for a single attribute input view, a LinearLayout that binds one
 * ValueHolder to widgets that subclasses supply. The constructor resolves the PoiConfig, with the
 * attribute's own config taking precedence over the shard's. It then binds the holder through
 * init, which also records the starting value as the change-detection baseline. Last, it builds a
 * JsWrapperAndroid from the attribute's post-edit script. The base drives subclasses through their
 * abstract getValueFromUi/setValueToUi and setter hooks for change tracking, validation
 * write-back, default configuration and CSS-style rules. It also holds shared label layout, blob
 * cache helpers and script event dispatch, which go either through the owning shard or straight to
 * the wrapper.
 */
package net.fennetro.android.ui.inputview;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsAttribBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.voice.VoiceToken;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.filecache.FileNameMatchEnum;
import net.fennetro.client.filecache.I_FileAccessor;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.Color;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view which only represents ONE base view.
 *
 * For example: A list view with a label which is hideable on demand WILL return one base
 * view (the list view type) and NOT two base views (the label and the list).
 */

public abstract class InputViewBase extends LinearLayout {

    /**
     * These mirror the LinearLayout orientation values, so renderTitle can test a parent's
     * orientation against HORIZONTAL.
     */
    public static final int HORIZONTAL=LinearLayout.HORIZONTAL;
    public static final int VERTICAL=LinearLayout.VERTICAL;


    /**
     * May be null; the constructor, renderTitle and evalJavaScript each take a different path when
     * it is.
     */
    protected PoiShard poiShard;
    /**
     * A non-null value marks this view as a POI-in-POI child, and isReadonly then forces reference
     * attributes to read-only.
     */
    protected InputViewBase poiInPoiParentView; //Inner view in case of POI_IN_POI
    /**
     * When true, renderTitle removes the label view from its parent instead of styling it.
     */
    protected boolean hideTitle;

    /**
     * Can stay null when neither the attribute nor the shard supplies one; the constructor then
     * uses an empty cache file name and renderTitle falls back to "de".
     */
    protected PoiConfig poiConfig;
    protected JsWrapperAndroid jsWrapperAndroid;
    protected ValueHolder valueHolder; // Used for value and comparison with server to determine changes
    /**
     * Set from the holder in init and replaced by setOriginalValue or resetValueChanged.
     */
    protected GpsDataAttribValue serverSyncValue; //For hasChanged
    protected PoiAttribConfig poiAttribConfig;
    /**
     * An empty or null color makes setMandatory leave the background alone; a non-empty one is
     * passed through FennetroConstants.toAARRGGBB before parsing.
     */
    protected String mandatoryBgColor = "";
    protected static final Logger log = LoggerFactory.getLogger("InputViewBase");



    /**
     * The valueHolder must be non-null and have a PoiAttribConfig, since both are dereferenced
     * before any null check. The activity from the application singleton serves as the view
     * context.
     */
    protected InputViewBase(PoiShard poiShard, ValueHolder valueHolder, InputViewBase poiInPoiParentView, boolean hideTitle, JsWrapperAndroid jsWrapperParent) {
        super(FennetroApplication.instance().getFennetroActivity());
        this.poiShard = poiShard;
        this.poiInPoiParentView = poiInPoiParentView;
        this.hideTitle = hideTitle;

        if (valueHolder.getPoiAttribConfig().getPoiConfig() != null) {
            poiConfig = valueHolder.getPoiAttribConfig().getPoiConfig();
        } else if (poiShard!=null) {
            poiConfig = poiShard.getPoiConfig();
        }

        // This call must come before the wrapper is built, because init assigns poiAttribConfig,
        // which is then read for the script and label.
        init(valueHolder);

        String cacheFilename = "";
        if (poiConfig != null) cacheFilename = poiConfig.getPoiUniqueId();
        jsWrapperAndroid = new JsWrapperAndroid(poiAttribConfig.getPostEditJavascript(),null,poiAttribConfig.getLabel(),jsWrapperParent, cacheFilename);
    }
    /**
     * Builds "comment-pathId" when a comment is given, or just the path id otherwise, preferring
     * the attribute config's path id over the holder's. For example, comment "save" with path id P
     * gives "save-P". If anything throws, whatever value was set so far is returned, which is ""
     * when the path lookup itself fails.
     */
    public String getErrorInfo(String comment) {
        String value="";
        try {
            String prefix = comment != null && comment.length() != 0 ? comment + "-" : "";
            if (poiAttribConfig != null) {
                String pathId = poiAttribConfig.getGpsDataPathId(PoiConfigManagerDB.instance()).toString();
                value = prefix + pathId;
            } else if (valueHolder != null) {
                value = prefix + valueHolder.getPathId();
            } else {
                value = prefix;
            }
        } catch (Throwable ex) {
            //Error info is best effort only
        }

        return value;
    }

    //TODO Remove parsing from here
    private void init(ValueHolder valueHolder) {
        // Used both by the constructor and by convertView, so rebinding to a new holder also
        // resets the baseline.
        this.valueHolder = valueHolder;
        poiAttribConfig = valueHolder.getPoiAttribConfig();

        // Only foreign-reference attributes copy the parent attribute's cached list item manager,
        // keyed by getCompanyKuerzel(), and only when the parent has one; otherwise this config
        // keeps its own.
        if (poiAttribConfig.isReferenceForeignAttribute()) {
            PoiAttribConfig poiAttrib = valueHolder.getPoiAttribConfigParent(null);
            if (poiAttrib != null &&
                    poiAttrib.getPoiListItemManagerCached(FennetroApplication.instance().getCompanyKuerzel()) != null ) {

                poiAttribConfig.setPoiListItemManagerCached(poiAttrib.getPoiListItemManagerCached(FennetroApplication.instance().getCompanyKuerzel()));

            }
        }
        // The baseline is the holder's value at bind time, so a freshly bound view reports no
        // change until its UI value differs.
        setOriginalValue(valueHolder.getValue());
    }

    /**
     * Overrides the baseline that hasValueChanged compares against.
     */
    public void setOriginalValue(GpsDataAttribValue gpsDataAttribValue){
        this.serverSyncValue = gpsDataAttribValue;
    }

    public TimeZone getTimeZone(){
        return FennetroApplication.instance().service(false).getTimeZone();
    }


    /**
     * Removes all child views; any error is printed and logged rather than rethrown.
     */
    public void destroyInput(){
        try {
            removeAllViews();
        } catch (Throwable ex) {
            ex.printStackTrace();
            log.error("Internal error: " + ex.toString());
        }
    }

    /**
     * Returns a Typeface style int that renderTitle passes to setTypeface along with a null
     * family.
     */
    public int getLabelFontOption() {
        return PoiConfigManagerDB.getInstance().getLabelFontOption(poiAttribConfig);
    }

    public float getLabelFontSize() {
        return PoiConfigManagerDB.getInstance().getLabelFontSize(poiAttribConfig);
    }

    public Typeface getLabelFontTypeface() {
        return PoiConfigManagerDB.getInstance().getLabelFontTypeface(poiAttribConfig);
    }

    public float getValueFontSize() {
        return PoiConfigManagerDB.getInstance().getValueFontSize(poiAttribConfig);
    }


    /**
     * Without configured keys, the label is used with everything from the first "[" to the last
     * "]" removed, because the regex is greedy. For example, "Weight [kg]" becomes "Weight ",
     * which keeps the trailing space.
     */
    public List<String> getVoiceActivationKeys() {
        List<String> activationKeys = poiAttribConfig.getVoiceActivationKeys();
        if (activationKeys == null || activationKeys.size() == 0) {
            String label = poiAttribConfig.getLabel().replaceAll("\\[.*\\]", ""); //Relaxed voice name
            activationKeys = Arrays.asList(label);
        }
        return activationKeys;
    }

    /**
     * Returns a single immutable-list token. When recognized, the spoken text is written to the UI
     * as a trivial value, and numeric attributes switch the token to NUMERIC content.
     */
    public List<VoiceToken> getVoiceTokens() {
        VoiceToken voiceToken = new VoiceToken(getVoiceActivationKeys(), valueHolder, VoiceToken.ContentType.FREETEXT, (voiceToken1, spokenText) -> {
            setValueToUi(new GpsDataTrivialValue(spokenText));
            return true;
        });
        if (poiAttribConfig.isNumeric()) {
            voiceToken.setContentType(VoiceToken.ContentType.NUMERIC);
        }

        return List.of(voiceToken);
    }

    /**
     * Hiding uses GONE, so the view also gives up its layout space.
     */
    public void setVisible(boolean visible) {
        if (visible) setVisibility(VISIBLE);
        else setVisibility(GONE);
    }

    /**
     * The flag is always written into the "ui.android" UI config. Only a true value with a
     * non-empty color changes the background, and false leaves the background as it is.
     */
    public void setMandatory(boolean mandatory) {
        poiAttribConfig.getPoiAttribUiConfig("ui.android").setMandatory(mandatory);
        if (mandatory) {
            if (mandatoryBgColor != null && mandatoryBgColor.length() > 0) {
                setBackgroundColor(Color.parseColor(FennetroConstants.toAARRGGBB(mandatoryBgColor)));
            }
        }
    }

    public String getMandatoryBgColor() {
        return mandatoryBgColor;
    }

    public void setMandatoryBgColor(String mandatoryBgColor) {
        this.mandatoryBgColor = mandatoryBgColor;
    }

    public boolean isPoiInPoiChild() {
        return poiInPoiParentView != null;
    }

    public InputViewBase getPoiInPoiParentView() {
        return poiInPoiParentView;
    }

    public static boolean isReadonly(InputViewBase poiInPoiParentView, PoiAttribConfig poiAttribConfig) {
        //Reference attributes inside a POI-in-POI view are always readonly
        if (poiInPoiParentView != null && poiAttribConfig.isReference()) {
            return true;
        }
        return poiAttribConfig.isReadonly();
    }
    /**
     * Delegates to the static rule with this view's own parent and config.
     */
    public boolean isReadonly() {
        return isReadonly(poiInPoiParentView, poiAttribConfig);
    }

    /**
     * Identical values, including both null, count as unchanged. With an empty baseline, the value
     * counts as changed only if the UI value is non-null and matches neither the parsed default
     * nor the raw default string; with baseline null, default "0" and UI "0", the result is false.
     * Otherwise two trivial values with the same string count as unchanged, and every other
     * difference is logged and counts as changed.
     */
    public boolean hasValueChanged() {
        GpsDataAttribValue currentValue = getValueFromUi();

        if (Objects.equals(serverSyncValue, currentValue)) {
            return false;
        }

        if (serverSyncValue == null || ((serverSyncValue instanceof GpsDataTrivialValue) && serverSyncValue.asString().isEmpty())) {
            //Null from ui is OK unless we have a non null defaultValue
            return (currentValue != null && !currentValue.equals(poiAttribConfig.getDefaultValueParsed()) && !currentValue.asString().equals(poiAttribConfig.getDefaultValue()));
        }
        else if (!serverSyncValue.equals(currentValue)){

            //Trivial values with the same string form count as unchanged
            if (serverSyncValue instanceof GpsDataTrivialValue && currentValue instanceof GpsDataTrivialValue) {
                String serverStr = serverSyncValue.asString();
                String currentStr = currentValue.asString();
                if (serverStr.equals(currentStr)) {
                    return false;
                }
            }
            log.info("Value has changed: " + getPoiAttribConfig().getId() + " type="+ getPoiAttribConfig().getType()+": " + serverSyncValue + " -> " + getValueFromUi());
            return true;
        }

        return false;
    }

    /**
     * Makes the current UI value the new baseline, so hasValueChanged reports false until the UI
     * is edited again.
     */
    public void resetValueChanged(){
        this.serverSyncValue = getValueFromUi();
    }


    public PoiAttribConfig getPoiAttribConfig(){
        return poiAttribConfig;
    }

    /**
     * A single-base-view input returns just itself.
     */
    public InputViewBase[] getAllViews() {
        return new InputViewBase[]{this};
    }

    /**
     * Maps each config flag onto a subclass setter. Multi-line is the inverse of single-line, and
     * editable is the inverse of isReadonly, so POI-in-POI reference attributes end up
     * non-editable.
     */
    protected void setDefaultConfig(){
        setHorizontalFilling(true);
        setMultiLine(!poiAttribConfig.isSingleLine());
        setEditable(!isReadonly());
        setVisible(poiAttribConfig.isVisible());
        setScannable(poiAttribConfig.isWithQrcCodeScanner());
        setRecordable(poiAttribConfig.isWithVoiceRecognition());
        setMandatory(poiAttribConfig.isMandatory());
    }

    public abstract void setValueToUi(GpsDataAttribValue gpsDataAttribValue);
    public abstract <T extends GpsDataAttribValue>T getValueFromUi();
    public abstract void setEditable(boolean editable);
    public abstract void setRecordable(boolean recordable);
    public abstract void setScannable(boolean scannable);
    public abstract void setHorizontalFilling(boolean horizontalFilling);
    public abstract void setMultiLine(boolean isMultiLine);
    public abstract void setLabel(String label);
    public abstract void setAutoFocusable(boolean isAuto);



    /**
     * By default no result is consumed and false is returned.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) { return false; }


    public void loadShardState(ShardOpenReason shardOpenReason) {
        log.debug("Called loadShardState({})", shardOpenReason);
    }
    /**
     * The base stores no state and returns an empty string.
     */
    public String saveShardState(ShardCloseReason shardOpenReason) {
        log.debug("{} Called saveShardState({})", this.getClass().getName(), shardOpenReason);
        return "";
    }
    /**
     * The base only logs an error; subclasses needing cleanup override it.
     */
    public void onDestroy() {
        log.error( "NOT IMPLEMENTED");
    }

    public void setInputHint(String inputHint) { }

    public abstract String getLabel();

    /**
     * The base saves nothing; fromBundle is left to subclasses.
     */
    public Bundle toBundle(){
        return new Bundle();
    }

    protected abstract void fromBundle(Bundle bundle);



    public void onPoiEdited(InputViewBase caller) { }

    public void onPoiSaveLocalPre(int updateFlags) { }

    public void onPoiLocationChanged() { }

    public abstract boolean hasMandatoryValue(MandatoryDetails mandatoryDetails);


    /**
     * Chance subclasses to change actual value to validate against
     */
    public ValueHolderContainer[] updateResultValueHolderOrReturn() {
        // Copies the UI value into the holder so that validation sees what is on screen.
        valueHolder.setValue(getValueFromUi());
        return null;  //Subclasses might return other value holders for validation
    }

    public ValueHolder getInternalValueHolder() {
        return valueHolder;
    }

    public InputViewBase[] getInternalInputViews() {
        return new InputViewBase[]{this};
    }

    public boolean isChildInputView() {
        return false;
    }

    /**
     * Matches by reference identity, not equals, so only the exact holder this view was bound to
     * is found.
     */
    public InputViewBase lookupInputView(ValueHolder valueHolder) {
        return (this.valueHolder == valueHolder) ? this : null;
    }

    public void onPoiHierarchyChanged() {
    }

    /**
     * The base has no separate unformatted form and returns the same value as getValueFromUi.
     */
    public <T extends GpsDataAttribValue>T getUnformattedValueFromUi() {
        return getValueFromUi(); //value w/o formatting (dates)  or acording to poiConfig (listPoi)
    }

    /**
     * Ui asks view if it has a valid entered value or not
     */
    public boolean hasValue() {
        GpsDataAttribValue value = getValueFromUi();
        // Both a null value and a value whose isNull() is true count as empty.
        return (value != null && !value.isNull());
    }

    public void onPoisUpdated(Map<String, EnmeaState> updateList) {}

    public void notifyShardLoaded() {}

    /**
     * The base ignores the map argument.
     */
    public void setValueToUi(GpsDataAttribValue gpsDataAttribValue, MapFennetro mapFennetro) {
        setValueToUi(gpsDataAttribValue);
    }

    public boolean canConvertView() {
        return false;
    }

    /**
     * Only init runs here, so the holder, attribute config and baseline change, while poiConfig
     * and the script wrapper built in the constructor stay as they were; orgContainer is not used
     * here.
     */
    public void convertView(ValueHolderContainer orgContainer, ValueHolder convertedValueHolder) {
        init(convertedValueHolder);
    }

    /**
     * Each scope present on the rule must hold for this attribute, such as "mandatory" needing
     * isMandatory() or "!editable" needing !isEditable(). For example, a rule scoped "mandatory"
     * on an optional attribute applies nothing.
     */
    public void setUi(UiCssParserAndroid uiMainCss) {
        boolean ok = true;
        ok = uiMainCss.hasScope("mandatory")? ok && poiAttribConfig.isMandatory() : ok;
        ok = uiMainCss.hasScope("!mandatory")? ok && !poiAttribConfig.isMandatory() : ok;
        ok = uiMainCss.hasScope("editable")? ok && poiAttribConfig.isEditable() : ok;
        ok = uiMainCss.hasScope("!editable")? ok && !poiAttribConfig.isEditable() : ok;

        if (ok) {
            // Editability is taken only from rules that target the value.
            if (uiMainCss.isValue() && uiMainCss.hasEditable()) {
                setEditable(uiMainCss.isEditable());
            }

            // Because && binds tighter than ||, this reads as attribute view, or both label and
            // value.
            if ((uiMainCss.isAttribView() || uiMainCss.isLabel()&&uiMainCss.isValue()) && uiMainCss.hasBackgroundColor()) {
                setBackgroundColor(uiMainCss.getBackgroundColorInt());
            }

            if ((uiMainCss.isAttribView() || uiMainCss.isLabel() || uiMainCss.isValue()) && uiMainCss.hasVisibility()) {
                setUiVisibility(uiMainCss.getVisibility());
            }
        }
    }

    public String getUi(UiCssParserAndroid parser) {
        // Only visibility is reported back; editable and background queries yield null.
        if (parser.isValue()&&parser.hasEditable()) return null;
        if (parser.isLabel() && parser.isValue()&&parser.containsBackgroundColor()) return null;
        if ((parser.isLabel() || parser.isValue())&&parser.containsVisibility()) return getUiVisibility();

        return null;
    }

    /**
     * Maps "visible" to VISIBLE and "hidden" to INVISIBLE, which keeps its space. Any other
     * string, including null, maps to GONE, which getUiVisibility reports as "none".
     */
    public void setUiVisibility(String visibility) {
        if ("visible".equals(visibility)) {
            setVisibility(VISIBLE);
        } else if ("hidden".equals(visibility)) {
            setVisibility(INVISIBLE);
        } else setVisibility(GONE);
    }

    public String getUiVisibility() {
        int visibilityInt = getVisibility();

        if (visibilityInt == View.VISIBLE) return  "visible";
        if (visibilityInt == View.INVISIBLE) return  "hidden";
        return "none";
    }

    public void detachViewsFromWindow(View item) {
    }



    /**
     * With hideTitle the label is removed from the parent and nothing else runs. Otherwise the
     * label gets its font style and size, text from a label translation for the device language
     * when one exists (rendered as HTML), and else text from the translator using the config
     * language, and finally a width.
     */
    protected void renderTitle(ViewGroup parentViewGroup, TextView textView) {
        if (hideTitle) {
            parentViewGroup.removeView(textView);
            return;
        }

        textView.setTypeface(null, this.getLabelFontOption());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getLabelFontSize());

        String defaultLanguage = poiConfig != null ? poiConfig.getLanguage("de") : "de";
        String myCurrentLang = Locale.getDefault().getLanguage();
        if (poiAttribConfig.hasLabelTranslation(myCurrentLang)) {
            String label = poiAttribConfig.getLabelTranslated(myCurrentLang);
            textView.setText(TextSize.fromHtml(label));
        } else FennetroApplication.instance().getTranslator().translate(defaultLanguage, textView, poiAttribConfig.getLabel(), false, true);


        // This applies only when the parent is a horizontal LinearLayout, the width is non-zero
        // and the label has LinearLayout params. For example, 200 sets a width of 200. With a
        // shard, -30 on a 1000 width gives 300. Without a shard and with exactly two children,
        // weightSum is 1, the label gets 0.3 and child 1 gets 0.7.
        int lableWidth = poiAttribConfig.getLabelWidth();

        //Lable size: positive is absolute, negative is a percentage
        try {
            if (parentViewGroup instanceof LinearLayout && lableWidth != 0
                    && ((LinearLayout) parentViewGroup).getOrientation() == HORIZONTAL) {
                if (textView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    if (lableWidth > 0) {
                        params.width = lableWidth;
                        textView.setLayoutParams(params);
                    } else {
                        if (poiShard != null) {
                            int poiShardWith = poiShard.getView().getLayoutParams().width;
                            boolean isFullScreen = poiShard.getShardManager().getManagerType().equals(IShardManager.ShardManagerType.FULLSCREEN);
                            // In fullscreen mode, the measured width of the activity's shard
                            // layout replaces the shard view's layout width.
                            if (isFullScreen) {
                                parentViewGroup = FennetroApplication.instance().getFennetroActivity().findViewById(R.id.fennetro_activity_shard_layout);
                                poiShardWith = ((LinearLayout) parentViewGroup).getMeasuredWidth();
                            }

                            params.width = (int) (-lableWidth / 100f * poiShardWith);
                            textView.setLayoutParams(params);

                        } else {
                            if (parentViewGroup.getChildCount() == 2) {
                                ((LinearLayout) parentViewGroup).setWeightSum(1);
                                LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -lableWidth / 100f);
                                textView.setLayoutParams(labelParam);
                                LinearLayout.LayoutParams inputParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (100 + lableWidth) / 100f);
                                parentViewGroup.getChildAt(1).setLayoutParams(inputParam);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {ex.printStackTrace(); }
    }
    /**
     * The base only logs; subclasses that load blobs override this to receive the file.
     */
    protected void onBlobFromCacheOrServer(FileDetails fileDetails) {
        log.error("onBlobFromCacheOrServer not implemented for "+getPoiAttribConfig().getIdComplete());
    }
    /**
     * A true result only means the cache manager call returned without throwing. The file arrives
     * later through the receiver, which forwards non-null details to onBlobFromCacheOrServer and
     * only logs null ones.
     */
    protected boolean loadBlobFromCacheOrServer(BlobInfo blobInfo, ProgressBar progressBar) {
        try {
         BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(blobInfo, progressBar, new I_BlobReceiver() {

             @Override
             public void onBlobFromCacheOrServer(FileDetails fileDetails) {
                 if (fileDetails == null) {
                     log.error("Unexpected BlobCacheManagerAndroid FileDetails==null: "+blobInfo.toCsvGpsData());
                 } else {
                     InputViewBase.this.onBlobFromCacheOrServer(fileDetails);
                 }
             }
         }, true, true);

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false for an empty name or an unknown blob type; otherwise returns the accessor's
     * result for deleting by exact name.
     */
    protected boolean removeBlobFromCache(String fileName, String type) {
        if (fileName == null || fileName.length() == 0) return false;

        I_FileAccessor i_fileAccessor = BlobCacheManagerAndroid.instance().getFileStorageManager(type);
        if (i_fileAccessor == null) {
            log.warn("No FileStorageManagerAndroid found for blobType=" + type);
            return false;
        }

        return i_fileAccessor.delete(fileName, FileNameMatchEnum.EXACT);
    }

    /**
     * The accessor is chosen by this attribute's type, not by a parameter. The whole file is read
     * into memory, and the temp file is deleted after reading, before the cache write. The method
     * returns null on an unknown type or an IOException.
     */
    protected FileDetails saveNewBlobToCache(String fileName, File imageFile, boolean deleteTempFile) {
        I_FileAccessor i_fileAccessor = BlobCacheManagerAndroid.instance().getFileStorageManager(poiAttribConfig.getType());
        if (i_fileAccessor == null) {
            log.error("Unknown cache type for "+poiAttribConfig.getType());
            return null;
        }
        try {
            byte[] bytes = FileUtils.readBytes(imageFile);
            if(deleteTempFile) {
                imageFile.delete();
            }
            return i_fileAccessor.writeFile(fileName, bytes);
        } catch (IOException e) {
            log.error("Failed to write cache file: "+e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One id serves as both the down and forward focus target.
     */
    public void setNextFocusId(int parentNextFocusId) {
        super.setNextFocusDownId(parentNextFocusId);
        super.setNextFocusForwardId(parentNextFocusId);
    }

    @Override
    public String toString() {
        // Requires valueHolder to be non-null.
        return this.getClass().getSimpleName()+": "+valueHolder.toString();
    }

    public JsWrapperAndroid getJsWrapper() {
        return jsWrapperAndroid;
    }

    /**
     * With a shard, evaluation is left to the shard. Without one, the wrapper is called directly
     * with positional arguments: a POI bean, or null when no container is given; an attribute
     * bean; and an event bean for the given type. The parent is passed as an IPoiInPoiView only if
     * it implements that interface.
     */
    public void evalJavaScript(JsEventType onPoiCreate, ValueHolderContainer poiContainer) {
        if (poiShard != null) {
           poiShard.evalJavascript(onPoiCreate, jsWrapperAndroid, valueHolder,poiContainer, this);
        } else {
            IPoiInPoiView poiInPoiView = (poiInPoiParentView instanceof IPoiInPoiView)?(IPoiInPoiView)poiInPoiParentView:null;

            JsPoiBean js_poi = poiContainer!=null?new JsPoiBean(poiContainer, null, poiInPoiView):null;

            Object[] args = {
                    js_poi
                    ,JsAttribBean.createBean(this, valueHolder, js_poi)
                    ,new JsEventBean(JsAppBean.instance(), onPoiCreate)
            };
            jsWrapperAndroid.onEvent(args);
        }
    }
}
