/*
 * Feeds the shadowed location and sensor services to drive the sample's sensor fields, the
 * tracklog and the theodolite camera. Before each test, device enables the GPS provider, registers
 * an accelerometer and a magnetometer, and gives the host geocoder one address, which
 * RealWidgets.HostGeocoder returns for every lookup. Tests simulate fixes made by fix and readings
 * sent by sense. They read back what the app saved through stored, a query on the field value
 * table by app field id.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.CameraActivity;
import com.google.android.maps.Overlay;
import com.talsarex.android.majorforms.activity.CollectionTabsActivity;
import com.talsarex.android.majorforms.activity.GoogleMapsActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.SampleListActivity;
import com.talsarex.android.majorforms.activity.TracklogActivity;
import com.talsarex.android.majorforms.field.TracklogField;
import com.talsarex.android.majorforms.maps.LinesOverlay;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.tracklog.TracklogInfo;
import com.talsarex.android.majorforms.tracklog.TracklogService;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Location and sensor fields, the tracklog and the theodolite camera, fed through the host's shadows. */
public class SensorsTest extends AppTest {
	/**
	 * Both managers are looked up again in device before every test.
	 */
	private LocationManager locations;
	private SensorManager sensors;
	/**
	 * The sensors that sense sends events for; they must be registered before any listener can
	 * receive readings.
	 */
	private Sensor accelerometer, magnetometer;

