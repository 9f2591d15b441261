/*
 * Captures the device's orientation as azimuth, pitch and roll in degrees and stores it in the
 * record as a comma-separated string. The writable view shows the stored value and a compass
 * button. The button opens CompassDialog, which listens to the accelerometer and magnetic sensors.
 * On each reading it recomputes the orientation, turns the north arrow in CompassView and updates
 * a live text line. OK writes the current values with valuesToDbString and refreshes the field's
 * text. Both views read the stored string back through dbStringToUserString. While the dialog is
 * open the activity is held in portrait; dismissing it restores the earlier orientation and stops
 * the sensor updates.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

import java.util.Locale;

/**
 * Field to capture imaging orientation, and store
 * it as a 3-D vector in database. Uses accelerometer and
 * magnetometer inputs from handset.
 *
 */
public class OrientationField extends AppField {
	public OrientationField(AppFieldGroup parentFieldGroup, int appFieldId, Integer appEnumId, String displayName,
			String helpText, int fieldTypeId, int reqLevelId,
			boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parentFieldGroup, appFieldId, appEnumId, displayName, helpText, 
				fieldTypeId, reqLevelId, autofill, null, 
				subAppStructId, contactFieldId);
	}

	/**
	 * The record is read only once here. Later changes reach textView only through the dialog's OK
	 * handler.
	 */
	public View createWritableView(final Activity activity, final Record record) {
        LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_orientation, null);

        // Set title
        this.setTitle(ll);
        
        // Set value
		final TextView textView = (TextView)ll.findViewById(R.id.textview);
		textView.setTypeface(MainActivity.font);
        String dbString = record.getString(this, null);
        textView.setText(dbStringToUserString(dbString));

        ImageButton bu = (ImageButton)ll.findViewById(R.id.compass_button);

        bu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show compass
                CompassDialog compassDialog  = new CompassDialog(record, textView, activity);
            	compassDialog.show();
            }});

        return ll;
	}

	public View createReadonlyView(final Activity activity, final Record record) {
        LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
        this.setTitle(ll);
        TextView textView = (TextView)ll.findViewById(R.id.text);
		textView.setTypeface(MainActivity.font);
        String dbString = record.getString(this, null);
        textView.setText(dbStringToUserString(dbString));
        return ll;
	}

	/**
	 * Parses the three comma-separated floats. For example, "12.5,-3.0,0.25" becomes "Azimuth:
	 * 12.50°\nPitch: -3.00°\nRoll: 0.25°". Null gives an empty string. So does text with fewer
	 * than three parts or bad numbers, because the exception is caught.
	 */
	private String dbStringToUserString(String dbString) {
		if(dbString==null)
			return "";
		try {
			float[] values = new float[3];
			String[] comps = dbString.split(",");
			for(int i=0;i<3;i++)
				values[i] = Float.parseFloat(comps[i].trim());
			return valuesToUserString(values);
		} catch(Exception e) { 
			Log.e("dbStringToUserString", e.getMessage(), e); 
			return "";
		}
	}

	private String valuesToUserString(float[] values) {
		// This display string uses the default locale, so the decimal separator may be a comma.
		// For that reason it is never parsed back.
		return String.format("Azimuth: %.2f\u00b0\nPitch: %.2f\u00b0\nRoll: %.2f\u00b0", values[0], values[1], values[2]);
	}

	private String valuesToDbString(float[] values) {
		// Locale.US keeps the decimal point a dot. Otherwise a locale with comma decimals would
		// add extra commas and break the split in dbStringToUserString.
		return String.format(Locale.US, "%f,%f,%f", values[0], values[1], values[2]);
	}
	
	/**
	 * Draws nothing until values has been set from the first sensor reading.
	 */
	public static class CompassView extends View {
		float[] values;
		public CompassView(Context context) {
			super(context);
		}
		protected void onDraw(Canvas canvas) {
			if(values!=null) {
				Paint paint = new Paint();
				paint.setTextSize(20);
				paint.setColor(Color.WHITE);
				// Turns the canvas by minus the azimuth around the view's centre, then moves the
				// origin there. The arrow, drawn straight up for 50 pixels with two 5-pixel head
				// strokes, then points north.
				canvas.rotate(-values[0], getWidth()/2, getHeight()/2);
				canvas.translate(getWidth()/2, getHeight()/2);
				paint.setStrokeWidth(3);
				canvas.drawLine(0, 0, 0, -50, paint);
				canvas.drawLine(0, -50, -5, -45, paint);
				canvas.drawLine(0, -50, 5, -45, paint);
				canvas.drawText("N", 5, -30, paint);
			}
		}

	}
	
	/** Class to show compass dialog */
	class CompassDialog extends Dialog implements SensorEventListener {
		private final SensorManager mSensorManager;
		private final Sensor mAccelerometer;
		private final Sensor mMagnetic;
		private TextView tv;
		private CompassView compassView;
		/**
		 * The latest readings from each sensor, plus the computed azimuth, pitch and roll in
		 * degrees. The OK button saves orientVals.
		 */
		float[] gravity = new float[3];
		float[] geomag = new float[3];
		float[] orientVals = new float[3];
		
		/** Constructor */
		public CompassDialog(final Record record, final TextView textView, final Activity activity) {
			super(activity);
			setTitle("Compass");
			// Initialize sensor related stuff
			mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			// Start querying sensor values
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			// Listening starts in the constructor, before the dialog is shown. The two sensors are
			// polled at different rates.
			mSensorManager.registerListener(this, mMagnetic, SensorManager.SENSOR_DELAY_FASTEST);
			// Lock to portrait while shown; when dialog is dismissed, restore the activity's orientation, and unbind the sensor listener
			final int previousOrientation = activity.getRequestedOrientation();
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					activity.setRequestedOrientation(previousOrientation);
					mSensorManager.unregisterListener(CompassDialog.this);
				}});
			
			// Create custom view
			final LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.dialog_orientation, null);
			Button okButton = (Button)ll.findViewById(R.id.okButton);
			Button cancelButton = (Button)ll.findViewById(R.id.cancelButton);
			okButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if(orientVals!=null) {
						// Saves whatever orientVals holds when the button is pressed. The text is
						// rebuilt from the stored string, so it shows exactly what was saved.
						String dbstr = valuesToDbString(orientVals);
						record.setString(OrientationField.this, dbstr);
						textView.setText(dbStringToUserString(dbstr));
						dismiss();
					}
				}
			});
			cancelButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}});
			// Get tv
			tv = (TextView)ll.findViewById(R.id.orientationTextView);
			
			// Create a CompassView
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 150);
			lp.gravity = Gravity.CENTER;
			compassView = new CompassView(activity);
			ll.addView(compassView, 1, lp);
			// Add to dialog
			setContentView(ll);
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			switch(event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER: 
					// Copies of the sensor arrays are kept because the event object may be reused
					// for later readings.
					gravity = event.values.clone();
					break;
			case Sensor.TYPE_MAGNETIC_FIELD: 
					geomag = event.values.clone();
					break;
			}
			// Update orientation
			if(gravity!=null && geomag!=null) {
			    float R[] = new float[9];
			    float I[] = new float[9];
			    float outR[] = new float[9];
			    // getRotationMatrix returns false when the readings give no usable matrix. Then
			    // orientVals keeps its previous values.
			    boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomag);
			    SensorManager.remapCoordinateSystem (R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
			    if (success) {
			    	// getOrientation fills azimuth, pitch and roll in radians, and the next lines
			    	// convert each to degrees.
			    	SensorManager.getOrientation(R, orientVals);
			    	// From radians to degrees
			    	orientVals[0] = (float) Math.toDegrees( orientVals[0]);
			    	orientVals[1] = (float) Math.toDegrees( orientVals[1]);
			    	orientVals[2] = (float) Math.toDegrees( orientVals[2]);
			    }
			}
		    // The view gets its own copy, so the next sensor update cannot change the values while
		    // it is drawing.
		    compassView.values = orientVals.clone();
		    compassView.invalidate();
		    
			// Update text
			tv.setText(valuesToUserString(orientVals));
		}		
	}
}
