/*
 * Shows a document attribute, held as a BlobInfo, as its label and a mime-type icon. Tapping
 * either one loads the file from cache or server and hands it to an external viewer. setValueToUi
 * keeps the BlobInfo that both the click path and getValueFromUi use, and updateMimeIcon picks the
 * icon from that BlobInfo's mime type. The view returns no result holders, always passes the
 * mandatory check and never reports a change.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.InputTypeLaunchHelper;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.FennetroConstants;

public class DocumentInputView extends InputViewBase {
    private ImageButton documentMimeTypeIcon;
    private final TextView label;
    private final TextView description;
    private BlobInfo blobInfo;
    private final PoiShard poiShard;
    private final LinearLayout linearLayout;

    protected DocumentInputView(final PoiShard poiShard, JsWrapperAndroid jsWrapperAndroid, GpsData gpsData, Activity activity, ValueHolder valueHolder, InputViewBase parentDOM, boolean linkToParent) {
        super(poiShard, valueHolder, parentDOM, linkToParent, jsWrapperAndroid);
        this.poiShard = poiShard;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_document, null);
        this.label = (TextView) linearLayout.findViewById(R.id.poirow_title);
        this.description = (TextView) linearLayout.findViewById(R.id.poirow_document_value);
        // The value text uses the font size supplied by the base class, in scaled pixels.
        this.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, getValueFontSize());
        this.documentMimeTypeIcon = (ImageButton) linearLayout.findViewById(R.id.poirow_document_icon);
        // Must come before updateMimeIcon below, which reads the blobInfo set here.
        setValueToUi(valueHolder.getValueOrDefault());

        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onClickDocument();
                } catch (Throwable e) {
                    // Errors from the tap are passed to the crash reporter with the name of the
                    // view that was tapped.
                    CrashReportSenderFennetro.instance().onExceptionMainThread(DocumentInputView.this, getErrorInfo("description"),
                            e);
                }
            }
        });
        documentMimeTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onClickDocument();
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(DocumentInputView.this, getErrorInfo("documentMimeTypeIcon"),
                            e);
                }
            }
        });

        this.addView(linearLayout);
        setDefaultConfig();
        renderTitle(linearLayout, label);
        updateMimeIcon();
    }

    /**
     * Maps the mime type, or the PDF type when there is no document, to a drawable name, with
     * "mime_application_pdf" as the fallback base name. getIdentifier returns 0 when no drawable
     * has that name, and then the layout's icon is kept. Errors are only printed.
     */
    public void updateMimeIcon() {
        try {
            String mimeIcon = getIconName();
            String iconBaseName = FennetroConstants.getFileBaseName(mimeIcon, "mime_application_pdf");
            int resIcon = getContext().getResources().getIdentifier(iconBaseName, "drawable", getContext().getPackageName());
            if ( resIcon != 0 ) {
                documentMimeTypeIcon.setImageResource(resIcon);
            }
        } catch ( Throwable e) {
            e.printStackTrace();
        }
    }

    public void onClickDocument() {
        try {
            // Without a document the tap only logs a warning.
            if ( blobInfo== null ) {
                log.warn("No document loaded, blobInfo is null");
                return;
            }
            // No progress bar is shown. The callback hands the loaded file to loadDocument, and
            // errors inside the callback are printed, not thrown.
            BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(blobInfo, (ProgressBar) null,
                            new I_BlobReceiver() {

                                @Override
                                public void onBlobFromCacheOrServer(
                                        FileDetails fileDetails) {
                                    try {
                                        loadDocument(fileDetails);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            true,
                            true);
        } catch (Throwable e) {
            log.error("Failed to load document: " + e.toString());
        }
    }

    public void loadDocument(FileDetails fileDetails) {
        // blobInfo is read again when the callback runs, so it is the one current at load time and
        // not at tap time.
        if ( blobInfo != null) {
            String docLabel = blobInfo.getLabel();
            String docName = fileDetails.getAbsoluteFileName();
            String mimeType = blobInfo.getMimeType();
            log.info("View "+docName);
            File docFile = fileDetails.getFile();
            // The viewer is launched on the file from the cache, using the mime type of the
            // BlobInfo. A false result, meaning no app could open it, shows a long toast naming
            // the absolute file path.
            boolean ok = InputTypeLaunchHelper.getInstance().launchDocumentViewer(FennetroApplication.instance().getFennetroActivity(), docFile, mimeType);
            if ( !ok ) {
                FennetroApplication.instance().showToast(R.string.poi_pdf_reader_not_found, docName, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void setMultiLine(boolean multiline) {
        if ( multiline ) {
            this.linearLayout.setOrientation(LinearLayout.VERTICAL);
        }
        else {
            this.linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public void setUi(UiCssParserAndroid uiCss) {
        super.setUi(uiCss);
        // The label style is applied to the description as well; the view has no separate value
        // scope.
        if ( uiCss.isLabel() ) {
            uiCss.applyTo(label);
            uiCss.applyTo(description);
        }
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setLabel(String label) {
        this.label.setText(label);
    }

    @Override
    public GpsDataAttribValue getValueFromUi() {
        return this.blobInfo;
    }

    @Override
    public void setEditable(boolean editable) {
        // TODO Not yet implemented
    }

    @Override
    public void setAutoFocusable(boolean autoFocusable) {
        // TODO Not yet implemented
    }

    @Override
    public void setRecordable(boolean recordable) {
        // TODO Not yet implemented
    }

    @Override
    public void setScannable(boolean scannable) {
        // TODO Not yet implemented
    }

    @Override
    public void setHorizontalFilling(boolean horizontalFilling) {
        // TODO Not yet implemented
    }

    /**
     * Falls back to the given text when no document is set; otherwise returns the document's
     * label.
     */
    public String getFileName(String alternative) {
        if( this.blobInfo == null )
            return alternative;
        return blobInfo.getLabel();
    }

    public String getMimeType(String alternative) {
        if( this.blobInfo == null )
            return alternative;
        return blobInfo.getMimeType();
    }

    public String getIconName(){
        return MimeTypeEnum.getIconName(this.getMimeType(MimeTypeEnum.PDF.getMimeType()));
    }

    // Sets the value to be displayed in the view
    @Override
    public void setValueToUi(GpsDataAttribValue value) {
        // Only a BlobInfo is shown. Any other value clears the text and hides the icon, and
        // blobInfo is left as it was.
        if( value instanceof BlobInfo ) {
            this.blobInfo = (BlobInfo) value;
            String label = blobInfo.getLabel();
            this.description.setText(label);
            this.documentMimeTypeIcon.setVisibility(View.VISIBLE);
        }
        else {
            this.description.setText("");
            this.documentMimeTypeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void convertView(ValueHolderContainer valueHolder, ValueHolder body) {
        super.convertView(valueHolder, body);
        setValueToUi(this.valueHolder.getValueOrDefault());
    }

    @Override
    public boolean canConvertView() {
        return true;
    }

    @Override
    protected void fromBundle(Bundle savedState) {
    }

    @Override
    public ValueHolderContainer[] updateResultValueHolderOrReturn() {
        return null;
    }

    @Override
    public boolean hasMandatoryValue(MandatoryDetails mandatoryDetails) {
        return true;
    }

    @Override
    public boolean hasValueChanged() {
        return false;
    }
}
