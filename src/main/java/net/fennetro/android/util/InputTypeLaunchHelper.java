/*
 * Starts external apps for input and viewing: a document viewer for a file or uri, Adobe Reader
 * for PDFs, a barcode scanner through the app's FennetroActivity, and speech recognition. Each
 * launcher builds an Intent and catches its own failures, so callers get only a boolean or
 * nothing. When no app handles a PDF or voice recognition request, a Dialog is shown whose buttons
 * open a store or download page and then dismiss it. The File overloads turn the file into a uri
 * with FileUtils.getUriForIntent and delegate to the Uri overloads. Instances hold no fields, so
 * the shared singleton carries no state between calls.
 */
package net.fennetro.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.I_ActivityResultCallback;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.util.MimeTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"boxing","unused"})
public class InputTypeLaunchHelper {
	private static final Logger log = LoggerFactory.getLogger(InputTypeLaunchHelper.class.getName()); 
	public static final String PDF_VIEWER_ADOBE_PACKAGE = "com.adobe.reader"; 
	public static final String PDF_ADOBE_READER_WEB_URL = "http://download.adobe.com/pub/adobe/reader/android/11.x/11.5.0/arm/AdobeReader.apk"; 
	public static final String PDF_ADOBE_READER_MARKET_URL = "http://play.google.com/store/apps/details?id=com.adobe.reader";
	
	public static final String BARCODE_SCANNER_PACKAGE = "com.google.zxing.client.android"; 
	public static final String BARCODE_SCANNER_WEB_URL = "http://code.google.com/p/zxing/downloads/list";
		
	public static final String BARCODE_SCANNER_MARKET_URL = "http://play.google.com/store/apps/details?id=com.google.zxing.client.android";

	public static final String VOICE_RECOGNITION_MARKET_URL = "http://play.google.com/store/apps/details?id=com.google.android.voicesearch";
	
	private static InputTypeLaunchHelper theInputTypeLaunchHelper;
	
	// Creates the single instance lazily; the lock on the class object makes concurrent first
	// calls still create only one.
	public static InputTypeLaunchHelper getInstance() {
		synchronized (InputTypeLaunchHelper.class) {
			if (theInputTypeLaunchHelper == null) {
				theInputTypeLaunchHelper = new InputTypeLaunchHelper();
			}
			return theInputTypeLaunchHelper;
		}
	}

	/** Launches the document viewer, File overload 
	 * 
	 * @param activity
	 * @param file
	 * @param mimeType
	 * @return true if a viewer was started
	 */
	public boolean launchDocumentViewer(final Activity activity, final File file, String mimeType) 
	{
		return launchDocumentViewer(activity,FileUtils.getUriForIntent(activity, file), mimeType);
	}
	
	public boolean launchDocumentViewer(Activity activity, Uri uri, String mimeType)
	{
		// A recognized type is replaced by the enum's canonical string; an unrecognized one stays
		// INVALID, so the caller's string is passed on unchanged and the PDF install offer below
		// is never made for it.
		MimeTypeEnum mimeTypeEnum = MimeTypeEnum.lookupRelaxed(mimeType,MimeTypeEnum.INVALID);
		String mime = mimeTypeEnum != MimeTypeEnum.INVALID? mimeTypeEnum.getMimeType(): mimeType; //normalize type
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets the viewer run in its own task, and the read grant lets it open a content
		// uri it has no permission of its own to read.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, mime);

		try
		{
			// If no installed app handles this action and type, ActivityNotFoundException is
			// thrown; only PDFs then get the install dialog, other types are just logged, and
			// every failure ends in false.
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException anfe) 
		{
			//offer to install a pdf viewer
			if(mimeTypeEnum.isPdf())
				{InputTypeLaunchHelper.downloadAdobeReader(activity);}
			else
				{log.warn("No auto loader of app "+mimeTypeEnum+"  is implemented");}
		} catch (Throwable exp)
		{
			log.error("Can't load "+mimeTypeEnum+": "+exp.toString());
		}
		return false;
	}
	
	public boolean launchPdfAdobeReader(Activity activity, String path) 
	{
		// The string is parsed as it stands, so a plain path is not routed through
		// FileUtils.getUriForIntent the way the File overload is.
		return launchPdfAdobeReader(activity,Uri.parse(path));
	}

	/** Launches the adobe file viewer, File overload 
	 * 
	 * @param activity
	 * @param file
	 * @return true if the viewer was started
	 */
	public boolean launchPdfAdobeReader(Activity activity, File file) 
	{
		return launchPdfAdobeReader(activity,FileUtils.getUriForIntent(activity, file));
	}
	
