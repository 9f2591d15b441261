/*
 * Edits a single-choice field as a drop-down list of enum values, and shows it read-only as text.
 * The writable view fills an adapter from the database and preselects the index that call returns.
 * When the selection changes, it writes the chosen value's id back to the record, storing id 0 as
 * null. Deleted values stay in the list but are drawn in gray, so an old choice still shows. The
 * read-only view and toString both render the stored value through getEnumsAsString.
 */
package com.talsarex.android.majorforms.field;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

public class SelectionField extends AppField
{
	/**
	 * Last position written or preselected. It is an instance field, so every writable view this
	 * field builds shares it through its listener.
	 */
	private int oldPosition;
	
	public SelectionField(AppFieldGroup parent, int id, Integer appEnumId,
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
		// The collapsed spinner gets a new TextView on every call: gray for deleted values, black
		// otherwise.
		final ArrayAdapter<EnumValue> adapter = new ArrayAdapter<EnumValue>(activity, android.R.layout.simple_spinner_item)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				EnumValue item = getItem(position);
				TextView te = new TextView(activity);
				if (item.deleted) {
					te.setTextColor(Color.GRAY);
				} else {
					te.setTextColor(Color.BLACK);
				}
				te.setText(item.value);
				return te;
			};
			public View getDropDownView(int position, View convertView,	ViewGroup parent)
			{
				// The dropdown layout set below normally yields a CheckedTextView, which keeps its
				// check mark; any other view type is replaced by a plain TextView with the same
				// text and color rule.
				View res = super.getDropDownView(position, convertView, parent);
				EnumValue item = getItem(position);
				if (res instanceof CheckedTextView)
				{
					((CheckedTextView) res).setText(item.value);
					if (item.deleted) {
						((CheckedTextView) res).setTextColor(Color.GRAY);
					} else {
						((CheckedTextView) res).setTextColor(Color.BLACK);
					}
				} else
				{
					TextView te = new TextView(activity);
					te.setText(item.value);
					if (item.deleted) {
						te.setTextColor(Color.GRAY);
					} else {
						te.setTextColor(Color.BLACK);
					}
					res = te;
				}
				return res;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Fill adapter and get current selection index
		int pos = MainActivity.getDb().fillEnumAdapter(activity,adapter, this, record.getLong(this, null), true);
		spinner.setAdapter(adapter);
		spinner.setSelection(pos);
		// The spinner reports its initial selection through onItemSelected after layout. Setting
		// oldPosition to the same index turns that first callback into a no-op, so opening the
		// editor does not rewrite the record.
		oldPosition = pos;
		spinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long rowId)
			{
				// Example: the preselected index is 2; picking 2 again writes nothing, while
				// picking 4 sets oldPosition to 4 and stores item 4's id.
				if (oldPosition != pos)
				{
					oldPosition = pos;
					Long id = adapter.getItem(pos).id;
					// An id of 0 stands for "no value"
					if (id == 0) {
						id = null;
					}
					record.setLong(SelectionField.this, id);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				record.setLong(SelectionField.this, null);
			}
		});		
		return ll;
	}
	
	@Override
	public String toString(Context context,Record record)
	{
		return record.getEnumsAsString(this);
	}

	@Override
	public View createReadonlyView(Activity activity, Record record)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		LinearLayout ll = (LinearLayout) inflator.inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
		TextView textView = (TextView) ll.findViewById(R.id.text);
		textView.setTypeface(MainActivity.font);
		textView.setText(record.getEnumsAsString(this));
		return ll;
	}
}
