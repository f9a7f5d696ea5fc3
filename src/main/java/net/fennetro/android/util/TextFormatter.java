/*
 * Builds the multi-line text shown in a buddy's position bubble. A localized template is filled
 * with the timestamp, coordinates, course, speed, satellites and quality, and NMEA coordinates.
 * Lines follow for analog inputs 1 and 2, digital inputs 1 to 5 and outputs 1 to 4. Labels, units
 * and analog conversion come from the buddy's I/O configuration.
 */
package net.fennetro.android.util;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.fennetro.android.R;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

public class TextFormatter {

	public static final String formatForBubbleDisplay(Context context, GpsData gpsData, Buddy buddy) {
		String info = context.getResources().getString(R.string.lang_position_description_buddy);
		Calendar calendar = new GregorianCalendar();
		// The timestamp is read into a calendar in the default time zone before being formatted as
		// an ISO date and time.
		calendar.setTimeInMillis(gpsData.getTimestampMillis());
		// The argument order must match the placeholders in the lang_position_description_buddy
		// resource string.
		info = String.format(info,
				IsoDateParser.getIsoDateStr(calendar) + " " + IsoDateParser.getIsoTimeStr(calendar, false),
				gpsData.getLatitudeDecimal(7),  gpsData.getLongitudeDecimal(7),
				gpsData.getCourseInt(), gpsData.getSpeedKmhInt(), gpsData.getNumSatellitesNotNull() + " " + gpsData.getQualityReadable(true, true, true, null),
				gpsData.getLatitudeNmeaNice(), gpsData.getLongitudeNmeaNice());
		StringBuilder infoBuilder = new StringBuilder();
		infoBuilder.append(info);


		String infoAnalog1 = gpsData.getInfo("inAnalog1", (String)null);
		String infoAnalog2 = gpsData.getInfo("inAnalog2", (String)null);
		// For each raw analog value present, the unit defaults to "V" and the label to "". The
		// value is converted by getIoAnalogResult, with 0.0 as fallback. Without a label the line
		// reads "Analog1: <result> V".
		for(int i : new int [] {1,2}) {
			if( gpsData.getInfo("inAnalog" + i, (String)null) != null ) {
				String unit = buddy.getBuddyTO().getIoAnalogValue("inAnalog" + i + ".unit", "V");
				String label = buddy.getBuddyTO().getIoAnalogValue("inAnalog" + i + ".label", "");
				double value = FennetroConstants.toDouble(i == 1 ? infoAnalog1 : infoAnalog2);
				double analogResult = buddy.getBuddyTO().getIoAnalogResult(i, value, 0.0);
				if( label.length() == 0 ) {
					infoBuilder.append("\nAnalog" + i).append(": ").append(analogResult).append(" ").append(unit);
				}
				else {
					infoBuilder.append("\n").append(label).append(": ").append(analogResult).append(" ").append(unit);
				}
			}
		}

		// Avoid status display for IN1/IN2 because here we have listed it in analog already
		for(int i : new int [] {1,2,3,4,5}) {
			// Inputs 1 and 2 are skipped whenever the matching analog value exists, because that
			// value is already listed above.
			if( i==1 && infoAnalog1 != null || i==2 && infoAnalog2 != null )
				continue;

			String infoInput = gpsData.getInfo("in" + i, (String)null);
			if( infoInput != null ) {
				// The label key depends on state: "in3.labelOn" or "in3.labelOff". An input that
				// is off and has no off label is left out. Shown values become the localized yes
				// or no.
				boolean isYes = FennetroConstants.toBooleanRelaxed(infoInput, false);

				String state = isYes ? "On" : "Off";
				String label = buddy.getBuddyTO().getIoAliasName("in" + i + ".label" + state, "");
				if( label.length() != 0 || isYes ) {
					if( isYes ) {
						infoInput = context.getResources().getString(R.string.lang_yes);
					}
					else {
						infoInput = context.getResources().getString(R.string.lang_no);
					}
					if( label.length() == 0 )
						infoBuilder.append("\nIN").append(i).append(": ").append(infoInput);
					else
						infoBuilder.append("\n").append(label).append(": ").append(infoInput);
				}
			}
		}
		// Outputs follow the same show rule but print the raw value; a labelled line ends with
		// "(OUTn)".
		for(int i : new int [] {1,2,3,4}) {
			String infoOutput = gpsData.getInfo("out" + i, (String)null);
			if( infoOutput != null ) {
				boolean isYes = FennetroConstants.toBooleanRelaxed(infoOutput, false);

				String state = isYes ? "On" : "Off";
				String label = buddy.getBuddyTO().getIoAliasName("out" + i + ".label" + state, "");
				if( label.length() != 0 || isYes ) {
					if( label.length() == 0 )
						infoBuilder.append("\nOUT" + i + ": " + infoOutput);
					else
						infoBuilder.append("\n" + label + ": " + infoOutput + " (OUT" + i + ")");
				}
			}
		}
		return infoBuilder.toString();
	}
}
