/*
 * Builds its screen in code: a camera preview surface with a transparent overlay view on top,
 * which draws the shared TheodoliteData through SensorOverlay. GPS and orientation callbacks write
 * into that data and redraw the overlay. A touch either stores a measurement point or, once the
 * chosen calculation is complete, captures the picture. The camera is opened in onResume and
 * released in onPause, and the preview starts only if a camera is held when the surface is
 * created. savePicture composes the final JPEG and passes the serialized data to the caller or to
 * SampleActivity.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talsarex.android.majorforms.field.TheodoliteField;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.sensor.SensorOverlay;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The theodolite camera: the camera's picture under the live sensor data. The user picks what to
 * measure (a height from a known distance, a distance from a known height, or a point by
 * triangulation), aims and touches the screen for each point; the last touch takes the picture
 * with the data drawn on it. The measurement goes back as theodolite_data, or, when nobody waits
 * for a result, into a new sample of the collection.
 */
public class CameraActivity extends Activity implements GPSManager.GpsListener, OrientationManager.OrientationListener,
		SurfaceHolder.Callback {
	/**
	 * Shared by the overlay, the sensor callbacks, the touch handling and savePicture; this same
	 * instance is serialized at the end.
	 */
	private final TheodoliteData data = new TheodoliteData();
	private final SensorOverlay overlay = new SensorOverlay(data);
	private View overlayView;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initGlobals(this);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		root.addView(preview);
		// An anonymous view, so drawing and touches go through the activity's state; each change
		// to data is shown by calling invalidate on it.
		overlayView = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				overlay.draw(canvas, getContext(), getWidth(), getHeight(), true);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				// Only the finger lifting counts, so one tap gives one point; returning true
				// claims the whole gesture so that ACTION_UP is delivered at all.
				if (e.getAction() == MotionEvent.ACTION_UP)
					onTouched();
				return true;
			}
		};
		root.addView(overlayView);
		setContentView(root);
		// The type dialog opens at once; while data.type is null, a touch takes the picture
		// directly.
		selectType();
	}

	private void selectType() {
		new AlertDialog.Builder(this).setTitle(R.string.select_measurement_type)
				.setItems(new String[] { getString(R.string.by_estimating_distance), getString(R.string.by_estimating_height),
						getString(R.string.triangulation) }, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Item 2 is triangulation, which needs no entered value; item 0
								// (estimating distance) leads to a height calculation and item 1
								// to a distance calculation.
								if (which == 2) {
									data.setType(TheodoliteData.CalculationType.CALCULATE_THIRD_POINT);
									overlayView.invalidate();
								} else
									askUserValue(which == 0 ? TheodoliteData.CalculationType.CALCULATE_HEIGHT
											: TheodoliteData.CalculationType.CALCULATE_DISTANCE);
							}
						}).show();
	}

	/** Height is measured from a known distance and distance from a known height. */
	private void askUserValue(final TheodoliteData.CalculationType type) {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		new AlertDialog.Builder(this)
				.setTitle(type == TheodoliteData.CalculationType.CALCULATE_HEIGHT ? R.string.please_enter_the_distance_to_the_object_in_meters
						: R.string.please_enter_the_height_of_the_object_in_meters)
				.setView(input).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						data.setType(type);
						try {
							// An empty or unparsable entry becomes 0 instead of cancelling the
							// measurement.
							data.userValue = new TheodoliteData.Length(Double.parseDouble(input.getText().toString()), 0);
						} catch (NumberFormatException e) {
							data.userValue = new TheodoliteData.Length(0, 0);
						}
						overlayView.invalidate();
					}
				}).show();
	}

	private void onTouched() {
		// With no type chosen, or with all needed points collected, the touch finishes the
		// measurement; otherwise savePoint records the current aim and the overlay is redrawn only
		// if it accepted the point.
		if (data.type == null || data.calculated())
			takePicture();
		else if (data.savePoint(overlay.address))
			overlayView.invalidate();
	}

	private void takePicture() {
		// Without a camera (opening failed or the activity was paused), the overlay alone is saved
		// at the view's size.
		if (camera == null) {
			savePicture(null);
			return;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] jpeg, Camera c) {
				savePicture(jpeg);
			}
		});
	}

	/** Draws the sensor data on the picture, stores it and hands the measurement on. */
	private void savePicture(byte[] jpeg) {
		Bitmap photo = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// At least 1 pixel, because createBitmap rejects a zero size, which the overlay view has
		// before layout.
		int w = Math.max(1, overlayView.getWidth()), h = Math.max(1, overlayView.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(photo == null ? w : photo.getWidth(), photo == null ? h : photo.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (photo != null)
			canvas.drawBitmap(photo, 0, 0, null);
		// The overlay is drawn at the photo's full resolution, not at screen size.
		overlay.draw(canvas, this, bitmap.getWidth(), bitmap.getHeight(), true);
		File file = MainActivity.imageManager.newPhotoFile(this);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Util.showAlert(this, e);
			return;
		}
		data.imagePath = file.getPath();
		data.time = System.currentTimeMillis();
		String serialized = data.serialize();
		// A caller that used startActivityForResult gets the data back; otherwise a new sample is
		// opened in the collection named by the launching intent, with the data preset in the
		// field returned by getFirstField(54).
		if (getCallingActivity() != null) {
			setResult(RESULT_OK, new Intent().putExtra(TheodoliteField.THEODOLITE_DATA_EXTRA_ID, serialized));
		} else {
			Intent sample = new Intent(this, SampleActivity.class);
			Util.putLocalIdExtra(sample, "collection_local_id", Util.getLocalIdExtra(getIntent(), "collection_local_id"));
			sample.putExtra("theodolite_data", serialized);
			sample.putExtra("set_app_field", true);
			sample.putExtra("app_field_id", MainActivity.getDb().getSampleRecordStruct(null).getFirstField(54).appFieldId);
			startActivity(sample);
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.gpsManager.setGpsListener(this);
		MainActivity.orientationManager.setListener(this);
		MainActivity.orientationManager.startListening(SensorManager.SENSOR_DELAY_UI);
		try {
			// Camera.open throws a RuntimeException when the camera is busy or absent; camera then
			// stays null and takePicture saves the overlay only.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.w("CameraActivity", "no camera", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainActivity.gpsManager.stopGpsTracking();
		MainActivity.orientationManager.stopListening();
		if (camera != null) {
			// Releasing here frees the camera for other apps; onResume opens it again.
			camera.release();
			camera = null;
		}
	}

	public void onLocationChanged(Location location) {
		data.location = location;
		overlayView.invalidate();
	}

	public void onOrientationChanged(OrientationManager.Orientation o) {
		TheodoliteData.TheodoliteOrientation t = new TheodoliteData.TheodoliteOrientation();
		t.magneticAzimuth = o.cameraAzimuth;
		t.elevationAngle = o.cameraElevation;
		t.horizonAngle = o.cameraTilt;
		data.orientation = t;
		overlayView.invalidate();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// If onResume could not open a camera, there is no preview to start.
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.w("CameraActivity", "no preview", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceDestroyed(SurfaceHolder holder) {}
}
