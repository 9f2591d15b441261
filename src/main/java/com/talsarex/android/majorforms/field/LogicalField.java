/*
 * Renders one record field as a checkbox in one of two inflated layouts: the writable layout
 * writes 1 or 0 into the record on every change, and the read-only layout only shows the state.
 * Both share createView, which sets the title and the initial checked state.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

/** A yes/no field, stored as 0 or 1 in long_value. */
public class LogicalField extends AppField {

	public LogicalField(AppFieldGroup parent, int appFieldId, Integer appEnumId, String label, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer attachedAppStructId,
			Integer contactAppFieldId) {
		super(parent, appFieldId, appEnumId, label, help, fieldTypeId, reqlevel, autofill, null, attachedAppStructId, contactAppFieldId);
	}

	private boolean isChecked(Record record) {
		Long v = record.getLong(this, null);
		// A missing value counts as unchecked; any nonzero value counts as checked.
		return v != null && v != 0;
	}

	private CheckBox createView(Activity activity, Record record, LinearLayout ll) {
		setTitle(ll);
		// Both layouts must contain a CheckBox with id checkBox.
		CheckBox cb = (CheckBox) ll.findViewById(R.id.checkBox);
		cb.setChecked(isChecked(record));
		return cb;
	}

	@Override
	public View createWritableView(Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_logical, null);
		// The listener is attached after setChecked, so showing the initial state does not write
		// to the record.
		createView(activity, record, ll).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				record.setLong(LogicalField.this, checked ? 1L : 0L);
			}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_boolean, null);
		createView(activity, record, ll);
		return ll;
	}
}
