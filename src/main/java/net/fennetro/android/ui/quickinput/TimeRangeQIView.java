/*
 * Compound view for entering a start and an end moment through four buttons: start date, start
 * time, end date and end time. Each button opens a platform picker dialog whose callback writes
 * into one of two shared Time objects, sets a flag for that field and relabels the button. The
 * start date and start time both edit the same Time, and the end fields likewise share one. Once
 * all four flags are set, the registered listener fires on every further accepted change. reset
 * rebuilds the layout and clears the flags while keeping the title and description text.
 */
package net.fennetro.android.ui.quickinput;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeRangeQIView extends LinearLayout {
	
	private final Logger log = LoggerFactory.getLogger("TimeRangeQIView");
	
	private RelativeLayout layout;

	private TextView titleView;
	private TextView descriptionView;

	private Button dateFromBtn;
	private Button dateToBtn;
	private Button timeFromBtn;
	private Button timeToBtn;

	/**
	 * The getters return both Time objects directly, so callers hold the live instances that the
	 * pickers keep editing.
	 */
	private Time dtFrom = new Time();
	private Time dtTo  = new Time();
	
	/**
	 * MutableBoolean lets the shared picker code set whichever flag it is handed.
	 */
	private MutableBoolean hasDateFrom = new MutableBoolean(false);
	private MutableBoolean hasDateTo = new MutableBoolean(false);
	private MutableBoolean hasTimeFrom = new MutableBoolean(false);
	private MutableBoolean hasTimeTo = new MutableBoolean(false);


	private View.OnClickListener dateChosenListener;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public TimeRangeQIView(Context context) {
		super(context);
		reset();
	}

	/**
	 * Creates the layout anew.
	 */
	@SuppressWarnings("deprecation")
	public void reset() {
		// Both ends start at the current moment with seconds cleared. This is also what the
		// pickers open on and what the getters return before any choice is made.
		dtFrom.setToNow();
		dtTo.setToNow();
		dtFrom.second = 0;
		dtTo.second = 0;
		
		hasDateFrom.setValue(false);
		hasDateTo.setValue(false);
		hasTimeFrom.setValue(false);
		hasTimeTo.setValue(false);

		String title = "";
		String description = "";
		// retrieve values
		if (titleView != null)
	        title = titleView.getText().toString();

		if (descriptionView != null)
	        description = descriptionView.getText().toString();
		
		// remove existing view
		if (layout != null)
			this.removeView(layout);
		
		// Perform inflation from code
		LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent and added at the end of this method, so every
		// reset gives fresh buttons carrying the layout's own labels.
		layout = (RelativeLayout) factory.inflate(R.layout.qi_timerange, null);

		// Initialize
		titleView = (TextView) layout.findViewById(R.id.qi_timerange_title);
		descriptionView = (TextView) layout.findViewById(R.id.qi_timerange_description);
		dateFromBtn = (Button) layout.findViewById(R.id.qi_timerange_date_from);
		dateToBtn = (Button) layout.findViewById(R.id.qi_timerange_date_to);
		timeFromBtn = (Button) layout.findViewById(R.id.qi_timerange_time_from);
		timeToBtn = (Button) layout.findViewById(R.id.qi_timerange_time_to);

		// Update fields
		setTitle(title);
		setDescription(description);

		// Set listeners
		dateFromBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure while opening the picker is reported through the crash sender
				// instead of being thrown out of the click handler.
				try {
					showDatePicker(dtFrom, dateFromBtn, hasDateFrom);
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(TimeRangeQIView.this, "dateFromBtn", t);
				}
			}
		});
		dateToBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showDatePicker(dtTo, dateToBtn, hasDateTo);
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(TimeRangeQIView.this, "dateToBtn", t);
				}
			}
		});
		timeFromBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showTimePicker(dtFrom, timeFromBtn, hasTimeFrom);
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(TimeRangeQIView.this, "timeFromBtn", t);
				}
			}
		});
		timeToBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showTimePicker(dtTo, timeToBtn, hasTimeTo);
				} catch (Throwable t) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(TimeRangeQIView.this, "timeToBtn", t);
				}
			}
		});

		// Put in view
		this.addView(layout);
		
	}

	private void showDatePicker(final Time dt, final Button btn, final MutableBoolean hasFlag) {
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Picking a date equal to the one already set changes nothing and does not fire
				// the listener again. The first pick always counts because the flag is still
				// false.
				if ( hasFlag.getValue() && dt.year == year && dt.month == monthOfYear && dt.monthDay == dayOfMonth ) return;
				// DatePickerDialog months are 0-based like Time.month, so the value is copied
				// without shifting.
				dt.year = year;
				dt.month = monthOfYear;
				dt.monthDay = dayOfMonth;
				hasFlag.setValue( true );
				btn.setText(formatDate(dt));
				checkCallListener();
			}
		};
		// The dialog opens on the stored date, which is today until a date is picked.
		DatePickerDialog datePicker = new DatePickerDialog(getContext(), dateSetListener, dt.year, dt.month, dt.monthDay);
		datePicker.show();
	}

	private void showTimePicker(final Time dt, final Button btn, final MutableBoolean hasFlag) {
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (hasFlag.getValue() && dt.hour == hourOfDay && dt.minute == minute) return;
				dt.hour = hourOfDay;
				dt.minute = minute;
				hasFlag.setValue( true );
				btn.setText(formatTime(dt));
				checkCallListener();
			}
		};
		// true selects the 24-hour picker, which matches the %H format used for the button label.
		TimePickerDialog timePicker = new TimePickerDialog(getContext(), timeSetListener, dt.hour, dt.minute, true);
		timePicker.show();
	}

	@SuppressWarnings("deprecation")
	private String formatDate(Time date) {
		// strftime-style pattern giving day.month.year with padded day and month; the stored
		// 0-based month is printed 1-based.
		return date.format("%d.%m.%Y");
	}

	@SuppressWarnings("deprecation")
	private String formatTime(Time time) {
		// Zero-padded 24-hour clock, so hour 9 and minute 5 show as 09:05.
		return time.format("%H:%M");
	}
	
	private void checkCallListener() {
		if ( dateChosenListener != null ) {
			// All four parts must be chosen first. After that, each accepted pick of any part
			// notifies the listener again, passing this view.
			if ( hasDateFrom.getValue() && hasDateTo.getValue()  && hasTimeFrom.getValue()  && hasTimeTo.getValue() ) {
				dateChosenListener.onClick(this);
			}
		} 
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
	}

	public void setOnDateChosenListener(View.OnClickListener listener) {
		this.dateChosenListener = listener;
	}

	public Time getStartTime() {
		return dtFrom;
	}

	public Time getEndTime() {
		return dtTo;
	}

}