	public boolean launchPdfAdobeReader(Activity activity, Uri uri) 
	{
		try
		{
			Intent intent = new Intent();
			// Pinning the Adobe package means the install dialog appears whenever that one app is
			// missing, even if another PDF viewer is installed.
			intent.setPackage(InputTypeLaunchHelper.PDF_VIEWER_ADOBE_PACKAGE);
			intent.setDataAndType(uri, MimeTypeEnum.PDF.getMimeType());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException anfe) 
		{
			InputTypeLaunchHelper.downloadAdobeReader(activity);
		} catch (Throwable exp)
		{
			log.error("Can't load pdf: "+exp.toString());
		}
		return false;
	}
	
	// Builds the install dialog in code: a message and two buttons, one opening the store page and
	// one the direct download, each through an ACTION_VIEW intent. A failed click goes to the
	// crash reporter and the dialog is dismissed either way. It creates and shows views, so it
	// must run on the UI thread.
	public static void downloadAdobeReader(final Activity context)
	{
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.dialog_no_pdfviewer_title);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Margins are raw pixels, not scaled for screen density.
		params.setMargins(2, 2, 2, 2);
		
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		
		TextView missingApp = new TextView(context);
		missingApp.setText(R.string.dialog_no_pdfviewer_message);
				
		content.addView(missingApp);
		
		
		Button downloadStore = new Button(context);
		String appstoreName = "Google Play Store";
		downloadStore.setText(appstoreName);
		downloadStore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PDF_ADOBE_READER_MARKET_URL)));
				} catch(Throwable e)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
				}
				dialog.dismiss();
			}
		});
		content.addView(downloadStore);
		
		Button downloadInternet = new Button(context);
		downloadInternet.setText("Internet");
		downloadInternet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Uri uri = Uri.parse(PDF_ADOBE_READER_WEB_URL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch(Throwable e)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(this, "downloadInternet", e);
				}
				dialog.dismiss();
			}
		});
		content.addView(downloadInternet);
		dialog.addContentView(content, params);
		dialog.show();
	}
	
	public static final String INTENT_SCAN_RESULT = "SCAN_RESULT";
	
	// Uses the app's current FennetroActivity rather than a caller's activity. It returns false
	// without launching when no such activity exists or building the intent fails, and true once
	// the request is handed over.
	public static boolean launchBarcodeScanner(final ActivityResultCallback<ScanIntentResult> resultCallback) {
		try {
			FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
			if (activity == null) {
				return false;
			}

			ScanOptions options = new ScanOptions();
			options.setBeepEnabled(true);
			options.addExtra("SCAN_TYPE", 2);
			Intent intent = options.createScanIntent(activity);
			activity.startActivityForResultWithCallback(intent, new I_ActivityResultCallback() {
				@Override
				public void resultOk(int resultCode, Intent data) {
					// RESULT_OK is passed fixed because only an OK result reaches this method; a
					// cancelled scan goes to resultCancel, which does nothing, so resultCallback
					// is never called then.
					ScanIntentResult scanResult = ScanIntentResult.parseActivityResult(Activity.RESULT_OK, data);
					resultCallback.onActivityResult(scanResult);
				}

				@Override
				public void resultCancel(int resultCode, Intent data) {

				}
			});
			return true;
		} catch (Throwable exp)
		{
			log.error("Failed to Launch Barcode Scanner "+exp.toString());
			exp.printStackTrace();
		}
		return false;
	}
	
	// The recognized text comes back through the activity's onActivityResult under requestCode. If
	// no recognizer is installed, a dialog with a single store button is shown instead; any other
	// failure is only logged.
	public static void launchVoiceRecognition(final Activity activity,int requestCode,String languageModel,String launcherText)
	{
		/* FREE_FORM 	       Use a language model based on free-form speech recognition.
		 * WEB_SEARCH 	Use a language model based on web search terms.*/
		try
		{
			final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, languageModel);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, launcherText);
			try
			{
				activity.startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException exp)
			{				
				final Dialog dialog = new Dialog(activity);
				dialog.setTitle(R.string.dialog_novoicerecognition_title);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(2, 2, 2, 2);
				
				LinearLayout content = new LinearLayout(activity);
				content.setOrientation(LinearLayout.VERTICAL);
				
				TextView missingApp = new TextView(activity);
				missingApp.setText(R.string.dialog_novoicerecognition_message);
				missingApp.setPadding(2, 2, 2, 2);
				
				content.addView(missingApp);
				
				
				Button downloadStore = new Button(activity);
				String appstoreName = "Google Play Store";
				downloadStore.setText(appstoreName);
				downloadStore.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VOICE_RECOGNITION_MARKET_URL)));
						} catch(Throwable e)
						{
							CrashReportSenderFennetro.instance().onExceptionMainThread(this, "downloadMarket", e);
						}
						dialog.dismiss();
					}
				});
				content.addView(downloadStore);
				
				dialog.addContentView(content, params);
				dialog.show();
			}
		} catch (Throwable exp)
		{
			log.error("Failed to Launch Voice Recognition:");
			exp.printStackTrace();
		}
	}
}
