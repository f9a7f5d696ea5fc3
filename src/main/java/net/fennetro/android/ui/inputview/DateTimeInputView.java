/*
 * Shows a date, time or date-time attribute as text, with buttons that open picker dialogs, and
 * writes the picked value back as an ISO string. setValueToUi parses the value into the shared
 * calendar and writes the normalised value to the value holder. It also rebuilds both dialogs, so
 * it must run before either button can be clicked. The dialog listeners change only the calendar
 * and the label. getValueFromUi then derives the value from the calendar, unless the label is
 * empty. The configured type picks the parser, the display format, the stored ISO form and which
 * buttons are shown.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.android.R;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.JsEventType;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

public class DateTimeInputView extends InputViewBase {
    /**
     * Marker value: when the value or the configured default equals it, the field stays blank and
     * the model holds a null value.
     */
    private static final String DEFAULT_DATE_EMPTY = "void";
    private final PoiShard poiShard;
    private final TextView title;
    private final TextView textView;
    private final ImageButton dateButton;
    private final ImageButton timeButton;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Zone in which date-time strings are parsed before the calendar is switched to the display
     * zone.
     */
    private final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Single source of the picked instant. It is replaced on every setValueToUi and changed in
     * place by the picker listeners and fromBundle.
     */
    private Calendar calendar;
    private final LinearLayout linearLayout;
    private final LinearLayout innerLayout;
    /**
     * Layout flags kept so that setEditable can reapply the layout; single-line layout is only
     * used while the field is mutable.
     */
    private boolean isMultiline = true;
    private boolean isMutable = true;

    private static final String BUNDLE_ISODATE = "isodate";

    protected DateTimeInputView(final PoiShard poiShard, JsWrapperAndroid jsWrapperAndroid, Activity activity, ValueHolder valueHolder, InputViewBase parentDOM, boolean linkToParent) {
        super(poiShard, valueHolder, parentDOM, linkToParent, jsWrapperAndroid);
        this.poiShard = poiShard;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_datetime, null);
        this.title = (TextView) this.linearLayout.findViewById(R.id.poirow_title);
        renderTitle(this.linearLayout, title);
        this.textView = (TextView) this.linearLayout.findViewById(R.id.poirow_value);
        this.innerLayout = (LinearLayout) this.linearLayout.findViewById(R.id.poirow_datetime_inner_layout);

        this.timeButton = (ImageButton) this.linearLayout.findViewById(R.id.poirow_time_button);
        this.dateButton = (ImageButton) this.linearLayout.findViewById(R.id.poirow_date_button);

        this.timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show();
            }
        });

        this.dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        // Only the buttons that match the configured type stay visible; date-time keeps both.
        if ( poiAttribConfig.isDate()) {
            timeButton.setVisibility(View.GONE);
        }
        else if ( poiAttribConfig.isTime()) {
            dateButton.setVisibility(View.GONE);
        }
        else if ( poiAttribConfig.isDateTime()) {
            // Nothing to do here
        }

        // Must run before the listeners can fire, because it creates the dialogs that they show.
        setValueToUi(valueHolder.getValueOrDefault());
        this.addView(this.linearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setDefaultConfig();

        // Read after setValueToUi, which has already written the parsed and minute-adjusted value
        // into the holder, so the sync baseline is that normalised value.
        serverSyncValue = valueHolder.getValue();
    }

    @Override
    public boolean canConvertView() {
        return true;
    }

    @Override
    public boolean hasMandatoryValue(MandatoryDetails md) {
        // Optional fields always pass. Otherwise a value counts only if the label is not blank,
        // because getValueFromUi returns a null value for an empty label.
        if ( !poiAttribConfig.isMandatory() ) return true;
        GpsDataAttribValue value = getValueFromUi();
        return value!= null && !value.isNull();
    }

    @Override
    public void setAutoFocusable(boolean autoFocusable) {
        // TODO Not yet implemented
    }

    @Override
    public void setRecordable(boolean recordable) {
        // TODO Not yet implemented
    }

    @Override
    public void setScannable(boolean scannable) {
        // TODO Not yet implemented
    }

    @Override
    public void setHorizontalFilling(boolean horizontalFilling) {
        LinearLayout.LayoutParams lp;
        if (horizontalFilling) {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.linearLayout.setLayoutParams(lp);
    }

    @Override
    public void setMultiLine(boolean multiLine) {
        // Read-only single-line puts the label and value side by side with the buttons stacked.
        // Every other case stacks the rows and puts the buttons side by side.
        if ( !multiLine && isMutable) {
            this.linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            this.innerLayout.setOrientation(LinearLayout.VERTICAL);
        }
        else {
            this.linearLayout.setOrientation(LinearLayout.VERTICAL);
            this.innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        isMultiline = multiLine;
    }

    @Override
    public void setMandatory(boolean mandatory) {
        // TODO Not yet implemented
    }

    @Override
    public void setEditable(boolean editable) {
        // Stored first, because the setMultiLine call at the end reads it to choose the
        // orientation.
        isMutable = editable;
        int visibility = editable? View.VISIBLE : View.GONE;
        if ( poiAttribConfig.isDate() || poiAttribConfig.isDateTime() ) {
            this.dateButton.setVisibility(visibility);
        }
        if ( poiAttribConfig.isTime() || poiAttribConfig.isDateTime() ) {
            this.timeButton.setVisibility(visibility);
        }
        setMultiLine(isMultiline); // recalculate
    }

    @Override
    public TimeZone getTimeZone() {
        // Pure dates are shown and stored in UTC, so the day does not move with the device zone.
        if("date".equals(getPoiAttribConfig().getType())) {
            return TimeZone.getTimeZone("UTC");
        }
        return super.getTimeZone();
    }

    @Override
    public String getLabel() {
        return title.getText().toString();
    }

    @Override
    public void setLabel(String label) {
        this.title.setText(label);
    }

    // timezone should already be set during evaluation of value, calendar is UTC otherwise
    private void setValueTextLabel() {
        Locale loc = Locale.getDefault();
        final TimeZone timezone = getTimeZone();
        if("date".equals(getPoiAttribConfig().getType())) {
            final DateFormat dateFormat = SimpleDateFormat.getDateInstance(getPoiAttribConfig().getDateFormat(), loc);
            dateFormat.setTimeZone(timezone);
            String dateDisplayName = dateFormat.format(calendar.getTime());

            String holidayName = getHolidayName();
            if (holidayName.length() > 0) {
                dateDisplayName += " " + holidayName;
            }

            this.textView.setText(dateDisplayName);
        }
        else if( "time".equals(getPoiAttribConfig().getType())) {
            final DateFormat dateFormat = SimpleDateFormat.getTimeInstance(getPoiAttribConfig().getTimeFormat(), loc);
            dateFormat.setTimeZone(timezone);
            String timeDisplayValue = dateFormat.format(calendar.getTime());
            this.textView.setText(timeDisplayValue);
        }
        else {
            final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(getPoiAttribConfig().getDateFormat(), getPoiAttribConfig().getTimeFormat(), loc);
            dateFormat.setTimeZone(timezone);
            String date = dateFormat.format(calendar.getTime());
            // The short zone name follows daylight saving: a nonzero DST_OFFSET, for example
            // 3600000 ms in summer, selects the daylight name.
            String timezoneDisplayName = timezone.getDisplayName(calendar.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT);
            date = date + " " + timezoneDisplayName;

            String holidayName = getHolidayName();
            if (holidayName.length() > 0) {
                date += " " + holidayName;
            }

            this.textView.setText(date);
        }
    }

    /**
     * Converts the calendar to the stored form: an ISO date for date, ISO hours and minutes
     * without seconds for time, and a UTC timestamp for date-time.
     */
    private GpsDataTrivialValue getValueFromCalendar() {
        // timezone should already be set during evaluation of value, calendar is UTC otherwise
        if ( "date".equals(getPoiAttribConfig().getType() )) {
            return new GpsDataTrivialValue( IsoDateParser.getIsoDateStr(calendar) );
        } else if ( "time".equals(getPoiAttribConfig().getType() )) {
            return new GpsDataTrivialValue( IsoDateParser.getIsoTimeStrNoSec(calendar) );
        } else {
            return new GpsDataTrivialValue( IsoDateParser.getUTCTimestamp(calendar) ) ;
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle outState = super.toBundle();
        // Saves the full instant. fromBundle copies back year, month, day, hour and minute only.
        outState.putString(BUNDLE_ISODATE, IsoDateParser.getIsoDate(calendar.getTime()));
        return outState;
    }

    public String getHolidayName() {
        // Looks up the holiday by the calendar's ISO date through the application's service.
        String isoDate = IsoDateParser.getIsoDateStr(this.calendar);

        return this.poiShard.getApp().service(false).getHolidayName(isoDate, null);
    }

    @Override
    public GpsDataAttribValue getValueFromUi() {
        String str = this.textView.getText().toString();
        // An empty label means no value was ever shown, which happens with the empty marker, so a
        // null value is returned instead of reading the calendar.
        if ( str == null || str.length()==0) {
            return new GpsDataTrivialValue((String)null);
        }
        return getValueFromCalendar();
    }

    // Parses the value (or the configured default) into the calendar, recreates the picker dialogs
    // and displays the value unless it is the empty marker
    @Override
    public void setValueToUi(GpsDataAttribValue value) {
        // A null value falls back to the configured default, which may be the empty marker. A null
        // string from a non-null value becomes empty and ends up as the current time.
        String strDate = value.asString();
        if ( strDate == null) {
            strDate = "";
        }
        if (value.isNull()) {
            strDate = poiAttribConfig.getDefaultValue();
        }
        if ( DEFAULT_DATE_EMPTY.equals(strDate)) {
            textView.setText("");
            valueHolder.setValue(new GpsDataTrivialValue((String)null));
            calendar = Calendar.getInstance(getTimeZone(), Locale.getDefault());
        }
        else if ( strDate.length() >= 1 ) {
            try {
                // Here the parser is picked by the holder's type, whereas getTimeZone and the
                // display use the config type. Time strings are parsed straight into the display
                // zone. Dates and date-times are parsed first and then moved into it.
                if ( "time".equals(valueHolder.getType() )) {
                    calendar = IsoDateParser.getCalendar(strDate, getTimeZone(), true);
                } else if ( "date".equals(valueHolder.getType() )) {
                    calendar = IsoDateParser.getCalendar(strDate);
                    calendar.setTimeZone(getTimeZone());
                } else { // datetime
                    calendar = IsoDateParser.getCalendar(strDate, UTC, false);
                    calendar.setTimeZone(getTimeZone());
                }
            } catch (Throwable e) {
                log.warn("Failed to preset date/time '" + strDate + "' " + e.toString());
                calendar = Calendar.getInstance(getTimeZone(), Locale.getDefault());
            }
        }
        else { // empty value
            calendar = Calendar.getInstance(getTimeZone(), Locale.getDefault());
        }
        // Passes the current minute and the configured minute interval to
        // FennetroConstants.roundMinuteToStep and stores the result as the minute.
        calendar.set(Calendar.MINUTE, FennetroConstants.roundMinuteToStep(calendar.get(Calendar.MINUTE),poiAttribConfig.getTimeMinuteInterval()));
        TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                setValueTextLabel();
                evalJavaScript(JsEventType.onAttribDateTimeChangedPost, null);
            }
        };
        DatePickerDialog.OnDateSetListener odsl = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month and Calendar.MONTH are both zero-based, so the value goes in
                // unchanged; for example 0 is January in both.
                calendar.set(year, month, day);
                setValueTextLabel();
                evalJavaScript(JsEventType.onAttribDateTimeChangedPost, null);
            }
        };

        // Dialogs are rebuilt on each call so that they open at the newly parsed hour, minute and
        // date. The time dialog uses the 24-hour view and the configured minute interval.
        timePickerDialog = new TimePickerDialogFennetro(getContext(),
                otsl, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true,poiAttribConfig.getTimeMinuteInterval());

        datePickerDialog = new DatePickerDialog(getContext(),
                odsl, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));

        // With the empty marker the label stays blank and the holder keeps the null value set
        // above.
        if (DEFAULT_DATE_EMPTY.equals(strDate)) // no need to store value and display it
            return;
        this.setValueTextLabel(); // first set text to field according to current values
        GpsDataTrivialValue td = getValueFromCalendar();
        valueHolder.setValue(td); // and update the model
    }

    @Override
    public ValueHolderContainer[] updateResultValueHolderOrReturn() {
        return super.updateResultValueHolderOrReturn();
    }

    @Override
    public void setUi(UiCssParserAndroid uiCss) {
        super.setUi(uiCss);
        if ( uiCss.isLabel() ) {
            uiCss.applyTo(title);
        }
        if ( uiCss.isValue() ) {
            uiCss.applyTo(textView);
        }
        if ( uiCss.hasScope("dateButton")) {
            uiCss.applyTo(dateButton);
        }
        if ( uiCss.hasScope("timeButton")) {
            uiCss.applyTo(timeButton);
        }
    }

    @Override
    public void convertView(ValueHolderContainer valueHolder, ValueHolder body) {
        super.convertView(valueHolder, body);
        // The base class rebinds the holder, and the view then redraws from the new holder's value
        // or default.
        setValueToUi(this.valueHolder.getValueOrDefault());
    }

    @Override
    protected void fromBundle(Bundle savedState) {
        if (savedState.containsKey(BUNDLE_ISODATE)) {
            String isoDate = savedState.getString(BUNDLE_ISODATE);
            // The ISO string from toBundle is parsed back to an instant.
            Date dt = IsoDateParser.parse(isoDate);
            // Fields are read in the zone of the calendar, so the restored day matches the saved one
            Calendar restored = Calendar.getInstance(calendar.getTimeZone(), Locale.getDefault());
            restored.setTime(dt);
            // Only the fields are copied, so the calendar keeps its zone. The label is refreshed
            // but the value holder is not touched.
            calendar.set(restored.get(Calendar.YEAR), restored.get(Calendar.MONTH), restored.get(Calendar.DATE));
            calendar.set(Calendar.HOUR_OF_DAY, restored.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, restored.get(Calendar.MINUTE));
            setValueTextLabel();
        }
    }
}
