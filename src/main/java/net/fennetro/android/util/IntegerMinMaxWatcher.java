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
				s.clear();
				s.append(""+max);
				Toast warnToast = Toast.makeText(context, warnMessage, Toast.LENGTH_SHORT);
				warnToast.show();
			}else if(value < min)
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

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
