/*
 * Wraps a double for template expressions with chainable arithmetic and settings; each of these
 * changes this bean and returns it, ending in a string or attribute value. maxFractionDigits
 * steers rounding on every output path: 0 yields an integral Long attribute, and -1 means no
 * limit. asString produces plain Java number text rounded with Math.round when the options request
 * JavaScript output, and otherwise uses a locale-aware NumberFormat. raw always formats in en_US
 * without grouping.
 */
package net.fennetro.poireplacevariable;

import java.text.NumberFormat;
import java.util.Locale;

import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroConstants;

public class PoiReplaceNumericBean extends PoiReplaceBean {

	private Locale locale = Locale.getDefault();
	private I_FennetroResolver fennetroResolver;
	private double number;
	private int maxFractionDigits; // Use -1 (instead of Integer.MAX_VALUE) for infinite fraction
	private PoiReplaceOptions poiReplaceOptions;

	public PoiReplaceNumericBean(I_FennetroResolver fennetroResolver, double number, int maxFractionDigits, PoiReplaceOptions poiReplaceOptions) {
		this.fennetroResolver = fennetroResolver;
		this.number = number;
		this.maxFractionDigits = maxFractionDigits;
		this.poiReplaceOptions = poiReplaceOptions;
		// Replaces the field's default locale with the one the resolver supplies.
		this.locale = getLocale(fennetroResolver);

	}

	/**
	 * Parsing a string to double
	 */
	public PoiReplaceNumericBean(I_FennetroResolver fennetroResolver, String number, int maxFractionDigits, PoiReplaceOptions poiReplaceOptions) {
		this.fennetroResolver = fennetroResolver;
		// Double.POSITIVE_INFINITY is passed as the fallback for text that does not parse.
		this.number = FennetroConstants.toDouble(number, Double.POSITIVE_INFINITY, maxFractionDigits, false);
		this.maxFractionDigits = maxFractionDigits;
		this.poiReplaceOptions = poiReplaceOptions;
		this.locale = getLocale(fennetroResolver);
	}

	public PoiReplaceStringBean raw() {
		// Gives locale-independent text: 1234.5 with one fraction digit becomes "1234.5", with no
		// thousands separator.
		NumberFormat numberFormat = FennetroConstants.toNumberFormat("en_US", maxFractionDigits);
		numberFormat.setGroupingUsed(false);
		String strTmp = numberFormat.format(this.number);
		return new PoiReplaceStringBean(strTmp,
				fennetroResolver,
				poiReplaceOptions);
	}

	public PoiReplaceNumericBean msToKmh() {
		// 1 m/sec = 3.6 km/h
		this.number = this.number * 3.6;
		return this;
	}

	public PoiReplaceNumericBean mult(double value) {
		this.number = this.number * value;
		return this;
	}

	public PoiReplaceNumericBean div(double value) {
		// Division by zero follows IEEE double rules and gives Infinity or NaN instead of
		// throwing.
		this.number = this.number / value;
		return this;
	}

	public PoiReplaceNumericBean add(double value) {
		this.number = this.number + value;
		return this;
	}

	public PoiReplaceNumericBean get(String parameter) {
		// A numeric parameter such as "2" sets the fraction digits; any other text is tried as a
		// locale, and an unrecognised one leaves the current locale.
		if (FennetroConstants.isStringNumeric(parameter)) {
			this.maxFractionDigits = FennetroConstants.toInteger(parameter);
		} else { // Locale language eg. de_CH
			Locale tempLocale = FennetroConstants.toLocale(parameter, null);
			if (tempLocale != null) {
				this.locale = tempLocale; // Preset language
			}
		}
		return this;
	}

	public PoiReplaceNumericBean toDecimal(int maxFractionDigits) {
		if (maxFractionDigits >= 0) { // Negative values keep the current setting
			this.maxFractionDigits = maxFractionDigits;
		}
		return this;
	}

	@Override
	public PoiReplaceNumericBean toDecimal() {
		// Do not change the maxFractionDigits
		return this;
	}

	public PoiReplaceNumericBean toIntegral() {
		this.maxFractionDigits = 0;
		return this;
	}

	public PoiReplaceBooleanBean toBool() {
		// Values within 0.000001 of zero count as false: 0.0000005 is false and 0.01 is true.
		boolean bValue = (this.number > 0.000001) || (this.number < -0.000001);
		return new PoiReplaceBooleanBean(bValue, fennetroResolver, poiReplaceOptions, null);
	}

	@Override
	public String asString() {
		if (this.poiReplaceOptions != null && this.poiReplaceOptions.isConvertToJavascript()) {
			if (maxFractionDigits >= 0) {
				// With 2 digits, 3.14159 becomes round(314.159) = 314, then 314 / 100 = 3.14.
				double round = Math.pow(10, (double) maxFractionDigits);
				double result = Math.round(this.number * round) / round;
				return "" + result;
			} else {
				return "" + this.number; // .77788000 -> .77788
			}
		} else {
			NumberFormat numberFormat = FennetroConstants.toNumberFormat(locale, maxFractionDigits);
			String result = numberFormat.format(this.number);
			if (this.poiReplaceOptions != null && this.poiReplaceOptions.isNumericSortingCheck()) {
				// Pads on the left with '0' to width 10, so "42" becomes "0000000042" and text
				// comparison can order numbers of different lengths.
				result = FennetroConstants.leftPad(result, 10, '0');
			}
			return result;
		}
	}

	@Override
	public GpsDataAttribValue toAttribValue() {
		// Zero digits store Math.round's Long, so 2.5 becomes 3; otherwise the Double is stored
		// unrounded.
		if (maxFractionDigits == 0) { // Integral
			Long value = Long.valueOf(Math.round(this.number));
			return new GpsDataTrivialValue(value);
		} else {
			Double value = Double.valueOf(this.number);
			return new GpsDataTrivialValue(value);
		}
	}
}
