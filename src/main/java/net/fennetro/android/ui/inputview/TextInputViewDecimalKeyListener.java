/*
 * Lets a decimal field accept the current locale's decimal separator, which DigitsKeyListener does
 * not know. Both the input and the existing text are filtered with that separator changed to '.',
 * and the result is changed back.
 */
package net.fennetro.android.ui.inputview;

import android.icu.text.DecimalFormatSymbols;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.DigitsKeyListener;

import java.util.Locale;

public class TextInputViewDecimalKeyListener extends DigitsKeyListener {

    private char decimalSymbol;

    public TextInputViewDecimalKeyListener(boolean sign) {
        super(sign, true);
        // Read only once, here, so a later change of locale is not picked up.
        decimalSymbol = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (decimalSymbol == '.') {
            return super.filter(source, start, end, dest, dstart, dend);
        } else {
            // DigitsKeyListener only accepts '.', so filter with the locale separator swapped out
            SpannedString tempSpannedString = new SpannedString(dest.toString().replace(decimalSymbol, '.'));
            CharSequence temp = super.filter(source.toString().replace(decimalSymbol, '.'), start, end, tempSpannedString, dstart, dend);
            // Null means the source is accepted as typed. With ',' as the separator, a typed '.'
            // is still returned as ','.
            if (temp == null) {
                return source.toString().replace('.', decimalSymbol);
            } else {
                return temp.toString().replace('.', decimalSymbol);
            }
        }
    }
}
