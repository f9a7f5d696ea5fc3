/*
 * Builds single input views for scripts outside any stored record. The constructor sets up one
 * PoiConfig, keyed by login name and language. It also creates one ValueHolderContainer around a
 * TRANSIENT EnmeaState made from an empty GpsData. Each createView call appends a new
 * PoiAttribConfig to that shared config and loads a ValueHolder for it. It then asks
 * InputViewFactory for the view and returns a JsAttribBean that is also stored as the view's tag.
 * Every view from one factory therefore shares one config and one container.
 */
package net.fennetro.android.js.algorithm.ui;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.js.JsAttribBean;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.InputViewFactory;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;

import org.mozilla.javascript.NativeObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsViewFactory {

    private static final Logger log = LoggerFactory.getLogger("JsViewFactory");

    private InputViewFactory factory;

    private ValueHolderContainer valueHolderContainer;

    public JsViewFactory(String lang){
        // The config key joins login name and language with a slash; for example, login "user1"
        // and lang "de" give "user1/de".
        PoiConfig poiConfig = new PoiConfig(FennetroApplication.instance().getLoginName() + "/" + lang);
        EnmeaState enmeaState = DBGpsData.createEnmeaStateEditorCreated(new GpsData(), null);
        enmeaState.setSyncState(SyncFlagEnum.TRANSIENT);
        // This container is reused by every createView call on this factory.
        valueHolderContainer = new ValueHolderContainer(poiConfig, enmeaState, null, true);
        factory = new InputViewFactory();
    }

    /**
     * Returns null when the factory yields no view or when any step throws. In the throwing case
     * the stack trace is printed and nothing is rethrown.
     */
    public JsAttribBean createView(String type, String id, String label, NativeObject jsopt){
        try {
            PoiConfig poiConfig = valueHolderContainer.getPoiConfig();
            PoiAttribConfig poiAttribConfig = new PoiAttribConfig();

            //Fill with options if provided
            if(jsopt != null){
                // Script options are parsed first, so the id, label and type set below overwrite
                // any values jsopt gave for them.
                PoiAttribConfig.parseFromMap(poiConfig, poiAttribConfig, jsopt);
            }

            //Set params
            poiAttribConfig.setPoiUniqueId(poiConfig.getPoiUniqueId());
            poiAttribConfig.setId(id);
            poiAttribConfig.setLabel(label);
            poiAttribConfig.setType(type);

            //Add to config
            poiConfig.addPoiAttribConfig(poiAttribConfig);

            //Set back reference
            poiAttribConfig.setPoiConfig(poiConfig);
            //Create Value holder
            GpsData g = valueHolderContainer.getGpsData(false);
            // The attribute is already in the config and back-linked before its value holder is
            // loaded.
            ValueHolder valueHolder = valueHolderContainer.loadAttribute(poiAttribConfig, g);
            // needLable is true only when no label text was given. For example, null or "" gives
            // true, while "Name" gives false.
            boolean needLable = (label == null || label.length() == 0);
            InputViewBase iv = factory.createInputView(null, null, valueHolderContainer, valueHolder, g, null, needLable);
            if(iv == null){
                log.error("Failed to create input view for type " + type);
                return null;
            }else{
                JsAttribBean jsAttribBean = JsAttribBean.createBean(iv, valueHolder, null);
                // Storing the bean as the view's tag lets code that holds only the view reach the
                // bean.
                iv.setTag(jsAttribBean);
                return jsAttribBean;
            }
        }catch (Throwable t){
            t.printStackTrace();
            return null;
        }


    }
}