	@Before
	public void device() {
		Context app = RuntimeEnvironment.getApplication();
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the app's location requests are answered by the simulated fixes.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Lanchid utca 1");
		address.setLocality("Budapest");
		// addresses is static, so this one address answers every reverse lookup by any geocoder
		// instance, and it stays set across tests.
		RealWidgets.HostGeocoder.addresses = Arrays.asList(address);
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// Both the wall clock and the elapsed clock are stamped when the fix is made, so each fix
		// is as new as the moment it is created.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** A reading of one sensor, to the listeners of that sensor. */
	private void sense(Sensor sensor, float... values) {
		// The event reaches only the listeners registered for that sensor.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	/** The device lies flat, its top pointing to magnetic east. */
	private void lieFlatFacingEast() {
		// Gravity on z alone means the device lies flat and face up. The field's horizontal part
		// on -x puts north to the device's left, so its top points east, and the downward z part
		// gives a northern dip.
		sense(accelerometer, 0, 0, 9.81f);
		sense(magnetometer, -20, 0, -40);
		// idle runs the work the readings queued before the caller presses anything.
		idle();
	}

	/**
	 * Opens a titled new sample on its tab at index 2, where the sensor fields are.
	 */
	private static SampleActivity sensorsTab(LocalId collection) {
		SampleActivity s = newSample(collection).get();
		((EditText) field(s.findViewById(R.id.sampleFields), "Title").findViewById(R.id.editText)).setText("Measured");
		((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		return s;
	}

	private static View in(Activity s, String title, int id) {
		return field(s.findViewById(R.id.sampleFields), title).findViewById(id);
	}

	private static String stored(int appFieldId) {
		// The id is turned into a string to serve as the query's argument, and the text_value
		// column of the matching row is returned.
		return MainActivity.getDb().getQueryValueString("SELECT text_value FROM field_value WHERE app_field_id=?", "" + appFieldId);
	}

	@Test
	public void gpsDialogTakesTheCurrentFixWithItsAddressAndTheWeatherFollows() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "GPS"));
		SampleActivity s = sensorsTab(collection);
		// The button opens a dialog, taken as the latest one, that waits for a fix.
		in(s, "Location", R.id.gps_button).performClick();
		Dialog gps = ShadowDialog.getLatestDialog();
		// The fix goes to the GPS listeners, and idle delivers it before OK takes it.
		shadowOf(locations).simulateLocation(fix(47.4979, 19.0402));
		idle();
		gps.findViewById(R.id.okButton).performClick();
		// The address is looked up later, so the test waits until the geocoded line shows in the
		// field's text.
		waitFor(() -> ((TextView) in(s, "Location", R.id.textview)).getText().toString().contains("Lanchid utca 1"));
		save(s);
		String location = stored(36);
		// The stored text must hold both the latitude and the address line.
		assertTrue(location, location.contains("47.4979") && location.contains("Lanchid utca 1"));
		// the weather dialog fetches the weather at that location from the backend
		SampleActivity again = reopen(collection);
		action(again, "Edit").performClick();
		((TabHost) again.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		in(again, "Weather", R.id.dialogButton).performClick();
		Dialog weather = ShadowDialog.getLatestDialog();
		// Auto fetches the weather, and a filled temperature box is the sign that the reply
		// arrived.
		weather.findViewById(R.id.autoButton).performClick();
		final EditText temp = (EditText) weather.findViewById(R.id.tempEditText);
		waitFor(() -> temp.getText().length() > 0);
		assertEquals("12", ((EditText) weather.findViewById(R.id.windEditText)).getText().toString()); // km/h, as its unit shows
		((android.widget.Spinner) weather.findViewById(R.id.windSpinner2)).setSelection(1); // a speed entered in mph
		((EditText) weather.findViewById(R.id.windEditText)).setText("10");
		// With mph chosen and 10 entered, OK must show the wind as 10 mph while keeping the
		// direction from the reply.
		weather.findViewById(R.id.okButton).performClick();
		String shown = ((TextView) in(again, "Weather", R.id.text)).getText().toString();
		assertTrue(shown, shown.endsWith("NW at 10 mph"));
		save(again);
		assertTrue(stored(42), stored(42).contains("Partly Cloudy"));
	}

	@Test
	public void compassDialogsStoreOrientationMagneticFieldAndStrikeAndDip() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Compass"));
		SampleActivity s = sensorsTab(collection);
		shadowOf(locations).simulateLocation(fix(47.4979, 19.0402)); // the sample's location
		idle();
		// Each dialog is opened before the readings are sent, so its listeners receive them.
		in(s, "Orientation", R.id.compass_button).performClick();
		Dialog compass = ShadowDialog.getLatestDialog();
		lieFlatFacingEast();
		compass.findViewById(R.id.okButton).performClick();
		// No dialog is fetched for the magnetic field; the readings follow the click directly.
		in(s, "Magnetic", R.id.magnetometer_button).performClick();
		lieFlatFacingEast();
		in(s, "Strike and dip", R.id.compass_button).performClick();
		Dialog strike = ShadowDialog.getLatestDialog();
		lieFlatFacingEast();
		strike.findViewById(R.id.okButton).performClick();
		save(s);
		// The stored orientation is a comma-separated list whose first entry is the azimuth, and
		// facing east gives 90.
		float azimuth = Float.parseFloat(stored(37).split(",")[0]);
		assertEquals(90, azimuth, 1);
		// The value is scaled by 10 and rounded in SQL, then divided by 10 here. 44.7 is the
		// field's magnitude: sqrt(20² + 40²) ≈ 44.72.
		assertEquals(44.7, MainActivity.getDb().getQueryValueLong("SELECT round(double_value*10) FROM field_value WHERE app_field_id=38", null) / 10.0, 0.1);
		assertEquals(270, Float.parseFloat(stored(39).split(",")[0]), 0.5); // magnetic: "Use true north" is not ticked
		// app 1013's photo button opens the strike and dip dialog on a new sample
		MainActivity main = loggedIn().get();
		addCollection(main, "Geology");
		// app_id is a static field shared by every test, so finally puts 1014 back even if onPhoto
		// throws.
		MainActivity.app_id = 1013;
		try {
			main.onPhoto(null);
		} finally {
			MainActivity.app_id = 1014;
		}
		Intent sample = started(main, SampleActivity.class);
		// The flag makes the sample open the strike-and-dip dialog during setup, and that dialog's
		// layout has linearLayout3.
		assertTrue(sample.getBooleanExtra("open_strike_and_dip_dialog", false));
		Robolectric.buildActivity(SampleActivity.class, sample).setup();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout3));
	}

	@Test
	public void theodoliteCameraMeasuresAHeightAndTheFieldStoresThePicture() throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), "Trees"));
		SampleActivity s = sensorsTab(collection);
		in(s, "Theodolite", R.id.add_image_button).performClick();
		idle();
		// The field starts the camera for a result. The camera is built from that intent, and the
		// sample is set as its caller so the result can come back to it.
		Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, ask).setup().get();
		shadowOf(camera).setCallingActivity(s.getComponentName());
		pick(0); // height, from the distance
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("35");
		// 35 is the distance that the calc_value check below multiplies by.
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(locations).simulateLocation(fix(47.5, 19.04));
		View screen = ((android.view.ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		// The overlay is the second child of the camera's root view, and it takes the touches.
		View overlay = ((android.view.ViewGroup) screen).getChildAt(1);
		// the phone held upright, aimed at a bearing of 120°: 10° below the horizon at the foot of
		// the tree, then 30° above it at its top
		sense(accelerometer, 0, 9.661f, 1.703f);
		sense(magnetometer, -17.321f, -41.129f, 2.902f);
		// The first touch records the foot reading and the second the top.
		touch(overlay);
		sense(accelerometer, 0, 8.496f, -4.905f);
		sense(magnetometer, -17.321f, -29.641f, 28.66f);
		touch(overlay);
		touch(overlay); // takes the picture
		waitFor(camera::isFinishing);
		Intent result = shadowOf(camera).getResultIntent();
		String data = result.getStringExtra("theodolite_data");
		org.json.JSONObject measured = new org.json.JSONObject(data);
		// The height is the distance times (tan 30° + tan 10°) = 35 × (0.5774 + 0.1763) ≈ 26.38,
		// because the foot lies below the horizon and the top above it.
		assertEquals(35 * (Math.tan(Math.toRadians(30)) + Math.tan(Math.toRadians(10))), measured.getDouble("calc_value"), 0.05);
		// The first reading is stored as orientation_point_a and the last as orientation.
		org.json.JSONObject foot = measured.getJSONObject("orientation_point_a"), top = measured.getJSONObject("orientation");
		assertEquals(-10, foot.getDouble("elevation_angle"), 0.1);
		assertEquals(120, foot.getDouble("magnetic_azimuth"), 0.1);
		assertEquals(0, foot.getDouble("horizon_angle"), 0.1);
		assertEquals(30, top.getDouble("elevation_angle"), 0.1);
		assertTrue(data, data.contains("image_path"));
		// The camera's result is delivered to the sample, whose gallery must then hold the
		// picture.
		shadowOf(s).receiveResult(ask, Activity.RESULT_OK, result);
		((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		assertEquals(1, ((Gallery) in(s, "Theodolite", R.id.gallery)).getAdapter().getCount());
	}

	private static void touch(View v) {
		// A down and an up at the same point 5 ms apart make a tap, and idle then runs what the
		// tap queued.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 100, 100, 0));
		idle();
	}

	/** The collection's Transects tab. */
	private static SampleListActivity transects(Intent tabsIntent) {
		// The activity is taken from the local activity manager after its tab is shown. With
		// RealWidgets.TabActivities in place, showing the tab built the activity and stored it
		// under its id, so getActivity finds it.
		CollectionTabsActivity tabs = Robolectric.buildActivity(CollectionTabsActivity.class, tabsIntent).setup().get();
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("app_field_45");
		idle();
		return (SampleListActivity) tabs.getLocalActivityManager().getActivity("app_field_45");
	}

	@Test
	public void tracklogSettingsKeepTheirUnitAndRemovingTheTrackedTransectStopsTracking() throws Exception {
		SampleListActivity transects = transects(addCollection(loggedIn().get(), "Survey"));
		action(transects, "Add").performClick();
		TracklogActivity settings = Robolectric.buildActivity(TracklogActivity.class, started(transects, TracklogActivity.class)).setup().get();
		TextView every = (TextView) settings.findViewById(R.id.alarm_repeat_minutes);
		Spinner unit = (Spinner) settings.findViewById(R.id.spinner1);
		// The count is changed after the unit is set to hours, and the unit must stay on hours.
		every.setText("5");
		unit.setSelection(3); // hours
		idle();
		every.setText("50");
		assertEquals(3, unit.getSelectedItemPosition());
		settings.onStartTracking(null);
		// Starting asks how to track, and the positive button confirms.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TracklogInfo.isRunning(settings));
		// A new list is built from the same intent so it shows the new transect at row 0.
		ListView list = (ListView) Robolectric.buildActivity(SampleListActivity.class, transects.getIntent()).setup().get().findViewById(R.id.samples);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		pick(1); // remove
		press(DialogInterface.BUTTON_POSITIVE);
		// Removing the transect that is being tracked stops tracking.
		assertFalse(TracklogInfo.isRunning(settings));
	}

	@Test
	public void tracklogRecordsFixesUntilStoppedAndTheFieldShowsTheTrack() throws Exception {
		Intent tabsIntent = addCollection(loggedIn().get(), "Walk");
		SampleListActivity transects = transects(tabsIntent);
		action(transects, "Add").performClick(); // a transect is a tracklog: Add opens its settings
		ActivityController<TracklogActivity> tracklog = Robolectric.buildActivity(TracklogActivity.class, started(transects, TracklogActivity.class)).setup();
		tracklog.get().onStartTracking(null);
		press(DialogInterface.BUTTON_POSITIVE); // continuously, with no deadline
		assertTrue(TracklogInfo.isRunning(tracklog.get()));
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Starting schedules an alarm. The intent saved in its pending intent is what would start
		// TracklogService, so the service is run from it here.
		Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(TracklogService.class, fired).create().startCommand(0, 1);
		ActivityController<GoogleMapsActivity> map = null;
		for (int i = 0; i < 3; i++) {
			// The three fixes come 2 s apart on the shadow clock, each 0.001° further north, which
			// is about 111 m.
			ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS);
			shadowOf(locations).simulateLocation(fix(47.50 + i * 0.001, 19.04));
			idle();
			if (i == 0) { // the collection's map is opened while the track grows
				// The tracklog screen pauses before the map opens, as it would when another screen
				// comes forward.
				tracklog.pause();
				map = Robolectric.buildActivity(GoogleMapsActivity.class, new Intent().putExtra("collection_local_id", collectionOf(tabsIntent).id)).setup();
			}
		}
		int lines = 0;
		// The map view is the first child of the content root's first child, and its overlays are
		// counted by type.
		for (Overlay o : ((MyMapView) ((ViewGroup) ((ViewGroup) map.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getOverlays())
			if (o instanceof LinesOverlay)
				lines++;
		assertEquals(1, lines); // one line for the running track, however often it grew
		map.pause();
		tracklog.resume();
		tracklog.get().onStopTracking(null);
		assertFalse(TracklogInfo.isRunning(tracklog.get()));
		// Three fixes give three trackpoints.
		assertEquals("Tracklog with 3 trackpoints", ((TextView) tracklog.get().findViewById(R.id.tracklogTextView)).getText().toString());
		transects = Robolectric.buildActivity(SampleListActivity.class, transects.getIntent()).setup().get();
		((android.widget.ListView) transects.findViewById(R.id.samples)).performItemClick(null, 0, 0);
		// Clicking the first transect opens it as a sample, and its tracklog field's summary must
		// start with the same count.
		SampleActivity s = Robolectric.buildActivity(SampleActivity.class, started(transects, SampleActivity.class)).setup().get();
		String shown = ((TextView) in(s, "Tracklog", TracklogField.VIEW_ID_TRACKLOG)).getText().toString();
		assertTrue(shown, shown.startsWith("Tracklog with 3 trackpoints"));
	}
}
