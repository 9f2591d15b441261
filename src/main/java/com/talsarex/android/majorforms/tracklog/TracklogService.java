/*
 * Each start rereads the tracklog preferences, asks for GPS updates every second and arms a
 * timeout of MAX_TIME milliseconds, 5000 by default. Each fix is appended to the temp file, flags
 * the tracklog as updated and pings the tracklog screen's handler when one is set.
 */
package com.talsarex.android.majorforms.tracklog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talsarex.android.majorforms.field.GpsField;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes GPS fixes to the tracklog's temporary file. Started by an alarm each period, it waits
 * for one fix at most maxTime; in continuous mode it records every fix until the deadline. It ends
 * the logging once pointCount points are written.
 */
public class TracklogService extends Service implements LocationListener {
	private LocationManager locationManager;
	private final Handler handler = new Handler();
	private boolean continuous;
	private final Runnable timeout = new Runnable() {
		public void run() {
			// In continuous mode the deadline ends the logging; in single-fix mode it only stops
			// this run.
			if (continuous)
				TracklogInfo.stopTracking(TracklogService.this);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start that comes after stopTracking has cleared the running flag only stops the
		// service.
		if (!TracklogInfo.isRunning(this)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		SharedPreferences prefs = TracklogInfo.prefs(this);
		continuous = prefs.getBoolean(TracklogInfo.CONTINUOUS, false);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		// Drops a timeout left by an earlier start, so only the fresh deadline is pending.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, prefs.getLong(TracklogInfo.MAX_TIME, 5000));
		return START_NOT_STICKY;
	}

	public void onLocationChanged(Location location) {
		try {
			FileWriter w = new FileWriter(TracklogInfo.getTempFile(this), true);
			w.write(GpsField.locationToDbStringJSON(location) + "\n");
			w.close();
		} catch (IOException e) {
			Log.e("TracklogService", "cannot write the tracklog", e);
			// A failed write skips the updated flag and the stop checks, so the run waits for
			// another fix or the timeout.
			return;
		}
		TracklogInfo.tracklogUpdated(this, true);
		Handler ui = TracklogInfo.tracklogUIUpdateQueue;
		if (ui != null)
			ui.sendEmptyMessage(0);
		long points = TracklogInfo.prefs(this).getLong(TracklogInfo.POINT_COUNT, 0);
		// POINT_COUNT 0 means no limit; with 100, the write that makes the file's 100th line ends
		// the logging.
		if (points > 0 && lines() >= points) {
			TracklogInfo.stopTracking(this);
			stopSelf();
		} else if (!continuous)
			stopSelf();
	}

	private int lines() {
		int n = 0;
		try {
			BufferedReader r = new BufferedReader(new FileReader(TracklogInfo.getTempFile(this)));
			while (r.readLine() != null)
				n++;
			r.close();
		} catch (IOException e) {
			Log.e("TracklogService", "cannot read the tracklog", e);
		}
		return n;
	}

	@Override
	public void onDestroy() {
		// Stops the timeout and the GPS updates once the service is gone; locationManager is null
		// if onStartCommand returned early.
		handler.removeCallbacks(timeout);
		if (locationManager != null)
			locationManager.removeUpdates(this);
		super.onDestroy();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public void onProviderEnabled(String provider) {}

	public void onProviderDisabled(String provider) {}
}
