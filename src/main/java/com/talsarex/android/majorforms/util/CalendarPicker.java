/*
 * Shows a date button and a time button side by side that open the platform date and time pickers
 * and write the chosen fields into one Calendar. The constructor builds both buttons, wires their
 * click handlers and sets their labels. Each handler seeds its dialog from a clone of the current
 * value. On confirm it sets the year, month and day or the hour and minute on the stored Calendar,
 * then relabels its own button. getValue hands back that same Calendar, or null while none was
 * given.
 */
package com.talsarex.android.majorforms.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms_1014.R;

import java.text.DateFormat;
import java.util.Calendar;

public class CalendarPicker extends LinearLayout
{
	// DATA
	private Calendar calendar;
	private Button btnDate;
	private Button btnTime;
	// CONSTRUCTORS 
	public CalendarPicker(Context context, Calendar value)
	{
		super(context);
		// The reference is kept, not copied, so each confirmed pick edits the caller's object in
		// place; null leaves both buttons showing their prompts.
		calendar = value;
		// Create and add pickers to this object
		btnDate = new Button(context);
		btnDate.setCompoundDrawablesWithIntrinsicBounds(null,null,this.getResources().getDrawable(R.drawable.button_calendar_32_32),null);
		btnTime = new Button(context);
		btnTime.setCompoundDrawablesWithIntrinsicBounds(null,null,this.getResources().getDrawable(R.drawable.button_clock_32_32),null);
		this.setOrientation(HORIZONTAL);
		LinearLayout.LayoutParams lpDate = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lpTime = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both buttons wrap their content, so only leftover width is split by weight, three parts
		// to the date button and two to the time button.
		lpDate.weight = 3;
		lpTime.weight = 2;
		this.addView(btnDate, lpDate);
		this.addView(btnTime, lpTime);
		// Add event handlers
		btnDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Create a calendar that will get a set() call inside, but will not store changes
				final Calendar calendar;
				// A null value seeds the dialog with the current moment; otherwise the clone lets
				// the dialog start at the stored date without touching it before the user
				// confirms.
				if (CalendarPicker.this.calendar == null)
					calendar = Calendar.getInstance();
				else
					calendar = (Calendar)CalendarPicker.this.calendar.clone();
				// Create and show picker dialog
				DatePickerDialog datePickerDialog = new DatePickerDialog(
					CalendarPicker.this.getContext(), 
					new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker view,
								int year, int monthOfYear, int dayOfMonth)
						{
							// Calendar.MONTH and the picker both count months from zero, so
							// monthOfYear passes through unchanged; only date fields are set, so
							// the stored hour and minute stay.
							calendar.set(year, monthOfYear, dayOfMonth);
							if (CalendarPicker.this.calendar != null)
								CalendarPicker.this.calendar.set(year, monthOfYear, dayOfMonth);
							CalendarPicker.this.refreshDateButton();
						}
					},
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)
				);
				datePickerDialog.show();
			}
		});
		btnTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Create a calendar that will get a set() call inside, but will not store changes
				final Calendar calendar;
				if (CalendarPicker.this.calendar == null)
					calendar = Calendar.getInstance();
				else
					calendar = (Calendar)CalendarPicker.this.calendar.clone();
				// Create and show picker dialog
				TimePickerDialog timePickerDialog = new TimePickerDialog(
					CalendarPicker.this.getContext(), 
					new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							// Hour and minute go to the stored value only when one exists; seconds
							// and the date are left as they were.
							if (CalendarPicker.this.calendar != null)
							{
								CalendarPicker.this.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								CalendarPicker.this.calendar.set(Calendar.MINUTE, minute);
							}
							CalendarPicker.this.refreshTimeButton();
						}
					},
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					true // is24Hour
				);
				timePickerDialog.show();
			}
		});
		
		// Refresh pickers
		refreshDateButton();
		// Labels are set once here; after that each button is relabeled only by its own handler.
		refreshTimeButton();
	}
	public Calendar getValue() {
		return calendar;
	}
	// PRIVATE METHODS
	private void refreshDateButton()
	{
		if (calendar == null)
		{
			btnDate.setText(R.string.select_date);
			btnDate.setTypeface(MainActivity.font);
		}
		else
		{
			// The label is rebuilt on every refresh in the default locale's medium date style.
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			btnDate.setText(df.format(calendar.getTime()));
			btnDate.setTypeface(MainActivity.font);
		}
	}
	private void refreshTimeButton()
	{
		if (calendar == null)
		{
			btnTime.setText(R.string.select_time);
			btnTime.setTypeface(MainActivity.font);
		}
		else
		{
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
			btnTime.setText(df.format(calendar.getTime()));
			btnTime.setTypeface(MainActivity.font);
		}
	}
}
