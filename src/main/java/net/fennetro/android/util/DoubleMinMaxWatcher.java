package net.fennetro.android.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import net.fennetro.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a decimal text field within [min, max]. After each edit it clears the text or replaces it
 * with a bound, and shows a toast when it does. Text below min is kept while more digits can still
 * bring it within the range.
 */
public class DoubleMinMaxWatcher implements TextWatcher{
	private final double min;
	private final double max;
	private final Context context;
	private final String warnMessage;
	private final Logger log = LoggerFactory.getLogger(getClass().getName());
	
	public DoubleMinMaxWatcher(Context context, double min, double max){
		this.min = min;
		this.max = max;
		this.context = context;
		warnMessage = context.getString(R.string.lang_minmax_error_decimal, min, max);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//Ignore
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//Ignore
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Text that does not parse, such as "1-", falls into the catch below and is left
		// unchanged.
		try{
			String value = s.toString();
			
			//Ignore single Signs
			if("-".equals(value)){
				// With min below zero a lone minus can start a valid value. With min at zero or
				// above it never can, so it is cleared.
				if(!(min >= 0)){
					//Wait until full Value
					return;
				}
				//Remove negative Sign and Reset if Min Value is 0
				s.clear();
				Toast.makeText(context, warnMessage, Toast.LENGTH_SHORT).show();
				return;
			} else if (".".equals(value) || ",".equals(value) || "".equals(value)) {
				//Wait until full Value
				return;
			}
			
			// A comma is accepted as the decimal separator, e.g. "2,5" parses as 2.5.
			double currentValue = Double.parseDouble(value.replace(",", "."));
			if(currentValue > max){
				//Fix Length
				s.clear();
				// Editing s fires afterTextChanged again. The bound written here, e.g. "10.0", is
				// in range, so the second pass changes nothing.
				s.append(max+"");
				
				Toast.makeText(context, warnMessage, Toast.LENGTH_SHORT).show();
			} else if(currentValue < min && !isPrefixOfValid(value, currentValue)){
				//Fix Length
				s.clear();
				s.append(min+"");
				
				Toast.makeText(context, warnMessage, Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable t){
			log.error("Failed to check Double Value: "+s.toString());
			t.printStackTrace();
		}
	}

	/**
	 * True when more digits can still make the text a value within [min, max], e.g. "1" for min 5
	 * (as "12") or "0." for min 0.5 (as "0.7").
	 */
	private boolean isPrefixOfValid(String value, double currentValue){
		if(value.startsWith("-")){
			return false;
		}
		// Digits after the separator add less than one unit of the last digit. Each digit before
		// it multiplies the reachable range by ten.
		int sep = Math.max(value.indexOf('.'), value.indexOf(','));
		double low = currentValue;
		double high = currentValue + (sep < 0 ? 1 : Math.pow(10, sep + 1 - value.length()));
		while(low <= max){
			if(high > min){
				return true;
			}
			if(sep >= 0 || low == 0){
				return false;
			}
			low = low * 10;
			high = high * 10;
		}
		return false;
	}

}
