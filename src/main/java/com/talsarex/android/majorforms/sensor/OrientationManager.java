package com.talsarex.android.majorforms.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talsarex.android.majorforms.util.Util;

/** Device orientation from the accelerometer and the magnetometer, smoothed over a few readings. */
public class OrientationManager implements SensorEventListener {
	public interface OrientationListener {
		void onOrientationChanged(Orientation orientation);
	}

	/**
	 * Azimuth (magnetic, degrees from north), pitch and roll of the device, in degrees; the camera
	 * angles are those of the back camera's line of sight, the phone held upright: its bearing, its
	 * angle above the horizon (negative below) and the phone's tilt about it.
	 */
	public static class Orientation {
		public final double azimuth, pitch, roll;
		public double cameraAzimuth, cameraElevation, cameraTilt;

		Orientation(double azimuth, double pitch, double roll) {
			this.azimuth = azimuth;
			this.pitch = pitch;
			this.roll = roll;
		}

		/** Where the device's right side points: the top's azimuth turned a quarter clockwise. */
		public double getPhoneRightSideAzimuthDegrees() {
			// For example, an azimuth of 300 gives 30.
			return (azimuth + 90 + 360) % 360;
		}
	}

	private final SensorManager sensorManager;
	/**
	 * Each heading has its own filter, so their readings are never mixed.
	 */
	private final Util.AverageAngleFilter azimuthFilter = new Util.AverageAngleFilter();
	private final Util.AverageAngleFilter cameraAzimuthFilter = new Util.AverageAngleFilter();
	private OrientationListener listener;
	private float[] gravity, geomagnetic;

	public OrientationManager(Activity activity) {
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setListener(OrientationListener listener) {
		this.listener = listener;
	}

	/** rate: one of SensorManager's SENSOR_DELAY_ values. */
	public void startListening(int rate) {
		// A missing sensor is skipped. Without both, onSensorChanged never reports.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
			Sensor s = sensorManager.getDefaultSensor(type);
			if (s != null)
				sensorManager.registerListener(this, s, rate);
		}
	}

	public void stopListening() {
		sensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		// Copied because the event's values array may be reused by the platform.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values.clone();
		float[] r = new float[9], values = new float[3];
		// Waits until both readings exist, and skips readings for which no rotation matrix can be
		// found.
		if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
			return;
		SensorManager.getOrientation(r, values);
		// getOrientation gives radians in [-π, π]; this maps the result to [0, 360), so -90
		// becomes 270.
		double azimuth = (azimuthFilter.filter(Math.toDegrees(values[0])) + 360) % 360;
		Orientation o = new Orientation(azimuth, Math.toDegrees(values[1]), Math.toDegrees(values[2]));
		// The back camera looks along the device's -z axis: r's third column, negated, in east,
		// north and up parts. The tilt is how far the device's x axis leaves the horizontal.
		o.cameraAzimuth = (cameraAzimuthFilter.filter(Math.toDegrees(Math.atan2(-r[2], -r[5]))) + 360) % 360;
		o.cameraElevation = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -r[8]))));
		// Zero when the device's x axis is horizontal.
		o.cameraTilt = Math.toDegrees(Math.atan2(r[6], r[7]));
		if (listener != null)
			listener.onOrientationChanged(o);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/** A bearing as a quadrant bearing, e.g. 30 as N30°E and 200 as S20°W. */
	public static String azimuthToQuadrant(double azimuth) {
		// Negative input is normalised first, so -30 gives N30°W. 90 gives N90°E, 180 gives S0°W
		// and 270 gives S90°W.
		double a = (azimuth % 360 + 360) % 360;
		if (a <= 90)
			return String.format("N%.0f\u00B0E", a);
		if (a < 180)
			return String.format("S%.0f\u00B0E", 180 - a);
		if (a <= 270)
			return String.format("S%.0f\u00B0W", a - 180);
		return String.format("N%.0f\u00B0W", 360 - a);
	}
}
