/*
 * Unit checks, run under Robolectric for the framework's Location class, of static helpers and
 * value types. They cover spherical destination, distance and bearing intersection, quadrant
 * notation for azimuths, the storage form of media values, error detection in server replies,
 * copying and clearing field values, and eviction in the record cache.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncDatabaseError;
import com.talsarex.android.majorforms.tracklog.RecordCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: geodesy of the theodolite, bearings, media values, server errors, caches. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static Location at(double lat, double lng) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	@Test
	public void triangulationFindsWhereTwoBearingsCrossAndNothingForParallelOnes() {
		Location a = at(47.0, 19.0), b = at(47.0, 19.1);
		// The target lies 5000 m from a at a bearing of 45°.
		Location target = GPSManager.destinationPoint(a, 45, 5000);
		assertEquals(5000, GPSManager.distanceInMeters(a, target), 25); // a sphere against the ellipsoid
		// bearingTo can be negative, so adding 360 and taking the remainder maps it into 0 to 360:
		// -30 becomes 330.
		Location crossing = GPSManager.intersect(a, 45, b, (b.bearingTo(target) + 360) % 360);
		// The two bearings aimed at the target must cross within 30 m of it.
		assertEquals(0, GPSManager.distanceInMeters(crossing, target), 30);
		assertNull(GPSManager.intersect(a, 45, b, 135)); // one heads north of the line between them, the other south
	}

	@Test
	public void quadrantBearingsNameTheirQuarter() {
		// Each azimuth is given as an angle from north or south toward east or west. 160 is 20
		// short of south on the east side, and -10 is read as 350, which is 10 west of north.
		assertEquals("N30°E", OrientationManager.azimuthToQuadrant(30));
		assertEquals("S20°E", OrientationManager.azimuthToQuadrant(160));
		assertEquals("S20°W", OrientationManager.azimuthToQuadrant(200));
		assertEquals("N10°W", OrientationManager.azimuthToQuadrant(-10));
	}

	@Test
	public void mediaValuesAreReadFromBarePathsAndJsonAndKeepTheirTitleAndText() {
		// A bare path string is taken as the path itself.
		assertEquals("/sdcard/photos/a.jpg", new MediaFieldData("/sdcard/photos/a.jpg").path);
		MediaFieldData d = new MediaFieldData("media/1_a.jpg");
		d.title = "Bark";
		d.ocr = "OAK 7";
		// toDbString and the constructor must round-trip the path, title and OCR text.
		MediaFieldData back = new MediaFieldData(d.toDbString());
		assertEquals("media/1_a.jpg", back.path);
		assertEquals("Bark", back.title);
		assertEquals("OAK 7", back.ocr);
	}

	@Test
	public void serverRepliesWithoutOrWithAnErrorcodeAreErrors() throws Exception {
		try {
			// A reply with no errorcode fails with code -1.
			Server.CheckJSONError(new JSONObject().put("sessionid", "x"));
			throw new AssertionError("no errorcode passed");
		} catch (SyncDatabaseError e) {
			assertEquals(-1, e.errorcode);
		}
		try {
			Server.CheckJSONError(new JSONObject().put("errorcode", 4).put("errormessage", "Login failed."));
			throw new AssertionError("errorcode 4 passed");
		} catch (SyncDatabaseError e) {
			assertEquals(4, e.errorcode);
			assertEquals("Login failed.", e.getMessage());
		}
		// errorcode 0 is the case that passes without throwing.
		Server.CheckJSONError(new JSONObject().put("errorcode", 0));
	}

	@Test
	public void copiedValuesAreNewRowsAndClearedValuesAreUnset() {
		FieldValue loaded = new FieldValue(null, null, 12L, new LocalId(5L), "text", null, null, null, "2024-01-01 00:00:00");
		// A value built from stored data starts unmodified.
		assertFalse(loaded.isModified());
		// The copy loses the row id, so it would be saved as a new row. It counts as modified and
		// keeps the text.
		FieldValue copy = new FieldValue(loaded);
		assertNull(copy.fieldValueId);
		assertTrue(copy.isModified());
		assertEquals("text", copy.getString());
		// Clearing leaves the value unset but counts as a change.
		loaded.clear();
		assertFalse(loaded.isSet());
		assertTrue(loaded.isModified());
	}

	@Test
	public void recordCacheDropsTheLeastRecentlyUsedAndFindsRecordsByLocalId() {
		// The cache holds two entries here. Reading key 1 makes it recently used, so adding key 3
		// evicts key 2. New LocalId objects find the stored ones, so lookups go by LocalId
		// equality, not identity.
		RecordCache<LocalId, String> cache = new RecordCache<LocalId, String>(2, 0.75f, 2);
		cache.put(new LocalId(1L), "one");
		cache.put(new LocalId(2L), "two");
		cache.get(new LocalId(1L));
		cache.put(new LocalId(3L), "three");
		assertTrue(cache.containsKey(new LocalId(1L)));
		assertFalse(cache.containsKey(new LocalId(2L)));
	}
}
