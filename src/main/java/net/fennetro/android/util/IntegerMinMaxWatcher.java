/*
 * Keeps a numeric text field between min and max by correcting it after every change, with a toast
 * carrying a warning message built once in the constructor. A value above max is replaced by max.
 * A value below min is replaced by min unless isPrefixOfValid shows that further digits could
 * still bring it into range.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import net.fennetro.android.R;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerMinMaxWatcher implements TextWatcher
{
	private final Logger log = LoggerFactory.getLogger(getClass().getName());

	private final long min;
	private final long max;
	private final String warnMessage;
	private final Context context;

	public IntegerMinMaxWatcher(Context context, long min, long max)
	{
		this.min = min;
		this.max = max;
		this.context = context;
		warnMessage = context.getString(R.string.lang_minmax_error, min, max);
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		try
		{
			String val = s.toString();
			if("-".equals(val))
			{
				//check or else field can not be set to "-1" after "-" 
				if(min < 0)
					return;
				s.clear();
				Toast warnToast = Toast.makeText(context, warnMessage, Toast.LENGTH_SHORT);
				warnToast.show();
			}
			long value = FennetroConstants.toLong(val, min);
			if(value > max)
			{
				// Changing the Editable here runs afterTextChanged again; the new text is within
				// range, so that second pass changes nothing.
				s.clear();
				s.append(""+max);
				Toast warnToast = Toast.makeText(context, warnMessage, Toast.LENGTH_SHORT);
				warnToast.show();
			}else if(value < min && !isPrefixOfValid(value))
			{
				s.clear();
				s.append(""+min);
				Toast warnToast = Toast.makeText(context, warnMessage, Toast.LENGTH_SHORT);
				warnToast.show();
			}
		} catch (Throwable e) {
			log.error("Failed to check Long Value: '"+s.toString()+"' "+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether appending digits can reach [min, max] by widening the range each extra digit
	 * could give. With min 100 and max 500, value 3 gives 3..3, then 30..39, then 300..399, which
	 * reaches min, so true. Value 6 gives 60..69, then 600 exceeds max, so false. Zero and
	 * negatives always give false, and the division checks stop before the multiplication
	 * overflows.
	 */
	private boolean isPrefixOfValid(long value)
	{
		if(value <= 0)
			return false;
		long low = value;
		long high = value;
		while(low <= max)
		{
			if(high >= min)
				return true;
			if(low > Long.MAX_VALUE / 10)
				break;
			low = low * 10;
			high = high > (Long.MAX_VALUE - 9) / 10 ? Long.MAX_VALUE : high * 10 + 9;
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
