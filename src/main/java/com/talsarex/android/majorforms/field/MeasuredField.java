/*
 * The writable view pairs a number entry with a unit spinner; both write directly into the record,
 * the number as double_value and the selected unit as its measurement unit id. getUnit picks the
 * unit that is shown. The read-only view and toString print the stored value through that unit's
 * format, without any conversion between units.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

/** A number with a unit of the field's measurement: double_value in the measurement_unit_id unit. */
public class MeasuredField extends AppField {

	public MeasuredField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer measurementId, Integer subAppStructId,
			Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, measurementId,
				subAppStructId, contactFieldId);
	}

	private Measurement getMeasurement() {
		return MainActivity.getDb().getMeasurement(measurementId);
	}

	private Measurement.Unit getUnit(Record record) {
		Measurement m = getMeasurement();
		Integer unitId = record.getMeasurementUnitId(this, null);
		// Order of choice: the record's unit, then the measurement's default, then the first
		// listed unit. If the record names unit 7 but the units are 3 and 4, unit 3 is returned;
		// the result is null only when the measurement has no units.
		if (unitId == null)
			unitId = m.defaultUnitId;
		for (Measurement.Unit u : m.units)
			if (unitId != null && u.id == unitId)
				return u;
		return m.units.isEmpty() ? null : m.units.get(0);
	}

	@Override
	public View createWritableView(Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_measured, null);
		setTitle(ll);
		EditText editText = (EditText) ll.findViewById(R.id.editText);
		Double value = record.getDouble(this, null);
		editText.setText(value == null ? "" : value.toString());
		editText.addTextChangedListener(new android.text.TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					// An empty field clears the value; text that does not parse, such as a lone
					// "-" or ".", is ignored and the record keeps its last parsed value.
					record.setDouble(MeasuredField.this, s.length() == 0 ? null : Double.parseDouble(s.toString()));
				} catch (NumberFormatException e) {
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		final Measurement m = getMeasurement();
		Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
		ArrayAdapter<Measurement.Unit> adapter = new ArrayAdapter<Measurement.Unit>(activity,
				android.R.layout.simple_spinner_item, m.units);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// indexOf gives -1 when the unit is not found, which max turns into the first entry.
		spinner.setSelection(Math.max(0, m.units.indexOf(getUnit(record))));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its initial selection, so the record is written only
				// when the id differs from the stored one; a record without a unit then receives
				// the shown unit's id.
				Integer unitId = m.units.get(position).id;
				if (!unitId.equals(record.getMeasurementUnitId(MeasuredField.this, null)))
					record.setMeasurementUnitId(MeasuredField.this, unitId);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
		((TextView) ll.findViewById(R.id.text)).setText(toString(activity, record));
		return ll;
	}

	@Override
	public String toString(Context c, Record record) {
		Double value = record.getDouble(this, null);
		Measurement.Unit unit = getUnit(record);
		if (value == null)
			return "";
		// The value is printed as stored, in the unit's own format; ratio is not applied.
		return unit == null ? value.toString() : unit.format(value);
	}
}
