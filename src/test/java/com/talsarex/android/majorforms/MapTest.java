/*
 * Tests the map screen of a collection: samples placed with a faked GPS fix show as markers, the
 * map centres and zooms on them, tapping a marker leads to the sample, network layers fill in
 * around the centre, and a point tapped on the map can be returned to a location field. Each test
 * builds a collection of two samples with collectionMap and starts GoogleMapsActivity with its id
 * in the intent. mapView draws the view once onto a bitmap so overlays and projection are ready
 * before pixel positions are used.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.talsarex.android.majorforms.activity.GoogleMapsActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.maps.GpsCoordinatesOverlay;
import com.talsarex.android.majorforms.maps.LocationFromNetworkOverlay;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map of a collection's records and its network layers (on the plain map stand-in). */
public class MapTest extends AppTest {
	/**
	 * The application's location manager, whose shadow supplies the fix that each new sample
	 * reads.
	 */
	private LocationManager locations;

	@Before
	public void gps() {
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Enables the GPS provider before each test so that the fixes set by sampleAt come from an
		// enabled provider.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** A sample whose location field fills itself from the device's fix. */
	private void sampleAt(LocalId collection, String title, double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// Each call replaces the last known fix, so every sample added afterwards gets these
		// coordinates.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		addSample(collection, title);
	}

	private static GoogleMapsActivity map(Intent intent) {
		GoogleMapsActivity map = Robolectric.buildActivity(GoogleMapsActivity.class, intent).setup().get();
		// Runs the work the activity posts while starting, before any view is inspected.
		idle();
		return map;
	}

	private static MyMapView mapView(GoogleMapsActivity map) {
		// Depends on the layout: the map view is the first child of the activity's root layout,
		// and the layers button is its second.
		MyMapView v = (MyMapView) ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Math.max(1, …) keeps the bitmap at least 1×1, since createBitmap rejects a zero size
		// when the view has not been measured.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
		return v;
	}

	/**
	 * Returns the first attached overlay of the given class, or null if there is none.
	 */
	private static <T extends Overlay> T overlay(MyMapView v, Class<T> type) {
		for (Overlay o : v.getOverlays())
			if (type.isInstance(o))
				return type.cast(o);
		return null;
	}

	private static void touch(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 5 ms apart make a tap; idle() then lets the tap
		// handlers run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private Intent collectionMap(String name) throws Exception {
		LocalId collection = collectionOf(addCollection(loggedIn().get(), name));
		// The two samples lie 0.01 degrees apart in each direction, so their midpoint, 47.5000 and
		// 19.0400, is where the map must centre.
		sampleAt(collection, "West", 47.4950, 19.0300);
		sampleAt(collection, "East", 47.5050, 19.0500);
		Intent i = new Intent();
		Util.putLocalIdExtra(i, "collection_local_id", collection);
		return i;
	}

	@Test
	public void samplesWithALocationAreMarkedCentredAndOpenFromTheirMarker() throws Exception {
		Intent collection = collectionMap("Mapped");
		GoogleMapsActivity map = map(collection);
		MyMapView v = mapView(map);
		GpsCoordinatesOverlay markers = overlay(v, GpsCoordinatesOverlay.class);
		assertEquals(2, markers.size());
		// In E6 units 47.5 degrees is 47500000, with a tolerance of 10 millionths of a degree.
		assertEquals(47500000, v.getMapCenter().getLatitudeE6(), 10);
		assertEquals(19040000, v.getMapCenter().getLongitudeE6(), 10);
		// The span must cover at least the 0.01 degree gap between the samples, 10000 in E6 units.
		assertTrue(v.getLatitudeSpan() >= 10000);
		for (int i = 0; i < 2; i++) {
			Point on = v.getProjection().toPixels(markers.getItem(i).getPoint(), null);
			assertTrue(on.toString(), on.x >= 0 && on.x < v.getWidth() && on.y >= 0 && on.y < v.getHeight());
		}
		Point p = v.getProjection().toPixels(markers.getItem(1).getPoint(), null);
		// Taps 5 pixels above the marker's point; the hit must open a dialog with non-empty text,
		// and confirming it must start SampleActivity.
		touch(v, p.x, p.y - 5);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().length() > 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(SampleActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// opened from the first of its samples, the map centres on it
		Util.putLocalIdExtra(collection, "sample_local_id", markers.records.get(0).record.localId);
		v = mapView(map(collection));
		assertEquals(markers.getItem(0).getPoint().getLatitudeE6(), v.getMapCenter().getLatitudeE6());
		assertEquals(17, v.getZoomLevel());
	}

	@Test
	public void layersLoadTheirItemsNearTheCentreAndReloadWhenTheMapMoves() throws Exception {
		GoogleMapsActivity map = map(collectionMap("Layers"));
		MyMapView v = mapView(map);
		// The layers button is the second child of the same root layout that holds the map view.
		Button layers = (Button) ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		layers.performClick();
		android.widget.ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			list.performItemClick(list.getChildAt(i), i, i); // all layers on
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> total(v) >= 4); // two places, two Wallabee sites near the centre
		v.getController().setCenter(new GeoPoint(51510000, -130000)); // London: nothing there
		// A drag from (10,10) to (60,60) ends a move gesture, which makes the layers reload for
		// the new centre.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 60, 60, 0));
		waitFor(() -> total(v) == 0);
	}

	/**
	 * Sums the items of every network layer overlay; idle() after counting lets pending reloads
	 * move on between waitFor polls.
	 */
	private static int total(MyMapView v) {
		int n = 0;
		for (Overlay o : v.getOverlays())
			if (o instanceof LocationFromNetworkOverlay)
				n += ((ItemizedOverlay<?>) o).size();
		idle();
		return n;
	}

	@Test
	public void mapTypeSwitchesAndAPointPickedOnTheMapGoesBackToTheField() throws Exception {
		Intent pick = collectionMap("Pick");
		// location_from_touch puts the map in picking mode, where a tap sets the location and a
		// Save button sends it back.
		pick.putExtra("location_from_touch", true);
		GoogleMapsActivity map = map(pick);
		MyMapView v = mapView(map);
		// Only a change is checked, so the test holds whichever map type it starts in.
		boolean satellite = v.isSatellite();
		shadowOf(map).clickMenuItem(R.id.switchView);
		assertFalse(satellite == v.isSatellite());
		// Tapping the middle of the view picks the point at the map centre, which the result is
		// compared with below.
		touch(v, v.getWidth() / 2, v.getHeight() / 2);
		Button save = null;
		ViewGroup root = (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		// The Save button is found by its text among the root layout's children.
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof Button && ((Button) root.getChildAt(i)).getText().toString().equals("Save"))
				save = (Button) root.getChildAt(i);
		assertTrue(save.isEnabled());
		save.performClick();
		// The result carries the picked point as a database string, decoded with GpsField's own
		// parser, and must match the centre within 0.001 degrees.
		Location picked = GpsField.dbStringToLocation(shadowOf(map).getResultIntent().getStringExtra("touched_location"));
		assertEquals(v.getMapCenter().getLatitudeE6() / 1e6, picked.getLatitude(), 0.001);
	}
}
