/*
 * Edits a field that holds a share-group id as a spinner of share groups filled from the database,
 * and shows the group's name read-only. The writable view preselects the index returned by
 * fillShareGroupAdapter. On a real change it writes the picked item's id to the record, storing id
 * 0 as null. Every entry is drawn in black with no deleted styling. The read-only view turns the
 * stored id into text through getShareGroupName.
 */
package com.talsarex.android.majorforms.field;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

public class ShareGroupField extends AppField
{
	/**
	 * Last position written or preselected; the listener reads this instance field, so every
	 * writable view built by this field shares it.
	 */
	private int oldPosition;
	
	public ShareGroupField(AppFieldGroup parent, int id, Integer appEnumId,
			String name, String help, int fieldTypeId, int reqlevel,
			boolean autofill, Integer subAppStructId, Integer contactFieldId)
	{
		super(parent, id, appEnumId, name, help, fieldTypeId, reqlevel,
				autofill, null, subAppStructId,contactFieldId);
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("unchecked")
	@Override
	public View createWritableView(final Activity activity, final Record record)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		LinearLayout ll = (LinearLayout) inflator.inflate(R.layout.field_selectioneditor, null);
		setTitle(ll);
		// Create spinner
		final Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
		final ArrayAdapter<EnumValue> adapter = new ArrayAdapter<EnumValue>(activity, android.R.layout.simple_spinner_item)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				EnumValue item = getItem(position);
				TextView te = new TextView(activity);
				te.setTextColor(Color.BLACK);
				te.setText(item.value);
				return te;
			};
			public View getDropDownView(int position, View convertView,	ViewGroup parent)
			{
				// The CheckedTextView from the dropdown layout is kept so its check mark stays;
				// any other view type is swapped for a plain black TextView.
				View res = super.getDropDownView(position, convertView, parent);
				EnumValue item = getItem(position);
				if (res instanceof CheckedTextView)
				{
					((CheckedTextView) res).setText(item.value);
					((CheckedTextView) res).setTextColor(Color.BLACK);
				} else
				{
					TextView te = new TextView(activity);
					te.setTextColor(Color.BLACK);
					te.setText(item.value);
					res = te;
				}
				return res;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Fill adapter and get current selection index
		int pos = MainActivity.getDb().fillShareGroupAdapter(activity,adapter, record.getLong(this, null));
		spinner.setAdapter(adapter);
		// The returned index is applied only when it lies inside the list; otherwise the spinner
		// keeps its default first item and oldPosition keeps whatever value it had.
		if (pos<spinner.getCount())
		{
			oldPosition = pos;
			spinner.setSelection(pos);
		}
		spinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long rowId)
			{
				// Skips the callback the spinner fires for the preselected item after layout, so
				// only a change of position writes to the record.
				if (oldPosition != pos)
				{
					oldPosition = pos;
					Long id = adapter.getItem(pos).id;
					// An id of 0 stands for "no value"
					if (id == 0) {
						id = null;
					}
					record.setLong(ShareGroupField.this, id);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Clears the stored group when the spinner reports that nothing is selected.
				record.setLong(ShareGroupField.this, null);
			}
		});		
		return ll;
	}
	
	@Override
	public View createReadonlyView(Activity activity, Record record)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		LinearLayout ll = (LinearLayout) inflator.inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
		TextView textView = (TextView) ll.findViewById(R.id.text);
		textView.setTypeface(MainActivity.font);
		textView.setText(MainActivity.getDb().getShareGroupName(record.getLong(this, null)));
		return ll;
	}
}
