/*
 * Provides an editable date-and-time field. setValue parses an ISO 8601 string into a Date and
 * falls back to the current time. The date and time buttons open platform picker dialogs seeded
 * from that Date. The picker callbacks change only their own calendar fields on that same Date
 * object and then refresh the two text views, so getValue formats whatever the pickers last left.
 * The anchor flag is only stored and read back.
 */
package com.alradex.android.block.data.dataitem.date;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alradex.android.R;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.util.DateTimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateDataItemEditField extends DateDataItemField implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, View.OnClickListener, EditableDataItemField {

	private TextView dateView;
	private TextView timeView;

	private Date date;

	private boolean anchored;

	public DateDataItemEditField(Context context) {
		super(context);
	}

	@Override
	protected void initialize(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		mTitleView = findViewById(R.id.title);
		dateView = findViewById(R.id.date);
		timeView = findViewById(R.id.time);
		findViewById(R.id.select_date).setOnClickListener(this);
		findViewById(R.id.select_time).setOnClickListener(this);
	}

	@Override
	public int getLayout() {
		return R.layout.date_data_item_input_field_layout;
	}

	@Nullable
	@Override
	public EditTextBlock getEditable() {
		return null;
	}

	@Override
	public void setValue(Object value) {
		// A non-String value keeps the current date, and a null parse result is replaced by the
		// current time, so date is non-null afterwards, which the picker callbacks rely on.
		if (value != null && value instanceof String) {
			date = DateTimeUtils.parseISO8601DateTime((String) value);
		}
		if (date == null) {
			date = new Date();
		}
		updateDisplay();
	}

	@Nullable
	@Override
	public Object getValue() {
		return DateTimeUtils.formatISO8601DateTime(date, null);
	}

	private void updateDisplay() {
		// Both formats use the default locale: a long date with the month spelled out, and a short
		// hour-and-minute time without seconds.
		dateView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
		timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
	}

	@Override
	public void setError(@Nullable CharSequence error) {
	}

	@Override
	public void setAnchor(boolean anchor) {
		anchored = anchor;
	}

	@Override
	public boolean isAnchor() {
		return anchored;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.select_date) {
			showDatePicker();
		} else if (v.getId() == R.id.select_time) {
			showTimePicker();
		}
	}

	private void showDatePicker() {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		// Calendar months are zero-based (January is 0), as DatePickerDialog expects, so no offset
		// is added.
		new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showTimePicker() {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		// Whether the dialog shows a 24-hour or AM/PM clock follows the device setting.
		new TimePickerDialog(getContext(), this, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				android.text.format.DateFormat.is24HourFormat(getContext())).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = GregorianCalendar.getInstance();
		// Starting from the current date keeps its hour, minute, second and millisecond, so
		// picking a day never resets the time; for example, 14:30 on 3 May becomes 14:30 on 10
		// May.
		calendar.setTime(date);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// Mutates the existing Date in place rather than replacing the reference.
		date.setTime(calendar.getTimeInMillis());
		updateDisplay();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar calendar = GregorianCalendar.getInstance();
		// Seeded from date, so only hour and minute change while year, month, day, seconds and
		// milliseconds are kept.
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		date.setTime(calendar.getTimeInMillis());
		updateDisplay();
	}

}
