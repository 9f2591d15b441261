/*
 * Shows the stored reading as text. The writable view adds a button that takes a single
 * magnetometer reading: it registers a listener, and the first sensor event unregisters it, stores
 * the magnitude and refreshes the text. The read-only view shows the same formatted text without
 * the button.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

/**
 * Strength of the magnetic field in microtesla, read from the magnetometer when the button is
 * pressed and stored in double_value.
 */
public class MagneticField extends AppField {

	public MagneticField(AppFieldGroup parent, int appFieldId, Integer appEnumId, String label, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer attachedAppStructId,
			Integer contactAppFieldId) {
		super(parent, appFieldId, appEnumId, label, help, fieldTypeId, reqlevel, autofill, null, attachedAppStructId, contactAppFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_magnetic, null);
		setTitle(ll);
		final TextView textView = (TextView) ll.findViewById(R.id.textview);
		textView.setTypeface(MainActivity.font);
		textView.setText(toString(activity, record));
		ImageButton button = (ImageButton) ll.findViewById(R.id.magnetometer_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
				Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				// On devices without a magnetometer this is null; a toast is shown and nothing is
				// stored.
				if (sensor == null) {
					Toast.makeText(activity, R.string.not_available, Toast.LENGTH_SHORT).show();
					return;
				}
				sm.registerListener(new SensorEventListener() {
					public void onSensorChanged(SensorEvent event) {
						// Unregistering on the first event makes one press store one reading.
						sm.unregisterListener(this);
						float[] v = event.values;
						// The magnitude of the x, y and z components; for example, values 30, 40
						// and 0 give 50.
						record.setDouble(MagneticField.this, Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
						textView.setText(MagneticField.this.toString(activity, record));
					}

					public void onAccuracyChanged(Sensor s, int accuracy) {}
				}, sensor, SensorManager.SENSOR_DELAY_UI);
			}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
		TextView textView = (TextView) ll.findViewById(R.id.text);
		textView.setTypeface(MainActivity.font);
		textView.setText(toString(activity, record));
		return ll;
	}

	@Override
	public String toString(Context c, Record record) {
		Double value = record.getDouble(this, null);
		// One decimal with the micro sign, so 48.26 shows as 48.3 µT; String.format uses the
		// default locale, so the decimal separator can differ.
		return value == null ? "" : String.format("%.1f \u00B5T", value);
	}
}
