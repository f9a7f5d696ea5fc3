/*
 * Supplies holiday data to HolidayManagerFennetro from the app's assets. A lazily created
 * singleton, guarded by a class lock, reads holidays/holiday_<language>.xml and a shared
 * translations file and parses them into property collections. Read and parse failures are logged
 * and yield null instead of exceptions.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

import net.fennetro.util.HolidayManagerFennetro;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.FennetroConstants;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolidayManagerAndroid extends HolidayManagerFennetro {
	private Context context;
	private static Logger log = LoggerFactory.getLogger(HolidayManagerAndroid.class.getSimpleName());

	private static HolidayManagerAndroid theHolidayManagerAndroid = null;
	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static HolidayManagerAndroid instance(Context context) {
		synchronized(HolidayManagerAndroid.class) {
			if(theHolidayManagerAndroid==null)
				theHolidayManagerAndroid = new HolidayManagerAndroid(context);

			return theHolidayManagerAndroid;
		}
	}

	private HolidayManagerAndroid(Context context) {
		super();
		if(context==null)
			throw new IllegalArgumentException("HolidayManagerAndroid: Missing context argument");
		this.context = context;
	}

	@Override
	protected PropertyCollections getHolidays(String language) {
		// The result of stripState, given de_DE as its second argument, picks the asset; a result
		// of de_DE reads holidays/holiday_de_DE.xml.
		language = FennetroConstants.stripState(language, "de_DE");
		final String holidayFileName = "holidays/holiday_" + language + ".xml";

		try {
			byte[] holidayXml = readFileFromAssest(holidayFileName);
			// A missing asset shows up as null from readFileFromAssest, so it lands here with a
			// warning instead of in the catch.
			if(holidayXml != null && holidayXml.length != 0){
				return PropertyCollections.parseXml(holidayXml);
			} else {
				log.warn("Holiday file for language=" + language + " not found " + holidayFileName);
				return null;
			}
		} catch(Throwable e) {
			log.error("Holiday file for language=" + language + " not found " + holidayFileName + ": " + e.toString());
		}

		return null;
	}

	/** Get the list of existing translations for holidays description.
	 *
	 *  @return loaded description translations as PropertyCollection
	 */
	@Override
	protected PropertyCollection getHolidayDescriptionsTranslations() {
		// A failed read yields null, which goes straight to parseXml.
		return PropertyCollection.parseXml(readFileFromAssest("holidays/holidayDescriptionsTranslations.xml"));
	}

	private byte[] readFileFromAssest(String fileName) {
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(fileName, AssetManager.ACCESS_BUFFER);
			return IOUtils.toByteArray(is);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
}
