/*
 * Lets the user pick a time of day for a record value in a 24-hour TimePickerDialog and shows it
 * in the locale's short time format. The button label is refreshed through refreshButton when the
 * view is built and again after each pick. The read-only view prints the same format, or an empty
 * string when no time is set.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

import java.text.DateFormat;
import java.util.Calendar;

public class TimeField extends AppField {

	public TimeField(AppFieldGroup parent, int id, Integer app_enum_id,
			String name, String help, int fieldTypeId, int reqlevel,
			boolean autofill, Integer subform_id, Integer contact_field_id) {
		super(parent, id, app_enum_id, name, help, fieldTypeId, reqlevel,
				autofill, null, subform_id, contact_field_id);
	}
	
	@Override
	public View createWritableView(final Activity activity, final Record sample) {

		// Used only for the initial label; the click handler rereads the record, so each pick
		// starts from the latest stored time.
		final Calendar calendar = sample.getCalendar(this, null);
		final LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_time, null);
		setTitle(ll);
		Button button = (Button)ll.findViewById(R.id.timebutton);
		refreshButton(button, calendar, activity);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Work on a copy of the time the field holds now, or on the current time if none
				// is set.
				final Calendar held = sample.getCalendar(TimeField.this, null);
				final Calendar calendar1 = (held == null) ? Calendar.getInstance() : held;
				// The final true argument puts the picker in 24-hour mode, preset to the hour and
				// minute of calendar1.
				TimePickerDialog timePickerDialog = new TimePickerDialog(
						activity, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hour, int minute) {
							// Only hour and minute change, and the date and seconds are kept. E.g.
							// picking 14:05 on a calendar holding 09:30:20 gives 14:05:20 on the
							// same day.
							calendar1.set(Calendar.HOUR_OF_DAY, hour);
							calendar1.set(Calendar.MINUTE, minute);
							sample.setCalendar(TimeField.this,calendar1);
							Button myButton = (Button)ll.findViewById(R.id.timebutton);
							refreshButton(myButton, calendar1, activity);
							}
						}, calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE), true);
						timePickerDialog.show();
			}
		});		
		return ll;
	}
	/**
	 * A null calendar shows the select-time prompt. Any other value shows the locale's short time,
	 * such as 2:05 PM in a US English locale.
	 */
	public void refreshButton(Button button, Calendar calendar, Activity activity) {
		if(calendar==null){
			button.setText(R.string.select_time);
			button.setTypeface(MainActivity.font);
		}
		else{
			java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
			button.setText(timeFormat.format(calendar.getTime()));		
			button.setTypeface(MainActivity.font);
		}

	}
	
	@Override
	public View createReadonlyView(final Activity activity, final Record sample) {
		Calendar calendar = sample.getCalendar(this, null);
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_read_only_date_time, null);
		setTitle(ll);
		TextView text = (TextView)ll.findViewById(R.id.text);
		text.setTypeface(MainActivity.font);
		if (calendar != null) {
			java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
			text.setText(timeFormat.format(calendar.getTime()));		
		}
		else {
			// An unset time shows as empty text.
			text.setText("");
		}
		return ll;
	}
	
}
