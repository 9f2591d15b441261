/*
 * Runs background synchronization of form data and media for the stored profile. The sync starts
 * from intents whose "action" extra chooses what to do, and scheduleDataService sets up a
 * repeating alarm that sends such intents. startSyncData and startSyncMedia check connection
 * settings, whether a sync is already running and, for data, whether it is due. They then start a
 * worker thread that drives SyncDatabase while holding a partial wake lock. Progress goes through
 * a ProgressPublisher into showDataNotification or showMediaNotification, which remember the last
 * text, limit how often the status bar is updated and forward everything to registered listeners.
 * Static fields hold the schedule times, the worker threads, the editing flag, the listener lists
 * and the cached data result, guarded by syncLock, editorLock and listenerLock.
 */
package com.talsarex.android.majorforms.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SyncActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.sync.SyncDatabase.ProgressPublisher;
import com.talsarex.android.majorforms.sync.SyncDatabase.SyncFinishedListener;
import com.talsarex.android.majorforms.tracklog.TracklogService;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SyncService extends Service {
	private NotificationManager mNM;
	/**
	 * A string resource id is used as the notification id; the data and media ids differ, so their
	 * two notifications can be shown, updated and cancelled separately.
	 */
	private int DATA_NOTIFICATION = R.string.data_sync_service_started;
	private int MEDIA_NOTIFICATION = R.string.media_sync_service_started;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Wall-clock time in ms when the last data sync started. A value of 0 means it was reset,
	 * which makes the next startSyncData treat a sync as due.
	 */
	private static long dataLastSynced;
	private static long mediaLastSynced;
	/**
	 * Set by tryStartEdit and cleared by stopEdit under editorLock. tryStartSync refuses to start
	 * while it is true.
	 */
	private static boolean editing;
	private static long lastEdited;
	private static final boolean DEBUG = true;
	private static final boolean DEBUG_NOTIFICATIONS = false;
	/**
	 * Values of the "action" intent extra read in onStartCommand. STRUCT and DATA_FORCED both
	 * force a data sync, and STRUCT also limits it to structure.
	 */
	public static final int SYNC_ACTION_STRUCT = 100;
	public static final int SYNC_ACTION_DATA = 1;
	public static final int SYNC_ACTION_DATA_FORCED = 3;
	public static final int SYNC_ACTION_MEDIA = 2;
	public static final int SYNC_ACTION_MEDIA_FORCED = 4;
	public static final String PREFERENCE_SYNC_DATA_OVER_WIFI = "sync_data_over_wifi";
	public static final String PREFERENCE_SYNC_DATA_OVER_OTHER = "sync_data_over_other";
	public static final String PREFERENCE_SYNC_DATA_INTERVAL_SECONDS = "sync_data_interval_seconds";
	/**
	 * These strings are the keys stored in preferences, so renaming them would make saved settings
	 * fall back to their defaults.
	 */
	public static final String PREFERENCE_SYNC_MEDIA_OVER_WIFI = "sync_media_ofer_wifi";
	public static final String PREFERENCE_SYNC_MEDIA_OVER_OTHER = "sync_media_ofer_other";
	public static final String PREFERENCE_SYNC_MEDIA_INTERVAL_SECONDS = "sync_media_interval_seconds";
	public static class SyncInterval {
		public boolean syncOverWifi;
		public boolean syncOverOther;
		public long syncIntervalSeconds;
		public boolean canSyncNow(Context context)
		{
			// Example: with syncOverWifi true and syncOverOther false, a device on mobile data
			// only gets false, so sync waits unless it is forced.
			return (syncOverWifi && Util.hasWifiConnection(context)) || (syncOverOther && Util.hasConnection(context));			 
		}
	}
	/**
	 * Static, so both worker threads share one lock created once in onCreate. Android wake locks
	 * are reference counted by default, so each thread's acquire is matched by its own release.
	 */
	private static volatile PowerManager.WakeLock wakeLock = null;

	
	public static SyncInterval getDataSyncInterval(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SyncInterval res = new SyncInterval();
		res.syncOverWifi = prefs.getBoolean(PREFERENCE_SYNC_DATA_OVER_WIFI, true);
		res.syncOverOther = prefs.getBoolean(PREFERENCE_SYNC_DATA_OVER_OTHER, true);
		// The default interval is 5400 s, which is 90 minutes.
		res.syncIntervalSeconds = prefs.getLong(PREFERENCE_SYNC_DATA_INTERVAL_SECONDS, 5400);
		return res;
	}

	public static SyncInterval getMediaSyncInterval(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SyncInterval res = new SyncInterval();
		res.syncOverWifi = prefs.getBoolean(PREFERENCE_SYNC_MEDIA_OVER_WIFI, true);
		res.syncOverOther = prefs.getBoolean(PREFERENCE_SYNC_MEDIA_OVER_OTHER, true);
		res.syncIntervalSeconds = prefs.getLong(PREFERENCE_SYNC_MEDIA_INTERVAL_SECONDS, 5400);
		return res;
	}
	public static void setDataSyncInterval(Context context, SyncInterval interval)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREFERENCE_SYNC_DATA_OVER_WIFI, interval.syncOverWifi);
		edit.putBoolean(PREFERENCE_SYNC_DATA_OVER_OTHER, interval.syncOverOther);
		edit.putLong(PREFERENCE_SYNC_DATA_INTERVAL_SECONDS, interval.syncIntervalSeconds);
		// commit writes synchronously, so scheduleDataService, which reads the preferences again,
		// already sees the new interval.
		edit.commit();
		// Reschedule data sync
		scheduleDataService(context);
	}

	
	public static void setMediaSyncInterval(Context context, SyncInterval interval)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREFERENCE_SYNC_MEDIA_OVER_WIFI, interval.syncOverWifi);
		edit.putBoolean(PREFERENCE_SYNC_MEDIA_OVER_OTHER, interval.syncOverOther);
		edit.putLong(PREFERENCE_SYNC_MEDIA_INTERVAL_SECONDS, interval.syncIntervalSeconds);
		edit.commit();
	}
	/**
	 * The thread running the current data sync. It is null or dead when idle, and the thread sets
	 * it to null itself when it ends.
	 */
	private static Thread dataUploader;
	/**
	 * editorLock makes starting an edit and starting a sync exclusive of each other. syncLock
	 * guards the uploader fields, dataLastSynced and scheduling.
	 */
	private static final ReentrantLock editorLock = new ReentrantLock();
	private static final ReentrantLock syncLock = new ReentrantLock();
	private static Thread mediaUploader;
	
	// Sync result cache
	private static SyncResult lastDataSyncResult;
	/**
	 * Set together with lastDataSyncResult. Exactly one of the two is non-null after a failed or
	 * successful full sync.
	 */
	private static Exception lastDataSyncError;
	
	// Library methods for scheduling sync service
	public static void scheduleDataService(Context context)
	{
		// Get sync interval
		SyncInterval syncInterval = getDataSyncInterval(context);
		// Lock
		syncLock.lock();
		// dataLastSynced is reset so that the first alarm after rescheduling is not refused as too
		// early by startSyncData. The intent and request code are the same on every call, so the
		// PendingIntent matches the earlier one and setRepeating replaces the existing alarm.
		try {
			// Reset last sync time
			dataLastSynced = 0;
			// Schedule it
			Intent intent = new Intent(context, SyncService.class);
			intent.putExtra("action", SYNC_ACTION_DATA);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME_WAKEUP wakes the device. Example: 5400 s gives a first alarm
			// 5,400,000 ms from now and then one every 5,400,000 ms.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+(syncInterval.syncIntervalSeconds*1000), syncInterval.syncIntervalSeconds*1000, pendingIntent);
		}
		finally {
			syncLock.unlock();
		}
	}
	
	
	/**
	 * Null before any data sync, after a failure, after a struct-only sync and when no profile
	 * exists.
	 */
	public static SyncResult getLastDataSyncResult()
	{
		return lastDataSyncResult;
	}
	
	
	public static Exception getLastDataSyncError()
	{
		return lastDataSyncError;
	}
	
	
	/**
	 * Caches the outcome for getLastDataSyncResult and getLastDataSyncError and turns errors into
	 * a notification. Error code 4 is shown as a login failure, and UnknownHostException is shown
	 * as is, in both cases without a crash report. Every other error is also sent with
	 * Server.sendCrashreport. isLast is true, so these bypass throttling.
	 */
	private void setLastDataSyncResult(SyncResult syncResult, Exception syncError)
	{
		lastDataSyncResult = syncResult;
		lastDataSyncError = syncError;
		if (syncError != null)
		{
			if (syncError instanceof SyncDatabaseError)
			{
				// Show a simple message if the login failed
				SyncDatabaseError ex = (SyncDatabaseError)syncError;
				if (ex.errorcode == 4)
					showDataNotification(getString(R.string.login_failed), ex.errormessage, null, true, true);
				else {
					// Send the full exception stack trace to the server
					Server.sendCrashreport(syncError, true);
					showDataNotification(getString(R.string.operation_failed_no_changes), syncError.getMessage(), null, true, true);
				}
			}
			else if (syncError instanceof UnknownHostException)
				showDataNotification(getString(R.string.operation_failed_no_changes), syncError.getMessage(), null, true, true);
			else {
				// Send the full exception stack trace to the server
				Server.sendCrashreport(syncError, true);
				showDataNotification(getString(R.string.operation_failed_no_changes), syncError.getMessage(), null, true, true);
			}
		}
		
	}
	
	/**
	 * These lists are static and guarded by listenerLock. Callbacks run while the lock is held, on
	 * the thread that publishes.
	 */
	private static List<ProgressPublisher> dataSyncListeners = new ArrayList<ProgressPublisher>();
	private static List<ProgressPublisher> mediaSyncListeners = new ArrayList<ProgressPublisher>();
	private static List<SyncFinishedListener> syncFinishedListeners = new ArrayList<SyncFinishedListener>();
	private static final ReentrantLock listenerLock = new ReentrantLock();
	private static List<SyncNotificationListener> syncNotificationListeners = new ArrayList<SyncNotificationListener>();
	
	/**
	 * After registering, if a data notification has been shown before, its last title, message and
	 * progress are sent at once to the new listener, so a newly attached screen shows the current
	 * state.
	 */
	public static void addDataSyncListener(ProgressPublisher pp)
	{
		// Add it to listener list
		listenerLock.lock();
		try {
			dataSyncListeners.add(pp);
		}
		finally {
			listenerLock.unlock();
		}
		// Show last displayed notification
		if (dataNotificationLastTitle != null)
			pp.showProgress(dataNotificationLastTitle, dataNotificationLastMessage, dataNotificationLastProgress, false);
	}

	public static void addSyncNotificationListener(SyncNotificationListener snl)
	{
		// Add it to listener list
		listenerLock.lock();
		try {
			syncNotificationListeners.add(snl);
		}
		finally {
			listenerLock.unlock();
		}
	}

	/**
	 * Works like addDataSyncListener but for media, replaying the last media notification text to
	 * the new listener.
	 */
	public static void addMediaSyncListener(ProgressPublisher pp)
	{
		// Add it to listener list
		listenerLock.lock();
		try {
			mediaSyncListeners.add(pp);
		}
		finally {
			listenerLock.unlock();
		}
		// Show last displayed notification
		if (mediaNotificationLastTitle != null)
			pp.showProgress(mediaNotificationLastTitle, mediaNotificationLastMessage, mediaNotificationLastProgress, false);
	}
	
	public static void removeDataSyncListener(ProgressPublisher pp)
	{
		// Remove it from listener list
		listenerLock.lock();
		try {
			dataSyncListeners.remove(pp);
		}
		finally {
			listenerLock.unlock();
		}
	}
	
	public static void removeMediaSyncListener(ProgressPublisher pp)
	{
		// Remove it from listener list
		listenerLock.lock();
		try {
			mediaSyncListeners.remove(pp);
		}
		finally {
			listenerLock.unlock();
		}
	}

	public static void removeSyncNotificationListener(SyncNotificationListener snl)
	{
		// Remove it from listener list
		listenerLock.lock();
		try {
			syncNotificationListeners.remove(snl);
		}
		finally {
			listenerLock.unlock();
		}
	}

	public static void addSyncFinishedListener(SyncFinishedListener syncFinishedListener) {
		listenerLock.lock();
		try {
			syncFinishedListeners.add(syncFinishedListener);
		}
		finally {
			listenerLock.unlock();
		}
	}
	
	public static void removeSyncFinishedListener(SyncFinishedListener syncFinishedListener) {
		listenerLock.lock();
		try {
			syncFinishedListeners.remove(syncFinishedListener);
		}
		finally {
			listenerLock.unlock();
		}
	}
	
	/**
	 * Called from showDataNotification on every update, throttled or not. Listeners always receive
	 * showInNotificationArea as false.
	 */
	private static void publishDataProgress(String title, String message, Integer progress)
	{
		listenerLock.lock();
		try {
			for (ProgressPublisher pp : dataSyncListeners)
				pp.showProgress(title, message, progress, false);
		}
		finally {
			listenerLock.unlock();
		}
		
	}
	private static void publishMediaProgress(String title, String message, Integer progress)
	{
		// Notify listeners
		listenerLock.lock();
		try {
			for (ProgressPublisher pp : mediaSyncListeners)
				pp.showProgress(title, message, progress, false);
		}
		finally {
			listenerLock.unlock();
		}
		
	}
	private static void publishSyncNotification(SyncNotification sn)
	{
		listenerLock.lock();
		try {
			for (SyncNotificationListener snl : syncNotificationListeners)
				snl.onSyncNotify(sn);
		}
		finally {
			listenerLock.unlock();
		}
	}
	
	/**
	 * Counters filled during a data sync and handed to SyncNotificationListeners when it ends
	 * without an exception.
	 */
	public static class SyncNotification
	{
		public long numStructEnumChanged;
		public long numStructAppFieldGroupChanged;
		public long numStructAppFieldChanged;
		public long numStructMeasurementChanged;
		public long numStructAppStructChanged;
		public long numShareGroupChanged;
		public long numIdUpdated;
		
		public long numCollectionCreated;
		public long numSampleCreated;
		public long numFieldValueCreated;
		public long numFieldValueUpdated;
		public long numCollectionDeleted;
		public long numSampleDeleted;
		
		public long numStructAppChanged;
		
		/**
		 * Sums every counter except numStructAppChanged. Example: 2 samples created plus 3 field
		 * values updated gives 5.
		 */
		public long numTotal() {
			return numStructEnumChanged+
				numStructAppFieldGroupChanged+
				numStructAppFieldChanged+
				numStructMeasurementChanged+
				numStructAppStructChanged+
				numShareGroupChanged+
				numIdUpdated+
				numCollectionCreated+
				numSampleCreated+
				numFieldValueCreated+
				numFieldValueUpdated+
				numCollectionDeleted+
				numSampleDeleted;
		}
	}
	
	public static interface SyncNotificationListener
	{
		public void onSyncNotify(SyncNotification sn);
	}
	
	/**
	 * isMediaSync tells listeners which worker ended. It is false from the data thread and true
	 * from the media thread.
	 */
	private static void publishSyncFinished(boolean wasSyncError, boolean isMediaSync)
	{
		listenerLock.lock();
		try {
			for (SyncFinishedListener syncFinishedListener : syncFinishedListeners)
				syncFinishedListener.syncFinished(wasSyncError, isMediaSync);
		}
		finally {
			listenerLock.unlock();
		}
		
	}
	
	// Library methods for editing
	public static boolean tryStartEdit()
	{
		// An edit can start only when MainActivity has a database and its sync mode is 0. Setting
		// editing under editorLock pairs this method with tryStartSync, and editing stays true
		// until stopEdit.
		editorLock.lock();
		try {
			// DB is null = not authorized
			if (MainActivity.getDb()==null)
				return false;
			// If syncing is in progress: cannot start editor
			if (MainActivity.getDb().getSyncMode()!=0)
				return false;
			// Start editor
			editing = true;
			// Success
			return true;
		}
		finally {
			editorLock.unlock();
		}
	}
	/**
	 * lastEdited is updated only when the edit actually changed data.
	 */
	public static void stopEdit(boolean dataChanged)
	{
		editorLock.lock();
		try {
			editing = false;
			if (dataChanged)
				lastEdited = System.currentTimeMillis();
		}
		finally {
			editorLock.unlock();
		}
	}
	public static boolean tryStartSync(LocalDatabase db, int newSyncMode)
	{
		// The check of editing and the write of the sync mode happen under one lock, so an edit
		// cannot begin between them. The caller resets the mode to 0 afterwards, as the
		// struct-only path does.
		editorLock.lock();
		try {
			// If an editor is started: cannot start sync now
			if (editing)
				return false;
			// The sync mode is written into the database before releasing the lock.
			db.setSyncMode(newSyncMode);
			// Success
			return true;
		}
		finally {
			editorLock.unlock();
		}
	}
	
	//
	// Android Service methods
	//
	
	public class LocalBinder extends Binder {
        SyncService getService() {
            // Return this instance so clients can call public methods
            return SyncService.this;
        }
    }
	
	@Override
	public void onCreate() {
		// onCreate runs once per service instance, but wakeLock is static, so it is created only
		// on the first instance in the process.
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (wakeLock==null){
			//Keep cpu on during operation
			PowerManager mgr = (PowerManager)this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TracklogService.class.getCanonicalName());
		}		
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SyncService", "Received start id " + startId + ": " + intent);
        // getInt returns 0 when the key is absent, and 0 matches no action, so nothing starts.
        int action = intent.getExtras().getInt("action");
        if ((action == SYNC_ACTION_MEDIA) || (action == SYNC_ACTION_MEDIA_FORCED))
        	startSyncMedia(action == SYNC_ACTION_MEDIA_FORCED);
        // forced is true for DATA_FORCED and STRUCT. structOnly is true only for STRUCT.
        if ((action == SYNC_ACTION_DATA) || (action == SYNC_ACTION_DATA_FORCED) || (action == SYNC_ACTION_STRUCT))
        	startSyncData(action!=SYNC_ACTION_DATA, action==SYNC_ACTION_STRUCT);
        // If the process is killed, the system redelivers the last intent, so the requested sync
        // is attempted again.
        return START_REDELIVER_INTENT;
    }

	@Override
	public void onDestroy() {
        // Cancel the persistent notification.
        mNM.cancel(DATA_NOTIFICATION);
        mNM.cancel(MEDIA_NOTIFICATION);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /*
     * Start Data Sync
     */
	private long dataLastNotified;
	public boolean isDataSyncRunning()
	{
		syncLock.lock();
		try {
			return ((dataUploader!=null) && (dataUploader.isAlive()));
		}
		finally {
			syncLock.unlock();
		}
	}
	/**
	 * A data sync starts only if none is alive and the connection is allowed (skipped when
	 * forced), and then only if the interval has passed or the sync is forced. The thread is
	 * created and stored under syncLock.
	 */
	public void startSyncData(boolean forced, boolean structOnly)
	{
		// Lock
		syncLock.lock();
		try {
			// Get sync interval
			SyncInterval syncInterval = getDataSyncInterval(this);
			
			// Cancel if sync is already running
			boolean isAlive = (dataUploader!=null) && (dataUploader.isAlive());
			if (isAlive) 
			{
				return;
			}
			
			// Cancel if we are not allowed to sync using the current connection type
			if (!forced && !syncInterval.canSyncNow(this))
			{
				if (DEBUG)
					Log.d("SyncService", "startSyncData: No allowed net connection, won't sync.");			
				return;
			}
	
			// Check if it's time to sync
			long timeSinceLastSync;
			// After a reset, the elapsed time is set to one ms over the interval, so
			// timeToNextSync comes out as -1 and a sync starts.
			if (dataLastSynced == 0)
				timeSinceLastSync = syncInterval.syncIntervalSeconds*1000+1; 
			else
				timeSinceLastSync = System.currentTimeMillis()-dataLastSynced;
			// Example: interval 5400 s and last sync 3,600,000 ms ago gives 5,400,000 - 3,600,000
			// = 1,800,000, which is positive, so it logs 1800 sec and does not sync.
			long timeToNextSync = syncInterval.syncIntervalSeconds*1000 - timeSinceLastSync;

			if ((timeToNextSync < 0) || (forced))
			{
				// Start syncing data
				Log.i("SyncService", "Starting data sync now!");
				// The start time is recorded, not the finish time, so the interval is counted from
				// one start to the next.
				dataLastSynced = System.currentTimeMillis();
				// show first notification
				dataLastNotified = dataLastSynced;
				dataUploader = doStartSyncData(forced, structOnly);
			}
			else {	
				// Too early to sync
				Log.i("SyncService", "Next data sync in : "+(int)(timeToNextSync/1000)+"sec at least.");
			}
		}
		finally {
			syncLock.unlock();
		}
	}
	/**
	 * Stops the service only when neither worker thread is alive. The media thread sets
	 * mediaUploader to null before calling this, so its own thread does not count as alive.
	 */
	private void StopSelfIfIdle() {
		syncLock.lock();
		try {
			if (((dataUploader==null) || (!dataUploader.isAlive())) && ((mediaUploader==null) || (!mediaUploader.isAlive())))
				this.stopSelf();
		}
		finally {
			syncLock.unlock();
		}		
	}
	// This is related to the notification
	// Usually these values are helping to change the notification info
	// but if the notification is not used, then these values may be helping 
	// to update the progress reports
	private static String dataNotificationLastTitle;
	private static String dataNotificationLastMessage;
	private static Integer dataNotificationLastProgress;
	private static String mediaNotificationLastTitle;
	private static String mediaNotificationLastMessage;
	private static Integer mediaNotificationLastProgress;
	private Thread doStartSyncData(final boolean forced, final boolean structOnly) {

		// This falls inside the 10 s window, so it is not posted to the status bar, but it is
		// stored and published to listeners.
		showDataNotification(getString(R.string.data_sync_service_started), getString(R.string.data_sync_service_label), 0, true, false);
		
		Thread res = new Thread() {
			@Override
			public void run() {
				boolean wasSyncError = false;
				// The wake lock keeps the CPU running for the whole sync. The outer finally
				// releases it even if the sync throws.
				wakeLock.acquire();
				try {
					// Sends SyncDatabase progress into the data notification with isLast false, so
					// it is throttled. isCancelled always returns false, so the sync cannot be
					// cancelled through this publisher.
					final SyncDatabase.ProgressPublisher pp = new ProgressPublisher() {
						@Override
						public void showProgress(String title, String message,
								Integer progress, boolean showInNotificationArea) {
							showDataNotification(title, message, progress, showInNotificationArea, false);
						}
						@Override
						public boolean isCancelled() {
							return false;
						}
					};
					// Open profile db
					ProfileDatabase pdb = new ProfileDatabase(SyncService.this);
					// Sync notifications
					SyncNotification sn = new SyncNotification();
					try {
						// Load profile
						Profile profile = pdb.load(getResources().getInteger(R.integer.app_id));
						// With no profile, the cached result and error are cleared and a warning
						// goes to listeners only, because showInNotificationArea is false.
						if (profile == null)
						{
							// We don't have a profile: nothing to do
							setLastDataSyncResult(null, null);
							//Notification
							showDataNotification(getString(R.string.warning), getString(R.string.no_profile_cannot_sync), 0, false, true);			
						}
						else {
							// Create or open local database
							LocalDatabase db = new LocalDatabase(SyncService.this, profile.id, true);
							try {
								long syncStartTime = System.currentTimeMillis();
								// Struct-only sync runs under sync mode 3 and always sets it back
								// to 0, even on failure. If an edit is active, tryStartSync
								// returns false and the struct sync is skipped without any
								// message. A full sync stores the SyncAll result with no error.
								if (structOnly)
								{
									// Start sync - struct only
									if (tryStartSync(db, 3))
									{
										try {
											SyncDatabase.SyncStruct(profile.id, SyncService.this, pp, true, false, true, sn);
										}
										finally {
											db.setSyncMode(0);
										}
									}
									// Reset the last error
									setLastDataSyncResult(null, null);
								}
								else {
									// Full sync
									setLastDataSyncResult(SyncDatabase.SyncAll(profile, db, SyncService.this, pp, forced, sn), null);								
								}
								long syncFinishedTime = System.currentTimeMillis();
								// Example: 12340 ms gives 12.34, logged as "12.34s". The
								// unused-file cleanup that follows is not included in this time.
								double syncSeconds = (syncFinishedTime-syncStartTime)/1000.0; 
								Log.d("SyncService","SyncStruct/SyncAll total "+String.format("%.2fs", syncSeconds));
								// Delete unused data files
								new ImageManager(SyncService.this, false).deleteUnusedFiles(pdb);
							}
							finally {
								db.close();
							}
						}
						// Notify listeners about the last state of the notification 
						showDataNotification(dataNotificationLastTitle, dataNotificationLastMessage, dataNotificationLastProgress, false, true);
						// The line above re-sends the last data state with isLast true and
						// showInNotificationArea false, so only listeners get it. The counters are
						// published only on this success path.
						publishSyncNotification(sn);
					}
					catch (Exception ex) {
						// Any exception, from loading the profile through the cleanup, ends up
						// here. setLastDataSyncResult then posts the error notification and may
						// send a crash report.
						wasSyncError = true;
						if (DEBUG)
							Log.e("SyncService","Data sync failed!\n", ex);
						setLastDataSyncResult(null, ex);
					}
					finally {
						pdb.close();
						// The notification is cancelled only on success, so the error notification
						// posted by setLastDataSyncResult stays visible.
						if (!wasSyncError)
							mNM.cancel(DATA_NOTIFICATION);
					}
				}
				finally {
					wakeLock.release();
					// The field is cleared without syncLock, and finished listeners are told after
					// the wake lock is released.
					dataUploader = null;
					publishSyncFinished(wasSyncError,false);
				}
			}
		};
		res.start();
		return res;
	}
	

    /*
     * Start Media Sync
     */
	private long mediaLastNotified;
	/**
	 * Uses the same liveness test on mediaUploader that isDataSyncRunning uses on dataUploader.
	 */
	public boolean isMediaSyncRunning()
	{
		syncLock.lock();
		try {
			return ((mediaUploader!=null) && (mediaUploader.isAlive()));
		}
		finally {
			syncLock.unlock();
		}		
	}
	private void startSyncMedia(boolean forced)
	{
		// Unlike data sync, there is no interval check. forced only skips the connection check,
		// and an alive uploader still blocks a new one.
		syncLock.lock();
		try {
			// Get sync interval
			SyncInterval syncInterval = getMediaSyncInterval(this);
			
			// Cancel if sync is already running
			boolean isAlive = (mediaUploader!=null) && (mediaUploader.isAlive());
			if (isAlive) 
			{
				if (DEBUG)
					Log.d("SyncService", "startSyncMedia: mediaUploader is still alive.");
				return;
			}
					
			// Cancel if we are not allowed to sync using the current connection type
			if (!forced && !syncInterval.canSyncNow(this))
			{
				if (DEBUG)
					Log.d("SyncService", "startSyncMedia: No allowed net connection, won't sync.");			
				return;
			}
	
			// Start uploading now
			mediaLastSynced = System.currentTimeMillis();
			// show first notification
			mediaLastNotified = mediaLastSynced;
			mediaUploader = doStartSyncMedia();
		}
		finally {
			syncLock.unlock();
		}
	}	
	private Thread doStartSyncMedia() {

		// Show initial notification
		showMediaNotification(getString(R.string.media_sync_service_started), getString(R.string.media_sync_service_label), 0, false, false);
		
		Thread res = new Thread() {
			@Override
			public void run() {
				boolean wasSyncError = false;
				wakeLock.acquire();
				try {
					// Sends SyncDatabase progress into the media notification, throttled by
					// showMediaNotification. It never reports cancellation.
					final SyncDatabase.ProgressPublisher pp = new ProgressPublisher() {
						@Override
						public void showProgress(String title, String message,
								Integer progress, boolean showInNotificationArea) {
							showMediaNotification(title, message, progress, showInNotificationArea, false);
						}
						@Override
						public boolean isCancelled() {
							return false;
						}
					};
					// Open profile db
					ProfileDatabase pdb = new ProfileDatabase(SyncService.this);
					try {
						// Load profile
						Profile profile = pdb.load(getResources().getInteger(R.integer.app_id));
						// With no profile, the warning goes only to listeners, and no session or
						// database is opened.
						if (profile == null)
						{
							// Nothing to do: we don't have a profile
							showMediaNotification(getString(R.string.warning), getString(R.string.no_profile_cannot_sync), 0, false, true);
						}
						else {
							// Create session
							SyncSession ss = Server.CreateNewSession(profile, SyncService.this, pp, false);
							// Create or open local database
							LocalDatabase db = new LocalDatabase(SyncService.this, profile.id, false);
							try {
								// Start sync, repeat while something was uploaded
								int rowsUpdated;
								// One session is reused across passes. The loop repeats while a
								// pass reports more than 0 rows and stops at 0 or a negative
								// count. An exception ends the loop and goes to the catch below.
								do {
									Log.d("SyncService","calling SyncIncompleteMedia");
									rowsUpdated = SyncDatabase.SyncIncompleteMedia(db, SyncService.this, pp, ss);
								}
								while (rowsUpdated>0);
							}
							finally {
								db.close();
							}
						}
						// Notify listeners about the last state of the notification 
						showMediaNotification(mediaNotificationLastTitle, mediaNotificationLastMessage, mediaNotificationLastProgress, false, true);
					}
					catch (Exception ex) {
						// Media errors are only logged. They are not cached, reported to the
						// server or shown as an error notification.
						wasSyncError = true;
						if (DEBUG)
							Log.e("SyncService","Media sync failed!", ex);
					}
					finally {
						pdb.close();
						// The media notification is cancelled only after a successful run.
						if (!wasSyncError)
							mNM.cancel(MEDIA_NOTIFICATION);
					}
				}
				finally {
					wakeLock.release();
					// mediaUploader is cleared before StopSelfIfIdle so that the idle check sees
					// media as finished. The finished listeners are told after the stop has been
					// requested.
					mediaUploader = null;
					StopSelfIfIdle();
					publishSyncFinished(wasSyncError, true);
				}
			}
		};
		res.start();
		return res;
	}

	//
	// Notification methods
	//
	
	private void showMediaNotification(String title, String message, Integer progress, boolean showInNotificationArea, boolean isLast) 
	{
	        // Builds a notification with a custom layout. A null title or message keeps the last
	        // stored one. Status-bar posting is throttled, but listeners get every call.
	        CharSequence text = getText(R.string.media_sync_service_started);
	        Notification notification = new Notification(R.drawable.syncservice, text, System.currentTimeMillis());
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SyncActivity.class), 0);
	        notification.setLatestEventInfo(this, getText(R.string.media_sync_service_label), text, contentIntent);
	        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.syncmedia_notification);
	        if (title!=null)
	        {
	        	mediaNotificationLastTitle = title;
		        contentView.setTextViewText(R.id.title, title);
	        }
	        else if (mediaNotificationLastTitle!=null)
		        contentView.setTextViewText(R.id.title, mediaNotificationLastTitle);
	        if (message!=null)
	        {
	        	mediaNotificationLastMessage = message;
	        	contentView.setTextViewText(R.id.text, message);
	        }
	        else if (mediaNotificationLastMessage!=null)
	        	contentView.setTextViewText(R.id.text, mediaNotificationLastMessage);
	        // progress is stored even when it is null, so a null clears the progress that gets
	        // replayed. The bar is set only for non-null values, on a 0 to 100 scale.
	        mediaNotificationLastProgress = progress;
	        if (progress != null)
	        	contentView.setProgressBar(R.id.progress, 100, progress, false);
	        notification.contentView = contentView;
	        // Time since the last notification update and since the sync started,
	        // used to throttle notification updates
	        long elapsedLastNotified, elapsedTotal;
			// A value of 0 means no media sync has started in this instance, so only isLast calls
			// pass the check below.
			if (mediaLastNotified==0)
			{
				elapsedLastNotified = 0;
				elapsedTotal = 0;
			}
			else {
				elapsedLastNotified = System.currentTimeMillis()-mediaLastNotified; 
				elapsedTotal = System.currentTimeMillis()-mediaLastSynced; 		
			}
		        
	        // Calculate if we should update the notification
	        boolean updateNotify = isLast || (elapsedTotal>-1 && elapsedLastNotified>250); 
	        if (updateNotify)
	        {
	        	// Notify given notification manager (if given)
				mediaLastNotified = System.currentTimeMillis();
		        if (showInNotificationArea)
		        	mNM.notify(MEDIA_NOTIFICATION, notification);
	        }
	        // Always publish
			publishMediaProgress(mediaNotificationLastTitle, mediaNotificationLastMessage, mediaNotificationLastProgress);
	    }
	
	private void showDataNotification(String title, String message, Integer progress, boolean showInNotificationArea, boolean isLast) 
	{
	        // Same as showMediaNotification but for data, except that posts are also held back for
	        // the first 10 s of a sync.
	        CharSequence text = getText(R.string.data_sync_service_started);
	        Notification notification = new Notification(R.drawable.syncservice, text, System.currentTimeMillis());
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SyncActivity.class), 0);
	        notification.setLatestEventInfo(this, getText(R.string.data_sync_service_label), text, contentIntent);
	        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.syncdata_notification);
	        if (title!=null)
	        {
	        	dataNotificationLastTitle = title;
		        contentView.setTextViewText(R.id.title, title);
	        }
	        else if (dataNotificationLastTitle!=null)
		        contentView.setTextViewText(R.id.title, dataNotificationLastTitle);
	        if (message!=null)
	        {
	        	dataNotificationLastMessage = message;
	        	contentView.setTextViewText(R.id.text, message);
	        }
	        else if (dataNotificationLastMessage!=null)
	        	contentView.setTextViewText(R.id.text, dataNotificationLastMessage);
	        // Stored even when null, so the replay in addDataSyncListener can carry a null
	        // progress.
	        dataNotificationLastProgress = progress;
	        if (progress != null)
	        	contentView.setProgressBar(R.id.progress, 100, progress, false);
	        notification.contentView = contentView;
	        // Time since the last notification update and since the sync started,
	        // used to throttle notification updates
	        long elapsedLastNotified, elapsedTotal;
			// dataLastNotified is an instance field while dataLastSynced is static. A new instance
			// therefore starts at 0, and only isLast calls post, as the error notifications from
			// setLastDataSyncResult do.
			if (dataLastNotified==0)
			{
				elapsedLastNotified = 0;
				elapsedTotal = 0;
			}
			else {
				elapsedLastNotified = System.currentTimeMillis()-dataLastNotified;
				elapsedTotal = System.currentTimeMillis()-dataLastSynced; 		
			}
	        
	        //Calculate if we should update the notification
	        boolean updateNotify = isLast || (elapsedTotal>10000 && elapsedLastNotified>250);
	        // Example: 5 s into a sync with the last post 1 s ago, 5000 is not over 10000, so
	        // nothing is posted. At 12 s with a 300 ms gap, both limits pass and the notification
	        // is posted if showInNotificationArea is true.
	        if (updateNotify)
	        {
	        	// Notify given notification manager (if given)
				dataLastNotified = System.currentTimeMillis();
		        if (showInNotificationArea)
		        	mNM.notify(DATA_NOTIFICATION, notification);
	        }
	        // Always publish
			publishDataProgress(dataNotificationLastTitle, dataNotificationLastMessage, dataNotificationLastProgress);
	    }
	
	
}
