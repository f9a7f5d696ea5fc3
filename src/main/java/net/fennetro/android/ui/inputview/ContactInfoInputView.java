/*
 * Shows a contact stored as a blob inside a nested poi editor. The editor's config is looked up by
 * the attribute's "vcardEditor" flag, first in the attribute's namespace and then by id alone. If
 * none exists, or the attribute is read-only, a dummy config with a single label-only field is
 * used. The blob loads asynchronously, and its fields are copied into matching editor inputs.
 * getValueFromUi merges edits back into the contact and returns either a blob value or a null
 * trivial value, and getLabel renders the readable template from that merged contact.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.poieditor.DefaultPoiEditor;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ContactInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;

/**
* Shows a contact (vCard) stored as a blob in an embedded editor and writes changes back as a blob.
*/

public class ContactInfoInputView extends InputViewBase 
{
	/**
	 * Editor config id used when the attribute sets no "vcardEditor" flag.
	 */
	public static final String VCARD_EDITOR_POICFG = "vcardEditor__";
	
	private LinearLayout linearLayout;
	private TextView label;
	/**
	 * Replaced once the blob loads; getValueFromUi merges editor edits into it.
	 */
	private ContactInfo contactInfo;
	private PoiConfig editorPoiConfig;
	private ValueHolderContainer vhcVcard;
	private DefaultPoiEditor vcardEditor;
	
	public ContactInfoInputView(final Activity activity, final PoiShard poiShard, final JsWrapperAndroid jsWrapper, ValueHolder vh, InputViewBase parent, boolean needsLabel)
    {
		super(poiShard, vh, parent, needsLabel, jsWrapper);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_vcard, null);
		label = (TextView)linearLayout.findViewById(R.id.poirow_title);
		
		setBackgroundResource(R.drawable.roundedborder);
		
		BlobInfo blobInfo = vh.getBlobInfo(false);
		// A fresh random id gives a new contact its own blob identity.
		if (blobInfo == null) {
			//if there is no contact, create a new, empty contact info (blob)
			blobInfo = new BlobInfo(UUID.randomUUID().toString());
		}
		contactInfo = new ContactInfo(blobInfo);

		
		PoiConfigManagerDB poiConfigManager = PoiConfigManagerDB.getInstance();
		final String configId = poiAttribConfig.getFlag("vcardEditor", VCARD_EDITOR_POICFG);
		String poiConfigNamespace = poiAttribConfig.getPoiConfig().getNamespaceStr();
		
		// The empty third argument is passed to the namespace-scoped lookup; the fallback below
		// searches by id alone and takes the first match.
		editorPoiConfig = poiConfigManager.getPoiConfig(poiConfigNamespace, configId, "");
		if (editorPoiConfig == null) {
			List<PoiConfig> poiConfigs = poiConfigManager.getPoiConfigs(configId);
			if (poiConfigs != null && poiConfigs.size() > 1) {
				log.warn("Multiple PoiConfigs with id " + configId + " found. Using first one.");
			}
			editorPoiConfig = (poiConfigs != null && poiConfigs.size() > 0) ? poiConfigs.get(0) : null;
		}
		// A read-only attribute always gets the dummy, even when an editor config exists, so the
		// contact is shown only through the single label field.
		if (editorPoiConfig == null || vh.getPoiAttribConfig().isReadonly()) {
			if (editorPoiConfig == null)
				log.info("No VCard Editor PoiConfig on device. Using dummy read-only VCard display");
			editorPoiConfig = new PoiConfig("vcardeditor_dummy");
			PoiAttribConfig pacLabel = new PoiAttribConfig("vcard_label_full", "", "labelOnly");
			pacLabel.setLabelOnly(true);
			editorPoiConfig.addPoiAttribConfig(pacLabel);
		}
		
		vcardEditor = new DefaultPoiEditor(activity, FennetroApplication.instance());
		
