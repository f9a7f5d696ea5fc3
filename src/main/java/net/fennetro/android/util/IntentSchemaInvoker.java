/*
 * Turns "intent" scheme uris into an Android Intent and starts it from the app's FennetroActivity.
 * The URL-decoded host becomes the action and the first path segment the mime type. Each decoded
 * attribute becomes an extra, except the reserved keys "_flags" and "_dataUri", which set flags
 * and data. Any failure, including a missing activity or bad encoding, is rethrown as a
 * FennetroRtException with USER_ILLEGALARGUMENT.
 */
package net.fennetro.android.util;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Map.Entry;

import net.fennetro.android.FennetroApplication;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.schema.SchemeParser;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

@SuppressWarnings({"boxing","unused"})
public class IntentSchemaInvoker implements I_SchemaInvoker
{

	@Override
	public boolean supportsScheme(String scheme)
	{
		// Only the exact lowercase "intent" matches.
		return scheme.equals("intent");
	}

	@Override
	public void requestSchema(SchemeParser parser, I_ResponseDispatcher dispatcher)
	{
	}

	@Override
	public boolean isFireOnce(SchemeParser parser)
	{
		return true;
	}

	
	@Override
	public void invokeSchema(SchemeParser parser) throws FennetroRtException
	{
		try
		{
			//host is the intent action, first path segment the type
			String invokingPackageName = URLDecoder.decode(parser.getHost(), "UTF-8");
			String invokingPackageType = URLDecoder.decode(parser.getPathFirst(), "UTF-8");

			Intent albumIntent = new Intent(invokingPackageName);
			albumIntent.setType(invokingPackageType);
			for(Entry<String,String> attribute : parser.getAttributes().entrySet())
			{				
				String key = URLDecoder.decode(attribute.getKey(), "UTF-8");
				String value = URLDecoder.decode(attribute.getValue(), "UTF-8");
				Spanned spannedText = null;
				Uri streamFile = null;
				// EXTRA_TEXT values containing both "<" and ">" are passed as HTML-rendered
				// Spanned text, and EXTRA_STREAM values as a Uri rather than a String.
				if(key.equals(Intent.EXTRA_TEXT) && value.contains("<") && value.contains(">")) {spannedText = Html.fromHtml(value);}
				if(key.equals(Intent.EXTRA_STREAM)) {streamFile =  Uri.parse(value);}
				if(key.equals("_flags"))
				{
					//flags are given by their Intent constant names, separated by '|'
					int flags = 0;
					// Each token is resolved by reflection on Intent's declared fields; tokens
					// without the "FLAG_" prefix or without a matching int constant are skipped
					// silently. Example: "FLAG_ACTIVITY_NEW_TASK|FLAG_ACTIVITY_CLEAR_TOP" adds
					// both constants ORed together.
					for(String singleFlag : value.split("\\|"))
					{
						if(singleFlag.startsWith("FLAG_"))
						{
							try
							{
								Field field;
								field = Intent.class.getDeclaredField(singleFlag);
								flags |= field.getInt(null);
							} catch(Throwable e){}
						}
					}
					
					albumIntent.addFlags(flags);
				}else if(key.equals("_dataUri"))
				{
					Uri dataUri = Uri.parse(value);
					//file uris must not be exposed beyond the app, use the file provider instead
					if(dataUri.getScheme().equals("file"))
					{
						// The authority is the package name plus ".provider", which has to match a
						// FileProvider declared by the app.
						dataUri = FileProvider.getUriForFile(FennetroApplication.instance(), FennetroApplication.instance().getPackageName() + ".provider", new File(dataUri.getPath()));
					}
					albumIntent.setData(dataUri);
				}else if(spannedText != null)
					albumIntent.putExtra(key, spannedText);
				else if(streamFile != null)
					albumIntent.putExtra(key, streamFile);
				else if (FennetroConstants.isStringNumeric(value))
					albumIntent.putExtra(key, FennetroConstants.toInteger(value));
				else
					albumIntent.putExtra(key, value);
			}
			FennetroApplication.instance().getFennetroActivity().startActivity(albumIntent);
		} catch (Throwable e){
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Unable to call intent", e);
		}
		
	}
}
