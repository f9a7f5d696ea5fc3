package net.fennetro.android.ui.inputview;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import net.fennetro.util.FennetroConstants;

/**
 * Slightly modified version of TimePickerDialog. Minutes are kept
 * at multiples of TIME_PICKER_INTERVAL.
 * 
 * If the user presses button "up" (or "down") the value of minutes
 * is rounded up (or down) to the next multiple of the interval.
 */
public class TimePickerDialogFennetro extends TimePickerDialog {
	
	/**
	 * One or less disables all rounding.
	 */
	private final int TIME_PICKER_INTERVAL;
	private boolean mIgnoreEvent;

	/**
	 * @param minute Must be a value between 0 and 59
	 */
	public TimePickerDialogFennetro(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView, int interval){
		super(context, listener, roundHours(hour, FennetroConstants.roundMinuteToStep(minute, interval), interval), 
				   FennetroConstants.roundMinuteToStep(minute, interval), is24HourView);
		TIME_PICKER_INTERVAL = interval;
	}

	/**
	 * Rounds minutes to a multiple of interval.
	 * 
	 * @param min Must be a value between 0 and 59
	 * @param interval
	 * @return	min rounded down to a multiple of interval, or rounded up
	 * 			to the next multiple if min is one above a multiple
	 * 			(the picker was stepped up).
	 * 			If min = 16 and interval = 15, then 30 is returned.
	 * 			If min = 14 and interval = 15, then 0 is returned.
	 */
	public static int roundMinutes(int min, int interval){
		if (interval<=1 || min % interval == 0){
			return min;
		}
		
		// E.g. interval 15: 16 gives 30, 29 gives 15, 46 gives 60, which the caller carries into
		// the next hour.
		int newMin = min - (min % interval);		
		if (min == (newMin+1)){
			newMin+=interval;
		}

		return newMin;
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// The setCurrentHour and setCurrentMinute calls below fire onTimeChanged again; this flag
		// keeps the corrected value from being rounded a second time.
		if (mIgnoreEvent) {
			return;
		}
		
		super.onTimeChanged(view, hourOfDay, minute);

		// The picker steps minutes one at a time, so a step down from 15 arrives as 14 and is
		// rounded to 0.
		if (TIME_PICKER_INTERVAL>1 && minute%TIME_PICKER_INTERVAL!=0){
			// time picker does not allow to set arbitrary minute values,
			// so the time has to be reset
			int newMinute = roundMinutes(minute,TIME_PICKER_INTERVAL);
			mIgnoreEvent=true;
			// Sixty is not a valid minute, so the hour is advanced as well.
			if (newMinute == 60){
				view.setCurrentHour(view.getCurrentHour()+1);
				newMinute = 0;
			}
			view.setCurrentMinute(newMinute);
			mIgnoreEvent=false;
		}
	}
	
	public static int roundHours(int hour, int min, int interval){
		// Minutes rounded up to 60 carry over into the next hour
		if (interval > 1 && min == 60){
			return hour+1;
		}
		return hour;
	}
}
