package com.talsarex.android.majorforms.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/** GPS fixes from the platform's LocationManager for one listener, address lookup, and geodesy. */
public class GPSManager {
	public interface GpsListener {
		void onLocationChanged(Location location);
	}

	public interface AddressListener {
		void onAddress(Location location, Address address);
	}

	/** Something that holds a location of its own. */
	public interface LocationContainer {
		Location getLocation();

		void setLocation(Location location);
	}

	/**
	 * Mean Earth radius in metres. The spherical formulas work in angles, d = metres / radius; for
	 * example 6371 m is 0.001 rad.
	 */
	private static final double EARTH_RADIUS = 6371000;
	private final Activity activity;
	private final LocationManager locationManager;
	/**
	 * Posts loadAddress callbacks so they run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GpsListener gpsListener;
	/**
	 * Keeps startGPSTracking from registering twice; stopGpsTracking resets it.
	 */
	private boolean tracking;

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Listeners get a fix whose extras are never null, so they can add values without a
			// check.
			if (location.getExtras() == null)
				location.setExtras(new Bundle());
			if (gpsListener != null)
				gpsListener.onLocationChanged(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

	public GPSManager(Activity activity) {
		this.activity = activity;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** The last GPS fix if it is at most maxAgeMinutes old, else null. */
	public Location getLastKnownLocation(int maxAgeMinutes) {
		Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// For example, 5 minutes allows 300000 ms. The long literal keeps the product from
		// overflowing int.
		if (l == null || System.currentTimeMillis() - l.getTime() > maxAgeMinutes * 60000L)
			return null;
		if (l.getExtras() == null)
			l.setExtras(new Bundle());
		return l;
	}

	/** Fixes go to this listener; setting one starts tracking. */
	public void setGpsListener(GpsListener listener) {
		// A null listener only drops fixes; tracking goes on until stopGpsTracking.
		gpsListener = listener;
		if (listener != null)
			startGPSTracking();
	}

	public void startGPSTracking() {
		// Does nothing while already tracking or with GPS off. It is not retried when GPS is
		// switched on later.
		if (!tracking && enabled()) {
			// One fix a second, with no minimum distance, delivered on the main looper.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
			tracking = true;
		}
	}

	public void stopGpsTracking() {
		locationManager.removeUpdates(locationListener);
		tracking = false;
	}

	/**
	 * Looks the address up in the background and calls back on the UI thread with the same
	 * Location object; with callWithoutAddress also when none is found.
	 */
	public void loadAddress(final Location location, final AddressListener listener, final boolean callWithoutAddress) {
		new Thread() {
			public void run() {
				Address address = null;
				try {
					// The Geocoder lookup blocks, hence the thread. Any failure is logged and
					// treated as no address.
					List<Address> list = new Geocoder(activity).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (list != null && !list.isEmpty())
						address = list.get(0);
				} catch (Exception e) {
					Log.w("GPSManager", "address lookup failed", e);
				}
				final Address found = address;
				if (found != null || callWithoutAddress)
					handler.post(new Runnable() {
						public void run() {
							listener.onAddress(location, found);
						}
					});
			}
		}.start();
	}

	public static double distanceInMeters(Location a, Location b) {
		return a.distanceTo(b);
	}

	/** The magnetic azimuth turned to true north by the declination at the location. */
	public static double getTrueAzimuth(Location location, double magneticAzimuth) {
		if (location == null)
			return magneticAzimuth;
		GeomagneticField f = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), System.currentTimeMillis());
		// The declination is taken for the current time. Adding 360 keeps negative sums in range:
		// 2 + (-5) gives 357, and 350 + 15 gives 5.
		return (magneticAzimuth + f.getDeclination() + 360) % 360;
	}

	/**
	 * Takes radians. The longitude is brought into [-180, 180), so 190° becomes -170°. The fix is
	 * stamped now.
	 */
	private static Location location(double latRad, double lonRad) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(Math.toDegrees(latRad));
		l.setLongitude((Math.toDegrees(lonRad) + 540) % 360 - 180);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The point the given distance away along a great circle starting at the bearing. */
	public static Location destinationPoint(Location start, double bearingDeg, double distanceM) {
		// d is the angular distance; the bearing is in degrees clockwise from north.
		double d = distanceM / EARTH_RADIUS, b = Math.toRadians(bearingDeg);
		double lat1 = Math.toRadians(start.getLatitude()), lon1 = Math.toRadians(start.getLongitude());
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
		double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return location(lat2, lon2);
	}

	/** Where the two bearings from the two points cross, or null if they do not. */
	public static Location intersect(Location p1, double bearing1, Location p2, double bearing2) {
		double lat1 = Math.toRadians(p1.getLatitude()), lon1 = Math.toRadians(p1.getLongitude());
		double lat2 = Math.toRadians(p2.getLatitude()), lon2 = Math.toRadians(p2.getLongitude());
		double b13 = Math.toRadians(bearing1), b23 = Math.toRadians(bearing2);
		double dLat = lat2 - lat1, dLon = lon2 - lon1;
		// d12 is the central angle between the points. It is zero when they coincide, and then
		// there is no line to intersect.
		double d12 = 2 * Math.asin(Math.sqrt(Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2)));
		if (d12 == 0)
			return null;
		// bA and bB are the initial bearings between the points. The clamp keeps rounding from
		// pushing acos outside [-1, 1].
		double bA = Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat2) - Math.sin(lat1) * Math.cos(d12)) / (Math.sin(d12) * Math.cos(lat1)))));
		double bB = Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat1) - Math.sin(lat2) * Math.cos(d12)) / (Math.sin(d12) * Math.cos(lat2)))));
		// sin(dLon) > 0 means p2 lies east of p1, which decides whether each bearing or its
		// complement to 2π applies.
		double b12 = Math.sin(dLon) > 0 ? bA : 2 * Math.PI - bA;
		double b21 = Math.sin(dLon) > 0 ? 2 * Math.PI - bB : bB;
		// a1 and a2 are the angles at p1 and p2 between the given bearing and the line to the
		// other point, in [-π, π].
		double a1 = Math.IEEEremainder(b13 - b12, 2 * Math.PI);
		double a2 = Math.IEEEremainder(b21 - b23, 2 * Math.PI);
		if (Math.abs(Math.sin(a1)) < 1e-12 && Math.abs(Math.sin(a2)) < 1e-12)
			return null; // both along the line between the points
		if (Math.sin(a1) * Math.sin(a2) < 0)
			return null; // on opposite sides of that line: they meet only behind one of the points
		a1 = Math.abs(a1);
		a2 = Math.abs(a2);
		// a3 is the angle at the crossing; d13 is the angular distance from p1 along bearing1.
		double a3 = Math.acos(-Math.cos(a1) * Math.cos(a2) + Math.sin(a1) * Math.sin(a2) * Math.cos(d12));
		double d13 = Math.atan2(Math.sin(d12) * Math.sin(a1) * Math.sin(a2), Math.cos(a2) + Math.cos(a1) * Math.cos(a3));
		// Same step as destinationPoint, from p1 by d13.
		double lat3 = Math.asin(Math.sin(lat1) * Math.cos(d13) + Math.cos(lat1) * Math.sin(d13) * Math.cos(b13));
		double lon3 = lon1 + Math.atan2(Math.sin(b13) * Math.sin(d13) * Math.cos(lat1), Math.cos(d13) - Math.sin(lat1) * Math.sin(lat3));
		return location(lat3, lon3);
	}
}
