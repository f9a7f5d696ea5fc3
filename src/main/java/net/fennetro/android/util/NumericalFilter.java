/*
 * Restricts what is typed into a numeric field. With decimal input on, it limits fraction digits.
 * Any edit whose result does not parse is rejected, and a result outside minVal to maxVal is
 * rejected or replaced by the bound's text. Finally it keeps only digits, a leading minus and a
 * separator placed no later than the existing one. Commas, dots and the locale's separator all
 * count as separators.
 */
package net.fennetro.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormatSymbols;

import org.zenviVex.util.ReplaceVariable;

public class NumericalFilter implements InputFilter {

	private DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

	private long minVal;
	private long maxVal;
	private boolean decimal;
	private boolean correctDecimalSeperator;
	private int maximumFractionDigits;

	public NumericalFilter(final boolean decimal, final boolean correctDecimalSeperator, final int maximumFractionDigits, final long minVal, final long maxVal) {
		super();
		this.decimal = decimal;
		this.correctDecimalSeperator = correctDecimalSeperator;
		this.maximumFractionDigits = maximumFractionDigits;
		this.minVal = minVal;
		this.maxVal = maxVal;
	}

	public NumericalFilter(final boolean decimal, final boolean correctDecimalSeperator, final long minVal, final long maxVal) {
		this(decimal, correctDecimalSeperator, 2, minVal, maxVal);
	}

	@Override
	public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {

		// Empty input: return empty string
		if (source == null || source.length() == 0) {
			// Deletions arrive with an empty source, so returning empty text keeps the deletion.
			return "";
		}
		final String destString = dest.toString();
		// Limit for where a separator may go; it becomes the position of an existing separator
		// when the scan below finds one.
		int sepIndex = end;

		if (dest.toString().length() > 0) {
			sepIndex = dend;
		}

		if (decimal) {
			// check for max numbers after decimal point. if the number is after
			// sepIndex accept the char
			final char[] chars = destString.toCharArray();
			int i = 0;
			// Starts at 1 to count the incoming character: with a limit of 2, dest 1.23 gives 3,
			// so typing after the separator (dstart 4 > sepIndex 1) is rejected while typing
			// before it is allowed.
			int fDigits = 1;
			boolean seperated = false;
			for (final char chr : chars) {
				if (chr != '.' && chr != ',' && chr != decimalFormatSymbols.getDecimalSeparator()) {
					i++;
					if (seperated) {
						fDigits++;
					}
				}
				else {
					seperated = true;
					sepIndex = i;
				}

			}
			if (fDigits > maximumFractionDigits) {
				if (dstart > sepIndex) {
					return "";
				}
			}
		}

		// check for too big or too small values
		String newVal = destString.substring(0, dstart) + source + destString.substring(dend);

		// A lone minus passes unparsed so a negative number can be started.
		if (decimal && !newVal.equals("-")) {
			try {
				newVal = ReplaceVariable.replaceAll(newVal, ",", ".");
				newVal = ReplaceVariable.replaceAll(newVal, "" + decimalFormatSymbols.getDecimalSeparator(), ".");
				final Double val = Double.parseDouble(newVal);

				// With maxVal 100, appending 5 to 10 gives 105 and is rejected, while replacing
				// the whole field 10 with 150 yields 100.
				if (val > maxVal) {
					// The bound's text replaces the typed characters only when they replace the
					// whole field; otherwise the typed characters are rejected.
					return dstart == 0 && dend == destString.length() ? "" + maxVal : "";
				}
				else if (val < minVal) {
					return "" + minVal;
				}

			}
			catch (final NumberFormatException e) {
				// Text that still fails to parse after separator normalization, such as 1.2.3, is
				// rejected.
				return "";
			}
		}
		if (!decimal && !newVal.equals("-")) {
			try {

				final Long val = Long.parseLong(newVal);

				if (val > maxVal) {
					return dstart == 0 && dend == destString.length() ? "" + maxVal : "";
				}
				else if (val < minVal) {
					return "" + minVal;
				}

			}
			catch (final NumberFormatException e) {
				return "";
			}
		}

		final StringBuilder sb = new StringBuilder(source.length());
		final char[] chars = source.toString().toCharArray();

		int pos = dstart;

		for (final char chr : chars) {

			if (chr >= '0' && chr <= '9') {
				sb.append(chr);
			}
			else if (decimal && (chr == '.' || chr == ',' || chr == decimalFormatSymbols.getDecimalSeparator())) {
				// A separator is kept only after position 0 and not beyond the existing
				// separator's position, and is written as the locale's separator or a dot.
				if (pos <= sepIndex && pos > 0) {

					if (correctDecimalSeperator) {
						sb.append(decimalFormatSymbols.getDecimalSeparator());
					}
					else {
						sb.append('.');
					}
				}
			}
			else if (dstart == 0 && chr == '-') {
				sb.append('-');
			}
			pos++;
		}
		return sb.toString();
	}
}
