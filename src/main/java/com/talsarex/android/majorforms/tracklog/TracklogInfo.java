package com.talsarex.android.majorforms.tracklog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.Util;

import java.io.File;

/**
 * State of the GPS track logging, kept in the app's preferences; the points go to a temporary
 * file, one location string a line.
 */
public class TracklogInfo {
	/** The screen showing the tracklog, told of every new point; null when none is. */
	public static Handler tracklogUIUpdateQueue;

	private static final String RUNNING = "tracklog_running";
	private static final String UPDATED = "tracklog_updated";
	static final String CONTINUOUS = "tracklog_continuous";
	static final String MAX_TIME = "tracklog_max_time";
	static final String POINT_COUNT = "tracklog_point_count";

	static SharedPreferences prefs(Context context) {
		// One preferences file named after the package holds all the tracklog keys.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static File getTempFile(Context context) {
		return new File(context.getFilesDir(), "tracklog.tmp");
	}

	/** Returns whether the tracklog changed since it was last saved, and sets that flag. */
	public static synchronized boolean tracklogUpdated(Context context, boolean updated) {
		// Synchronized so that taking and resetting the flag cannot interleave with the service
		// setting it.
		boolean ret = prefs(context).getBoolean(UPDATED, false);
		prefs(context).edit().putBoolean(UPDATED, updated).commit();
		return ret;
	}

	public static boolean isRunning(Context context) {
		return prefs(context).getBoolean(RUNNING, false);
	}

	public static boolean tracklogExists(Context context) {
		// A missing or empty file both count as no tracklog.
		return getTempFile(context).length() > 0;
	}

	public static void setSettings(Context context, boolean isContinuously, long maxTimeMs, long pointCount) {
		// Also marks logging as running; the service reads these keys on every start.
		prefs(context).edit().putBoolean(RUNNING, true).putBoolean(CONTINUOUS, isContinuously)
				.putLong(MAX_TIME, maxTimeMs).putLong(POINT_COUNT, pointCount).commit();
	}

	/** Ends the logging: no more alarms, and the service stops. */
	public static void stopTracking(Context context) {
		// Cleared first, so a service start already on its way ends at once.
		prefs(context).edit().putBoolean(RUNNING, false).commit();
		Intent intent = new Intent(context, TracklogService.class);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(context, 0, intent, 0));
		context.stopService(intent);
	}

	public static LocalId getLastTracklogRecordId(Context context) {
		return Util.getLocalIdPref(prefs(context), "pref_record_id");
	}
}