		// The nested editor starts on an empty GpsData; its fields are filled only by the blob
		// callback.
		EnmeaState enmeaState = DBGpsData.createEnmeaStateEditorCreated(new GpsData(), null);
		vhcVcard = new ValueHolderContainer(editorPoiConfig, enmeaState, null, true);
		vcardEditor.initialize(vhcVcard, poiShard, null);
		linearLayout.addView(vcardEditor.getView());
		addView(linearLayout);

		// The callback may run after the constructor returns. On error the editor stays empty and
		// contactInfo keeps the one built from the blob info.
		BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(blobInfo, (ProgressBar)null, new I_BlobReceiver() {			
			@Override
			public void onBlobFromCacheOrServer(FileDetails fileDetails) {
				if (!fileDetails.hasError()) {					
					contactInfo = new ContactInfo(fileDetails.getContentStr());
					String vcardHumanReadableTemplate = poiAttribConfig.getVcardHumanReadableTemplate();
					// The data is converted using the editor config and the readable template, so
					// its keys can match each input's poi key.
					GpsData gpsData = contactInfo.toGpsData(editorPoiConfig, vcardHumanReadableTemplate);
					for (InputViewBase inputView : vcardEditor.getInputViewList()) {
						String key = inputView.getPoiAttribConfig().getGpsDataPoiKeyStr();
						// Only fields present in the contact are set; the other inputs keep their
						// defaults.
						if (gpsData.hasInfo(key)) {
							inputView.setValueToUi(gpsData.getValue(key));
							// Loaded values are marked unchanged so they are not treated as user
							// edits.
							inputView.resetValueChanged();
						}
					}
				}
			}
		}, true, true);	
		
		setDefaultConfig();
		renderTitle(linearLayout, label);
	}
	
	@Override
	public boolean hasMandatoryValue(MandatoryDetails mandatoryCheckDetails) {
		return true;
	}
	
	@Override
	public String getLabel() {
		getValueFromUi(); //merges pending editor changes into contactInfo
		return contactInfo.replaceVariable(poiAttribConfig.getVcardHumanReadableTemplate());
	}
	
	@Override
	public void setLabel(String newLabel) {
		label.setText(newLabel);
	}

	@Override
	public void setHorizontalFilling(boolean fillHorizontal) {
	}

	@Override
	public void setMultiLine(boolean multiLine) {
	}

	@Override
	public void setEditable(boolean editable) {
		// Nested inputs get the editable flag, and below the focus flag, one by one.
		for (InputViewBase inputView : vcardEditor.getInputViewList()) {
			inputView.setEditable(editable);
		}
	}

	@Override
	public void setRecordable(boolean recordable) {
	}

	@Override
	public void setAutoFocusable(boolean autoFocusable) {
		for (InputViewBase inputView : vcardEditor.getInputViewList()) {
			inputView.setAutoFocusable(autoFocusable);
		}
	}

	@Override
	public void setScannable(boolean scannable) {
	}
	
	@Override
	public GpsDataAttribValue getValueFromUi() {
		// Without editor changes, the holder's stored value is returned as it is and no blob is
		// built.
		if (vcardEditor.hasChanges(false)) {
			// Only the first result container is used.
			ValueHolderContainer vhcResult = vcardEditor.getResultFromUi()[0];
			EnmeaState enmeaState = vhcResult.getEnmeaState(true);
			GpsData gpsData = enmeaState.getGpsDataForReading();
			contactInfo.mergeFromGpsData(gpsData);
			// If every field is back at its default after the merge, a null trivial value is
			// returned instead of a blob.
			if (contactInfo.hasNonDefaultInfo(this.editorPoiConfig)) {
				return contactInfo.toBlobInfo();
			} else {
				return new GpsDataTrivialValue(null);
			}
		} else {
			return valueHolder.getValue();
		}
	}

	@Override
	protected void fromBundle(Bundle toConvert) {
	}

	@Override
	public void setValueToUi(GpsDataAttribValue value) {

	}
	
	
}
